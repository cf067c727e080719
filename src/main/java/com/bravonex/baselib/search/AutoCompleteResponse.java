package com.bravonex.baselib.search;

/** The autocomplete endpoint's answer: suggestions for the typed keyword. */
public class AutoCompleteResponse extends SearchSuggestionsResponse {
}
