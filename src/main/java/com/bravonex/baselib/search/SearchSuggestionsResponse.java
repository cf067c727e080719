/*
 * The data object starts non-null, so getData() is safe when the answer has no "data" key; its
 * keywords list is null when the server sends none.
 */
package com.bravonex.baselib.search;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/** Keywords suggested for the text typed so far. */
public class SearchSuggestionsResponse extends BaseSearchResponse {
  @SerializedName("data")
  @Expose
  private SuggestionsData data = new SuggestionsData();

  public SuggestionsData getData() {
    return data;
  }

  public static class SuggestionsData {
    @SerializedName("keywords")
    @Expose
    private List<String> keywords;

    public List<String> getKeywords() {
      return keywords;
    }
  }
}
