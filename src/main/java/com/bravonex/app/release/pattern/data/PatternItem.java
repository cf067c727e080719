/*
 * Gson model of one fixed sticker placement in a custom pattern: normalized x and y, a size used
 * as the sticker's scale, and an integer angle used as its rotation.
 */
package com.bravonex.app.release.pattern.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PatternItem {

  @SerializedName("angle")
  @Expose
  private Integer angle;
 @SerializedName("x")
  @Expose
  private Float posX;
 @SerializedName("y")
  @Expose
  private Float posY;
  @SerializedName("size")
  @Expose
  private Float size;

  public Integer getAngle() {
    return angle;
  }

  public Float getPosX() {
    return posX;
  }

  public Float getPosY() {
    return posY;
  }

  public Float getSize() {
    return size;
  }
}
