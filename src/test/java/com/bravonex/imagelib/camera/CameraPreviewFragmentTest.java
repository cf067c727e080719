package com.bravonex.imagelib.camera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.bravonex.app.MainPage;
import com.bravonex.app.filter.selfiecam.SelfieCamImageShowActivity;
import com.bravonex.baselib.permission.CameraAndStoragePermissionActivity;
import com.bravonex.imagelib.R;

import androidx.test.core.app.ApplicationProvider;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.gles.encoder2.TextureMovieEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** MainPage's camera: the permission page first when a permission is missing, the preview, the icon's capture and the picture's show screen. */
@RunWith(RobolectricTestRunner.class)
public class CameraPreviewFragmentTest {
    @org.junit.After
    public void resetRx() { io.reactivex.plugins.RxJavaPlugins.reset(); }

    private MainPage openCamera(boolean granted) {
        io.reactivex.plugins.RxJavaPlugins.setIoSchedulerHandler(s -> io.reactivex.schedulers.Schedulers.trampoline());
        MainPage home = Robolectric.buildActivity(MainPage.class).setup().get();
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) home.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        if (granted) shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        home.openCamera(8);
        ShadowLooper.idleMainLooper();
        return home;
    }

    private static CameraPreviewFragment camera(MainPage home) {
        return (CameraPreviewFragment) home.getSupportFragmentManager().findFragmentByTag("CameraPreviewFragment");
    }

    @Test
    public void opensPreviewWithPermissionAndTogglesCameraIcon() {
        CameraPreviewFragment f = camera(openCamera(true));
        assertTrue(f.requireView().findViewById(R.id.camera_preview_surface) instanceof CameraGLView);
        FaceListView faces = f.requireView().findViewById(R.id.camera_preview_face_list);
        assertNotNull(faces.getViewPager().getAdapter());
        View icon = f.requireView().findViewById(R.id.camera_preview_icon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        f.setCameraIconVisibility(View.GONE);
        assertEquals(View.GONE, icon.getVisibility());
    }

    @Test
    public void withoutPermissionThePermissionPageOpensTheCamera() {
        MainPage home = openCamera(false);
        assertNull(camera(home));
        Intent asked = shadowOf(home).getNextStartedActivity();
        assertEquals(CameraAndStoragePermissionActivity.class.getName(), asked.getComponent().getClassName());
        // The permission page got both permissions.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(home).receiveResult(asked, 10, null);
        ShadowLooper.idleMainLooper();
        assertNotNull(camera(home));
    }

    /** Each of the five face-sticker tiles is selected by a tap (the view's sticker id), and X clears it. */
    @Test
    public void faceStickerTileSelectsItsStickerAndXClearsIt() {
        CameraPreviewFragment f = camera(openCamera(true));
        FaceListView faces = f.requireView().findViewById(R.id.camera_preview_face_list);
        CameraGLView view = f.requireView().findViewById(R.id.camera_preview_surface);
        androidx.viewpager.widget.ViewPager pager = faces.getViewPager();
        androidx.recyclerview.widget.RecyclerView tiles = (androidx.recyclerview.widget.RecyclerView)
                ((android.view.ViewGroup) pager.getChildAt(pager.getCurrentItem())).getChildAt(0);
        tiles.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        tiles.layout(0, 0, 1080, tiles.getMeasuredHeight());
        String[] ids = {"1331", "1286", "1041", "1077", "1097"};
        for (int i = 0; i < ids.length; i++) {
            tiles.findViewHolderForAdapterPosition(i).itemView.performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(Integer.parseInt(ids[i]), view.stickerId);
        }
        faces.findViewById(R.id.cancel_faceSticker_icon_font).performClick();
        assertEquals(0, view.stickerId);
    }

    /** The sticker used last, whose files are gone since, is applied (as the loaded sticker groups apply it) with the default style. */
    @Test
    public void aLastStickerWithoutFilesAppliesTheDefaultStyle() {
        CameraPreviewFragment f = camera(openCamera(true));
        f.setStickerId("1500");
        f.refreshPanel();
        assertEquals(1500, ((CameraGLView) f.requireView().findViewById(R.id.camera_preview_surface)).stickerId);
        assertEquals("default", CameraConfig.filterName);
    }

    /** The icon asks the view's render thread to read the next frame back (the readback itself is GL). */
    @Test
    public void cameraIconSendsTheCaptureRequest() {
        CameraPreviewFragment f = camera(openCamera(true));
        CameraGLView view = f.requireView().findViewById(R.id.camera_preview_surface);
        f.requireView().findViewById(R.id.camera_preview_icon).performClick();
        Handler render = ReflectionHelpers.getField(view, "renderHandler");
        shadowOf(render.getLooper()).idle();
        shadowOf(render.getLooper()).idle();
        assertTrue(ReflectionHelpers.<Boolean>getField(ReflectionHelpers.getField(view, "renderThread"), "captureRequested"));
    }

    /** The frame read back is saved into the photo folder and shown on the show screen. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void thePictureTakenIsSavedAndShown() {
        MainPage home = openCamera(true);
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        camera(home).onPictureTaken(picture);
        ShadowLooper.idleMainLooper();

        Intent shown = shadowOf(home).getNextStartedActivity();
        assertEquals(SelfieCamImageShowActivity.class.getName(), shown.getComponent().getClassName());
        assertTrue(new java.io.File(shown.getStringExtra(SelfieCamImageShowActivity.EXTRA_PATH)).isFile());
        SelfieCamImageShowActivity show = Robolectric.buildActivity(SelfieCamImageShowActivity.class, shown).setup().get();
        ImageView image = (ImageView) ((android.view.ViewGroup) show.findViewById(android.R.id.content)).getChildAt(0);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60);
    }

    /** The saved picture is handed to the media scanner, which gives it its MediaStore row (Robolectric runs no scanner). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void thePictureTakenIsScannedIntoTheGallery() {
        MainPage home = openCamera(true);
        camera(home).onPictureTaken(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
        ShadowLooper.idleMainLooper();
        String saved = shadowOf(home).getNextStartedActivity().getStringExtra(SelfieCamImageShowActivity.EXTRA_PATH);
        assertTrue(shadowOf(home.getApplication()).getBroadcastIntents().stream().anyMatch(i ->
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && saved.equals(i.getData().getPath())));
    }

    /** A sticker's music file without an audio track plays nothing, and the player says so. */
    @Test
    public void musicWithoutAnAudioTrackIsNotPlaying() throws Exception {
        java.io.File music = java.io.File.createTempFile("music", ".mp3");
        java.nio.file.Files.write(music.toPath(), new byte[]{1, 2, 3, 4});
        MediaAudioPlayer player = new MediaAudioPlayer();
        player.setSource(music);
        player.decodeAsync();
        shadowOf(ReflectionHelpers.<Handler>getField(player, "handler").getLooper()).idle();
        assertFalse(player.isPlaying());
    }

    /** stop, asked while the player sets its decoder up (which holds the player's lock), ends the playing. */
    @Test
    public void stopDuringDecoderSetupEndsThePlaying() throws Exception {
        java.io.File music = java.io.File.createTempFile("music", ".mp3");
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(ApplicationProvider.getApplicationContext(), Uri.fromFile(music)),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), new byte[4096]);
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        MediaAudioPlayer player = new MediaAudioPlayer();
        player.setSource(music);
        synchronized (player) {
            player.decodeAsync();
            for (int i = 0; i < 100 && !player.isPlaying(); i++) Thread.sleep(20);
            player.stop(false);
        }
        for (int i = 0; i < 100 && player.getState() != 2; i++) Thread.sleep(20);
        assertEquals(2, player.getState());
    }

    /** A recording started on the GL renderer starts its movie encoder on the next frame, hands it the frame, and the end stops it. */
    @Test
    public void theRendererRecordsIntoTheGivenMovieEncoder() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        CameraGlRenderer renderer = new CameraGlRenderer(new GPUImageFilter(), new CameraController2(context));
        renderer.onSurfaceCreated(null, null);
        TextureMovieEncoder encoder = new TextureMovieEncoder();
        java.util.List<String> events = new java.util.ArrayList<>();
        encoder.setOnEncoderStatusUpdateListener(new TextureMovieEncoder.OnEncoderStatusUpdateListener() {
            @Override public void onStartSuccess() { events.add("start"); }
            @Override public void onVideoSaveProgress(long timeElapsed) { events.add("frame"); }
            @Override public void onStopSuccess() { events.add("stop"); }
            @Override public void onAudioSaveProgress(long timeElapsed) { }
        });
        renderer.startRecording(encoder, java.io.File.createTempFile("camera", ".mp4"));
        renderer.onDrawFrame(null);
        renderer.requestEnd();
        assertEquals(java.util.Arrays.asList("start", "frame", "stop"), events);
    }
}
