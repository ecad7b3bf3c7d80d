/*
 * Runs download tasks for generic items: each public command posts a counted message to a handler
 * thread, which dispatches create, start, pause, resume, stop, destroy, restore and
 * progress-record work. Creation runs on a single-thread create executor that checks the database,
 * the network mode, the server size and free space, preallocates a .tmp file and registers a
 * DownloadJob in the shared tasks list. Some start and resume requests run on a separate action
 * executor. Every job reports through one shared callback, which maps results to codes, forwards
 * them to overridable hooks and, on completion, renames the .tmp file into place.
 */
package net.zenvotro.winbase.download;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.box.BoxManager;
import net.zenvotro.winbase.box.WifiHelper;
import net.zenvotro.winbase.constant.StorageHelper;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.NetworkUtils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Item type T is opaque here; every URL, path, key, size and record operation on it goes through
 * the abstract hooks.
 */
public abstract class DownloadTaskManager<T> {

	/**
	 * Download records, looked up by row id, by key (findIdByMd5, getSizeByMd5) or by res_url;
	 * progress is written both from the job callback and from the handler thread.
	 */
	protected final DownloadDatabase database;
	/**
	 * Serialises onProgress callbacks so progress from different jobs is handled one event at a
	 * time.
	 */
	private final Object progressLock = new Object();

	/**
	 * Runs CreateTaskRunnable one at a time, so the slow size probe and file allocation stay off
	 * the handler thread and two creations do not interleave their duplicate-URL check and
	 * insertion.
	 */
	private ExecutorService createExecutor;
	/**
	 * Single thread for start(0), resume(0) and the cancel or restart the callback schedules, so
	 * neither the handler thread nor the callback waits on them.
	 */
	private ExecutorService actionExecutor;
	/**
	 * Not final because ensureLooperAlive replaces it when its thread has died or is BLOCKED.
	 */
	private TaskHandler handler;

	/**
	 * Held for the whole of onResult, so job results are processed one at a time.
	 */
	private final Object statusLock = new Object();

	private static final String TAG = DownloadTaskManager.class.getSimpleName();

	private Context context;

	/**
	 * Asked only whether the box is ready, when a task with a stored record is recreated.
	 */
	private BoxManager networkStatus;
	/**
	 * Live jobs, added by create and loadTask and removed by destroy or by a recreate that
	 * replaces a job with the same key; every access synchronises on the list itself.
	 */
	private final List<DownloadJob> tasks = new LinkedList<DownloadJob>();

	/**
	 * Listener added to every job created or loaded here; it turns job events into the manager's
	 * hooks.
	 */
	private final DownloadCallback taskListener = new DownloadCallback() {

		@Override
		public void onResult(long downloadId, final int action, int result, String url) {

			// Mapping: result 0 to 0, 1 to 5, 2 to 6, 3 to 7; any other result keeps 10. Example:
			// result 2 reaches a hook as code 6.
			int code = 10;
			T item = null;
			DownloadJob job = null;

			// 将下载结果转换为回调结果码
			switch (result) {
			case 0:
				code = 0;
				break;
			case 1:
				code = 5;
				break;
			case 2:
				code = 6;
				break;
			case 3:
				code = 7;
				break;

			}

			synchronized (statusLock) {

				// Actions 8 and 9 are matched by URL, not id: 8 cancels the job and 9 restarts it
				// with start(-1), both on the action executor; with no job for that URL the
				// callback returns at once.
				switch (action) {
				case 8:
				case 9:

					synchronized (tasks)   {

						for (DownloadJob task : tasks) {
							if (task.getUrl().equals(url)) {
								job = task;
								break;
							}
						}
					}
					if (job == null) {
						return;
					}

					if (8 == action) {

						// Copied into a final local because the anonymous Runnable can only
						// capture final variables.
						final DownloadJob jobCopy = job;
						actionExecutor.execute(new Runnable() {

							@Override
							public void run() {

								jobCopy.cancel();
							}
						});
					}   else {

						final DownloadJob jobCopy = job;
						actionExecutor.execute(new Runnable() {

							@Override
							public void run() {

								jobCopy.start(-1);
							}
						});
					}
					break;

				}

				// Every other action is matched by download id; getTaskByUrl is called while the
				// tasks lock is still held.
				job = null;
				String taskUrl = null;
				synchronized (tasks) {
					for (DownloadJob task : tasks) {
						if (task.getId() == downloadId) {

							job = task;
							taskUrl = task.getUrl();
							break;
						}
					}
					if (taskUrl != null) {

						item = getTaskByUrl(taskUrl);
					}
				}
				// With no matching job or item the result is dropped and no hook runs. Actions 1
				// and 2 both report through onStartResult.
				if (item != null) {

					switch (action) {
					case 1:
						onStartResult(item, code);
						break;
					case 2:
						onStartResult(item, code);
						break;
					case 3:
						onPauseResult(item, code);
						break;
					case 5:
						onResumeResult(item, code);
						break;
					case 6:
						onStopResult(item, code);
						break;
					case 7:
					{
						// 下载完成：将临时文件改名为目标文件
						// Data is written to "<path>.tmp". The target is deleted first because
						// File.renameTo may fail when the destination already exists.
						File tmp = new File(job.getLocalPath() + ".tmp");
						File dst = new File(job.getLocalPath());

						dst.delete();

						tmp.renameTo(dst);

						// setReadable(true, false) makes the finished file readable by all users;
						// it is found by reflection and any failure is only logged, so completion
						// still reaches onTaskReady.
						try {
							File dst2 = new File(job.getLocalPath());
							Class<?>[] prototypeSig = new Class<?>[]{Boolean.TYPE, Boolean.TYPE};

							Method setReadable = dst2.getClass().getMethod("setReadable", prototypeSig);

							Object[] params = new Object[]{true, false};

							if (setReadable != null) {

								setReadable.invoke(dst2, params);
							}
						}   catch (Exception e) {

							Logger.debugIf(false, "DownloadTask", "failed to set the file to world readable." + e);
						}

						// Passes 0, not the mapped code.
						onTaskReady(item, 0);

						break;
					}
					}
				}
			}
		}

		@Override
		public void onProgress(long downloadId, long progress, long total, int seconds, int resumeId, boolean finished) {

			// Locks are taken as progressLock then tasks, and getTaskByUrl and the onProgress hook
			// run with both held.
			synchronized (progressLock) {

				synchronized (tasks) {
					T item = null;
					String url = null;

					synchronized(tasks){
						for (DownloadJob task : tasks) {
							// An id match sets url and stops; a non-matching task clears it, so
							// url stays null unless some job has this id.
							if (task.getId() == downloadId) {

								url = task.getUrl();
								break;
							}
							else {
								url = null;
							}
						}
					}

					if (url != null) {

						item = getTaskByUrl(url);
					}
					if (item != null) {

						// Only the final progress event is written to the database; earlier ones
						// only reach the onProgress hook, always with action 0.
						if (finished) {

							try {
								database.updateProgress(downloadId, progress, total);
							}
							catch (Exception e) {
								Logger.timeTraceArgs(TAG, e.getMessage());
							}
						}

						DownloadTaskManager.this.onProgress(item, 0, progress, total, seconds, resumeId);
					}
				}
			}
		}
	};

	/**
	 * Package-private, so only classes in this package can build a manager. getLooper waits until
	 * the started HandlerThread has prepared its looper, so the handler can be built right after
	 * start.
	 */
	DownloadTaskManager(Context c) {

		database = DownloadDatabase.getInstance(c);

		context = c.getApplicationContext();

		// Executor threads are made non-daemon and run at priority 3, below the normal priority of
		// 5.
		ThreadFactory factory = new ThreadFactory() {

			@Override
			public Thread newThread(Runnable r) {

				Thread thread = new Thread(r);
				if (thread.isDaemon()) {

					thread.setDaemon(false);
				}
				thread.setPriority(3);
				return thread;
			}
		};

		createExecutor = Executors.newSingleThreadExecutor(factory);
		actionExecutor = Executors.newSingleThreadExecutor(factory);

		// Named after the package and run at maximum priority so queued commands are dispatched
		// promptly.
		HandlerThread ht = new HandlerThread(c.getPackageName());
		ht.setPriority(Thread.MAX_PRIORITY);
		ht.start();

		Looper looper = ht.getLooper();
		handler = new TaskHandler(looper);
		networkStatus = BoxManager.getInstance(c);
	}

	/**
	 * Must store the task and return the new row id; create uses it for a new download and for a
	 * file found already complete.
	 */
	protected abstract long insertTaskRecord(T task, String savePath, int total);
	/**
	 * Called with the stored row id when a record for the task's key already exists.
	 */
	protected abstract void setRowId(Long rowId, T task);
	/**
	 * Called only for tasks without a stored record, before the free-space check.
	 */
	protected abstract void prepareRecord(T task);
	/**
	 * Receives the resumeId given to start or resume, after the job was started or its action
	 * queued.
	 */
	protected abstract void onTaskActionChanged(T task, int action);

	/**
	 * Returned by checkTaskExistence; only EXACTLY_SAME changes the create path, skipping the
	 * download.
	 */
	protected enum ExistResult {
		NOT_EXIST,
		EXACTLY_SAME,
		EXIST,
	}

	/**
	 * Linear search by URL under the tasks lock; returns the first match or null.
	 */
	private DownloadJob findTask(String url) {

		synchronized (tasks) {

			for (DownloadJob task : tasks) {

				if (task.getUrl().equals(url)) {

					return task;
				}
			}
			return null;
		}
	}

	/**
	 * Moves creation off the handler thread so network and disk work do not hold up other
	 * commands.
	 */
	private void submitCreateTask(final T task) {

		createExecutor.execute(new CreateTaskRunnable(task));
	}
	/**
	 * Preallocates len bytes at path by setting the file's length, creating it if needed. A length
	 * of 0 or less is treated as a full device: a storage warning toast is posted and false
	 * returned without touching the file; any I/O error is logged and also gives false.
	 */
	private boolean allocateFile(String path, int len) {

		boolean success = true;
		RandomAccessFile raf = null;

		boolean deviceFull = false;
		if (len <= 0) {

			deviceFull = true;
		}

		if (deviceFull) {

			if (context != null) {

				Looper l = Looper.getMainLooper();
				if (null != l) {

					// Posted to the main looper because a toast must be shown from the UI thread.
					Handler h = new Handler(l);
					h.post(new Runnable() {

						@Override
						public void run() {

							ToastHelper.showMessage(context, "存储空间不足，程序将无法正常运行");
						}
					});
				}

			}
			success = false;
		}
		else {

			try {
				raf = new RandomAccessFile(path, "rw");
				raf.setLength(len);
				raf.close();
			}
			catch (Exception e) {
				Logger.timeTraceArgs( TAG, e.getMessage());
				success = false;
				// raf is non-null here only if setLength or close threw; closing it again releases
				// the descriptor.
				if (raf != null) {

					try {
						raf.close();
					}
					catch (IOException e2) {
						Logger.timeTraceArgs(e2.getMessage());
					}
				}
			}
		}

		return success;
	}

	/**
	 * Each public command calls this after obtaining its message and before sending it, so the
	 * message is sent to a live thread; a dead or BLOCKED handler thread is replaced by a new
	 * HandlerThread with a fresh TaskHandler.
	 */
	private void ensureLooperAlive() {

		Looper l = handler.getLooper();

		if (!l.getThread().isAlive() || l.getThread().getState().equals(Thread.State.BLOCKED)) {
			// the old thread still handles what was posted to it (a thread BLOCKED on a lock that
			// the caller holds is not dead, and quit() dropped its messages: downloads never ran);
			// the handler stays set until its replacement is, as the create thread posts through
			// it meanwhile (startTask), and a null one threw there
			l.quitSafely();

			// The timestamp keeps the new thread's name distinct from the one it replaces.
			HandlerThread ht = new HandlerThread(AppContext.getContext().getPackageName() + System.currentTimeMillis());
			ht.setPriority(Thread.MAX_PRIORITY);
			ht.start();

			Looper looper = ht.getLooper();
			handler = new TaskHandler(looper);
		}
	}

	/**
	 * Chooses the client by scheme: URLs starting with NetworkUtils.httpsPrefix use HttpClient,
	 * others HttpURLConnection. Both give 0 on error or other status, and a negative length when
	 * the server sends none; the caller treats 0 or less as failure.
	 */
	private int fetchSize(String url) {

		int size = 0;

		if (url.startsWith(NetworkUtils.httpsPrefix)) {

			size = fetchSizeWithHttpClient(url);
		}   else {

			size = fetchSizeWithUrlConnection(url);
		}

		return size;
	}

	private int fetchSizeWithUrlConnection(String url) {

		int size = 0;
		HttpURLConnection conn = null;

		try {

			// Spaces are percent-encoded because new URL does not encode them; other characters
			// pass unchanged.
			if (url.contains(" ")) {
				url = url.replace(" ", "%20");
			}

			Logger.debugIf(false, TAG, "get total size, request url:"+url);
			URL u = new URL(url);

			conn = (HttpURLConnection) u.openConnection();

			conn.setConnectTimeout(30000);
			conn.setRequestMethod("GET");
			NetworkUtils.appendUserAgentToConnection(conn);

			conn.connect();

			// The body is never read: the GET serves only to read Content-Length from a 200 or
			// 304. Example: 200 with length 1048576 returns 1048576; a 404 returns 0.
			if ((conn.getResponseCode() == HttpStatus.SC_OK)
					|| (conn.getResponseCode() == HttpStatus.SC_NOT_MODIFIED)) {

				size = conn.getContentLength();
			}

			conn.disconnect();
		}   catch (Exception e) {

			Logger.timeTraceArgs(TAG, e.getMessage());
			if (conn != null) {

				conn.disconnect();
			}
		}

		return size;
	}

	private int fetchSizeWithHttpClient(String url) {

		int size = 0;
		HttpClient client = null;

		try {

			// Create an instance of HttpGet.
			HttpGet httpget = new HttpGet(url);
			BasicHttpParams httpParams = new BasicHttpParams();
			// Connect and socket timeouts are both 30000 ms, so a stalled server ends the probe
			// with an exception and size 0.
			HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
			HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
			HttpConnectionParams.setSoTimeout(httpParams, 30000);

			client = NetworkUtils.createSecureHttpClient(httpParams);

			HttpResponse rsp = client.execute(httpget);
			if ((rsp.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
					|| (rsp.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_MODIFIED)) {

				// The long content length is narrowed to int; a missing length is negative.
				size = (int) rsp.getEntity().getContentLength();
			}
		}   catch (Exception e) {

			Logger.timeTraceArgs(TAG, e.getMessage());
		}   finally {

			// Shut down in finally because each call builds its own client.
			if (client != null) {

				client.getConnectionManager().closeExpiredConnections();
				client.getConnectionManager().shutdown();
			}
		}

		return size;
	}

	/**
	 * The delete result is ignored, so a missing file is not an error.
	 */
	private void deleteFile(String path) {

		File f = new File(path);
		f.delete();
	}

	/**
	 * Runs on the handler thread. A null item or URL reports code 1, an unregistered URL code 3.
	 * resumeId 0 queues start(0) on the action executor, 1 and 2 call start on this thread, and
	 * any other value starts nothing but still reaches onTaskActionChanged.
	 */
	private void handleStart(int resumeId, T item) {

		DownloadJob job;
		String url;

		if (item == null) {

			onStartResult(item, 1);
			return;
		}

		url = getTaskUrl(item);
		if (url == null) {

			onStartResult(item, 1);
			return;
		}
		job = findTask(url);

		if (job == null) {

			onStartResult(item, 3);
		}   else {

			switch (resumeId) {
			case 0:
			{
				// 在动作线程中启动
				actionExecutor.execute(new TaskAction(job, 2));
				break;
			}
			case 1:
			case 2:
				job.start(resumeId);
				break;
			}
			onTaskActionChanged(item, resumeId);
		}
	}

	/**
	 * Same rules as handleStart, but resume is used instead of start.
	 */
	private void handleResume(int resumeId, T item) {

		DownloadJob job;
		String url;

		if (item == null) {

			onResumeResult(item, 1);
			return;
		}

		url = getTaskUrl(item);
		if (url == null) {

			onResumeResult(item, 1);
			return;
		}

		job = findTask(url);

		if (job == null) {

			onResumeResult(item, 3);
		}   else {

			// Whenever a job exists, onTaskActionChanged runs, whatever the resumeId.
			switch (resumeId) {
			case 0:
			{
				// 在动作线程中恢复
				actionExecutor.execute(new TaskAction(job, 5));
				break;
			}
			case 1:
			case 2:

				job.resume(resumeId);
				break;
			}
			onTaskActionChanged(item, resumeId);
		}
	}

	/**
	 * Null item or URL gives code 1 and an unregistered URL 3; otherwise no hook runs here, and a
	 * pause result can only come from the callback, where action 3 calls onPauseResult.
	 */
	private void handlePause(T item) {

		DownloadJob job;
		String url;

		if (item == null) {

			onPauseResult(item, 1);
			return;
		}

		url = getTaskUrl(item);

		if (url == null) {

			onPauseResult(item, 1);
			return;
		}

		job = findTask(url);

		if (job == null) {

			onPauseResult(item, 3);
		}   else {

			job.pause();
		}
	}

	/**
	 * Same codes as handlePause; once a job is found, a result can only arrive through the
	 * callback, where action 6 calls onStopResult.
	 */
	private void handleStop(T item) {

		DownloadJob job;
		String url;

		if (item == null) {

			onStopResult(item, 1);
			return;
		}

		url = getTaskUrl(item);

		if (url == null) {

			onStopResult(item, 1);
			return;
		}

		job = findTask(url);

		if (job == null) {

			onStopResult(item, 3);
		}   else {

			job.cancel();
		}
	}

	/**
	 * Cancels the job and detaches the listener before removing it, so later events from it are
	 * not forwarded; then deletes the file at getTaskPath and the record with this res_url, and
	 * reports 0 at once.
	 */
	private void handleDestroy(T item) {

		DownloadJob job;
		String url;

		if (item == null) {

			onDestroyResult(item, 1);
			return;
		}

		url = getTaskUrl(item);

		if (url == null) {

			onDestroyResult(item, 1);
			return;
		}

		job = findTask(url);

		if (job == null) {

			onDestroyResult(item, 3);
		}   else {

			job.cancel();
			job.removeListener(taskListener);
			synchronized (tasks) {
				tasks.remove(job);
			}

			deleteFile(getTaskPath(item));

			database.deleteByQuery("res_url=?", new String[]{url});

			onDestroyResult(item, 0);
		}
	}

	/**
	 * Writes record progress for a create that found its file already complete. Without a progress
	 * entry, size is written as both progress and total: size 2048 gives updateProgress(id, 2048,
	 * 2048). A progress of -1 writes size with total 0; any other value writes nothing.
	 */
	private void handleProgressMessage(Message msg) {

		if (msg.what == TaskHandler.MSG_WHAT_PROGRESS) {

			Bundle b = msg.getData();
			long rowId = b.getLong("rowId");
			long size = b.getLong("size");
			if (b.containsKey("progress")) {

				if (b.getLong("progress") == -1L) {

					database.updateProgress(rowId, size, 0L);
				}
			}   else {

				database.updateProgress(rowId, size, size);
			}
		}
	}

	/**
	 * Action 2 maps to start(0) and action 5 maps to resume(0). Other actions do nothing.
	 */
	private class TaskAction implements Runnable {

		private DownloadJob task;
		private int action;

		public TaskAction(DownloadJob task, int action) {

			this.task = task;
			this.action = action;
		}
		@Override
		public void run() {

			switch (action) {
			case 2:

				task.start(0);
				break;
			case 5:

				task.resume(0);
				break;
			}
		}
	}

	/**
	 * Default ignores progress; it is called from the job callback while progressLock and the
	 * tasks lock are held, so overrides should return quickly.
	 */
	protected void onProgress(T item, int action, long progress, long total, int seconds, int resumeId) {
	}
	/**
	 * Receives the expected size in bytes, from the item, the server or the stored record;
	 * EXACTLY_SAME makes create record the task as complete without downloading.
	 */
	protected abstract ExistResult checkTaskExistence(T task, int size);

	/**
	 * Runs on the create executor. Codes passed to onCreateResult: 1 for a null item, URL or path;
	 * 2 for a stored task that cannot run on the current network or a URL already registered; 4
	 * for an unknown size; 8 for too little space; 6 for failed allocation; 0 when registered.
	 */
	private class CreateTaskRunnable implements Runnable {

		private T item;

		public CreateTaskRunnable(T task) {

			this.item = task;
		}

		@Override
		public void run() {

			long rowId = -1;
			boolean isOkForNet = false;

			Logger.timeTraceInMain();

			// 1.检测任务参数的合法性
			if (item == null) {

				onCreateResult(item, 1);
				Logger.timeTraceInMain();
				return;
			}

			String url = getTaskUrl(item);

			// A stored record for this key means a recreate: its row id and size are reused, and
			// no new record or file allocation happens.
			rowId = database.findIdByMd5(getTaskKey(item));
			Logger.timeTraceInMain();

			if ( -1 != rowId ) {
				Logger.timeTraceInMain();
				isOkForNet = false;
				// Box URLs need the box ready and other URLs need it not ready; a box URL while
				// the box is down gives code 2.
				boolean boxReady = networkStatus.isBoxReady();
				if ( WifiHelper.isBoxUrl(url) ) {
					if ( boxReady ) {
						isOkForNet = true;
					}
				}
				else if ( !boxReady ) {
					isOkForNet = true;
				}
				if ( !isOkForNet ) {
					onCreateResult(item, 2);
					Logger.timeTraceInMain();
					return;
				}
				setRowId(rowId , item);
			}
			Logger.timeTraceInMain();

			// 2.检测URL和本地存储路径
			String savePath = getTaskPath(item);
			if (url == null || savePath == null) {

				onCreateResult(item, 1);
				Logger.timeTraceInMain();
				return;
			}

			Logger.timeTraceInMain();

			// 3.检测URL的任务是否已经存在
			if (findTask(url) != null) {
				onCreateResult(item, 2);
				Logger.timeTraceInMain();
				return;
			}

			Logger.timeTraceInMain();

			int total = 0;

			// 4.检测服务器是否存在文件
			if ( -1 == rowId ) {
				Logger.timeTraceInMain();
				// A nonzero expected size from the item skips the network probe; otherwise the
				// server is asked, and 0 or less fails with code 4.
				total = getExpectedSize(item);
				if (total == 0) {

					total = fetchSize(url);
				}

				if (total <= 0) {

					onCreateResult(item, 4);
					return;
				}
			}
			else {
				// A recreate takes the size from the record instead of asking the server.
				total = database.getSizeByMd5(getTaskKey(item));
			}
			ExistResult existance = checkTaskExistence(item, total);
			Bundle b = new Bundle();
			Logger.timeTraceInMain();
			if (ExistResult.EXACTLY_SAME.equals(existance)) {
				Logger.timeTraceInMain();
				if ( -1 == rowId ) {
					// Inserted for a new task or reused for a stored one; the handler thread then
					// writes the progress as complete before onTaskReady.
					b.putLong("rowId", insertTaskRecord(item, getTaskPath(item), total));
					b.putLong("size", total);
				}
				else {
					b.putLong("rowId", rowId);
					b.putLong("size", total);
				}

				// Plain obtainMessage, so this progress write is not counted by hasPending.
				Message msg = handler.obtainMessage();
				msg.what = TaskHandler.MSG_WHAT_PROGRESS;
				msg.setData(b);
				handler.sendMessage(msg);

				onTaskReady(item, 0);
				Logger.timeTraceInMain();
				return;
			}


			Logger.timeTraceInMain();
			// 5.分配本地存储空间
			if ( -1 == rowId ) {
				prepareRecord(item);

			}
			else {
				b.putLong("rowId", rowId);
				b.putLong("size", total);
				b.putLong("PROGRESS", -1L);
			}

			Logger.timeTraceInMain();

			// Checks free space for the full total in the target's parent directory, also on a
			// recreate, so savePath must include a directory.
			if (!StorageHelper.hasEnoughSpace(new File(savePath).getParentFile().getPath(), total)) {

				onCreateResult(item, 8);
				Logger.timeTraceInMain();
				return;
			}

			// On a recreate, a live job whose file name equals the key is cancelled and removed so
			// the new job replaces it; removing null leaves a list without null elements
			// unchanged.
			DownloadJob jobByAlt = findTaskByAltKey(getTaskKey(item));
			if ( -1 != rowId ) {
				if (jobByAlt != null) {

					jobByAlt.cancel();
				}

				synchronized (tasks) {
					tasks.remove(jobByAlt);
				}
				Logger.timeTraceInMain();
			}
			else {
				Logger.timeTraceInMain();
				// New downloads write into savePath + ".tmp", preallocated to total bytes; the
				// callback renames it on completion.
				String tmpPath = savePath + ".tmp";

				if (!allocateFile(tmpPath, total)) {

					onCreateResult(item, 6);
					Logger.timeTraceInMain();
					return;
				}
				rowId = insertTaskRecord(item, savePath, total);
			}
			// 获取下载策略信息
			DownloadInfo info = getTaskPolicy(item);

			// The job starts with 0 bytes done and is only registered; nothing in this method
			// starts it.
			DownloadJob job = new DownloadJob(rowId, url, total, 0L, savePath, getTaskKey(item), info);
			job.addListener(taskListener);

			synchronized (tasks) {
				tasks.add(job);
			}

			Logger.timeTraceInMain();

			// 7.任务加入成功
			onCreateResult(item, 0);
		}
	}

	/**
	 * Default hooks do nothing; they may receive a null item, with 0 for success, 1 for an invalid
	 * item or URL, and 3 for no registered job.
	 */
	protected void onCreateResult(T task, int result) {
	}
	protected void onStartResult(T device, int result) {
	}
	protected void onResumeResult(T device, int result) {
	}
	protected void onPauseResult(T device, int result) {
	}
	protected void onStopResult(T device, int result) {
	}
	protected void onDestroyResult(T device, int result) {
	}

	// 恢复已有任务的结果
	protected void onAddResult(T task, int result) {
	}
	/**
	 * Called with 0 when create finds the file already complete and after a finished download is
	 * renamed.
	 */
	protected void onTaskReady(T task, int result) {
	}

	// 根据URL获取资源信息
	protected abstract T getTaskByUrl(String url);

	// 获取资源的URL地址
	protected abstract String getTaskUrl(T task);

	// 获取资源的本地存储路径
	protected abstract String getTaskPath(T task);

	// 获取资源的下载策略信息
	protected abstract DownloadInfo getTaskPolicy(T task);

	// 获取所有存在的任务
	protected abstract List<T> getAllTasks();

	// 获取资源存储的唯一主键Key
	protected abstract String getTaskKey(T task);

	// 获取资源的预期字节数
	protected abstract int getExpectedSize(T task);

	/**
	 * restoreTasks恢复所有的任务。
	 */
	public void restoreTasks() {

		// Each item becomes a counted ADDTASK message; loadTask rebuilds the job from the database
		// by URL on the handler thread.
		List<T> all = getAllTasks();
		Message msg;

		synchronized (tasks) {

			for (T task : all) {

				msg = handler.obtainCountedMessage();
				msg.what = TaskHandler.MSG_WHAT_ADDTASK;
				msg.obj = task;
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * 创建任务
	 */
	public void createTask(T task) {

		Logger.verbose(TAG, "createTask");

		// Counted before the message is queued, so hasPending already reports true.
		Message msg = handler.obtainCountedMessage();
		ensureLooperAlive();
		msg.what = TaskHandler.MSG_WHAT_CREATE;
		msg.obj = task;
		handler.sendMessage(msg);
	}

	/**
	 * 按参数启动任务
	 */
	public void startTask(T task, int resumemode) {

		Logger.verboseIf(false, TAG, "startTask");

		Message msg = handler.obtainCountedMessage();
		ensureLooperAlive();
		msg.what = TaskHandler.MSG_WHAT_START;
		// arg1 becomes handleStart's resumeId.
		msg.arg1 = resumemode;
		msg.obj = task;
		handler.sendMessage(msg);
	}

	/**
	 * 停止任务
	 */
	public void stopTask(T task) {

		Logger.verbose(TAG, "stopTask");

		Message msg = handler.obtainCountedMessage();
		ensureLooperAlive();
		msg.what = TaskHandler.MSG_WHAT_STOP;
		msg.obj = task;
		handler.sendMessage(msg);
	}

	/**
	 * 按参数恢复任务
	 */
	public void resumeTask(T task, int resumemode) {

		Logger.verbose(TAG, "resumeTask");

		Message msg = handler.obtainCountedMessage();
		ensureLooperAlive();
		msg.what = TaskHandler.MSG_WHAT_RESUME;
		// arg1 becomes handleResume's resumeId.
		msg.arg1 = resumemode;
		msg.obj = task;
		handler.sendMessage(msg);
	}

	/**
	 * 暂停任务
	 */
	public void pauseTask(T task) {

		Logger.verbose(TAG, "pauseTask");

		Message msg = handler.obtainCountedMessage();
		ensureLooperAlive();
		msg.what = TaskHandler.MSG_WHAT_PAUSE;
		msg.obj = task;

		handler.sendMessage(msg);
	}

	/**
	 * 删除任务
	 */
	public void destroyTask(T task) {

		Logger.verbose(TAG, "destroyTask");

		Message msg = handler.obtainCountedMessage();
		ensureLooperAlive();
		msg.what = TaskHandler.MSG_WHAT_DESTROY;
		msg.obj = task;
		handler.sendMessage(msg);
	}

	/**
	 * 根据资源的URL查找下载任务
	 * @param item 资源
	 * @return 该资源的下载任务，不存在时返回null
	 */
	public DownloadJob getTask(T item) {

		// Reads the shared list on the caller's thread, not through the handler, so a task still
		// queued for creation is not found yet.
		String url;

		url = getTaskUrl(item);
		if (url == null) {

			return null;
		}

		return findTask(url);
	}

	/**
	 * True while any counted command waits to be handled; otherwise true if the database has a
	 * record whose res_type is not 2 and progress not 100. A null cursor counts as none.
	 */
	public boolean hasActiveTasks() {

		boolean hasQueuedTasks = handler.hasPending();
		if (!hasQueuedTasks) {

			String args[] = {String.valueOf(2)};
			Cursor cursor = database.queryWhere("res_type!=? AND res_progress!=100", args);
			if (cursor != null) {

				try {
					hasQueuedTasks = cursor.getCount() > 0;
				} finally {
					cursor.close();
				}
			}
		}

		return hasQueuedTasks;
	}

	/**
	 * Finds a live job whose getFileName equals the key; a null key or no match gives null.
	 */
	private DownloadJob findTaskByAltKey(String key) {

		if (key != null) {

			synchronized (tasks) {

				for (DownloadJob task : tasks) {

					if (task.getFileName() != null
							&& task.getFileName().equals(key)) {

						return task;
					}
				}
				return null;
			}
		}   else {

			return null;
		}
	}

	/**
	 * Dispatches commands on the manager's handler thread and tracks how many counted messages are
	 * waiting.
	 */
	private final class TaskHandler extends Handler {

		/**
		 * Raised by obtainCountedMessage and lowered at the start of every handleMessage call.
		 */
		private AtomicInteger pendingCount = new AtomicInteger(0);

		/**
		 * Handler message codes; the job callback's action values are a separate numbering, though
		 * several coincide.
		 */
		public static final int MSG_WHAT_CREATE = 0x001;
		public static final int MSG_WHAT_START = 0x002;
		public static final int MSG_WHAT_PAUSE = 0x004;
		public static final int MSG_WHAT_RESUME = 0x005;

		public static final int MSG_WHAT_STOP = 0x006;
		public static final int MSG_WHAT_DESTROY = 0x007;

		public static final int MSG_WHAT_ADDTASK = 0x009;

		// for download progress changes
		public static final int MSG_WHAT_PROGRESS = 0x0B;

		public TaskHandler(Looper looper) {

			super(looper);
		}

		public boolean hasPending() {

			return pendingCount.get() != 0;
		}

		public Message obtainCountedMessage() {

			pendingCount.getAndIncrement();
			return obtainMessage();
		}

		@Override
		public void handleMessage(Message msg) {

			Logger.verboseIf(false, TAG, "ManagerTaskHandler handle:" + msg.what);

			try {
				// Lowered before dispatch, so a command being handled no longer counts as pending
				// and a throwing handler cannot leave the count raised.
				pendingCount.getAndDecrement();

				// Unknown codes are ignored; exceptions are logged and swallowed so the looper
				// keeps running.
				switch(msg.what) {
				case MSG_WHAT_CREATE:

					submitCreateTask((T)msg.obj);
					break;

				case MSG_WHAT_START:

					handleStart(msg.arg1, (T)msg.obj);
					break;

				case MSG_WHAT_STOP:

					handleStop((T)msg.obj);
					break;

				case MSG_WHAT_RESUME:

					handleResume(msg.arg1, (T)msg.obj);
					break;

				case MSG_WHAT_PAUSE:

					handlePause((T)msg.obj);
					break;

				case MSG_WHAT_DESTROY:

					handleDestroy((T)msg.obj);
					break;

				case MSG_WHAT_ADDTASK:

					loadTask((T)msg.obj);
					break;

				case MSG_WHAT_PROGRESS:

					handleProgressMessage(msg);
					break;
				}

			}   catch (Exception e) {

				Logger.timeTraceArgs(TAG, e.getMessage());
			}
		}
	}

	/**
	 * Re-registers a job saved in the database: a null item or URL gives code 1, a URL already
	 * registered 2, a URL with no record 3, and success 0 after the job gets the listener and
	 * joins the list.
	 */
	private void loadTask(T item) {

		String url;
		DownloadJob job;

		if (item == null) {

			onAddResult(item, 1);
			return;
		}

		url = getTaskUrl(item);

		if (url == null) {

			onAddResult(item, 1);
			return;
		}

		job = findTask(url);

		if (job != null) {

			onAddResult(item, 2);
			return;
		}
		job = database.findByUrl(url);
		if (job != null) {

			job.addListener(taskListener);

			synchronized (tasks) {
				tasks.add(job);
			}
			onAddResult(item, 0);
		}   else {

			onAddResult(item, 3);
		}
	}
}
