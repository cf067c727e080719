/*
 * Holds this module's deep link entries and answers a URI lookup with the first entry whose
 * pattern matches it, or null when none does.
 */
package com.bravonex.app.deeplink;

import com.airbnb.deeplinkdispatch.DeepLinkEntry;
import com.airbnb.deeplinkdispatch.Parser;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * deeplink entries
 */
public final class DeepLinkParser implements Parser {
    public static final List<DeepLinkEntry> ENTRIES;

    static {
        // The list is built with no entries, so parseUri returns null for every input.
        ENTRIES = Collections.unmodifiableList(Arrays.asList(
        ));
    }

    @Override
    public DeepLinkEntry parseUri(String uriToMatch) {
        for (DeepLinkEntry entry: ENTRIES) {
            if (entry.matches(uriToMatch)) {
                return entry;
            }
        }
        return null;
    }
}
