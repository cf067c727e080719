/*
 * Renders frames into an encoder's input Surface on a dedicated looper thread, fed through an
 * RxJava PublishSubject. The constructor starts the looper thread, blocks until its Looper exists,
 * and subscribes a handler on that Looper. It then emits a type 1 message, so EGL setup is the
 * first message handled. submitFrame queues type 2 messages, each drawn, timestamped and swapped,
 * and a type 3 message tears everything down when stopRequested is set. All EGL work runs on the
 * looper thread where the context was made current.
 */
package com.bravonex.app.release.decoder;

import android.os.Looper;
import android.os.Process;
import android.view.Surface;

import com.bravonex.app.release.videorender.EncoderBuffers;
import com.bravonex.baselib.gles.EglCore;
import com.bravonex.baselib.gles.WindowSurface;
import com.bravonex.baselib.util.AppLog;

import org.reactivestreams.Subscription;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

import io.reactivex.BackpressureStrategy;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.FlowableSubscriber;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class SurfaceRenderer {
    /**
     * Message for the looper: type 1 sets up EGL, type 2 draws buffers stamped with timeUs, and
     * type 3 stops; other types do nothing.
     */
    public static class RenderMessage {
        public int type = 0;
        public ByteBuffer[] buffers = null;
        public long timeUs = 0;

        public RenderMessage(int type, ByteBuffer[] buffers, long timeUs) {
            this.type = type;
            this.buffers = buffers;
            this.timeUs = timeUs;
        }
    }

    private int width;

    private int height;

    private EglCore eglCore = null;

    private WindowSurface windowSurface;

    private Surface surface;

    private EncoderBuffers renderer;

    private boolean initialized = false;

    private boolean stopRequested = false;

    /**
     * Counted down after teardown so a waiter can learn that rendering finished; skipped while
     * null.
     */
    private CountDownLatch finishLatch;

    private Looper looper;

    private PublishSubject<RenderMessage> messages;

    public SurfaceRenderer(int width, int height, Surface encoderSurface, EncoderBuffers renderer) {
        this.width = width;
        this.height = height;
        this.surface = encoderSurface;

        startPipeline(renderer);
    }

    private void startPipeline(EncoderBuffers renderer) {
        this.renderer = renderer;

        CountDownLatch latch = new CountDownLatch(1);
        new Thread(() -> prepareLooper(latch)).start();
        try {
            // Waits until prepareLooper has stored the Looper that observeOn below needs.
            latch.await();
        } catch (InterruptedException ex) {
            AppLog.debug("looper init waiting is interrupted!");
        }

        messages = PublishSubject.create();
        // DROP discards messages while the looper side has no outstanding demand, so frames
        // submitted faster than they are drawn can be lost instead of queuing without bound.
        // delayError true lets queued messages finish before an error is delivered.
        messages.toFlowable(BackpressureStrategy.DROP).observeOn(AndroidSchedulers.from(looper), true).subscribe(new FlowableSubscriber<RenderMessage>() {
            @Override
            public void onSubscribe(Subscription s) {
                s.request(Long.MAX_VALUE);
            }

            @Override
            public void onNext(RenderMessage data) {
                handle(data);
            }

            @Override
            public void onError(Throwable t) {
                t.printStackTrace();
            }

            @Override
            public void onComplete() {
            }

            public void handle(RenderMessage data) {
                switch (data.type) {
                    case 1: {
                        // The guard keeps a repeated type 1 message from creating a second
                        // context.
                        if (!initialized) {
                            initialized = true;

                            // Passing null means this context shares nothing with any other EGL
                            // context.
                            eglCore = new EglCore(null, 0);

                            windowSurface = new WindowSurface(eglCore, surface, false);
                            windowSurface.makeCurrent();

                            if (renderer != null && eglCore != null) {
                                renderer.onSurfaceCreated(null, null);
                                renderer.onSurfaceChanged(null, width, height);
                            }
                        }
                    } break;
                    case 2: {
                        if (data.buffers != null) {
                            if (renderer != null) {
                                renderer.drawFrame(null, data.buffers);
                                // The presentation time is set before the swap, so the encoder
                                // receives the frame with that timestamp.
                                windowSurface.setPresentationTime(data.timeUs);
                                windowSurface.swapBuffers();
                            }
                        }
                    } break;
                    case 3: {
                        // Teardown happens only when stopRequested is set; otherwise this message
                        // does nothing.
                        if (stopRequested) {
                            if (renderer != null) {
                                renderer.release();
                            }
                            if (windowSurface != null) {
                                windowSurface.release();
                            }
                            if (eglCore != null) {
                                eglCore.release();
                            }

                            // finish rendering
                            messages.onComplete();

                            if (finishLatch != null) {
                                finishLatch.countDown();
                            }
                        }
                    }
                }
            }
        });

        messages.onNext(new RenderMessage(1, new ByteBuffer[]{}, 0));
    }

    private void prepareLooper(CountDownLatch latch) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
        Looper.prepare();
        looper = Looper.myLooper();
        // Counted down only after the Looper is stored, so the waiting constructor can read it.
        latch.countDown();
        // Blocks here, dispatching messages, for the rest of the thread's life.
        Looper.loop();
    }

    public void submitFrame(ByteBuffer[] buffers, long timeUs) {
        // Frames are ignored until the constructor has created the subject.
        if (messages != null) {
            messages.onNext(new RenderMessage(2, buffers, timeUs));
        }
    }
}
