/*
 * Gson fills data from the "data" array of a search answer; each element gives one sticker's image
 * url, category index and premium type.
 */
package com.bravonex.baselib.search;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/** The stickers found for a keyword; an absent list reads as empty. */
public class SearchResults extends BaseSearchResponse {
  @SerializedName("data")
  @Expose
  private List<SearchResultItem> data;

  public List<SearchResultItem> getData() {
    // An absent list yields a new empty list on each call, so items added to it are not kept, and
    // callers can test isEmpty() without a null check.
    return data != null ? data : new ArrayList<>();
  }

  public static class SearchResultItem {
    @SerializedName("image_url")
    @Expose
    private String imageUrl;
    @SerializedName("category_index")
    @Expose
    private int categoryIndex;
    @SerializedName("premium_type")
    @Expose
    private int premiumType;

    public String getImageUrl() {
      return imageUrl;
    }

    public int getCategoryIndex() {
      return categoryIndex;
    }

    public int getPremiumType() {
      return premiumType;
    }
  }
}
