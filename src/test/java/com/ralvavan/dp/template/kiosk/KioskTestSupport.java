/*
 * Gives each kiosk flow test a clean process state, a running KioskServerStandIn, and helpers that
 * find views by text, wait on the main looper and click through dialogs. startServer runs before
 * every test and stopServer after it. The view helpers all search the window's decor view depth
 * first and rely on waitFor, which advances the main looper in small steps while background work
 * finishes.
 */
package com.ralvavan.dp.template.kiosk;

import static android.os.Looper.getMainLooper;
import static com.ralvavan.dp.template.kiosk.activities.KioskBaseActivity.SECTION_ID_ACCOUNT;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.focusmediacom.ecotraveller.android.R;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.KioskKitProductController;
import com.ralvavan.dp.kioskkit.RestoreTransactionsController;
import com.ralvavan.dp.template.kiosk.activities.KioskLoginActivity;
import com.ralvavan.dp.template.kiosk.activities.KioskMainTabActivity;
import com.ralvavan.dp.template.kiosk.dal.KioskController;
import com.ralvavan.dp.template.kiosk.ui.IssueView;
import com.ralvavan.dp.template.kiosk.utils.ZaveDownloadManager;
import com.ralvavan.inappgeneric.AFInAppManagerFactory;
import com.ralvavan.stubs.server.KioskServerStandIn;
import com.ralvavan.tasks.TasksManagerProxy;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

/**
 * Shared setup of the kiosk flow tests: the kiosk server stand-in on its port, fresh process singletons (each test
 * has its own application), and helpers that read and tap the screen. A tall phone screen shows every cell.
 */
@Config(qualifiers = "w360dp-h1400dp")
public abstract class KioskTestSupport
{
    protected KioskServerStandIn _server;
    /**
     * The last account screen's controller, kept so openLogin can destroy it before opening the
     * next one.
     */
    protected ActivityController<KioskLoginActivity> _login;

    @Before
    public void startServer() throws Exception
    {
        // Singletons live on between tests in static fields: every static, non-final field whose
        // type is its own class is set to null, so the next getInstance builds a fresh one for the
        // new application.
        for (Class<?> c : new Class<?>[] { KioskController.class, KioskKitController.class, ConnectionHelper.class,
                ConnectionErrorFactory.class, AFInAppManagerFactory.class, KioskKitProductController.class,
                RestoreTransactionsController.class, ZaveDownloadManager.class, TasksManagerProxy.class })
        {
            for (Field f : c.getDeclaredFields())
            {
                // Final fields are left alone, since reflection cannot assign a static final
                // field.
                if (f.getType() == c && Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()))
                {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // Storage is reported as mounted before any screen starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        _server = new KioskServerStandIn(new File("stubs/data"));
        _server.start(KioskServerStandIn.PORT);
    }

    @After
    public void stopServer()
    {
        _server.stop();
    }

    protected static KioskMainTabActivity startTab(int tabId)
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KioskMainTabActivity.class).putExtra(KioskMainTabActivity.EXTRA_TAB_ID, tabId);
        // setup() takes the activity through create, start and resume, with EXTRA_TAB_ID choosing
        // the section it opens on.
        return Robolectric.buildActivity(KioskMainTabActivity.class, intent).setup().get();
    }

    protected static void waitFor(Callable<Boolean> condition) throws Exception
    {
        waitFor(10000, condition);
    }

    /** Runs the main looper (and its frames) until condition holds, failing after timeoutMillis. */
    public static void waitFor(long timeoutMillis, Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + timeoutMillis;
        // A condition that is already true returns at once, without running the looper; the
        // deadline is checked only before each further round.
        while (!condition.call())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round moves the paused main looper's clock by 20 ms, running whatever became
            // due, then sleeps 10 ms of real time so other threads can progress.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /** The first view, depth first, that passes test, or null. */
    protected static View find(View root, Predicate<View> test)
    {
        if (test.test(root))
        {
            return root;
        }
        if (root instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
            {
                View found = find(((ViewGroup) root).getChildAt(i), test);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown TextView with this text, or null. */
    protected static TextView shownText(View root, String text)
    {
        // isShown is false if the view or any ancestor is hidden, so hidden copies of a label are
        // skipped; the text must match exactly.
        return (TextView) find(root, v -> v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString()));
    }

    protected static TextView shownText(Activity activity, String text)
    {
        return shownText(activity.getWindow().getDecorView(), text);
    }

    /** The shown cell of the issue called name. */
    protected static IssueView cell(Activity activity, String name)
    {
        View v = shownText(activity, name);
        // Walks up from the title label to the enclosing IssueView; the result is null when the
        // title is not shown.
        while (v != null && !(v instanceof IssueView))
        {
            v = (View) v.getParent();
        }
        return (IssueView) v;
    }

    /** The issue's button with this id once it is shown and enabled. */
    protected static View button(final Activity activity, final String name, final int id) throws Exception
    {
        // The cell is looked up afresh on every poll and once more for the result, so a cell
        // replaced while waiting is not held on to.
        waitFor(() -> cell(activity, name) != null && cell(activity, name).findViewById(id).isShown()
                && cell(activity, name).findViewById(id).isEnabled());
        return cell(activity, name).findViewById(id);
    }

    /** Takes the free sample issue in the store: its panel turns to Download. */
    protected static void takeFreeIssue(Activity store) throws Exception
    {
        button(store, "Green Cities", R.id.AF_issueBuyButton).performClick();
        // Waiting for the Download button is what confirms that the purchase completed.
        button(store, "Green Cities", R.id.AF_issueDownloadButton);
    }

    /** Downloads the taken free issue: its panel turns to Read. */
    protected static void downloadFreeIssue(Activity store) throws Exception
    {
        button(store, "Green Cities", R.id.AF_issueDownloadButton).performClick();
        // Read appears only once the download has finished, so this call blocks until then or
        // times out.
        button(store, "Green Cities", R.id.AF_issueReadButton);
    }

    /** Opens the account dialog; the one opened before has closed, as on a device. */
    protected KioskLoginActivity openLogin(KioskMainTabActivity store)
    {
        if (_login != null) {
            // The previous account screen is driven to destroyed first, so only one is alive at a
            // time.
            _login.pause().stop().destroy();
        }
        store.launchTab(SECTION_ID_ACCOUNT);
        // launchTab starts the account screen for a result; the test builds that screen itself
        // from the recorded intent.
        Intent intent = shadowOf(store).getNextStartedActivityForResult().intent;
        _login = Robolectric.buildActivity(KioskLoginActivity.class, intent).setup();
        return _login.get();
    }

    protected static AlertDialog latestDialog()
    {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static String latestMessage()
    {
        AlertDialog d = latestDialog();
        // An empty string means no dialog is showing, so waits compare against it instead of
        // meeting a null.
        return d == null || !d.isShowing() ? "" : shadowOf(d).getMessage().toString();
    }

    /** Waits for the dialog saying message and dismisses it. */
    protected static void closeDialog(String message) throws Exception
    {
        waitFor(() -> message.equals(latestMessage()));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the dialog has closed, so the next step does not take the old dialog's
        // message as current.
        waitFor(() -> !latestDialog().isShowing());
    }
}
