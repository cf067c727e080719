/*
 * Derives a fixed set of 18 face landmarks from a raw keypoint array. Ids 0-7 and 8-15 are contour
 * points, each placed a set fraction of the way between two keypoints, and ids 16 and 17 are
 * copied straight from single keypoints. Callers use the public getters, which check that the id
 * belongs to the requested group and otherwise return a new (0,0) point. Both overloads, one
 * taking a DetectedFace and one a bare PointF array, end in getLandmark, which holds the sample
 * table and calls interpolate. Each call returns a freshly created PointF, and the class keeps no
 * mutable state between calls.
 */
package jp.co.cyberagent.android.gpuimage.face;

import android.graphics.PointF;

import com.bravonex.baselib.util.AppLog;

public class FacialLandmarkMapper {
    private static final boolean LOCAL_DEBUG = false;

    /**
     * Output landmark ids. Left contour uses 0-7 and right contour 8-15, so each right id is its
     * left counterpart plus 8. getLandmark switches on these values, so they must stay distinct
     * from each other and from the jaw ids.
     */
    public static final int FIRST_LEFT_CONTOUR_LANDMARK = 0;

    public static final int FIRST_RIGHT_CONTOUR_LANDMARK = 8;

    public static final int SECOND_LEFT_CONTOUR_LANDMARK = 1;

    public static final int SECOND_RIGHT_CONTOUR_LANDMARK = 9;

    public static final int THIRD_LEFT_CONTOUR_LANDMARK = 2;

    public static final int THIRD_RIGHT_CONTOUR_LANDMARK = 10;

    public static final int FOURTH_LEFT_CONTOUR_LANDMARK = 3;

    public static final int FOURTH_RIGHT_CONTOUR_LANDMARK = 11;

    public static final int FIFTH_LEFT_CONTOUR_LANDMARK = 4;

    public static final int FIFTH_RIGHT_CONTOUR_LANDMARK = 12;

    public static final int SIXTH_LEFT_CONTOUR_LANDMARK = 5;

    public static final int SIXTH_RIGHT_CONTOUR_LANDMARK = 13;

    public static final int SEVENTH_LEFT_CONTOUR_LANDMARK = 6;

    public static final int SEVENTH_RIGHT_CONTOUR_LANDMARK = 14;

    public static final int EIGHTH_LEFT_CONTOUR_LANDMARK = 7;

    public static final int EIGHTH_RIGHT_CONTOUR_LANDMARK = 15;

    /**
     * The jaw ids follow the contour range; getJawLandmark accepts only these two values.
     */
    public static final int UPPER_JAW_LANDMARK = 16;

    public static final int LOWER_JAW_LANDMARK = 17;

    /**
     * The sample constants are indices into the input keypoint array, not output ids, so their
     * numbers overlapping the id range means nothing. The lower jaw id is 17 but copies keypoint
     * 16, and the upper jaw reads index 93, so the array must hold at least 94 entries for that
     * id.
     */
    private static final int UPPER_JAW_LANDMARK_SAMPLE = 93;

    private static final int LOWER_JAW_LANDMARK_SAMPLE = 16;

    /**
     * Left contour samples are consecutive keypoint pairs, 0/1 and 2/3 up to 14/15. Each output
     * point lies between its pair, measured from sample 1 toward sample 2.
     */
    private static final int FIRST_LEFT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_1 = 0;

    private static final int FIRST_LEFT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_2 = 1;

    private static final int SECOND_LEFT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_1 = 2;

    private static final int SECOND_LEFT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_2 = 3;

    private static final int THIRD_LEFT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_1 = 4;

    private static final int THIRD_LEFT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_2 = 5;

    private static final int FOURTH_LEFT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_1 = 6;

    private static final int FOURTH_LEFT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_2 = 7;

    private static final int FIFTH_LEFT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_1 = 8;

    private static final int FIFTH_LEFT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_2 = 9;

    private static final int SIXTH_LEFT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_1 = 10;

    private static final int SIXTH_LEFT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_2 = 11;

    private static final int SEVENTH_LEFT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_1 = 12;

    private static final int SEVENTH_LEFT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_2 = 13;

    private static final int EIGHTH_LEFT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_1 = 14;

    private static final int EIGHTH_LEFT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_2 = 15;

    /**
     * Right contour samples use keypoints 17-32 in reverse, with sample 1 being the higher index
     * of each pair. The fraction runs from 18 toward 17 for the eighth point and from 32 toward 31
     * for the first. Each rank uses the same fraction on the left and right side.
     */
    private static final int EIGHTH_RIGHT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_1 = 18;

    private static final int EIGHTH_RIGHT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_2 = 17;

    private static final int SEVENTH_RIGHT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_1 = 20;

    private static final int SEVENTH_RIGHT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_2 = 19;

    private static final int SIXTH_RIGHT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_1 = 22;

    private static final int SIXTH_RIGHT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_2 = 21;

    private static final int FIFTH_RIGHT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_1 = 24;

    private static final int FIFTH_RIGHT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_2 = 23;

    private static final int FOURTH_RIGHT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_1 = 26;

    private static final int FOURTH_RIGHT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_2 = 25;

    private static final int THIRD_RIGHT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_1 = 28;

    private static final int THIRD_RIGHT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_2 = 27;

    private static final int SECOND_RIGHT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_1 = 30;

    private static final int SECOND_RIGHT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_2 = 29;

    private static final int FIRST_RIGHT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_1 = 32;

    private static final int FIRST_RIGHT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_2 = 31;

    /**
     * Reads the face's keyPointArray and accepts only ids 0-7. Any other id, including a right
     * contour or jaw id, yields a new (0,0) point rather than an exception. The face itself must
     * be non-null, because its field is read before getLandmark's null handling.
     */
    public static PointF getLeftContourLandmark(FaceLayer.DetectedFace detectedFace, int landmarkIndex) {
        if (landmarkIndex >= 0 && landmarkIndex <= 7) {
            return getLandmark(detectedFace.keyPointArray, landmarkIndex);
        } else {
            return new PointF();
        }
    }

    /**
     * Works like the left getter but for ids 8-15. For example, id 3 returns (0,0) here even
     * though getLandmark could compute it.
     */
    public static PointF getRightContourLandmark(FaceLayer.DetectedFace detectedFace, int landmarkIndex) {
        if (landmarkIndex >= 8 && landmarkIndex <= 15) {
            return getLandmark(detectedFace.keyPointArray, landmarkIndex);
        } else {
            return new PointF();
        }
    }

    /**
     * Only 16 and 17 pass; any other id, contour ids included, returns (0,0).
     */
    public static PointF getJawLandmark(FaceLayer.DetectedFace detectedFace, int landmarkIndex) {
        if (landmarkIndex != UPPER_JAW_LANDMARK && landmarkIndex != LOWER_JAW_LANDMARK) {
            return new PointF();
        } else {
            return getLandmark(detectedFace.keyPointArray, landmarkIndex);
        }
    }

    /**
     * Array overload of the left getter, for callers that hold keypoints without a DetectedFace;
     * the same 0-7 rule applies.
     */
    public static PointF getLeftContourLandmark(PointF[] keypoint, int landmarkIndex) {
        if (landmarkIndex >= 0 && landmarkIndex <= 7) {
            return getLandmark(keypoint, landmarkIndex);
        } else {
            return new PointF();
        }
    }

    /**
     * Array overload of the right getter; ids outside 8-15 give (0,0).
     */
    public static PointF getRightContourLandmark(PointF[] keypoint, int landmarkIndex) {
        if (landmarkIndex >= 8 && landmarkIndex <= 15) {
            return getLandmark(keypoint, landmarkIndex);
        } else {
            return new PointF();
        }
    }

    /**
     * Array overload of the jaw getter; ids other than 16 and 17 give (0,0).
     */
    public static PointF getJawLandmark(PointF[] keypoint, int landmarkIndex) {
        if (landmarkIndex != UPPER_JAW_LANDMARK && landmarkIndex != LOWER_JAW_LANDMARK) {
            return new PointF();
        } else {
            return getLandmark(keypoint, landmarkIndex);
        }
    }

    /**
     * Looks up the id in the sample table. Contour ids interpolate x and y separately between two
     * keypoints with one shared fraction, and jaw ids copy one keypoint. A null array or null
     * element makes the result (0,0) and logs a debug line. An index beyond the array's end is not
     * caught, so callers need at least 33 keypoints for contour ids and 94 for the upper jaw.
     */
    private static PointF getLandmark(PointF[] keypoint, int landmarkIndex) {
        // Starts at (0,0), which is also what the default branch returns for an id that matches no
        // case.
        PointF point = new PointF();
        try {

            switch (landmarkIndex) {
                case FIRST_LEFT_CONTOUR_LANDMARK:
                    // With keypoint 0 at x=100 and keypoint 1 at x=200, x = 100 + 100*0.75 = 175,
                    // three quarters of the way to keypoint 1.
                    point.x = interpolate(keypoint[FIRST_LEFT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_1].x,
                            keypoint[FIRST_LEFT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_2].x,
                            0.75f);
                    point.y = interpolate(keypoint[FIRST_LEFT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_1].y,
                            keypoint[FIRST_LEFT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_2].y,
                            0.75f);
                    break;

                case SECOND_LEFT_CONTOUR_LANDMARK:
                    point.x = interpolate(keypoint[SECOND_LEFT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_1].x,
                            keypoint[SECOND_LEFT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_2].x,
                            0.75f);
                    point.y = interpolate(keypoint[SECOND_LEFT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_1].y,
                            keypoint[SECOND_LEFT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_2].y,
                            0.75f);
                    break;

                case THIRD_LEFT_CONTOUR_LANDMARK:
                    point.x = interpolate(keypoint[THIRD_LEFT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_1].x,
                            keypoint[THIRD_LEFT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_2].x,
                            0.75f);
                    point.y = interpolate(keypoint[THIRD_LEFT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_1].y,
                            keypoint[THIRD_LEFT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_2].y,
                            0.75f);
                    break;

                case FOURTH_LEFT_CONTOUR_LANDMARK:
                    // The fourth and fifth points sit a third of the way along. With samples 6 and
                    // 7 at y=30 and y=60, y = 30 + 30/3 = 40.
                    point.x = interpolate(keypoint[FOURTH_LEFT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_1].x,
                            keypoint[FOURTH_LEFT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_2].x,
                            1.0f / 3.0f);
                    point.y = interpolate(keypoint[FOURTH_LEFT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_1].y,
                            keypoint[FOURTH_LEFT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_2].y,
                            1.0f / 3.0f);
                    break;

                case FIFTH_LEFT_CONTOUR_LANDMARK:
                    point.x = interpolate(keypoint[FIFTH_LEFT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_1].x,
                            keypoint[FIFTH_LEFT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_2].x,
                            1.0f / 3.0f);
                    point.y = interpolate(keypoint[FIFTH_LEFT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_1].y,
                            keypoint[FIFTH_LEFT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_2].y,
                            1.0f / 3.0f);
                    break;

                case SIXTH_LEFT_CONTOUR_LANDMARK:
                    // 0.25 puts the sixth point a quarter of the way from keypoint 10 toward
                    // keypoint 11.
                    point.x = interpolate(keypoint[SIXTH_LEFT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_1].x,
                            keypoint[SIXTH_LEFT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_2].x,
                            0.25f);
                    point.y = interpolate(keypoint[SIXTH_LEFT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_1].y,
                            keypoint[SIXTH_LEFT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_2].y,
                            0.25f);
                    break;

                case SEVENTH_LEFT_CONTOUR_LANDMARK:
                    // 0.2 places the seventh point a fifth of the way from keypoint 12, nearer to
                    // it than the 0.25 used by the sixth and eighth points.
                    point.x = interpolate(keypoint[SEVENTH_LEFT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_1].x,
                            keypoint[SEVENTH_LEFT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_2].x,
                            0.2f);
                    point.y = interpolate(keypoint[SEVENTH_LEFT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_1].y,
                            keypoint[SEVENTH_LEFT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_2].y,
                            0.2f);
                    break;

                case EIGHTH_LEFT_CONTOUR_LANDMARK:
                    point.x = interpolate(keypoint[EIGHTH_LEFT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_1].x,
                            keypoint[EIGHTH_LEFT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_2].x,
                            0.25f);
                    point.y = interpolate(keypoint[EIGHTH_LEFT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_1].y,
                            keypoint[EIGHTH_LEFT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_2].y,
                            0.25f);
                    break;

                case EIGHTH_RIGHT_CONTOUR_LANDMARK:
                    // The right side starts at its eighth point, 0.25 of the way from keypoint 18
                    // toward 17, the same fraction as the eighth left point.
                    point.x = interpolate(keypoint[EIGHTH_RIGHT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_1].x,
                            keypoint[EIGHTH_RIGHT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_2].x,
                            0.25f);
                    point.y = interpolate(keypoint[EIGHTH_RIGHT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_1].y,
                            keypoint[EIGHTH_RIGHT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_2].y,
                            0.25f);
                    break;

                case SEVENTH_RIGHT_CONTOUR_LANDMARK:
                    point.x = interpolate(keypoint[SEVENTH_RIGHT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_1].x,
                            keypoint[SEVENTH_RIGHT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_2].x,
                            0.2f);
                    point.y = interpolate(keypoint[SEVENTH_RIGHT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_1].y,
                            keypoint[SEVENTH_RIGHT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_2].y,
                            0.2f);
                    break;

                case SIXTH_RIGHT_CONTOUR_LANDMARK:
                    point.x = interpolate(keypoint[SIXTH_RIGHT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_1].x,
                            keypoint[SIXTH_RIGHT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_2].x,
                            0.25f);
                    point.y = interpolate(keypoint[SIXTH_RIGHT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_1].y,
                            keypoint[SIXTH_RIGHT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_2].y,
                            0.25f);
                    break;

                case FIFTH_RIGHT_CONTOUR_LANDMARK:
                    // The right fourth and fifth use a third, as on the left. With keypoint 24 at
                    // x=90 and 23 at x=60, x = 90 - 30/3 = 80.
                    point.x = interpolate(keypoint[FIFTH_RIGHT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_1].x,
                            keypoint[FIFTH_RIGHT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_2].x,
                            1.0f / 3.0f);
                    point.y = interpolate(keypoint[FIFTH_RIGHT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_1].y,
                            keypoint[FIFTH_RIGHT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_2].y,
                            1.0f / 3.0f);
                    break;

                case FOURTH_RIGHT_CONTOUR_LANDMARK:
                    point.x = interpolate(keypoint[FOURTH_RIGHT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_1].x,
                            keypoint[FOURTH_RIGHT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_2].x,
                            1.0f / 3.0f);
                    point.y = interpolate(keypoint[FOURTH_RIGHT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_1].y,
                            keypoint[FOURTH_RIGHT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_2].y,
                            1.0f / 3.0f);
                    break;

                case THIRD_RIGHT_CONTOUR_LANDMARK:
                    point.x = interpolate(keypoint[THIRD_RIGHT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_1].x,
                            keypoint[THIRD_RIGHT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_2].x,
                            0.75f);
                    point.y = interpolate(keypoint[THIRD_RIGHT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_1].y,
                            keypoint[THIRD_RIGHT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_2].y,
                            0.75f);
                    break;

                case SECOND_RIGHT_CONTOUR_LANDMARK:
                    point.x = interpolate(keypoint[SECOND_RIGHT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_1].x,
                            keypoint[SECOND_RIGHT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_2].x,
                            0.75f);
                    point.y = interpolate(keypoint[SECOND_RIGHT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_1].y,
                            keypoint[SECOND_RIGHT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_2].y,
                            0.75f);
                    break;

                case FIRST_RIGHT_CONTOUR_LANDMARK:
                    // The first right point lies 0.75 of the way from keypoint 32 toward 31,
                    // matching the first left point's fraction.
                    point.x = interpolate(keypoint[FIRST_RIGHT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_1].x,
                            keypoint[FIRST_RIGHT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_2].x,
                            0.75f);
                    point.y = interpolate(keypoint[FIRST_RIGHT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_1].y,
                            keypoint[FIRST_RIGHT_CONTOUR_LANDMARK_INTERPOLATION_SAMPLE_2].y,
                            0.75f);
                    break;

                case UPPER_JAW_LANDMARK:
                    // Jaw points are copied, not interpolated, so no fraction applies.
                    point.x = keypoint[UPPER_JAW_LANDMARK_SAMPLE].x;
                    point.y = keypoint[UPPER_JAW_LANDMARK_SAMPLE].y;
                    break;

                case LOWER_JAW_LANDMARK:
                    point.x = keypoint[LOWER_JAW_LANDMARK_SAMPLE].x;
                    point.y = keypoint[LOWER_JAW_LANDMARK_SAMPLE].y;
                    break;

                default:
                    break;


            }
        } catch (NullPointerException e) {
            // Marks the lookup as failed. The check below swaps the null for a fresh (0,0) point,
            // so callers never receive null.
            point = null;
            AppLog.debug("get null instance in key point array. returning 0,0");
        }

        if (point == null) {
            point = new PointF(0, 0);
        }

        return point;
    }


    /**
     * Linear interpolation, where scalar 0 gives point1 and 1 gives point2. For example, (10, 50,
     * 0.25) gives 10 + 40*0.25 = 20. There is no clamping, but every caller here passes a fraction
     * between 0 and 1.
     */
    private static float interpolate(float point1, float point2, float scalar) {
        return point1 + (point2 - point1) * scalar;
    }


}
