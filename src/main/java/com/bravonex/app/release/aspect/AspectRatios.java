/*
 * Turns a ratio type code into a width-over-height float or a two-int width/height pair, and
 * computes the pixel size of an output frame. fitSize orients the source size by rotation and
 * takes its shape from the source (type 2) or from the two lookup methods. It makes outputSize the
 * shorter side and rounds both sides up to even. Any other code fitSize receives must be known to
 * both ratioValue and ratioSize, which log and throw IllegalArgumentException on unknown codes.
 */
package com.bravonex.app.release.aspect;

import com.bravonex.app.videoedit.VideoEditInfo;
import com.bravonex.baselib.util.AppLog;

import jp.co.cyberagent.android.gpuimage.TextureRotations;

/**
 * Aspect ratio lookup by ratio type.
 */
public class AspectRatios {
  private static final int[] SQUARE = {1, 1};
  private static final int[] RATIO_4_5 = {4, 5};
  private static final int[] RATIO_9_16 = {9, 16};
  private static final int[] RATIO_3_4 = {3, 4};
  private static final int[] RATIO_5_7 = {5, 7};
  private static final int[] RATIO_2_3 = {2, 3};
  private static final int[] RATIO_3_5 = {3, 5};
  private static final int[] RATIO_5_4 = {5, 4};
  private static final int[] RATIO_16_9 = {16, 9};
  private static final int[] RATIO_4_3 = {4, 3};
  private static final int[] RATIO_7_5 = {7, 5};
  private static final int[] RATIO_3_2 = {3, 2};
  private static final int[] RATIO_5_3 = {5, 3};


  /**
   * Codes 3 and 11 to 16 give values of 1 or below; codes 21 to 26 give values above 1, which
   * fitSize treats as wider than tall.
   */
  public static float ratioValue(int ratioType) {
    switch (ratioType) {
      case 3:
        return 1f;
      case 11:
        return 4f / 5;
      case 12:
        return 9f / 16;
      case 13:
        return 3f / 4;
      case 14:
        return 5f / 7;
      case 15:
        return 2f / 3;
      case 16:
        return 3f / 5;
      case 21:
        return 5f / 4;
      case 22:
        return 16f / 9;
      case 23:
        return 4f / 3;
      case 24:
        return 7f / 5;
      case 25:
        return 3f / 2;
      case 26:
        return 5f / 3;
      default:
        AppLog.debug("unknown ratio type!!!");
        throw new IllegalArgumentException("unknown ratio type!!!");
    }
  }

  /**
   * Returns the shared static array itself, so a caller that writes into it changes the result of
   * every later call.
   */
  public static int[] ratioSize(int ratioType) {
    switch (ratioType) {
      case 3:
        return SQUARE;
      case 11:
        return RATIO_4_5;
      case 12:
        return RATIO_9_16;
      case 13:
        return RATIO_3_4;
      case 14:
        return RATIO_5_7;
      case 15:
        return RATIO_2_3;
      case 16:
        return RATIO_3_5;
      case 21:
        return RATIO_5_4;
      case 22:
        return RATIO_16_9;
      case 23:
        return RATIO_4_3;
      case 24:
        return RATIO_7_5;
      case 25:
        return RATIO_3_2;
      case 26:
        return RATIO_5_3;
      default:
        AppLog.debug("unknown ratio type!!!");
        throw new IllegalArgumentException("unknown ratio type!!!");
    }
  }

  public static int[] fitSize(VideoEditInfo videoEditInfo, int srcWidth, int srcHeight, int rotation) {
    int resultWidth, resultHeight;
    int[] result = new int[2];

    // 影片修正符合選擇的輸出比例
    int videoWidth = (TextureRotations.isOrthoRotation(rotation)) ? srcHeight : srcWidth;
    // When TextureRotations.isOrthoRotation reports true, width and height are swapped together so
    // the math below uses the rotated frame's shape.
    int videoHeight = (TextureRotations.isOrthoRotation(rotation)) ? srcWidth : srcHeight;

    // Ratio type 2 keeps the source video's own aspect; any other value is treated as a ratio type
    // and must be known to ratioValue.
    if(videoEditInfo.ratioType == 2){

        // Any zero dimension leads to an integer division by zero below, which throws
        // ArithmeticException.
        float videoAspect = (float)videoWidth/(float)videoHeight;

        // Example: 1920x1080 source, outputSize 720: aspect is above 1, so width = 720*1920/1080 =
        // 1280 and height = 720; integer division truncates before the even rounding.
        resultWidth = videoAspect > 1.0f ? videoEditInfo.outputSize * videoWidth / videoHeight : videoEditInfo.outputSize;
        resultHeight = videoAspect > 1.0f ? videoEditInfo.outputSize : videoEditInfo.outputSize * videoHeight / videoWidth;

    }else{

        float videoAspect = AspectRatios.ratioValue(videoEditInfo.ratioType);
        int[] videoSize = AspectRatios.ratioSize(videoEditInfo.ratioType);
        // Example: type 14 (5:7), outputSize 720: value is below 1, so width = 720 and height =
        // 720*7/5 = 1008.
        resultWidth = videoAspect > 1.0f ? videoEditInfo.outputSize * videoSize[0] / videoSize[1] : videoEditInfo.outputSize;
        resultHeight = videoAspect > 1.0f ? videoEditInfo.outputSize : videoEditInfo.outputSize * videoSize[1] / videoSize[0];

    }

    // Odd sides round up by one, e.g. 1280x718 with outputSize 720 gives width 921600/718 = 1283,
    // stored as 1284.
    if (resultWidth % 2 != 0)
      resultWidth++;
    if (resultHeight % 2 != 0)
      resultHeight++;

    result[0] = resultWidth;
    result[1] = resultHeight;

    return result;
  }
}
