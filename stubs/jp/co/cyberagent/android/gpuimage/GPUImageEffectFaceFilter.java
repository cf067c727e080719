// Stand-in for a class of the unpublished GPUImage variant the app was built with (not served by any registry);
// replaces jp.co.cyberagent.android.gpuimage.GPUImageEffectFaceFilter.
package jp.co.cyberagent.android.gpuimage;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.face.FaceLiquify;

/** Face reshaping by a sticker's liquify steps: contour and jaw points are pushed inwards within per-face radii. */
public class GPUImageEffectFaceFilter extends GPUImageThinFaceFilter {
    private final float[][] horizontal = new float[4][4], baseHorizontal = new float[4][4];
    private final float[] vertical = new float[4], baseVertical = new float[4], degree = new float[4];
    private final float[][] jaw = new float[4][];
    private List<FaceLiquify> liquifyList = new ArrayList<>();

    public void setFaceLiquifyList(List<FaceLiquify> list) {
        liquifyList = list == null ? new ArrayList<>() : list;
        float strength = 0;
        for (FaceLiquify l : liquifyList) strength += l.strength;
        setScale(true, strength);
    }

    public List<FaceLiquify> getFaceLiquifyList() { return liquifyList; }

    public void setJawPoints(int face, float[] points) { jaw[face] = points; }

    public void setBaseRadiusForFaceHorizontal(int face, int index, float r) { baseHorizontal[face][index] = r; setRadiusForFaceHorizontal(face, index, r); }

    public void setBaseRadiusForFaceVertical(int face, float r) { baseVertical[face] = r; setRadiusForFaceVertical(face, r); }

    public void setRadiusForFaceHorizontal(int face, int index, float r) {
        horizontal[face][index] = r;
        float max = 0;
        for (float v : horizontal[face]) max = Math.max(max, v);
        setRadius(face, Math.max(max, vertical[face]));
    }

    public void setRadiusForFaceVertical(int face, float r) { vertical[face] = r; setRadiusForFaceHorizontal(face, 0, horizontal[face][0]); }

    public void setFaceDegree(int face, float degree) { this.degree[face] = degree; }
}
