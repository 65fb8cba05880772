/*
 * Runs the kiosk's user flows end to end under Robolectric: store, library, web, account,
 * subscription and download screens, each started through KioskTestSupport against the
 * KioskServerStandIn it starts before every test. Each test builds the activities it needs from
 * the intents the previous screen recorded. It taps views found by their visible text and polls
 * the main looper with waitFor until the screen shows the server's answer. The free issue is the
 * usual anchor: its Buy button, shown and enabled, marks the store list as loaded, and taking it
 * moves its panel through Download, Read and delete.
 */
package com.ralvavan.dp.template.kiosk;

import static com.ralvavan.dp.template.kiosk.activities.KioskBaseActivity.SECTION_ID_LIBRARY;
import static com.ralvavan.dp.template.kiosk.activities.KioskBaseActivity.SECTION_ID_STORE;
import static com.ralvavan.dp.template.kiosk.activities.KioskBaseActivity.SECTION_ID_SUBSCRIPTION;
import static com.ralvavan.dp.template.kiosk.activities.KioskBaseActivity.SECTION_ID_WEB;
import static com.ralvavan.dp.template.kiosk.ui.ListIssueViewSwitcher.DISPLAY_MODE_PAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.focusmediacom.ecotraveller.android.R;
import com.ralvavan.dp.reader.ReaderPrivateActivity;
import com.ralvavan.dp.template.kiosk.activities.KioskLoginActivity;
import com.ralvavan.dp.template.kiosk.activities.KioskMainTabActivity;
import com.ralvavan.dp.template.kiosk.dal.SettingsManager;
import com.ralvavan.dp.template.kiosk.model.IssueKiosk;
import com.ralvavan.dp.template.kiosk.subscription.KioskSubscribeActivity;
import com.ralvavan.dp.template.kiosk.ui.IssueActionPanelView;
import com.ralvavan.dp.template.kiosk.ui.IssueView;
import com.ralvavan.dp.template.kiosk.utils.ZaveDownloadManager;
import com.ralvavan.tasks.Task;
import com.ralvavan.tasks.TasksManagerProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/**
 * The kiosk's flows through its activities, against the kiosk server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskFlowsTest extends KioskTestSupport
{
    /**
     * Title of the one issue the server lists as free; the other titles used here are paid.
     */
    private static final String FREE = "Green Cities";

    @Test
    public void storeListsTheServerIssuesWithTheirPanels() throws Exception
    {
        KioskMainTabActivity store = startTab(SECTION_ID_STORE);
        // Waits for the free issue's Buy button, which means the server's list is on screen; the
        // checks below read the loaded cells without waiting again.
        button(store, FREE, R.id.AF_issueBuyButton);
        for (String name : new String[] { "Slow Travel", "Ocean Life" })
        {
            assertEquals("Buy", ((TextView) button(store, name, R.id.AF_issueBuyButton)).getText().toString());
            assertNotNull(shownText(cell(store, name), "\u20ac2.99"));
        }
        assertEquals("Obtain", ((TextView) cell(store, FREE).findViewById(R.id.AF_issueBuyButton)).getText().toString());
        assertNotNull(shownText(cell(store, FREE), "Free"));
    }

    @Test
    public void displayModeIsSavedWithThePagePosition() throws Exception
    {
        KioskMainTabActivity store = startTab(SECTION_ID_STORE);
        button(store, FREE, R.id.AF_issueBuyButton);
        // Clicking the shown view whose id is DISPLAY_MODE_PAGE selects page mode, which is saved
        // as the default display mode and shows the ViewSwitcher's second child, index 1.
        shownView(store, DISPLAY_MODE_PAGE).performClick();
        ViewPager pager = find(store, ViewPager.class);
        // Index 2 is the third page; this position must survive a visit to another tab.
        pager.setCurrentItem(2);

        assertEquals(DISPLAY_MODE_PAGE, SettingsManager.getInstance(store).getDefaultDisplayMode());
        assertEquals(1, find(store, ViewSwitcher.class).getDisplayedChild());
        // a visit to the library (shown in grid) keeps the user's choice
        store.launchTab(SECTION_ID_LIBRARY);
        // launchTab only records the intent; building an activity from it actually opens the
        // library, which shows its grid without overwriting the saved default.
        Robolectric.buildActivity(KioskMainTabActivity.class, shadowOf(store).getNextStartedActivity()).setup();
        assertEquals(DISPLAY_MODE_PAGE, SettingsManager.getInstance(store).getDefaultDisplayMode());
        KioskMainTabActivity again = startTab(SECTION_ID_STORE);
        // The saved page may be applied only after the list has loaded, so the check polls instead
        // of reading the position once.
        waitFor(() -> find(again, ViewPager.class).getCurrentItem() == 2);
        assertEquals(1, find(again, ViewSwitcher.class).getDisplayedChild());
    }

    @Test
    public void libraryShowsOnlyAcquiredIssuesElseItsMessage() throws Exception
    {
        KioskMainTabActivity library = startTab(SECTION_ID_LIBRARY);
        // With nothing acquired, the library shows only its empty message.
        waitFor(() -> shownText(library, "Use the store tab to purchase issues, they will then appear in your library.") != null);

        // Taking the free issue on a store screen makes it acquired; a newly started library then
        // lists it with its Download button and does not list the paid issue.
        takeFreeIssue(startTab(SECTION_ID_STORE));
        KioskMainTabActivity again = startTab(SECTION_ID_LIBRARY);
        button(again, FREE, R.id.AF_issueDownloadButton);
        assertNull(shownText(again, "Slow Travel"));
    }

    @Test
    public void webTabLoadsItsPage()
    {
        KioskMainTabActivity web = startTab(SECTION_ID_WEB);
        // The web tab loads the root page of the local server on its port.
        assertEquals("http://127.0.0.1:8765/", shadowOf(find(web, WebView.class)).getLastLoadedUrl());
    }

    @Test
    public void accountDialogChecksLinksCreatesAndUnlinks() throws Exception
    {
        KioskMainTabActivity store = startTab(SECTION_ID_STORE);
        // Submitting with no email, then with an email but no password, shows each error in the
        // connectionError view.
        KioskLoginActivity login = openLogin(store);
        login.findViewById(R.id.ok_button).performClick();
        assertEquals("Email missing", ((TextView) login.findViewById(R.id.connectionError)).getText().toString());
        ((EditText) login.findViewById(R.id.loginedit)).setText("reader@example.com");
        login.findViewById(R.id.ok_button).performClick();
        assertEquals("Password missing", ((TextView) login.findViewById(R.id.connectionError)).getText().toString());

        // Valid credentials link the device, and the account screen sets
        // ACTIVITY_RESULT_NOW_LINKED as its result.
        submit(login, "reader@example.com", "reader");
        closeDialog("This device is now linked to this account: reader@example.com");
        assertEquals(KioskLoginActivity.ACTIVITY_RESULT_NOW_LINKED, shadowOf(login).getResultCode());

        // Once linked, the reopened screen shows the linked account in the pwdedit field, and its
        // ok button unlinks instead of logging in.
        KioskLoginActivity unlink = openLogin(store);
        assertEquals("reader@example.com", ((EditText) unlink.findViewById(R.id.pwdedit)).getText().toString());
        unlink.findViewById(R.id.ok_button).performClick();
        closeDialog("This device has been unlinked from this account.");

        KioskLoginActivity create = openLogin(store);
        // An unknown account gets a message that starts with this text and goes on; the positive
        // button then creates the account and links it.
        submit(create, "new@example.com", "secret");
        waitFor(() -> latestMessage().startsWith("This account does not exist"));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        closeDialog("This device is now linked to this account: new@example.com");

        KioskLoginActivity offline = openLogin(store);
        // With the activity's ConnectivityManager reporting no active network, pressing ok shows
        // the no-connection message.
        shadowOf((ConnectivityManager) offline.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        offline.findViewById(R.id.ok_button).performClick();
        closeDialog("No internet connection. Please check your network settings.");
    }

    @Test
    public void failedUnlinkShowsItsErrorAndGivesTheScreenBack() throws Exception
    {
        KioskMainTabActivity store = startTab(SECTION_ID_STORE);
        submit(openLogin(store), "reader@example.com", "reader");
        closeDialog("This device is now linked to this account: reader@example.com");
        KioskLoginActivity unlink = openLogin(store);
        // The server is stopped after the screen has opened, so the unlink request cannot connect.
        _server.stop();
        unlink.findViewById(R.id.ok_button).performClick();
        closeDialog("The server could not be reached.");
        // After the error, the ok button is enabled again and the screen stays open for another
        // try.
        assertTrue(unlink.findViewById(R.id.ok_button).isEnabled());
        assertFalse(unlink.isFinishing());
    }

    @Test
    public void aTapOnAnEmptyAreaOfThePhoneAccountScreenKeepsItOpen() throws Exception
    {
        KioskLoginActivity login = openLogin(startTab(SECTION_ID_STORE));
        View content = login.getWindow().getDecorView();
        // A tap centred horizontally, 5 pixels above the bottom of the decor view, pressed at 0 ms
        // and released at 10 ms; the account screen must not finish because of it.
        login.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, content.getWidth() / 2, content.getHeight() - 5, 0));
        login.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, content.getWidth() / 2, content.getHeight() - 5, 0));
        assertFalse(login.isFinishing());
    }

    @Test
    public void subscribeDialogListsOffersAndAFreeOneSucceeds() throws Exception
    {
        KioskMainTabActivity store = startTab(SECTION_ID_STORE);
        button(store, FREE, R.id.AF_issueBuyButton);
        store.launchTab(SECTION_ID_SUBSCRIPTION);
        // launchTab started the subscription screen for a result; the test builds that screen
        // itself from the recorded intent.
        Intent intent = shadowOf(store).getNextStartedActivityForResult().intent;
        KioskSubscribeActivity subscribe = Robolectric.buildActivity(KioskSubscribeActivity.class, intent).setup().get();
        // the paid offer goes to the store stand-in, which cancels it
        shownText(subscribe, "Subscriptions - \u20ac19.99").performClick();
        closeDialog("The purchase was cancelled.");
        assertFalse(subscribe.isFinishing());

        // The free offer succeeds asynchronously and the screen finishes by itself with RESULT_OK,
        // so the test polls isFinishing before reading the result.
        shownText(subscribe, "Subscriptions - Free").performClick();
        waitFor(subscribe::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(subscribe).getResultCode());
    }

    @Test
    public void takingAFreeIssueTurnsItsPanelToDownload() throws Exception
    {
        // All the checks happen inside takeFreeIssue: Buy is clicked, then the Download button
        // must appear.
        takeFreeIssue(startTab(SECTION_ID_STORE));
    }

    @Test
    public void cancellingADownloadBringsBackItsButton() throws Exception
    {
        KioskMainTabActivity store = startTab(SECTION_ID_STORE);
        takeFreeIssue(store);
        // A task ahead in the serial queue keeps the download waiting until it is cancelled.
        CountDownLatch gate = new CountDownLatch(1);
        // postSerial queues the blocking task first, so the download posted after it on the same
        // serial queue cannot start, leaving time to cancel it.
        TasksManagerProxy.getInstance(store).postSerial(new Task<Void, Void, Void>(store)
        {
            @Override
            protected Void doInBackground() throws Exception
            {
                gate.await();
                return null;
            }
        });
        button(store, FREE, R.id.AF_issueDownloadButton).performClick();
        // Cancelling must bring back the Download button and drop the issue's task id, which
        // getDownloadTaskIDForIssueID then reports as -1.
        button(store, FREE, R.id.AF_issueCancelDownloadButton).performClick();
        button(store, FREE, R.id.AF_issueDownloadButton);
        assertEquals(-1, ZaveDownloadManager.getInstance(store).getDownloadTaskIDForIssueID("issue-001"));
        // Releases the blocked background task so its worker thread does not stay parked after the
        // test.
        gate.countDown();
    }

    @Test
    public void issueViewsBuiltInCodeOrInflatedTakeTheIssueInEachState() throws Exception
    {
        KioskMainTabActivity store = startTab(SECTION_ID_STORE);
        button(store, FREE, R.id.AF_issueBuyButton);
        IssueKiosk issue = cell(store, FREE).getIssue();
        issue.setCoverURL(null);
        // An IssueView whose getXMLLayoutId returns -1, given an issue with a null cover URL, must
        // take the model without throwing.
        new IssueView(store)
        {
            @Override
            public int getXMLLayoutId()
            {
                return -1;
            }
        }.updateModel(issue);

        // The panel takes the issue first while its download has started, then again once it is
        // acquired and idle.
        IssueActionPanelView panel = new IssueActionPanelView(store);
        issue.setDownloadStarted(true);
        panel.updateModel(issue);
        issue.setDownloadStarted(false);
        issue.setAcquired(true);
        panel.updateModel(issue);

        // Built from an attribute set with issue_panelview as its layout, the panel ends up with
        // five direct children.
        IssueActionPanelView inflated = new IssueActionPanelView(store, Robolectric.buildAttributeSet().build())
        {
            @Override
            public int getXMLLayoutId()
            {
                return R.layout.issue_panelview;
            }
        };
        assertEquals(5, inflated.getChildCount());
    }

    @Test
    public void deletingAsksFirstThenRemovesTheContent() throws Exception
    {
        KioskMainTabActivity store = startTab(SECTION_ID_STORE);
        takeFreeIssue(store);
        downloadFreeIssue(store);
        // The content folder comes from KioskConstants.buildIssueFilePath for the id issue-001,
        // where the free issue downloads to.
        File folder = new File(KioskConstants.buildIssueFilePath((KioskApplication) RuntimeEnvironment.getApplication(), "issue-001"));
        assertTrue(folder.isDirectory());

        button(store, FREE, R.id.AF_issueDeleteContentButton).performClick();
        // The delete button first shows a confirmation; the positive button then removes the
        // folder and returns the panel to Download.
        assertEquals("Delete this issue from the device?", latestMessage());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        button(store, FREE, R.id.AF_issueDownloadButton);
        assertFalse(folder.exists());
    }

    @Test
    public void readOpensTheReaderOnTheIssue() throws Exception
    {
        KioskMainTabActivity store = startTab(SECTION_ID_STORE);
        takeFreeIssue(store);
        downloadFreeIssue(store);
        button(store, FREE, R.id.AF_issueReadButton).performClick();

        // Read starts ReaderPrivateActivity with the issue's folder as ExtraDocumentPath and a
        // 40-character ExtraAndroidHash.
        Intent reader = shadowOf(store).getNextStartedActivity();
        assertEquals(ReaderPrivateActivity.class.getName(), reader.getComponent().getClassName());
        assertTrue(reader.getStringExtra("ExtraDocumentPath").endsWith("issues/issue-001"));
        assertEquals(40, reader.getStringExtra("ExtraAndroidHash").length());
    }

    @Test
    public void bannerWarnsWhenTheInternetIsOff() throws Exception
    {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be put back, since the shadow keeps the null
        // for the rest of the test.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        KioskMainTabActivity store = startTab(SECTION_ID_STORE);
        waitFor(() -> shownText(store, "No internet connection") != null);
        // the network comes back: the main screen opened again lists the server's issues
        shadowOf(cm).setActiveNetworkInfo(network);
        // A store started after the network returns must list the server's issues again.
        button(startTab(SECTION_ID_STORE), FREE, R.id.AF_issueBuyButton);
    }

    // ------------------------------------

    private static void submit(KioskLoginActivity login, String mail, String password)
    {
        ((EditText) login.findViewById(R.id.loginedit)).setText(mail);
        ((EditText) login.findViewById(R.id.pwdedit)).setText(password);
        login.findViewById(R.id.ok_button).performClick();
    }

    private static View shownView(Activity activity, int id)
    {
        // Only shown views count, so a view with this id inside a hidden part of the layout is
        // passed over.
        return find(activity.getWindow().getDecorView(), v -> v.getId() == id && v.isShown());
    }

    private static <T extends View> T find(Activity activity, Class<T> type)
    {
        // type.cast accepts null, so a missing view comes back as null instead of failing here.
        return type.cast(find(activity.getWindow().getDecorView(), type::isInstance));
    }
}
