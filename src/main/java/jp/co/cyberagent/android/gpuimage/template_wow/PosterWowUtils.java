/*
 * Helpers that check whether a width-to-height pair is 16:9, alone or combined with a square flag.
 */
package jp.co.cyberagent.android.gpuimage.template_wow;

public class PosterWowUtils {
    public static boolean ratioNotMathFor16_9(boolean isSquare, float dialogHeight,
        float dialogWidth) {
        return isSquare && !isRatio16_9(dialogHeight, dialogWidth);
    }

    public static boolean isRatio16_9(float dialogHeight,
        float dialogWidth) {
        boolean is16_9 = false;
        if (dialogHeight != 0 && dialogHeight != 0
            && ((int) Math.round(dialogWidth * 0.5625)) == dialogHeight) {
            is16_9 = true;
        }
        return is16_9;
    }
}
