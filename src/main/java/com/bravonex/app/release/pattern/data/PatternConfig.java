/*
 * Gson model of one pattern config file as read by PatternManager; its type chooses between the
 * grid fields, used by the mirrored grid layout, and the fixed item list, used by custom layouts.
 * Fields are boxed and stay null when their key is missing from the JSON. PatternManager unboxes
 * the grid fields in arithmetic, so a type 0 config needs all of them, and patternId is the cache
 * key.
 */
package com.bravonex.app.release.pattern.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PatternConfig {

 @SerializedName("patternId")
  @Expose
  private Integer patternId;
 @SerializedName("type")
  @Expose
  private Integer type;
 @SerializedName("icon")
  @Expose
  private String icon;
 /**
  * When true, grid stickers get a random scale and angle instead of patternSize and no rotation.
  */
 @SerializedName("isRandom")
  @Expose
  private Boolean isRandom;
 @SerializedName("patternSize")
  @Expose
  private Float patternSize;
 @SerializedName("minScaleRatio")
  @Expose
  private Float minScaleRatio;
 @SerializedName("hSpacing")
  @Expose
  private Float hSpacing;
 @SerializedName("vSpacing")
  @Expose
  private Float vSpacing;
 /**
  * Shift applied to odd grid rows, capped at half a column step.
  */
 @SerializedName("offset")
  @Expose
  private Float offset;
 @SerializedName("items")
  @Expose
  private List<PatternItem> items = null;

  public Integer getPatternId() {
    return patternId;
  }

  public Integer getType() {
    return type;
  }

  public String getIcon() {
    return icon;
  }

  public Boolean getRandom() {
    return isRandom;
  }

  public Float getPatternSize() {
    return patternSize;
  }

  public Float getMinScaleRatio() {
    return minScaleRatio;
  }

  public Float getHSpacing() {
    return hSpacing;
  }

  public Float getVSpacing() {
    return vSpacing;
  }

  public Float getOffset() {
    return offset;
  }

  public List<PatternItem> getItems() {
    return items;
  }
 
}
