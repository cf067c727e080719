// Stand-in for a class of the unpublished GPUImage variant the app was built with (not served by any registry);
// replaces jp.co.cyberagent.android.gpuimage.gles.encoder2.TextureMovieEncoder.
package jp.co.cyberagent.android.gpuimage.gles.encoder2;

public class TextureMovieEncoder {
}
