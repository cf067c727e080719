package com.bravonex.baselib.search;

/** Any answer of the sticker search server that SearchManager hands to its listeners. */
public interface SearchResponse {
}
