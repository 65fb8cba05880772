/*
 * Opens the reader on the sample issue the way the kiosk launches it, then sends it actions and
 * checks what it shows, starts or broadcasts. Each test first calls open, which builds the kiosk
 * intent with a document hash, runs the activity up to resumed and drains the main looper. act
 * parses one action element with the shared parser and hands it to the action controller. element
 * looks up a layout element by ID in the current container, so it only finds elements on the page
 * now shown.
 */
package com.ralvavan.dp.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.imagescollection.LEImagesCollection;
import com.ralvavan.dp.reader.layoutelements.imagescollection.LEImagesCollectionFullScreenActivity;
import com.ralvavan.dp.template.kiosk.KioskApplicationUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

/**
 * The reader on the sample issue issue-001, as the kiosk opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderActivityTest {

    /**
     * The path is relative, so it resolves against the test process's working directory. The
     * element tests load the same folder through this field.
     */
    public static final File ISSUE = new File("stubs/data/issues/issue-001");

    /**
     * Set by open and read by act and element, so open must run before either of them.
     */
    private ReaderPrivateActivity _reader;

    private ReaderPrivateActivity open(String hash) {
        Intent intent = KioskApplicationUtils.getReaderIntent(RuntimeEnvironment.getApplication(), ISSUE.getAbsolutePath(), hash, "issue-001");
        // setup() takes the activity through create, start and resume, so the hash check done at
        // startup has already run when this returns.
        _reader = Robolectric.buildActivity(ReaderPrivateActivity.class, intent).setup().get();
        // Work posted during startup, such as loading the first page, runs only when the main
        // looper is idled. Without this step, assertions could see a page that is only half built.
        shadowOf(Looper.getMainLooper()).idle();
        return _reader;
    }

    /** The hash the server gives for the sample issue: the hex SHA-1 of its document. */
    public static String sampleHash() throws Exception {
        // Each digest byte becomes two lowercase hex digits, so the 20-byte SHA-1 gives 40
        // characters. %02x keeps a leading zero: byte 0x0a gives "0a", not "a".
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(new File(ISSUE, "document.xml").toPath()))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private ReaderPrivateActivity openWithTheServerHash() throws Exception {
        return open(sampleHash());
    }

    private void act(String actionXml) throws Exception {
        // The null first argument means no source element, as for an action that arrives from
        // outside the page.
        _reader.getAveActionController().onAveActionHappened(null, ReaderDocumentTest.parse(actionXml).get(0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private LayoutElement<?> element(String id) {
        return _reader.findLayoutElementByID(id, _reader.getCurrentLayoutContainer().getLayoutElements());
    }

    @Test
    public void aWrongHashRefusesTheIssue() {
        // These are forty hex digits, the same shape as a real SHA-1, so only the value differs
        // from the document's hash.
        assertTrue(open("0123456789abcdef0123456789abcdef01234567").isFinishing());
        assertEquals(_reader.getString(R.string.reader_hash_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theServerHashOpensTheFirstArticle() throws Exception {
        assertFalse(openWithTheServerHash().isFinishing());
        assertNotNull(element("cover-title"));
    }

    @Test
    public void theKioskOptionsGiveAFullScreenReaderThatWritesItsLogFile() throws Exception {
        openWithTheServerHash();
        // A missing action bar and the fullscreen window flag are what the kiosk options produce.
        assertNull(_reader.getActionBar());
        assertTrue((_reader.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // cover-image is not a text element, so setText on it fails. The controller logs a warning
        // about it, and the test reads that line back from the log file.
        act("<action type='setText' contentID='cover-image' text='1'/>");
        File log = new File(_reader.getExternalFilesDir(null), "ElegantKioskLOG.txt");
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("W/AveActionController: AveAction throw exception with LayoutElement with id : cover-image"));
    }

    @Test
    public void anAnchorLeadsToItsPageThenRunsItsIndexAction() throws Exception {
        openWithTheServerHash();
        act("<action type='820' anchorName='photo-3'/>");

        // Anchor photo-3 points at index 2 of the gallery, so after the jump the gallery shows its
        // third image.
        assertEquals("gallery-3", ((LEImagesCollection) element("gallery")).getCurrentLEImageDescription().getID());
    }

    @Test
    public void webMailAndBroadcastActionsLeaveTheReader() throws Exception {
        openWithTheServerHash();
        act("<action type='goToWeb' url='https://www.example.com/'/>");
        act("<action type='825' to='reader@example.com' subject='Hi'/>");
        act("<action type='821' notificationName='coverRead'/>");

        // the most recent first
        Intent mail = shadowOf(_reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The started activity carries the mail intent in EXTRA_INTENT, the way a chooser intent
        // wraps its target.
        assertEquals("reader@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The second pop gives the earlier web action, whose URL is the intent's data.
        assertEquals("https://www.example.com/", shadowOf(_reader).getNextStartedActivity().getDataString());
        Intent broadcast = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        // The broadcast action is the app's package name followed by a fixed suffix, so listeners
        // must build it the same way.
        assertEquals(_reader.getPackageName() + ".intent.action.notification", broadcast.getAction());
        assertEquals("coverRead", broadcast.getStringExtra("notificationName"));
    }

    @Test
    public void aPopupShowsItsText() throws Exception {
        openWithTheServerHash();
        act("<action type='showPopup' text='Hello'/>");

        assertEquals("Hello", ((TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getText().toString());
    }

    @Test
    public void hideTogglesItsElement() throws Exception {
        openWithTheServerHash();
        // The test treats hidden='2' as a toggle. The title starts visible, so one toggle leaves
        // it INVISIBLE rather than GONE.
        act("<action type='hideElement' contentID='cover-title' hidden='2'/>");

        assertEquals(View.INVISIBLE, element("cover-title").getVisibility());
    }

    @Test
    public void theFullScreenCollectionGivesBackItsIndex() throws Exception {
        openWithTheServerHash();
        // Moves to page 1 of features first, because the gallery sits there and actions only reach
        // elements on the shown page.
        act("<action type='801' articleID='features' pageIndex='1'/>");
        act("<action type='803' contentID='gallery'/>");

        Intent fullScreen = shadowOf(_reader).getNextStartedActivity();
        assertEquals(LEImagesCollectionFullScreenActivity.class.getName(), fullScreen.getComponent().getClassName());
        // Feeds back a result as if the full-screen viewer had closed on index 1. The index is
        // zero-based, so the gallery then shows gallery-2.
        shadowOf(_reader).receiveResult(fullScreen, Activity.RESULT_OK, new Intent(fullScreen).putExtra(LEImagesCollectionFullScreenActivity.EXTRA_DIAPORAMA_INDEX, 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("gallery-2", ((LEImagesCollection) element("gallery")).getCurrentLEImageDescription().getID());
    }

    @Test
    public void quitFinishesAndAnUnknownTypeSaysSo() throws Exception {
        openWithTheServerHash();
        // An unknown type is reported in a toast rather than thrown, so the reader stays open for
        // the quit action below.
        act("<action type='899'/>");
        assertEquals("Unknown action : 899", ShadowToast.getTextOfLatestToast());

        act("<action type='quit'/>");
        assertTrue(_reader.isFinishing());
    }
}
