/*
 * Holds the code and msg that Gson reads from every search server answer; SearchResults and
 * SearchSuggestionsResponse add their own data field, and callers compare getCode() with 0
 * themselves.
 */
package com.bravonex.baselib.search;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** The envelope of the sticker search server's answers: code 0 means success. */
public class BaseSearchResponse implements SearchResponse {
  @SerializedName("code")
  @Expose
  private int code;
  @SerializedName("msg")
  @Expose
  private String msg;

  public int getCode() {
    return code;
  }

  public String getMsg() {
    return msg;
  }
}
