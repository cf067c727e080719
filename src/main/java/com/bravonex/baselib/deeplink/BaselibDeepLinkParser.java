/*
 * Supplies a deep-link Parser for this library whose entry list is empty.
 */
package com.bravonex.baselib.deeplink;

import com.airbnb.deeplinkdispatch.DeepLinkEntry;
import com.airbnb.deeplinkdispatch.Parser;

import java.util.Collections;
import java.util.List;

/**
 * The base library's deep-link entries, in place of the generated parser; it declares none.
 */
public final class BaselibDeepLinkParser implements Parser {
    public static final List<DeepLinkEntry> ENTRIES = Collections.emptyList();

    @Override
    public DeepLinkEntry parseUri(String uriToMatch) {
        // ENTRIES is a final empty list, so this loop never runs and the method always returns
        // null.
        for (DeepLinkEntry entry : ENTRIES) {
            if (entry.matches(uriToMatch)) {
                return entry;
            }
        }
        return null;
    }
}
