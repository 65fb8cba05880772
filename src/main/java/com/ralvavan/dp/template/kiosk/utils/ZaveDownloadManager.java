package com.ralvavan.dp.template.kiosk.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.ralvavan.dp.template.kiosk.KioskApplication;
import com.ralvavan.dp.template.kiosk.KioskApplicationUtils;
import com.ralvavan.dp.template.kiosk.KioskConstants;
import com.ralvavan.dp.template.kiosk.activities.KioskBaseActivity;
import com.ralvavan.dp.template.kiosk.activities.KioskMainTabActivity;
import com.ralvavan.dp.template.kiosk.dal.SettingsManager;
import com.ralvavan.dp.template.kiosk.model.IssueKiosk;
import com.ralvavan.dp.template.kiosk.ui.CoverUtils;
import com.ralvavan.events.EventArgs;
import com.ralvavan.events.GenericEvent;
import com.ralvavan.events.SimpleEvent;
import com.ralvavan.tasks.SimpleProgress;
import com.ralvavan.tasks.Task;
import com.ralvavan.tasks.TaskInfo;
import com.ralvavan.tasks.TasksManagerNotifView;
import com.ralvavan.tasks.TasksManagerProxy;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.StringUtils;
import com.ralvavan.utils.greendroid.GDUtils;
import com.ralvavan.utils.greendroid.ImageProcessor;
import com.ralvavan.utils.web.DownloadUrlTask;
import com.ralvavan.zip.UnzipTask;
import com.focusmediacom.ecotraveller.android.R;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

/**
 * Singleton that runs, per issue, a download into a temporary ".zave" file followed by its
 * extraction, and forwards the progress and end events of both tasks to the registered listeners.
 */
public class ZaveDownloadManager {

	/**
	 * Listener interface for Activity to be notified by this class that a download has completed or canceled or an exception is thrown.
	 * <p>
	 * Register/Unregister a listener with {@link ZaveDownloadManager#addListener(ZaveDownloadListener)} and
	 * {@link ZaveDownloadManager#removeListener(ZaveDownloadListener)}.
	 * 
	 */
	public interface ZaveDownloadListener {

		/**
		 * Method called when the download process send a notification of progress.
		 * 
		 * @param issueId
		 *            - the id of the issue.
		 * @param progress
		 *            - progress of the download. If the value is -1, it means that the download is indeterminate.
		 */
		public void onDownloadProgress(String issueId, int progress);

		/**
		 * Method called when the extraction throws a notification of progress.
		 * 
		 * @param issueId
		 *            - the id of the issue.
		 * @param progress
		 *            - progress of the extraction.
		 */
		public void onExtractionProgress(String issueId, int progress);

		/**
		 * Method called when the current Task has ended.
		 * 
		 * @param issueId
		 *            - the id of the issue corresponding to the task.
		 * @param success
		 *            - true if the task has ended with success, otherwise if any {@link Exception} has been thrown, or the task has been
		 *            canceled by user.
		 * @param allTasksFinished
		 *            - boolean to know if all tasks of this issue's download-then-extract chain have finished.
		 */
		public void onTaskStopped(String issueId, boolean success, Exception exception, boolean allTasksFinished);

	}

	/**
	 * Listener for Activities to get notified when all tasks have been rebinded to this object.
	 * <p>
	 * Method {@link TasksListener#onAllTasksBinded(List)} to use with {@link ZaveDownloadManager#bindAllTasks(TasksListener)}.
	 * 
	 * 
	 */
	public interface TasksListener {

		/**
		 * Method called when all the tasks have been rebinded to this manager with the method{@link ZaveDownloadManager#bindTask(Task)}.
		 * 
		 * @param issuesIds
		 */
		public void onAllTasksBinded(List<String> issuesIds);
	}

	private static final String DOWNLOAD_ID = "DOWNLOAD_ID-";
	private static final String UNZIP_ID = "UNZIP_ID-";

	private static final String PREF_NAME = "DPTemplKioskDLManager";

	/**
	 * Tag map key under which the download task carries its notification data.
	 */
	private static final String TAG_KEY_TASK_INFO = TaskInfo.class.getName();
	private static final String TAG_KEY_ISSUE_ID = "KeyIssueID";

	private static ZaveDownloadManager _instance;

	/**
	 * Only the context passed on the first call is kept; the contexts of later calls are ignored.
	 */
	public static ZaveDownloadManager getInstance(final Context context) {
		if (_instance == null) {
			_instance = new ZaveDownloadManager(context);
		}

		return _instance;
	}

	private Context _context;
	private TasksManagerProxy _taskManagerProxy;
	private List<ZaveDownloadListener> _listeners;

	/**
	 * Maps an issue id to the id of the head task of its download-then-unzip chain. Entries are
	 * added when a download is posted and when tasks are rebound. They are removed when the chain
	 * ends: extraction completes, or it is cancelled or fails.
	 */
	private HashMap<String, Long> _issueIDToFirstLinkedTasksRunning;

	/**
	 * Intent used by the notification manager.
	 */
	private Intent _mainTabIntent;

	/**
	 * Constructor with a reference on a {@link Context}.
	 * 
	 * @param context
	 */
	private ZaveDownloadManager(final Context context) {
		_context = context;
		_issueIDToFirstLinkedTasksRunning = new HashMap<String, Long>();
		_listeners = new ArrayList<ZaveDownloadListener>();
		_mainTabIntent = new Intent(context, KioskMainTabActivity.class);
		_mainTabIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		_mainTabIntent.putExtra(KioskMainTabActivity.EXTRA_TAB_ID, KioskBaseActivity.SECTION_ID_LIBRARY);
		_taskManagerProxy = TasksManagerProxy.getInstance(context);

		_taskManagerProxy.setNotifView(new TasksManagerNotifView(context, android.R.drawable.stat_sys_download, _context.getString(R.string.afdptek_notif_persistent_ticker), _context.getString(R.string.afdptek_notif_persistent_title) + "...",
				_mainTabIntent));

	}

	/**
	 * Registers a listener.
	 * 
	 * @param listener
	 */
	public void addListener(final ZaveDownloadListener listener) {
		// Duplicates are ignored, so a listener receives each event once.
		if (!_listeners.contains(listener)) {
			_listeners.add(listener);
		}
	}

	/**
	 * Unregisters listener. Can be useful when an activity is being destroyed and you don't want to get notified anymore.
	 * 
	 * @param listener
	 *            listener to remove.
	 */
	public void removeListener(final ZaveDownloadListener listener) {
		if (_listeners.contains(listener)) {
			_listeners.remove(listener);
		}
	}

	/**
	 * Downloads url into a temporary file next to the issue folder, then extracts it into that
	 * folder. If setting up the tasks throws, every listener gets onTaskStopped with success false
	 * and allTasksFinished true.
	 */
	public void getZave(final Context c, final IssueKiosk issue, final String url) {

		final String finalDestPath = KioskConstants.buildIssueFilePath(((KioskApplication) c.getApplicationContext()), issue.getId());
		// For example, "…/issues/42" downloads first to "…/issues/42.zave".
		final String tmpZipPath = finalDestPath + ".zave";

		try {

			final Uri iconBitmapUri;
			if (!StringUtils.isNullOrEmpty(issue.getCoverURL())) {
				Uri coverUri = null;
				try {
					coverUri = Uri.parse("file://" + issue.getCoverURL());
				} catch (Exception e) {
					e.printStackTrace();
				}
				iconBitmapUri = coverUri;
			} else {
				iconBitmapUri = null;
			}

			final ImageProcessor imageProcessor = CoverUtils.buildShadowImageProcessor(_context);
			// The cache key is the cover URL plus the shadow processor id. When nothing is cached,
			// the notification icon is null.
			final Bitmap iconBitmap = getThumbBitmap(c, GDUtils.getImageCache(c).get(issue.getCoverURL() + imageProcessor.getProcessId()));

			final String issueId = issue.getId();
			final String zaveIssuePath = KioskConstants.buildIssueFilePath(((KioskApplication) _context.getApplicationContext()), issueId);
			final String hash = SettingsManager.getIssueHash(_context, issueId);

			final Intent notifIntent = KioskApplicationUtils.getReaderIntent(_context, zaveIssuePath, hash, issueId);

			DownloadUrlTask downloadTask = new DownloadUrlTask(c, url, tmpZipPath);
			downloadTask.setTag(new HashMap<String, Object>() {
				private static final long serialVersionUID = 8011043291339396960L;
				{
					// Only the download task carries the notification data; the unzip task's tag
					// holds just the issue id.
					put(TAG_KEY_TASK_INFO, new TaskInfo(R.drawable.afdptek_ic_launcher, iconBitmap, iconBitmapUri, _mainTabIntent, notifIntent, null, _context.getString(R.string.afdptek_notif_persistent_title), issue.getName(), issue.getName(), c
							.getString(R.string.afdptek_notif_success_txt), issue.getName(), c.getString(R.string.afdptek_notif_failed_txt), issue.getName(), c.getString(R.string.afdptek_notif_failed_txt)));
					put(TAG_KEY_ISSUE_ID, issue.getId());
				}
			});

			// Listeners are attached before the task is posted, so no early event is missed.
			bindTask(downloadTask);

			UnzipTask unzipTask = new UnzipTask(c, tmpZipPath, finalDestPath, true);
			unzipTask.setTag(new HashMap<String, Object>() {
				private static final long serialVersionUID = -8965387981918259705L;
				{
					put(TAG_KEY_ISSUE_ID, issue.getId());
				}
			});

			bindTask(unzipTask);

			// Only the download task is posted; the unzip task is reached through this link.
			downloadTask.linkedTo(unzipTask);

			// Stores the download task's id, which is the chain head, matching what bindAllTasks
			// stores via head().
			_issueIDToFirstLinkedTasksRunning.put(issue.getId(), downloadTask.getId());

			_taskManagerProxy.postSerial(downloadTask);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			for (ZaveDownloadListener l : _listeners) {
				l.onTaskStopped(issue.getId(), false, e, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
			for (ZaveDownloadListener l : _listeners) {
				l.onTaskStopped(issue.getId(), false, e, true);
			}
		}
	}

	/**
	 * Returns -1 when the issue has no running chain.
	 */
	public long getDownloadTaskIDForIssueID(String issueID) {
		long taskID = -1;
		Iterator<Map.Entry<String, Long>> it = _issueIDToFirstLinkedTasksRunning.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Long> pair = it.next();
			final String key = pair.getKey();
			final Long value = pair.getValue();

			if (key.equals(issueID)) {
				taskID = value;
			}
		}
		return taskID;
	}

	// ///////////////////////////////////////
	// DOWNLOAD HANDLERS
	// ///////////////////////////////////////

	private Bitmap getThumbBitmap(final Context c, final Bitmap originalBitmap) {
		Bitmap bitmap = null;
		if (originalBitmap != null) {
			final int MAX_WIDTH = Pixels.convertDipsToPixels(c, 50);
			// Width is fixed at 50dp and height keeps the aspect ratio. For example, a 300x400
			// cover at density 2 gives width 100 and height 400*100/300 = 133. Multiplying before
			// dividing keeps integer precision.
			bitmap = Bitmap.createScaledBitmap(originalBitmap, MAX_WIDTH, originalBitmap.getHeight() * MAX_WIDTH / originalBitmap.getWidth(), true);
		}
		return bitmap;
	}

	/**
	 * Ask the task manager to give a list of all the current living tasks. If there's any, it starts the binding to all the task listeners.
	 */
	public void bindAllTasks(final TasksListener taskListener) {
		final List<String> issuesIDBinded = new ArrayList<String>();
		// The map is rebuilt only from the tasks still alive in the task manager.
		_issueIDToFirstLinkedTasksRunning.clear();
		_taskManagerProxy.getTasks(new TasksManagerProxy.AllTasksRequestListener() {

			@Override
			public void onAllTasksRequestReturned(final Iterator<Task<?, ?, ?>> iter) {
				while (iter.hasNext()) {
					final Task<?, ?, ?> task = iter.next();
					// Every returned task is expected to carry the HashMap tag set in getZave.
					final String issueID = (String) ((HashMap) (task.getTag())).get(TAG_KEY_ISSUE_ID);

					bindTask(task);

					issuesIDBinded.add(issueID);
					// Both tasks of a chain map to the same head id, so storing twice for one
					// issue is harmless.
					_issueIDToFirstLinkedTasksRunning.put(issueID, task.head().getId());
				}

				if (taskListener != null) {
					taskListener.onAllTasksBinded(issuesIDBinded);
				}
			}
		});
	}

	/**
	 * Call this method to link the listeners of this class to the task. This method supports types {@link DownloadUrlTask} and
	 * {@link UnzipTask}. Both of this task types will have {@link Task#setTag(Object)} with a {@link HashMap#put(Object, Object)} with
	 * {@link ZaveDownloadManager#TAG_KEY_ISSUE_ID} key and value.
	 * 
	 * @param task
	 */
	public void bindTask(final Task<?, ?, ?> task) {

		if (task instanceof DownloadUrlTask) {
			// Removing before adding lets a task be bound repeatedly without receiving duplicate
			// events. The listeners are instance fields of the singleton, so they stay reachable
			// while registered weakly.
			task.removeWeakCancelListener(_dlCancelListener);
			task.removeWeakExceptionListener(_dlExceptionListener);
			((DownloadUrlTask) task).removeWeakCompleteListener(_dlCompleteListener);
			((DownloadUrlTask) task).removeWeakProgressListener(_dlProgressListener);

			task.addWeakCancelListener(_dlCancelListener);
			task.addWeakExceptionListener(_dlExceptionListener);
			((DownloadUrlTask) task).addWeakCompleteListener(_dlCompleteListener);
			((DownloadUrlTask) task).addWeakProgressListener(_dlProgressListener);
		} else if (task instanceof UnzipTask) {
			((UnzipTask) task).removeWeakCompleteListener(_uzCompleteListener);
			((UnzipTask) task).removeWeakProgressListener(_uzProgressListener);

			((UnzipTask) task).addWeakCompleteListener(_uzCompleteListener);
			((UnzipTask) task).addWeakProgressListener(_uzProgressListener);
		}

	}

	/**
	 * Listener listening a successful download of a zave file.
	 */
	private GenericEvent<String[]> _dlCompleteListener = new GenericEvent<String[]>() {

		@Override
		public void performed(final Object sender, final EventArgs<String[]> result) {
			long taskId = ((Task<?, ?, ?>) sender).getId();
			final String issueID = (String) ((HashMap) (((Task<?, ?, ?>) sender).getTag())).get(TAG_KEY_ISSUE_ID);
			// Download success is not the end of the chain, so allTasksFinished is false;
			// extraction follows.
			performTaskStopped(taskId, DOWNLOAD_ID, issueID, true, null, false);
		}
	};

	/**
	 * Listener listening a canceled download of a zave file.
	 */
	private SimpleEvent _dlCancelListener = new SimpleEvent() {

		@Override
		public void performed(final Object sender) {
			long taskId = ((Task<?, ?, ?>) sender).getId();
			final String issueID = (String) ((HashMap) (((Task<?, ?, ?>) sender).getTag())).get(TAG_KEY_ISSUE_ID);
			// A cancellation is reported as a failure carrying a CancellationException, and it
			// ends the chain.
			performTaskStopped(taskId, DOWNLOAD_ID, issueID, false, new CancellationException(), true);
		}
	};

	/**
	 * Listener listening any exception thrown by the task and forwarding it to the listeners.
	 */
	private GenericEvent<Exception> _dlExceptionListener = new GenericEvent<Exception>() {

		@Override
		public void performed(final Object sender, final EventArgs<Exception> exception) {
			long taskId = ((Task<?, ?, ?>) sender).getId();
			final String issueID = (String) ((HashMap) (((Task<?, ?, ?>) sender).getTag())).get(TAG_KEY_ISSUE_ID);
			// A download error, or an extraction error that the task runner hands to the head, ends
			// the chain; the exception is passed to listeners as is.
			performTaskStopped(taskId, DOWNLOAD_ID, issueID, false, exception.getValue1(), true);
		}
	};

	/**
	 * Listener response to the progress of the download and triggers listeners.
	 */
	private GenericEvent<SimpleProgress> _dlProgressListener = new GenericEvent<SimpleProgress>() {

		@Override
		public void performed(final Object sender, final EventArgs<SimpleProgress> progress) {
			// Progress arriving after cancellation is dropped.
			if (!((Task<?, ?, ?>) sender).isCancelled()) {
				final String issueID = (String) ((HashMap) (((Task<?, ?, ?>) sender).getTag())).get(TAG_KEY_ISSUE_ID);
				// -1 signals indeterminate progress, as documented in ZaveDownloadListener.
				final int progressTmp = ((Task<?, ?, ?>) sender).isIndeterminateProgress() ? (-1) : progress.getValue1().getProgress();
				for (ZaveDownloadListener l : _listeners) {
					l.onDownloadProgress(issueID, progressTmp);
				}
			}
		}
	};

	// ///////////////////////////////////////
	// EXTRACT HANDLERS
	// ///////////////////////////////////////

	/**
	 * Listener response to the successful extraction of a zave file.
	 */
	private GenericEvent<String> _uzCompleteListener = new GenericEvent<String>() {

		@Override
		public void performed(final Object sender, final EventArgs<String> result) {
			long taskId = ((Task<?, ?, ?>) sender).getId();
			final String issueID = (String) ((HashMap) (((Task<?, ?, ?>) sender).getTag())).get(TAG_KEY_ISSUE_ID);
			// Successful extraction is the last step, so it reports allTasksFinished true.
			performTaskStopped(taskId, UNZIP_ID, issueID, true, null, true);
		}

	};

	/**
	 * Listener response to the progress of the extraction of a zave file.
	 */
	private GenericEvent<SimpleProgress> _uzProgressListener = new GenericEvent<SimpleProgress>() {

		@Override
		public void performed(final Object sender, final EventArgs<SimpleProgress> progress) {

			if (!((Task<?, ?, ?>) sender).isCancelled()) {
				final String issueID = (String) ((HashMap) (((Task<?, ?, ?>) sender).getTag())).get(TAG_KEY_ISSUE_ID);
				for (ZaveDownloadListener l : _listeners) {
					l.onExtractionProgress(issueID, progress.getValue1().getProgress());
				}
			}
		}

	};

	/**
	 * Listeners are notified in registration order. When the chain has ended, the mapping is
	 * removed before listeners are notified, so a listener querying getDownloadTaskIDForIssueID
	 * already gets -1.
	 */
	private void performTaskStopped(long taskId, String taskType, final String issueId, final boolean success, final Exception e, final boolean allTasksFinished) {
		if (allTasksFinished) {
			_issueIDToFirstLinkedTasksRunning.remove(issueId);
		}
		for (ZaveDownloadListener l : _listeners) {
			l.onTaskStopped(issueId, success, e, allTasksFinished);
		}
	}
}
