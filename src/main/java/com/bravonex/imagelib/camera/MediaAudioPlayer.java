/*
 * Decodes the first audio track of a local file with MediaExtractor and MediaCodec and streams the
 * PCM into an AudioTrack on a dedicated handler thread, seeking back to the start at end of stream
 * while looping is set. setSource and decodeAsync only post tasks to that thread, and the handler
 * runs them in order, so posting setSource before decodeAsync gives decode its file. decode blocks
 * the thread until the stream ends or decoding is cleared. stop clears that flag, drops queued
 * tasks and posts a release at the front of the queue, which runs once the loop has returned.
 * state is 1 while playing and 2 when idle.
 */
package com.bravonex.imagelib.camera;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.bravonex.baselib.common.AppVersion;
import com.bravonex.baselib.common.TheApplication;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class MediaAudioPlayer
{
    private static final boolean DEBUG = AppVersion.isDebug();
    private MediaExtractor extractor;
    private MediaFormat audioFormat;
    private MediaCodec codec;
    private AudioTrack audioTrack;
    private String mimeType = null;
    /**
     * Replaced by a fresh array for each output buffer, so it holds only the most recent decoded
     * PCM chunk.
     */
    public byte[] decodedChunk;
    /**
     * Timestamp of the last real sample, reused as the presentation time of the empty
     * end-of-stream buffer, for which the extractor supplies none.
     */
    private long lastSampleTime = 0;
    private File sourceFile;
    /**
     * Volatile because stop writes it on the caller's thread while the decode loop reads it on the
     * player thread.
     */
    private volatile boolean decoding = true;
    private Uri sourceUri;
    private boolean looping = true;
    // 1 while playing, 2 when idle
    private int state = 2;

    private Runnable decodeTask;
    /**
     * All decoding runs here; the constructor starts it first because the handler needs its
     * looper.
     */
    private final HandlerThread playerThread = new HandlerThread("audio player");
    private final Handler handler;
    private Runnable setSourceTask;

    public int getState() {
        return state;
    }

    public boolean isPlaying()
    {
        return state == 1;
    }

    public MediaAudioPlayer() {
        playerThread.start();
        handler = new Handler(playerThread.getLooper());
    }

    /**
     * Removes a still-pending earlier source task, so when several calls arrive before the thread
     * runs them, only the last file is kept. The assignment happens on the player thread, in order
     * with decode tasks.
     */
    public void setSource(final File file) {
        if (setSourceTask != null) {
            handler.removeCallbacks(setSourceTask);
            setSourceTask = null;
        }
        setSourceTask = new Runnable() {
            @Override
            public void run() {
                sourceFile = file;
            }
        };
        handler.post(setSourceTask);
    }

    /**
     * Drops an earlier decode request that has not started yet; a decode already running is not
     * affected, only stop ends it. Exceptions are printed, not passed to the caller.
     */
    public void decodeAsync() {
        if (decodeTask != null) {
            handler.removeCallbacks(decodeTask);
            decodeTask = null;
        }
        decodeTask = new Runnable() {
            @Override
            public void run() {
                try {
                    decode();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        handler.post(decodeTask);
    }

    /**
     * Builds a streaming 16-bit PCM track with a fixed 16 KiB buffer: mono for one channel, stereo
     * otherwise. Example: 44100 Hz with 2 channels gives a stereo track at 44100 Hz. play is
     * called at once so later writes are heard as they arrive.
     */
    private void startAudioTrack(MediaFormat audioFormat) {
        int mSampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int mChannelCount = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        int mChannelConfig = mChannelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO :
                AudioFormat.CHANNEL_OUT_STEREO;
        int mAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
        int bufferSize = 16 * 1024;
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                mSampleRate,
                mChannelConfig,
                mAudioFormat,
                bufferSize,
                AudioTrack.MODE_STREAM);
        audioTrack.play();
    }

    /**
     * Runs on whatever thread calls it and blocks until the loop ends; through decodeAsync that is
     * the player thread. It returns without changing state when the source is unset, missing or
     * not a regular file.
     */
    public void decode() {
        if (DEBUG) {
            Log.e("MediaAudioPlayer", "decode");
        }

        if (sourceFile == null || !sourceFile.exists() || !sourceFile.isFile()) {
            return;
        }

        sourceUri = Uri.fromFile(sourceFile);

        // Marked decoding and playing before setup, so a stop that comes during setup still ends
        // the loop below; an early return below releases what was set up and goes back to idle.
        decoding = true;
        state = 1;

        // stop is synchronized on this same object, so a stop request waits until extractor and
        // codec setup has finished.
        synchronized (this) {
            extractor = new MediaExtractor();

            try {
                extractor.setDataSource(TheApplication.getApplication().getApplicationContext(), sourceUri, null);
            } catch (IOException e) {
                e.printStackTrace();
            }
            //选择音频轨 音频轨可能在后面
            try {
                // -1 means no track has a MIME type starting with "audio/"; release(false) keeps
                // the source file so a later decode can try again.
                int trackIndex = selectAudioTrack(extractor);
                if (trackIndex == -1) {
                    release(false);
                    return;
                }
                //根据轨道获取音频参数
                audioFormat = extractor.getTrackFormat(trackIndex);
                if (DEBUG) {
                    Log.e("MediaAudioPlayer", "mAudioFormat = " + audioFormat);
                }

                if (audioFormat == null) {
                    release(false);
                    return;
                }

                mimeType = audioFormat.getString(MediaFormat.KEY_MIME);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The track is started before the MIME check, and the failing branch below releases it
            // again.
            startAudioTrack(audioFormat);

            if (!mimeType.startsWith("audio")) {
                if (DEBUG) {
                    Log.e("MediaAudioPlayer", "mime invalid");
                }
                release(false);
                return;
            }

            try {
                codec = MediaCodec.createDecoderByType(mimeType);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // createDecoderByType failures are only printed, so this null check is what ends setup
            // in that case.
            if (codec == null) {
                if (DEBUG) {
                    Log.e("MediaAudioPlayer", "create mediaCodec failed");
                }
                release(false);
                return;
            }
            codec.configure(audioFormat, null, null, 0);
            codec.start();
        }

        // These arrays are indexed by the buffer indices that dequeue returns; the output array is
        // fetched again on INFO_OUTPUT_BUFFERS_CHANGED.
        ByteBuffer[] codecInputBuffers = codec.getInputBuffers();
        ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();

        // A 500 µs timeout keeps each dequeue short, so the loop re-reads decoding often and a
        // stop takes effect quickly.
        final long kTimeOutUs = 500; //超时时间
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean sawInputEOS = false;
        boolean sawOutputEOS = false;
        while (!sawOutputEOS && decoding)
        {
            try {

                if (!sawInputEOS) {
                    //1.存入原始数据
                    int inputBufIndex = codec.dequeueInputBuffer(kTimeOutUs);
                    if (inputBufIndex >= 0) {
                        ByteBuffer dstBuf = codecInputBuffers[inputBufIndex];
                        int sampleSize = extractor.readSampleData(dstBuf, 0 /* offset */);

                        // A negative size means the input is exhausted; an empty buffer flagged
                        // END_OF_STREAM is still queued so the codec drains its remaining output
                        // and reports end of stream.
                        if (sampleSize < 0) {
                            if (DEBUG) {
                                Log.e("MediaAudioPlayer", "input EOS");
                            }
                            sawInputEOS = true;
                            sampleSize = 0;
                        } else {
                            lastSampleTime = extractor.getSampleTime();
                        }

                        codec.queueInputBuffer(
                                inputBufIndex,
                                0 /* offset */,
                                sampleSize,
                                lastSampleTime,
                                sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);

                        // Advance only after a real sample; at end of input there is nothing left
                        // to step past.
                        if (!sawInputEOS) {
                            extractor.advance();
                        }
                    } else {
                        if (DEBUG) {
                            Log.e("MediaAudioPlayer", "inputBufIndex " + inputBufIndex);
                        }
                    }
                }

                //2.取出原始数据 保存到byte[]
                int outputBufIndex = codec.dequeueOutputBuffer(info, kTimeOutUs);
                if (outputBufIndex >= 0) {
                    ByteBuffer buf = codecOutputBuffers[outputBufIndex];

                    // Copies exactly info.size bytes. In stream mode write blocks while the
                    // track's buffer is full, which paces decoding to playback speed.
                    decodedChunk = new byte[info.size];
                    buf.get(decodedChunk);
                    buf.clear();

                    if (decodedChunk.length > 0) {
                        audioTrack.write(decodedChunk, 0, decodedChunk.length);
                    }
                    codec.releaseOutputBuffer(outputBufIndex, false);

                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        if (DEBUG) {
                            Log.e("MediaAudioPlayer", "output EOS");
                        }

                        sawOutputEOS = true;
                        // With looping, both end-of-stream flags are reset and the extractor seeks
                        // to the start; flushing the codec and the track discards leftover data so
                        // playback restarts cleanly.
                        if (looping) {
                            sawInputEOS = false;
                            sawOutputEOS = false;

                            extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                            codec.flush();
                            audioTrack.flush();
                        }
                    }

                    buf.clear();

                } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    codecOutputBuffers = codec.getOutputBuffers();
                    if (DEBUG) {
                        Log.e("MediaAudioPlayer", "output buffers changed");
                    }

                } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The new output format is only logged; the AudioTrack keeps the sample rate
                    // and channels it was built with.
                    MediaFormat audioFormat = codec.getOutputFormat();
                    if (DEBUG) {
                        Log.e("MediaAudioPlayer", "mAudioFormat changed " + audioFormat);
                    }

                } else {
                    if (DEBUG) {
                        Log.e("MediaAudioPlayer", "outputBufIndex " + outputBufIndex);
                    }
                }
            } catch (Exception e) {
                // Any exception inside the loop ends it and releases everything, including the
                // source file, leaving the player idle.
                decoding = false;

                state = 2;
                release(true);
                e.printStackTrace();
            }
        }
    }

    /**
     * Selects the first track whose MIME type starts with "audio/", so readSampleData returns only
     * that track's samples.
     */
    private int selectAudioTrack(MediaExtractor extractor) {

        final int numTracks = extractor.getTrackCount();
        for (int i = 0; i < numTracks; ++i) {
            if (DEBUG) {
                Log.e("MediaAudioPlayer", "mAudioFormat for track " + i + " is "
                        + getMimeType(extractor.getTrackFormat(i)));
            }

            if (isAudioFormat(extractor.getTrackFormat(i))) {
                extractor.selectTrack(i);
                return i;
            }
        }

        return -1;
    }

    private boolean isAudioFormat(MediaFormat format) {
        return getMimeType(format).startsWith("audio/");
    }

    private String getMimeType(MediaFormat format) {
        return format.getString(MediaFormat.KEY_MIME);
    }

    /**
     * Clearing decoding makes a running loop exit after its current pass. Removing all callbacks
     * also discards pending source and decode tasks. Posting at the front of the queue makes the
     * release run next on the player thread once the running decode returns.
     */
    public synchronized void stop(final boolean clearSourceFile) {
        if (DEBUG) {
            Log.e("MediaAudioPlayer", "stop");
        }

        decoding = false;

        if (decodeTask != null) {
            decodeTask = null;
        }

        handler.removeCallbacksAndMessages(null);

        handler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (this) {
                        release(clearSourceFile);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Waits 100 ms, then frees the track, the codec and the extractor, nulling each so a repeated
     * call skips them, and resets the fields to idle. Passing false keeps sourceFile, so
     * decodeAsync can play the same file again without a new setSource.
     */
    public void release(boolean clearSourceFile) {
        if (DEBUG) {
            Log.e("MediaAudioPlayer", "release");
        }

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }

        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }

        if (extractor != null) {
            extractor.release();
            extractor = null;
        }

        if (clearSourceFile) {
            sourceFile = null;
        }

        decoding = false;
        mimeType = null;
        lastSampleTime = 0;
        decodeTask = null;
        setSourceTask = null;
        state = 2;
    }
}
