// Stand-in for a class of the unpublished GPUImage variant the app was built with (not served by any registry);
// replaces jp.co.cyberagent.android.gpuimage.gles.encoder2.TextureMovieEncoder.
package jp.co.cyberagent.android.gpuimage.gles.encoder2;

import java.util.concurrent.ConcurrentLinkedQueue;

public class TextureMovieEncoder {
    private final ConcurrentLinkedQueue<Object[]> pendingAudio = new ConcurrentLinkedQueue<>();

    public void audioDataAvailable(long ptsUs, byte[] pcm) {
        pendingAudio.offer(new Object[]{ptsUs, pcm});
    }
}
