/*
 * Gson model for a labels search reply. Its "data" object carries a list of top labels and a map
 * from each key to a list of labels. Fields stay null when the JSON omits them.
 */
package com.bravonex.baselib.search;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchLabelsResponse extends BaseSearchResponse {
  @SerializedName("data")
  @Expose
  private LabelsData data;

  public LabelsData getData() {
    return data;
  }

  public class LabelsData {
    @SerializedName("top_labels")
    @Expose
    private List<String> topLabels;
    @SerializedName("labels")
    @Expose
    private HashMap<String, ArrayList<String>> labels;

    public HashMap<String, ArrayList<String>> getLabels() {
      return labels;
    }

    public List<String> getTopLabels() {
      return topLabels;
    }
  }
}
