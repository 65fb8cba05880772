/*
 * Runs the reader on the sample issue and uses its elements as a reader would: taps, swipes,
 * double taps and actions. It then checks web views, images, popups, video, the recorder and the
 * image collection. open builds the reader intent by hand with the server hash, so each test
 * starts on the cover. act sends one parsed action and idles 500 ms, and element finds only
 * elements on the shown page, so most tests move to a page first. gesture calls an element's well
 * directly, while touch sends real motion events through the reader's EventWellLayout.
 */
package com.ralvavan.dp.reader.layoutelements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvavan.dp.reader.ReaderActivityTest;
import com.ralvavan.dp.reader.ReaderDocumentTest;
import com.ralvavan.dp.reader.ReaderPrivateActivity;
import com.ralvavan.dp.reader.engine.PagerDiaporama;
import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.ITouchEventWell.GestureDirection;
import com.ralvavan.dp.reader.engine.ITouchEventWell.GestureType;
import com.ralvavan.dp.reader.layoutelements.imagescollection.LEImagesCollection;
import com.ralvavan.dp.reader.layoutelements.imagescollection.LEImagesCollectionFullScreenActivity;
import com.ralvavan.dp.reader.layoutelements.webview.LEWebView;
import com.ralvavan.dp.reader.model.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

/**
 * The elements of the sample issue issue-001 in the reader, as a reader uses them.
 */
@RunWith(RobolectricTestRunner.class)
public class ElementsOnSampleIssueTest {

    /**
     * Shared with ReaderActivityTest, so both tests load the same folder and check the same hash.
     */
    private static final File ISSUE = ReaderActivityTest.ISSUE;

    private ReaderPrivateActivity _reader;

    @Before
    public void open() throws Exception {
        // The extra names are spelled out here, so they must match the names the reader reads from
        // its intent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReaderPrivateActivity.class).putExtra("ExtraDocumentPath", ISSUE.getAbsolutePath())
                .putExtra("ExtraAndroidHash", ReaderActivityTest.sampleHash()).putExtra("ExtraIssueID", "issue-001");
        _reader = Robolectric.buildActivity(ReaderPrivateActivity.class, intent).setup().get();
        // idle(0) runs only work that is already due, not delayed work.
        idle(0);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void act(String actionXml) throws Exception {
        _reader.getAveActionController().onAveActionHappened(null, ReaderDocumentTest.parse(actionXml).get(0));
        // The 500 ms covers the page transitions and fades these actions start. Tests that need
        // more time idle again afterwards.
        idle(500);
    }

    private LayoutElement<?> element(String id) {
        return _reader.findLayoutElementByID(id, _reader.getCurrentLayoutContainer().getLayoutElements());
    }

    /**
     * A gesture in the middle of the element, through its well.
     */
    private static boolean gesture(LayoutElement<?> element, GestureType type) {
        int[] location = new int[2];
        element.getLocationOnScreen(location);
        // The point is the element's centre in screen coordinates. For example, an element at
        // (100, 200) sized 300 × 100 gives (250, 250).
        return element.getEventWellListener().beginGesture(type, GestureDirection.NONE,
                new Constants.Point(location[0] + element.getWidth() / 2, location[1] + element.getHeight() / 2));
    }

    /**
     * A tap in the middle of the element, or a swipe from there to the left edge, on the reader's window.
     */
    private void touch(LayoutElement<?> element, boolean swipe) {
        int[] location = new int[2];
        element.getLocationOnScreen(location);
        int x = location[0] + element.getWidth() / 2, y = location[1] + element.getHeight() / 2;
        long time = SystemClock.uptimeMillis();
        EventWellLayout well = EventWellLayout.getInstance(_reader);
        well.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moves are sent only for a swipe: 30 pixels every 20 ms from the centre leftward until x
        // reaches 10. A tap sends no moves.
        for (int at = x - 30; swipe && at > 10; at -= 30) {
            well.dispatchTouchEvent(MotionEvent.obtain(time, time += 20, MotionEvent.ACTION_MOVE, at, y, 0));
        }
        // A tap lifts where it went down, while a swipe lifts at x 10.
        well.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, swipe ? 10 : x, y, 0));
        // One second lets a page turn or a tap's action finish.
        idle(1000);
    }

    @Test
    public void textAndImageShowTheirContentAtTheirBounds() {
        LayoutElement<?> title = element("cover-title");
        // The title renders through a web view child, and its HTML is read from the last
        // loadDataWithBaseURL call.
        String html = shadowOf((android.webkit.WebView) ((ViewGroup) title).getChildAt(0)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<meta name=\"viewport\" content=\"width="));
        // The placeholder that the model keeps has been replaced before the HTML is loaded.
        assertFalse(html.contains("--afdpbodystyle--"));

        LayoutElement<?> cover = element("cover-image");
        // The laid-out width equals the width from bounds cut to an int, so the element is sized
        // from the document, not from its content.
        assertTrue(cover.getWidth() > 0 && cover.getWidth() == (int) cover.getBounds().size.width);
        assertNotNull(((ImageView) ((ViewGroup) cover).getChildAt(0)).getDrawable());
    }

    @Test
    public void theToggleButtonRunsItsActionsOnTouchAndGraysWhilePressed() {
        LayoutElement<?> button = element("b-title");
        ImageView image = (ImageView) ((ViewGroup) button).getChildAt(0);

        // OnDown alone selects the toggle and runs its actions, without waiting for the touch to
        // lift.
        assertTrue(gesture(button, GestureType.OnDown));
        idle(500);
        assertTrue(button.isSelected());
        assertNotNull(image.getColorFilter());
        // The b-title action hides cover-title.
        assertEquals(View.INVISIBLE, element("cover-title").getVisibility());

        gesture(button, GestureType.TouchUp);
        // Touch up removes the gray filter.
        assertNull(image.getColorFilter());
    }

    @Test
    public void aSwipeFromAButtonTurnsThePageWithoutItsActionsWhileATapRunsThem() throws Exception {
        // A swipe that starts on b-popup turns the page, and the button's popup never shows.
        // Finding the video element shows the reader reached the page that holds it.
        touch(element("b-popup"), true);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        assertNotNull(element("video"));

        // Goes back to the cover, because b-popup can only be found while its page is shown.
        act("<action type='801' articleID='cover' pageIndex='0'/>");
        touch(element("b-popup"), false);
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }

    @Test
    public void aHiddenElementStaysHiddenAfterLeavingAndComingBack() throws Exception {
        // hidden='1' hides the title. The state has to live outside the view, because the page
        // leaves and comes back before the check.
        act("<action type='hideElement' contentID='cover-title' hidden='1'/>");
        act("<action type='801' articleID='features' pageIndex='0'/>");
        act("<action type='801' articleID='cover' pageIndex='0'/>");

        assertEquals(View.INVISIBLE, element("cover-title").getVisibility());
    }

    @Test
    public void theWebPageLoadsItsFileAndItsScriptSendsActionsToTheReader() throws Exception {
        act("<action type='801' articleID='features' pageIndex='2'/>");
        final LEWebView web = (LEWebView) element("web");
        android.webkit.WebView view = (android.webkit.WebView) web.getChildAt(0);
        // The web element's file source resolves inside the issue folder.
        assertTrue(shadowOf(view).getLastLoadedUrl().endsWith("issue-001/web/game.html"));
        String page = "file://" + new File(ISSUE, "web/game.html?level=2").getAbsolutePath();
        // A file URL under the issue stays in the web view, while the https URL is handed to an
        // outside activity.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, page);
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://example.com/news");
        assertEquals(page, shadowOf(view).getLastLoadedUrl());
        assertEquals("https://example.com/news", shadowOf(_reader).getNextStartedActivity().getDataString());
        // The page's script can only call the method if it carries @JavascriptInterface.
        assertTrue(LEWebView.class.getMethod("forwardActionToReader", String.class).isAnnotationPresent(JavascriptInterface.class));

        // Called from another thread, as the JavaScript bridge does. The update reaches the view
        // only once idle(0) runs what was posted to the main looper.
        Thread bridge = new Thread(() -> web.forwardActionToReader("<action type='setText' contentID='score' text='42'/>"));
        bridge.start();
        bridge.join();
        idle(0);
        // score is on the same page, and its text is reloaded with the new value.
        assertTrue(shadowOf((android.webkit.WebView) ((ViewGroup) element("score")).getChildAt(0)).getLastLoadData().data.contains("42"));
    }

    @Test
    public void goingToAMarkerScrollsTheSublayoutAndActivatesIt() throws Exception {
        act("<action type='801' articleID='features' pageIndex='2'/>");
        // There is no popup before the marker action, so the popup checked later comes from the
        // marker.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

        // notes-end lies in the notes sublayout. Scrolling there activates it, and the extra
        // second lets the scroll end before its popup is read.
        act("<action type='-21' contentID='notes' markerId='notes-end'/>");
        idle(1000);
        assertEquals("You have read all the notes.",
                ((TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getText().toString());
    }

    @Test
    public void aMarkerOnThePageRunsItsActionWhenThePageShows() throws Exception {
        // Showing the end page is enough to run its marker's action; no further action is sent.
        act("<action type='801' articleID='end' pageIndex='0'/>");
        assertEquals("Thank you for reading.",
                ((TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getText().toString());
    }

    @Test
    public void theVideoPlaysItsFileAndGivesWayToTheRecorderOfItsChannel() throws Exception {
        // The shadow media player needs media info registered for a data source before it can
        // prepare it. This registers a 5000 ms clip.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(ISSUE, "assets/clip.mp4").getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // The application is granted the audio recording permission in advance.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        act("<action type='801' articleID='features' pageIndex='0'/>");
        LayoutElement<?> video = element("video");
        assertTrue(video.getChildAt(0) instanceof TextureView);

        act("<action type='start' contentID='video'/>");
        // Reads the private player field, so the test watches the same player the element drives.
        MediaPlayer player = ReflectionHelpers.getField(video, "_mediaPlayer");
        assertTrue(player.isPlaying());
        // Seeks to 1500 ms of the 5000 ms clip. With playing='true', playback continues after the
        // seek.
        act("<action type='-20' contentID='video' targetPosition='1500' playing='true'/>");
        assertTrue(player.getCurrentPosition() >= 1500 && player.isPlaying());

        // Starting the recorder stops the video's playback, and the status view shows the
        // recording text.
        act("<action type='822' contentID='recorder'/>");
        assertFalse(player.isPlaying());
        TextView status = (TextView) ((ViewGroup) element("recorder")).getChildAt(0);
        assertEquals(_reader.getString(com.ralvavan.dp.reader.R.string.elements_recorder_recording), status.getText().toString());
        act("<action type='823' contentID='recorder'/>");
        act("<action type='824' contentID='recorder'/>");
        // After the two further recorder actions, the status shows the empty text.
        assertEquals(_reader.getString(com.ralvavan.dp.reader.R.string.elements_recorder_empty), status.getText().toString());

        // A page that comes back keeps one video view, and its video plays again.
        act("<action type='801' articleID='features' pageIndex='1'/>");
        act("<action type='801' articleID='features' pageIndex='0'/>");
        // Coming back reuses the same element object, still with a single child, so no second
        // texture view is added.
        assertSame(video, element("video"));
        assertEquals(1, video.getChildCount());
        assertTrue(player.isPlaying());
    }

    @Test
    public void theCollectionShowsItsDotsAdvancesByItselfAndKeepsItsIndex() throws Exception {
        act("<action type='801' articleID='features' pageIndex='1'/>");
        LEImagesCollection gallery = (LEImagesCollection) element("gallery");
        // The indicator and its dot count are private, so they are read by reflection. Three
        // images give three dots.
        Object dots = ReflectionHelpers.getField(ReflectionHelpers.getField(gallery, "_pagerIndicator"), "_dotCount");
        assertEquals(3, dots);

        // Idling 3.5 s lets the slideshow move forward one image on its own.
        idle(3500);
        assertEquals("gallery-2", gallery.getCurrentLEImageDescription().getID());
        // The active dot is zero-based, so 1 matches gallery-2.
        assertEquals(1, (int) ReflectionHelpers.getField(ReflectionHelpers.getField(gallery, "_pagerIndicator"), "_activeDot"));

        act("<action type='801' articleID='cover' pageIndex='0'/>");
        act("<action type='801' articleID='features' pageIndex='1'/>");
        // The index reached by the slideshow is kept after leaving the page and coming back.
        assertEquals("gallery-2", ((LEImagesCollection) element("gallery")).getCurrentLEImageDescription().getID());
    }

    @Test
    public void aFadeThatStartsBeforeTheLastOneEndsLeavesNoOverlayBehind() throws Exception {
        act("<action type='801' articleID='features' pageIndex='1'/>");
        LEImagesCollection gallery = (LEImagesCollection) element("gallery");
        // The second goToIndex starts while the first fade is still running; the two-second idle
        // lets both finish.
        gallery.goToIndex(1);
        gallery.goToIndex(2);
        idle(2000);

        ViewGroup pager = (ViewGroup) gallery.getPager();
        for (int i = 0; i < pager.getChildCount(); i++) {
            // No temporary overlay tagged TAG_VIEW_TEMP may remain among the pager's children.
            assertFalse(PagerDiaporama.TAG_VIEW_TEMP.equals(pager.getChildAt(i).getTag()));
        }
        assertEquals("gallery-3", gallery.getCurrentLEImageDescription().getID());
    }

    @Test
    public void aGroupIndexWinsOverTheElementIndexWhichWinsOverTheStartIndex() throws Exception {
        act("<action type='801' articleID='features' pageIndex='1'/>");
        // With no stored index, the start index applies and gives gallery-1.
        assertEquals("gallery-1", ((LEImagesCollection) element("gallery")).getCurrentLEImageDescription().getID());

        // The element's stored index 2 survives leaving the page, so gallery-3 shows on return.
        act("<action type='changeContentIndex' contentID='gallery' index='2'/>");
        act("<action type='801' articleID='cover' pageIndex='0'/>");
        act("<action type='801' articleID='features' pageIndex='1'/>");
        assertEquals("gallery-3", ((LEImagesCollection) element("gallery")).getCurrentLEImageDescription().getID());

        // A stored entry for the group photos, which the gallery belongs to, takes precedence. Its
        // index 1 gives gallery-2.
        LEPersistance.getInstance(_reader).addGroupIDEntry("photos", "change_content_index", 1);
        act("<action type='801' articleID='cover' pageIndex='0'/>");
        act("<action type='801' articleID='features' pageIndex='1'/>");
        assertEquals("gallery-2", ((LEImagesCollection) element("gallery")).getCurrentLEImageDescription().getID());
    }

    @Test
    public void aDoubleTapOpensTheCollectionFullScreenOnlyWhenAllowed() throws Exception {
        act("<action type='801' articleID='features' pageIndex='1'/>");
        LEImagesCollection gallery = (LEImagesCollection) element("gallery");
        // OnDown is sent first, as a real double tap begins with a press.
        gesture(gallery, GestureType.OnDown);
        assertTrue(gesture(gallery, GestureType.DoubleTap));
        Intent fullScreen = shadowOf(_reader).getNextStartedActivity();
        assertEquals(LEImagesCollectionFullScreenActivity.class.getName(), fullScreen.getComponent().getClassName());

        // Clears the description's full-screen flag by reflection. After that, the double tap is
        // not consumed and startFullscreen starts nothing.
        ReflectionHelpers.setField(gallery.getLayoutElementDescription(), "_fullScreen", false);
        assertFalse(gesture(gallery, GestureType.DoubleTap));
        gallery.startFullscreen();
        assertNull(shadowOf(_reader).getNextStartedActivity());
    }

    @Test
    public void theFullScreenViewerReturnsTheIndexItShows() throws Exception {
        act("<action type='801' articleID='features' pageIndex='1'/>");
        Intent intent = new Intent(_reader, LEImagesCollectionFullScreenActivity.class)
                .putExtra(LEImagesCollectionFullScreenActivity.EXTRA_DESCRIPTION, element("gallery").getLayoutElementDescription())
                .putExtra(LEImagesCollectionFullScreenActivity.EXTRA_DIAPORAMA_INDEX, 2);
        LEImagesCollectionFullScreenActivity viewer = Robolectric.buildActivity(LEImagesCollectionFullScreenActivity.class, intent).setup().get();
        idle(500);

        assertNull(viewer.getActionBar());
        assertTrue((viewer.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Back ends the viewer with RESULT_OK and the shown index, the same result
        // ReaderActivityTest feeds back to the gallery.
        viewer.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        assertEquals(2, shadowOf(viewer).getResultIntent().getIntExtra(LEImagesCollectionFullScreenActivity.EXTRA_DIAPORAMA_INDEX, -1));
    }
}
