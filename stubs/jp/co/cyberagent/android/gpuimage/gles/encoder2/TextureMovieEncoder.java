// Stand-in for a class of the unpublished GPUImage variant the app was built with (not served by any registry);
// replaces jp.co.cyberagent.android.gpuimage.gles.encoder2.TextureMovieEncoder. The hardware encoder is a device:
// this keeps the recording state and reports progress and stop to its listener, and writes no file.
package jp.co.cyberagent.android.gpuimage.gles.encoder2;

import android.opengl.EGLContext;

import java.io.File;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TextureMovieEncoder {
    /** Recording status values for checkRecordingStatus: 1 while recording, 2 when idle. */
    private static final int RECORDING = 1, IDLE = 2;

    public enum AudioRecordType { AUDIO_RECORD_TYPE_NO_AUDIO, AUDIO_RECORD_TYPE_DATA_FEED }

    public interface OnEncoderStatusUpdateListener {
        void onStartSuccess();

        void onVideoSaveProgress(long timeElapsed);

        void onStopSuccess();

        void onAudioSaveProgress(long timeElapsed);
    }

    public interface EncoderListener {
        void onEglCoreCreateFailed(String errMessage);

        void onMediaCodeConfigureFailed(int type, String errCode, int width, int height);

        void onQueryMediaCodecInfoDone(int type);
    }

    public static class EncoderConfig {
        public static class AudioConfig {
            final int channels, sampleRate, bytesPerSecond, pcmEncoding, bytesPerSample;

            public AudioConfig(int channels, int sampleRate, int bytesPerSecond, int pcmEncoding, int bytesPerSample) {
                this.channels = channels;
                this.sampleRate = sampleRate;
                this.bytesPerSecond = bytesPerSecond;
                this.pcmEncoding = pcmEncoding;
                this.bytesPerSample = bytesPerSample;
            }
        }

        final File outputFile;
        final int width, height, frameRate;
        final float bitRate;
        final AudioConfig audioConfig;
        EncoderListener encoderListener;

        public EncoderConfig(File outputFile, int width, int height, int surfaceWidth, int surfaceHeight, EGLContext sharedContext,
                             long createTime, Object extra, int frameRate, float bitRate, int iFrameInterval, AudioConfig audioConfig) {
            this.outputFile = outputFile;
            this.width = width;
            this.height = height;
            this.frameRate = frameRate;
            this.bitRate = bitRate;
            this.audioConfig = audioConfig;
        }

        public File getOutputFile() {
            return outputFile;
        }

        public void setEncoderListener(EncoderListener listener) {
            encoderListener = listener;
        }
    }

    private final ConcurrentLinkedQueue<Object[]> pendingAudio = new ConcurrentLinkedQueue<>();
    private OnEncoderStatusUpdateListener statusListener;
    private EncoderConfig config;
    private int status = IDLE;
    private boolean videoDone, audioDone;
    private int cameraOrientation;

    public void setCameraOrientation(int orientation) {
        cameraOrientation = orientation;
    }

    public void setOnEncoderStatusUpdateListener(OnEncoderStatusUpdateListener listener) {
        statusListener = listener;
    }

    public boolean checkRecordingStatus(int expected) {
        return status == expected;
    }

    public File getOutputFile() {
        return config != null ? config.outputFile : null;
    }

    public void startRecording(EncoderConfig config, EGLContext sharedContext, AudioRecordType audioType) {
        this.config = config;
        status = RECORDING;
        videoDone = false;
        audioDone = audioType == AudioRecordType.AUDIO_RECORD_TYPE_NO_AUDIO;
        if (statusListener != null) statusListener.onStartSuccess();
    }

    /** A rendered frame at ptsUs (texture in frameBufferTexture) is taken for encoding. */
    public void convertFrameAvailable(long ptsUs, float[] texMatrix, float[] mvpMatrix, int frameBufferTexture) {
        if (status == RECORDING && statusListener != null) statusListener.onVideoSaveProgress(ptsUs);
    }

    public void audioDataAvailable(long ptsUs, byte[] pcm) {
        pendingAudio.offer(new Object[]{ptsUs, pcm});
        if (status == RECORDING && statusListener != null) statusListener.onAudioSaveProgress(ptsUs);
    }

    public void stopVideoRecording(long durationUs) {
        videoDone = true;
        finishIfDone();
    }

    public void stopAudioRecording() {
        audioDone = true;
        pendingAudio.clear();
        finishIfDone();
    }

    private void finishIfDone() {
        if (status == RECORDING && videoDone && audioDone) {
            status = IDLE;
            if (statusListener != null) statusListener.onStopSuccess();
        }
    }
}
