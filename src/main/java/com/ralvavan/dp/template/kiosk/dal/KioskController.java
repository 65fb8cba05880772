/*
 * Serves as one shared hub between the kiosk kit, the download manager and the issue components.
 * The constructor registers it as a listener of both and starts the kit, which connects as soon as
 * its initialization reports back. Issues read through getIssues are cached per id in _issues.
 * Every action or callback changes the transient state of those cached IssueKiosk objects, then
 * calls refreshComponents so each registered IssuesController redraws (false) or reloads (true).
 * Download callbacks may come on any thread and are posted to the main-thread handler, so
 * initHandler must have run before the first download or delete.
 */
package com.ralvavan.dp.template.kiosk.dal;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSubscriptionListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.template.kiosk.KioskApplication;
import com.ralvavan.dp.template.kiosk.KioskConstants;
import com.ralvavan.dp.template.kiosk.component.issues.IssuesController;
import com.ralvavan.dp.template.kiosk.model.IssueKiosk;
import com.ralvavan.dp.template.kiosk.utils.TouchLocker;
import com.ralvavan.dp.template.kiosk.utils.ZaveDownloadManager;
import com.ralvavan.tasks.TasksManagerProxy;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.Internet;
import com.ralvavan.zip.UnzipTask;
import com.focusmediacom.ecotraveller.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * Drives the kiosk: it starts and connects the kiosk kit, keeps the issues with their download state, runs the
 * issue actions (take/buy, download, cancel, delete) and refreshes the issue components when something changes.
 */
public class KioskController implements KioskKitControllerListener, KioskKitSubscriptionListener, ZaveDownloadManager.ZaveDownloadListener
{
    /**
     * Lets the caller show deleteIssue's confirmation dialog in its own UI.
     */
    public interface KioskDialogListener
    {
        void showInfoDialog(int resourceIconID, String title, String content, DialogUtils.SimpleQuestionListener dialogListener);
    }

    /**
     * Main-looper handler set by initHandler; download callbacks and background deletions hand
     * their work back through it.
     */
    private static Handler sHandler;
    /**
     * The single instance; getIssueFolder reads its application context, so isIssueDownloaded only
     * works after getInstance has run once.
     */
    private static KioskController sInstance;

    private Context _context;
    /** Foreground activity, for the kit's purchases and the error dialogs. */
    private Context _activityContext;
    private KioskKitController _kkController;
    private ZaveDownloadManager _downloadManager;

    /** Last loaded issue of each id: the one whose download state the views show. */
    private HashMap<String, IssueKiosk> _issues = new HashMap<String, IssueKiosk>();
    /**
     * Registered components; addComponent skips duplicates, so each one is refreshed once per
     * change.
     */
    private List<IssuesController> _components = new ArrayList<IssuesController>();

    /**
     * Called on the main thread by the application, before any issue is read: stored issues come back as IssueKiosk.
     */
    public static void initHandler()
    {
        sHandler = new Handler(Looper.getMainLooper());
        Issue.sStoredClass = IssueKiosk.class;
    }

    /**
     * The first call must come from an Activity: the kit keeps that context for its store.
     */
    public static synchronized KioskController getInstance(Context context)
    {
        // Later calls ignore their context; updateContext is how a new activity replaces the
        // stored one.
        if (sInstance == null)
        {
            sInstance = new KioskController(context);
        }
        return sInstance;
    }

    private KioskController(Context context)
    {
        // The application context outlives any activity, so it serves resources, preferences and
        // the download manager, while the activity context is kept apart for dialogs and
        // purchases.
        _context = context.getApplicationContext();
        _activityContext = context;
        _kkController = KioskKitController.getInstance(context);
        _kkController.addKioskKitControllerListener(this);
        _kkController.addKioskKitSubscriptionListener(this);
        _downloadManager = ZaveDownloadManager.getInstance(_context);
        _downloadManager.addListener(this);
        try
        {
            // connect is chained on the initialization callback, so it never runs before the kit
            // reports ready; an exception thrown here is only printed and the controller is still
            // built.
            _kkController.initialize(initialized -> _kkController.connect());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void updateContext(Context context)
    {
        // Later error dialogs and purchases from buyIssue use this activity.
        _activityContext = context;
        // the main screen (re)opens: the downloads still running report to it again
        _downloadManager.bindAllTasks(null);
        // a kit that could not connect (no internet at its start) connects now
        if (_kkController.isInitialized() && !_kkController.isConnected() && Internet.checkInternetConnection(_context))
        {
            _kkController.connect();
        }
    }

    /**
     * Asks the server for the issues again; the components refresh when they arrive.
     */
    public void updateIssues()
    {
        _kkController.requestAllIssues();
    }

    public String getThumbURLFromIssue(String issueId, Point size)
    {
        // Before layout the size is (0,0): the plain thumb is asked then.
        if (size == null || size.x <= 0 || size.y <= 0)
        {
            return _kkController.getThumbUrlForIssue(issueId);
        }
        return _kkController.getThumbUrlForIssue(issueId, size);
    }

    public static boolean isIssueDownloaded(IssueKiosk issue)
    {
        // Only the folder's existence is checked, not what it holds.
        return getIssueFolder(issue.getId()).isDirectory();
    }

    private static File getIssueFolder(String issueId)
    {
        // The cast assumes the application context is the KioskApplication.
        return new File(KioskConstants.buildIssueFilePath((KioskApplication) sInstance._context, issueId));
    }

    // ------------------------------------
    // Issues and components
    // ------------------------------------

    /**
     * Stored issues, newest first, each keeping the download state of the issue it replaces.
     */
    public List<Issue> getIssues(boolean acquiredOnly)
    {
        List<Issue> result = new ArrayList<Issue>();
        for (Issue i : _kkController.getAllIssues())
        {
            IssueKiosk issue = (IssueKiosk) i;
            // Each reload gives new IssueKiosk objects from the kit. Copying the old object's
            // state and replacing the map entry keeps a running download's flags and progress. It
            // also makes later download callbacks update the object the views now hold. Example:
            // issue "A" at 40% still shows 40% after onIssueListUpdated makes the components
            // reload.
            IssueKiosk old = _issues.get(issue.getId());
            if (old != null)
            {
                issue.copyState(old);
            }
            // The map is updated for every issue, including those that acquiredOnly leaves out of
            // the result.
            _issues.put(issue.getId(), issue);
            if (!acquiredOnly || issue.isAcquired())
            {
                result.add(issue);
            }
        }
        return result;
    }

    public void addComponent(IssuesController component)
    {
        if (!_components.contains(component))
        {
            _components.add(component);
        }
    }

    public void removeComponent(IssuesController component)
    {
        _components.remove(component);
    }

    /**
     * @param reload true to read the issues again, false to redraw the states only
     */
    private void refreshComponents(boolean reload)
    {
        // Iterating over a copy lets a component's refresh add or remove components without
        // breaking the loop.
        for (IssuesController c : new ArrayList<IssuesController>(_components))
        {
            c.refresh(reload);
        }
    }

    private void showError(String message)
    {
        // Uses the last activity given to getInstance or updateContext, since a dialog needs an
        // activity window.
        DialogUtils.showSimpleDialog(_activityContext, android.R.drawable.ic_dialog_alert,
                _context.getString(com.ralvavan.stats.R.string.error), message, null);
    }

    // ------------------------------------
    // Issue actions
    // ------------------------------------

    /**
     * Takes a free issue or buys a paid one; the kit answers through onIssueBought or onError.
     */
    public void buyIssue(IssueKiosk issue)
    {
        // An error the kit returns at once is shown right away; the states are redrawn in both
        // cases.
        ConnectionError error = _kkController.buyIssue(_activityContext, issue);
        if (error.getType() != ConnectionError.ConnectionErrorType.NoError)
        {
            showError(error.getMessage());
        }
        refreshComponents(false);
    }

    /**
     * Asks the server for the issue's source and hash, keeps the hash for the reader and downloads the .zave.
     */
    public void downloadIssue(IssueKiosk issue)
    {
        // Touches stay locked until the source request answers; the callback's unlock runs first,
        // on success or error, to balance this lock.
        TouchLocker.getInstance().lock();
        _kkController.requestSourceForIssue(issue.getId(), null, (issueID, source, hash, error) -> {
            TouchLocker.getInstance().unlock();
            // A reload may have replaced the object while the request ran, so the cached object
            // for the returned id is the one updated, with the passed issue as fallback.
            IssueKiosk current = _issues.containsKey(issueID) ? _issues.get(issueID) : issue;
            if (error.getType() == ConnectionError.ConnectionErrorType.NoError)
            {
                // The hash is saved under the issue id before the download begins.
                SettingsManager.setIssueHash(_context, issueID, hash);
                current.setDownloadStarted(true);
                // -1 marks the progress as indeterminate until the first onDownloadProgress
                // arrives.
                current.setDownloadProgress(-1);
                _downloadManager.getZave(_context, current, source);
                refreshComponents(false);
            }
            else
            {
                showError(error.getMessage());
            }
        });
    }

    public void cancelDownload(IssueKiosk issue)
    {
        // -1 means no task runs for this issue; then nothing changes and no cancelling state is
        // shown.
        long taskId = _downloadManager.getDownloadTaskIDForIssueID(issue.getId());
        if (taskId != -1)
        {
            issue.setDownloadCancelling(true);
            refreshComponents(false);
            // onTaskStopped's resetDownloadState is what clears this cancelling flag, and a
            // CancellationException reported there shows no error dialog.
            TasksManagerProxy.getInstance(_context).cancelTask(taskId);
        }
    }

    /**
     * Deletes the issue's content once the user says yes.
     */
    public void deleteIssue(final IssueKiosk issue, KioskDialogListener dialogListener)
    {
        dialogListener.showInfoDialog(android.R.drawable.ic_dialog_alert, _context.getString(R.string.afdptek_delete_title),
                _context.getString(R.string.afdptek_delete_are_u_sure), new DialogUtils.SimpleQuestionListener()
                {
                    @Override
                    public void dialogResponse(boolean positive, Object tag)
                    {
                        if (positive)
                        {
                            // The deleting flag lets the views show the deletion while the folder
                            // is removed off the main thread; the completion callback clears it.
                            issue.setDeleting(true);
                            refreshComponents(false);
                            deleteContent(issue.getId(), () -> {
                                issue.setDeleting(false);
                                refreshComponents(false);
                            });
                        }
                    }

                    @Override
                    public void dialogCancelled(Object tag)
                    {
                    }
                });
    }

    /** Deletes the issue folder in the background, then runs done on the main thread. */
    private void deleteContent(String issueId, final Runnable done)
    {
        // The folder path is resolved on the calling thread before the worker starts.
        final File folder = getIssueFolder(issueId);
        new Thread(() -> {
            UnzipTask.deleteTree(folder);
            if (done != null)
            {
                // done is posted rather than run here because it refreshes views, which must be
                // touched on the main thread.
                sHandler.post(done);
            }
        }).start();
    }

    // ------------------------------------
    // Download listener (any thread)
    // ------------------------------------

    @Override
    public void onDownloadProgress(final String issueId, final int progress)
    {
        // Posting to the main looper orders these updates with UI work; an id not present in
        // _issues is ignored.
        sHandler.post(() -> {
            IssueKiosk issue = _issues.get(issueId);
            if (issue != null)
            {
                issue.setDownloadStarted(true);
                issue.setDownloading(true);
                issue.setDownloadProgress(progress);
                refreshComponents(false);
            }
        });
    }

    @Override
    public void onExtractionProgress(final String issueId, final int progress)
    {
        sHandler.post(() -> {
            IssueKiosk issue = _issues.get(issueId);
            if (issue != null)
            {
                issue.setDownloadStarted(true);
                issue.setDownloading(false);
                // Extraction only reports after the download, so the download progress is pinned
                // at 100 while the extract progress moves.
                issue.setDownloadProgress(100);
                issue.setExtracting(true);
                issue.setExtractProgress(progress);
                refreshComponents(false);
            }
        });
    }

    @Override
    public void onTaskStopped(final String issueId, final boolean success, final Exception exception, final boolean allTasksFinished)
    {
        // A finished download is followed by its extraction: only the end of the chain counts.
        if (!allTasksFinished)
        {
            return;
        }
        sHandler.post(() -> {
            IssueKiosk issue = _issues.get(issueId);
            if (issue != null)
            {
                // The reset also clears a cancelling flag set by cancelDownload; _deleting is not
                // touched.
                issue.resetDownloadState();
            }
            if (success)
            {
                refreshComponents(false);
            }
            else
            {
                // No half-extracted folder may pass for a downloaded issue.
                deleteContent(issueId, () -> refreshComponents(false));
                // A cancelled task deletes its partial content silently; any other failure also
                // shows the error.
                if (!(exception instanceof CancellationException))
                {
                    showError(_context.getString(R.string.afdptek_notif_failed_txt));
                }
            }
        });
    }

    // ------------------------------------
    // Kiosk kit listeners (main thread)
    // ------------------------------------

    @Override
    public void onLoginSuccess(KioskKitController controller)
    {
    }

    @Override
    public void onLoginFailed(KioskKitController controller, ConnectionError error)
    {
    }

    @Override
    public void onIssueBought(KioskKitController controller, Issue issue, String requestId)
    {
        // A purchase changes which issues are acquired, so the components read the issues again
        // instead of only redrawing.
        refreshComponents(true);
    }

    @Override
    public void onPurchaseRequestInitiated(String itemId, String requestId, Issue issue)
    {
    }

    @Override
    public void onIssueListUpdated(KioskKitController controller)
    {
        // Issues asked for by updateIssues arrive here; the reload goes through getIssues, which
        // carries each issue's state over.
        refreshComponents(true);
    }

    @Override
    public void onError(KioskKitController controller, ConnectionError error)
    {
        // A refused purchase clears the issue's buying flag: the buy button comes back.
        refreshComponents(true);
        if (error.getType() != ConnectionError.ConnectionErrorType.NoError)
        {
            showError(error.getMessage());
        }
    }

    @Override
    public void onSubscriptionSuccess(KioskKitController controller)
    {
    }

    @Override
    public void onSubscritionsUpdated(KioskKitController controller)
    {
        // A change in subscriptions can change which issues are acquired, so the list is reloaded.
        refreshComponents(true);
    }
}
