package com.bravonex.app.slideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bravonex.app.MainPage;
import com.bravonex.app.R;
import com.bravonex.app.common.AppConfig;
import com.bravonex.app.release.ActivityCleaner;
import com.bravonex.app.release.EditorActivity;
import com.bravonex.app.release.EditorSaveTest;
import com.bravonex.app.release.ImageContainer;
import com.bravonex.app.release.ImageSelector;
import com.bravonex.app.cloud.share.newshare.NewShareActivity;
import com.bravonex.app.cloud.share.newshare.NewShareInfoItem;
import com.bravonex.app.release.PathUtil;
import com.bravonex.app.slideshow.core.SlideshowSession;
import com.bravonex.app.slideshow.core.TemplateConfig;
import com.bravonex.app.video.VideoProgressListener;
import com.bravonex.app.videogrid.VideoGridSaveTest;
import com.bravonex.ffmpeg.AMFService;
import com.bravonex.videolib.model.MvType;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;


/** The slideshow: MainPage's entry, photos picked, the editor plays them in ActivityCleaner with the template panel. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SlideshowTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void reset() {
        AppConfig.mode = 0;
        ImageContainer.getInstance().reset();
        ImageContainer.getInstance().setImages(null);
        ImageContainer.getInstance().setPhotoMVType(MvType.OFF);
        ImageContainer.getInstance().setVideoTimeFrameInterval(0);
        ImageContainer.getInstance().setVideoMusicPath(null);
        SlideshowSession.getInstance().setItem(null);
        SlideshowSession.getInstance().setReady(false);
    }

    public static EditorActivity openSlideshow(String... photos) throws Exception {
        MainPage home = Robolectric.buildActivity(MainPage.class).setup().get();
        home.openSlideshow();
        ImageSelector picker = Robolectric.buildActivity(ImageSelector.class,
                Shadows.shadowOf(home).getNextStartedActivity()).setup().get();
        for (String photo : photos) picker.selectPath(photo);
        picker.findViewById(R.id.selector_next).performClick();
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class,
                Shadows.shadowOf(picker).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        return editor;
    }

    @Test
    public void slideshowPlaysPickedPhotosWithTemplatePanel() throws Exception {
        EditorActivity editor = openSlideshow(tmp.newFile("a.jpg").getPath(), tmp.newFile("b.jpg").getPath());

        assertTrue(editor.currentEditor instanceof ActivityCleaner);
        assertNotNull(editor.findFragment("fragmentEditVideo").getChildFragmentManager().findFragmentByTag("Template"));

        int[] position = {0};
        ((ActivityCleaner) editor.currentEditor).setProgressListener(new VideoProgressListener() {
            @Override public void onProgressChanged(int current, int duration) { position[0] = current; }
            @Override public void onPlayStateChanged(boolean playing, boolean advance) { }
        });
        editor.updatePlayState(true);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(position[0] > 0);
    }

    /** A template picked in the panel stays picked (the panel taps nothing by itself), and the save plays the photos with its transition and photo time. */
    @Test
    public void aPickedTemplateIsKeptAndTheSaveUsesIt() throws Exception {
        bindSaveService();
        EditorActivity editor = openSlideshow(photo("r.png", "red"), photo("g.png", "lime"));
        androidx.recyclerview.widget.RecyclerView list = editor.findFragment("fragmentEditVideo").getChildFragmentManager()
                .findFragmentByTag("Template").requireView().findViewById(R.id.video_mv_recycler_view);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);

        assertEquals(3, SlideshowSession.getInstance().getItem().getId());
        TemplateConfig config = SlideshowSession.getInstance().getItem().getConfig();
        ActivityCleaner slideshow = (ActivityCleaner) editor.currentEditor;
        assertEquals(SlideshowTemplateManager.parseResourceType(config.getTransition()), slideshow.mvType);
        saveFromDialog(editor);
        String video = NewShareInfoItem.fromIntent(Shadows.shadowOf(editor).getNextStartedActivity()).getPath();
        assertEquals(2 * config.getImageDuration() / 1000f, Float.parseFloat(VideoGridSaveTest.run("ffprobe", "-v", "error",
                "-show_entries", "format=duration", "-of", "csv=p=0", video)), 0.2f);
    }

    /** The panel's Time tab: Faster held shortens each photo's time, and the save lasts the total the tab shows. */
    @Test
    public void thePhotoTimeSetInItsTabIsTheSavesLength() throws Exception {
        bindSaveService();
        EditorActivity editor = openSlideshow(photo("r.png", "red"), photo("g.png", "lime"), photo("b.png", "blue"));
        assertTimeIsTheSavesLength(editor);
    }

    /** A tool's panel (Ratio) opened and closed by Back: the slideshow's panel is back, and the photo time set in its Time tab is the save's length. */
    @Test
    public void thePhotoTimeSetAfterAToolsPanelClosedIsTheSavesLength() throws Exception {
        bindSaveService();
        EditorActivity editor = openSlideshow(photo("r.png", "red"), photo("g.png", "lime"), photo("b.png", "blue"));
        EditorSaveTest.tap(editor.findViewById(R.id.editor_ratio));
        assertNotNull(editor.findFragment("NewFragmentProportion"));
        EditorSaveTest.back(editor);
        assertTimeIsTheSavesLength(editor);
    }

    /** The slideshow panel's Time tab tapped and its Faster held: the photo time the tab then shows is the save's. */
    private static void assertTimeIsTheSavesLength(EditorActivity editor) throws Exception {
        android.view.View time = timeTab(editor);
        android.view.View faster = time.findViewById(R.id.video_time_faster);
        faster.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
        faster.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        float shown = Float.parseFloat(((android.widget.TextView) time.findViewById(R.id.video_time)).getText().toString());
        assertTrue(shown < 4);

        saveFromDialog(editor);
        String video = NewShareInfoItem.fromIntent(Shadows.shadowOf(editor).getNextStartedActivity()).getPath();
        assertEquals(shown, Float.parseFloat(VideoGridSaveTest.run("ffprobe", "-v", "error",
                "-show_entries", "format=duration", "-of", "csv=p=0", video)), 0.2f);
    }

    /** The Time tab's Faster held, then its touch cancelled: the photo time stops changing. */
    @Test
    public void aCancelledHoldOnFasterStopsChangingThePhotoTime() throws Exception {
        EditorActivity editor = openSlideshow(tmp.newFile("a.jpg").getPath(), tmp.newFile("b.jpg").getPath());
        android.view.View faster = timeTab(editor).findViewById(R.id.video_time_faster);
        faster.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        faster.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_CANCEL, 1, 1, 0));
        ShadowLooper.idleMainLooper();
        int held = ((ActivityCleaner) editor.currentEditor).clipDuration;
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(held, ((ActivityCleaner) editor.currentEditor).clipDuration);
    }

    /** A template's front cover clip is no photo: the Time tab's Slower held reaches the 30 s the photos may last in all. */
    @Test
    public void withAFrontCoverSlowerReachesTheThirtySecondTotal() throws Exception {
        EditorActivity editor = openSlideshow(tmp.newFile("a.jpg").getPath(), tmp.newFile("b.jpg").getPath());
        ActivityCleaner slideshow = (ActivityCleaner) editor.currentEditor;
        com.bravonex.app.release.EditImage cover = new com.bravonex.app.release.EditImage(tmp.newFile("front.jpg").getPath());
        cover.setCover(true);
        slideshow.setPhotos(SlideshowTemplateManager.insertClip(slideshow.clips, cover, true));
        com.bravonex.app.slideshow.core.SlideshowItem item = new com.bravonex.app.slideshow.core.SlideshowItem();
        item.setConfig(new com.google.gson.Gson().fromJson("{\"frontCover\":{\"name\":\"front\",\"duration\":1000}}", TemplateConfig.class));
        SlideshowSession.getInstance().setItem(item);
        android.view.View time = timeTab(editor), slower = time.findViewById(R.id.video_time_slower);
        slower.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        ShadowLooper.idleMainLooper(60, java.util.concurrent.TimeUnit.SECONDS);
        slower.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals("30.0", ((android.widget.TextView) time.findViewById(R.id.video_time)).getText().toString());
    }

    /** The slideshow panel's Time tab tapped: its view. */
    private static android.view.View timeTab(EditorActivity editor) {
        java.util.ArrayList<android.view.View> tabs = new java.util.ArrayList<>();
        editor.findViewById(R.id.fragment_popup).findViewsWithText(tabs, editor.getString(R.string.slideshow_tab_time), android.view.View.FIND_VIEWS_WITH_TEXT);
        EditorSaveTest.tap(tabs.get(0));
        return editor.findFragment("fragmentEditVideo").getChildFragmentManager().findFragmentByTag("Time").requireView();
    }

    /** The tool bar's Music picks an mp3 in MyMusicActivity (its result as that screen sets it): the slideshow's save sounds it. */
    @Test
    public void thePickedMusicIsTheSavesSound() throws Exception {
        bindSaveService();
        String music = new java.io.File(tmp.getRoot(), "tone.mp3").getPath();
        VideoGridSaveTest.run("ffmpeg", "-y", "-f", "lavfi", "-i", "sine=frequency=1000:duration=10", music);
        EditorActivity editor = openSlideshow(photo("r.png", "red"), photo("g.png", "lime"));
        assertEquals(android.view.View.VISIBLE, editor.findViewById(R.id.editor_music).getVisibility());
        editor.findViewById(R.id.editor_music).performClick();
        android.content.Intent picker = Shadows.shadowOf(editor).getNextStartedActivity();
        assertEquals(com.bravonex.app.video.MyMusicActivity.class.getName(), picker.getComponent().getClassName());
        Shadows.shadowOf(editor).receiveResult(picker, android.app.Activity.RESULT_OK, new android.content.Intent(android.content.Intent.ACTION_GET_CONTENT)
                .setDataAndType(android.net.Uri.fromFile(new java.io.File(music)), "audio/*").putExtra("key_track_name", "tone"));
        ShadowLooper.idleMainLooper();

        saveFromDialog(editor);
        String video = NewShareInfoItem.fromIntent(Shadows.shadowOf(editor).getNextStartedActivity()).getPath();
        assertEquals("audio", VideoGridSaveTest.run("ffprobe", "-v", "error", "-select_streams", "a",
                "-show_entries", "stream=codec_type", "-of", "csv=p=0", video));
    }

    /** Add photo's "to grid": the photo picked joins the slideshow, and the save shows it after the others, for its own photo time. */
    @Test
    public void anAddedPhotoIsInTheSaveAfterTheOthers() throws Exception {
        bindSaveService();
        EditorActivity editor = openSlideshow(photo("r.png", "red"), photo("g.png", "lime"), photo("b.png", "blue"));
        editor.findViewById(R.id.editor_add_photo).performClick();
        ShadowLooper.idleMainLooper();
        editor.findFragment("FragmentAddImage").requireView().findViewById(R.id.add_photo_to_grid).performClick();
        android.content.Intent request = Shadows.shadowOf(editor).getNextStartedActivityForResult().intent;
        org.robolectric.android.controller.ActivityController<ImageSelector> controller = Robolectric.buildActivity(ImageSelector.class, request);
        Shadows.shadowOf(controller.get()).setCallingActivity(new android.content.ComponentName(editor, EditorActivity.class));
        ImageSelector picker = controller.setup().get();
        picker.selectPath(photo("y.png", "yellow"));
        picker.findViewById(R.id.selector_next).performClick();
        Shadows.shadowOf(editor).receiveResult(request, Shadows.shadowOf(picker).getResultCode(), Shadows.shadowOf(picker).getResultIntent());
        ShadowLooper.idleMainLooper();

        saveFromDialog(editor);
        String video = NewShareInfoItem.fromIntent(Shadows.shadowOf(editor).getNextStartedActivity()).getPath();
        float clip = ((ActivityCleaner) editor.currentEditor).clipDuration / 1000f;
        assertEquals(4 * clip, Float.parseFloat(VideoGridSaveTest.run("ffprobe", "-v", "error",
                "-show_entries", "format=duration", "-of", "csv=p=0", video)), 0.2f);
        String frame = new java.io.File(tmp.getRoot(), "frame.png").getPath();
        VideoGridSaveTest.run("ffmpeg", "-y", "-ss", String.valueOf(3.6f * clip), "-i", video, "-frames:v", "1", frame);
        android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(frame);
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        assertTrue(Integer.toHexString(pixel), android.graphics.Color.red(pixel) > 200 && android.graphics.Color.green(pixel) > 200 && android.graphics.Color.blue(pixel) < 60);
    }

    /** The Ratio panel's 16:9: the slideshow saves 16:9. */
    @Test
    public void sixteenToNineGivesASixteenToNineSave() throws Exception {
        bindSaveService();
        EditorActivity editor = openSlideshow(photo("r.png", "red"), photo("g.png", "lime"));
        editor.findViewById(R.id.editor_ratio).performClick();
        ShadowLooper.idleMainLooper();
        androidx.recyclerview.widget.RecyclerView list = editor.findFragment("NewFragmentProportion").requireView().findViewById(R.id.recycler_view);
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(3000, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(200, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 3000, 200);
        for (int i = 0; i < list.getChildCount(); i++) {
            if ((int) list.getChildAt(i).getTag() == 7) list.getChildAt(i).performClick();
        }
        ShadowLooper.idleMainLooper();

        saveFromDialog(editor);
        String video = NewShareInfoItem.fromIntent(Shadows.shadowOf(editor).getNextStartedActivity()).getPath();
        String[] size = VideoGridSaveTest.run("ffprobe", "-v", "error", "-select_streams", "v",
                "-show_entries", "stream=width,height", "-of", "csv=p=0", video).split(",");
        assertEquals(16f / 9f, Float.parseFloat(size[0]) / Float.parseFloat(size[1]), 0.01f);
    }

    /** The save's service bound as the app binds it, and the save folder set. */
    private void bindSaveService() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, AMFService.class),
                Robolectric.buildService(AMFService.class).create().get().onBind(null));
        PathUtil.setSavePath(app, tmp.newFolder("out").getPath());
    }

    /** The save button's dialog's Save, waited out. */
    private static void saveFromDialog(EditorActivity editor) throws Exception {
        editor.findViewById(R.id.editor_save).performClick();
        ShadowLooper.idleMainLooper();
        ((SlideShowSaveDialog) editor.findFragment("SlideShowSaveDialog")).requireView().findViewById(R.id.slideshowSaveBtn).performClick();
        for (int i = 0; i < 1500 && editor.isBusy; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /** A photo of one colour made with ffmpeg. */
    private String photo(String name, String colour) throws Exception {
        String path = new java.io.File(tmp.getRoot(), name).getPath();
        VideoGridSaveTest.run("ffmpeg", "-y", "-f", "lavfi", "-i", "color=c=" + colour + ":size=64x64", "-frames:v", "1", path);
        return path;
    }

    /** The save button's slideshow dialog saves an MP4 of the three photos, clipDuration each, with the transition and music, that the result page opens. */
    @Test
    public void saveDialogSavesThePhotosAsAnMp4() throws Exception {
        bindSaveService();
        String music = new java.io.File(tmp.getRoot(), "tone.m4a").getPath();
        VideoGridSaveTest.run("ffmpeg", "-y", "-f", "lavfi", "-i", "sine=duration=10", music);
        EditorActivity editor = openSlideshow(photo("r.png", "red"), photo("g.png", "lime"), photo("b.png", "blue"));
        ImageContainer.getInstance().setVideoMusicPath(music);
        ActivityCleaner slideshow = (ActivityCleaner) editor.currentEditor;
        slideshow.setTransitionType(MvType.DISSOLVE, false);

        saveFromDialog(editor);

        android.content.Intent result = Shadows.shadowOf(editor).getNextStartedActivity();
        assertEquals(NewShareActivity.class.getName(), result.getComponent().getClassName());
        NewShareInfoItem item = NewShareInfoItem.fromIntent(result);
        assertTrue(item.isVideoType());
        assertEquals(3 * slideshow.clipDuration / 1000f, Float.parseFloat(VideoGridSaveTest.run("ffprobe", "-v", "error",
                "-show_entries", "format=duration", "-of", "csv=p=0", item.getPath())), 0.2f);
        assertEquals("audio", VideoGridSaveTest.run("ffprobe", "-v", "error", "-select_streams", "a",
                "-show_entries", "stream=codec_type", "-of", "csv=p=0", item.getPath()));
        // The middle of each photo's time shows that photo: red, green, blue.
        int[] colours = {android.graphics.Color.RED, android.graphics.Color.GREEN, android.graphics.Color.BLUE};
        for (int i = 0; i < 3; i++) {
            String frame = new java.io.File(tmp.getRoot(), "frame" + i + ".png").getPath();
            VideoGridSaveTest.run("ffmpeg", "-y", "-ss", String.valueOf((i + 0.6f) * slideshow.clipDuration / 1000f), "-i", item.getPath(), "-frames:v", "1", frame);
            android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(frame);
            int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
            for (int c = 16; c >= 0; c -= 8) {
                assertEquals((colours[i] >> c) & 0xff, (pixel >> c) & 0xff, 40);
            }
        }
    }

    /** A template's music that the server refuses (404) fails its download and leaves no music file. */
    @Test
    public void aRefusedMusicDownloadFailsAndSavesNoFile() throws Exception {
        okhttp3.mockwebserver.MockWebServer server = new okhttp3.mockwebserver.MockWebServer();
        server.enqueue(new okhttp3.mockwebserver.MockResponse().setResponseCode(404).setBody("not found"));
        server.start();
        java.io.File music = new java.io.File(tmp.getRoot(), "music.mp3");
        try {
            new MediaDownloader().download(server.url("/music.mp3").toString(), music.getPath())
                    .test().await().assertError(java.io.IOException.class);
        } finally {
            server.shutdown();
        }
        assertTrue(!music.exists());
    }
}
