/*
 * Loads image resources for tree items and keeps one state entry per file name, so that each image
 * is fetched only once and the caller learns when a whole batch is done. The batch methods first
 * collect candidate URLs under `lock`, registering them through `canLoad`. They then pass each URL
 * to `loadFromSource`, which picks one of three sources: a local file, a packed resource copied to
 * a temporary file, or a background `DownloadThread`. Every path ends in the Universal Image
 * Loader callbacks of `loadingListener` or in a failure branch, which update the entry's state.
 * Each of these checks `isAllIdle` to post a finish status to the `LoadListener` on the main
 * thread and set `loadState` to FINISH.
 */
package net.zenvotro.component.resmgr.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.utils.ImageFileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.resmgr.image.ResourcePaths.ResourceType;
import net.zenvotro.component.resmgr.store.ContentDao;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.constant.StoragePaths;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.CollectionUtils;
import net.zenvotro.winbase.util.CryptoUtils;
import net.zenvotro.winbase.util.FileUtil;
import net.zenvotro.winbase.util.IoUtils;
import net.zenvotro.winbase.util.NetworkUtils;
import net.zenvotro.winbase.util.ScreenUtils;
import net.zenvotro.winbase.util.UtilsThread;

import org.json.JSONException;

public class ImageLoader
{

	/**
	 * Log tag passed to every `Logger` call in this class.
	 */
	private static final String TAG = ImageLoader.class.getSimpleName();

	/**
	 * Guards `loadState` and the batch check-then-act sequences, and is taken before `entries` in
	 * every nested use. Callers of `updateLoadState` already hold it, which is fine because Java
	 * monitors are reentrant.
	 */
	private final Object lock = new Object();

	protected com.nostra13.universalimageloader.core.download.BaseImageDownloader downloader;

	protected com.nostra13.universalimageloader.core.ImageLoader imageLoader;

	private Context context;

	/**
	 * Maps a file name, as returned by `FileUtil.getFileName`, to its load state and bitmap. URLs
	 * that differ only in directory therefore share one entry. Every access synchronizes on the
	 * map itself.
	 */
	private final HashMap<String, CacheEntry> entries = new HashMap<String, CacheEntry>();

	/**
	 * Receives per-image results and batch statuses. It is only called from runnables posted to
	 * the main thread, and `release` sets it to null so that later posts do nothing.
	 */
	private LoadListener listener;

	/**
	 * Starts as IDLE in the constructor, becomes LOADING when a batch starts at least one load,
	 * and becomes FINISH once a batch is reported as done. The FINISH value keeps the completion
	 * callbacks from posting status 162 twice.
	 */
	private LoadState loadState;

	/**
	 * Callback for results. `onImageLoaded` is given status 150 after a success and 151 after a
	 * failure; `onStateChanged` is given 161, 162 or 163 from the batch-completion branches.
	 */
	public interface LoadListener
	{
		void onImageLoaded(int status, String url, Bitmap bitmap);

		void onStateChanged(int status);
	}

	// The possible state of load operation
	enum LoadState
	{
		RES_LOAD_STATE_BASE, RES_LOAD_STATE_IDLE, RES_LOAD_STATE_LOADING, RES_LOAD_STATE_FINISH,
	};

	/**
	 * Keeps the application context rather than the one passed in. It also takes the shared
	 * Universal Image Loader singleton, which must already be configured elsewhere before any load
	 * is started.
	 */
	public ImageLoader(Context context)
	{
		this.context = context.getApplicationContext();

		this.imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
		this.downloader = new com.nostra13.universalimageloader.core.download.BaseImageDownloader(this.context);

		this.loadState = LoadState.RES_LOAD_STATE_IDLE;
	}

	/**
	 * The declaration order matters: `isAllIdle` treats every state whose ordinal is below
	 * RES_IMAGE_LOADING_FAILED as still busy. With this order, BASE, BEFORE_LOADING and LOADING
	 * count as busy, and FAILED and SUCCESS count as idle.
	 */
	public enum ImageState
	{
		RES_IMAGE_DOWNLOAD_BASE,

		RES_IMAGE_BEFORE_LOADING,

		RES_IMAGE_LOADING,

		RES_IMAGE_LOADING_FAILED,

		RES_IMAGE_LOADING_SUCCESS;
	}

	/**
	 * Per-file record held in `entries`. Its state is set right after construction in `canLoad`
	 * and `tryRegisterEntry`, so `getState` is never null for an entry in the map.
	 */
	private static class CacheEntry
	{
		private ImageState state;

		private Bitmap bitmap;

		public CacheEntry()
		{

		}

		public ImageState getState()
		{
			return state;
		}

		/**
		 * Recycles the bitmap that was held before. A `Bitmap` that a caller got earlier from
		 * `getBitmap` becomes unusable once a new success result is stored for the same file name.
		 */
		public void setBitmap(Bitmap bitmap)
		{
			if (this.bitmap != null && !this.bitmap.isRecycled())
			{
				this.bitmap.recycle();
			}
			this.bitmap = bitmap;
		}

		public void setState(ImageState state)
		{
			this.state = state;
		}

		public Bitmap getBitmap()
		{
			return bitmap;
		}
	}

	/**
	 * Copies `is` into `targetFile` and returns the file's absolute path whether or not the copy
	 * succeeded. An `IOException` is only logged.
	 */
	private static String writeEncryptedStream(InputStream is, File targetFile)
	{
		String path = targetFile.getAbsolutePath();

		BufferedInputStream inputStream = null;
		BufferedOutputStream os = null;

		try
		{
			inputStream = new BufferedInputStream(is);

			os = new BufferedOutputStream(new FileOutputStream(targetFile));

			byte[] buffer = new byte[1024];
			int byteCount;
			// The first read can return fewer than 1024 bytes. Only the bytes actually read,
			// `byteCount`, are written from the transformed buffer.
			byteCount = inputStream.read(buffer);

			if (byteCount != -1)
			{
				String key = "01234567890123450123456789012345012345678901234501234567890123450123456789012345012345678901234501234567890123450123456789012345";
				// Applies `CryptoUtils.xorBytesWithKey` with the fixed key string to the whole
				// 1024-byte buffer. The result length can therefore be larger than `byteCount`,
				// which the log line reports.
				byte[] result = CryptoUtils.xorBytesWithKey(buffer, key);
				Logger.debugObjects(
						new Object[] { TAG, "read " + byteCount + "byte content!! total "
								+ result.length + "byte after encrypt" });
				os.write(result, 0, byteCount); // only the first block is transformed
			}

			// After the first block, the remaining bytes are copied unchanged in 5 KB chunks.
			buffer = new byte[5 * 1024];
			while ((byteCount = inputStream.read(buffer)) != -1)
			{
				os.write(buffer, 0, byteCount);
			}

			os.flush();

		}
		catch (IOException e)
		{
			Logger.timeTraceError(e);
		}
		finally
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException e)
				{
					Logger.timeTraceArgs(new String[] { TAG, e.getMessage() });
				}
			}

			if (os != null)
			{
				try
				{
					os.close();
				}
				catch (IOException e)
				{
					Logger.timeTraceArgs(new String[] { TAG, e.getMessage() });
				}
			}
		}

		return path;
	}

	/**
	 * Opens the source through `ApkInfoUtils.openInputStream` with the global app context, then
	 * writes it out through `writeEncryptedStream`.
	 */
	private static String saveToFile(String url, String targetPath)
	{
		InputStream inputStream = ApkInfoUtils.openInputStream(AppContext.getContext(), url);
		return writeEncryptedStream(inputStream, new File(targetPath));
	}

	/**
	 * Starts loading one URL that was already registered by `canLoad` or `tryRegisterEntry`; for
	 * an unregistered URL, `setImageState` changes nothing. The entry is marked LOADING before the
	 * source is chosen, so `isAllIdle` reports busy until a callback or failure branch moves it
	 * on.
	 */
	private void loadFromSource(String url, com.nostra13.universalimageloader.core.assist.ImageSize targetSize, com.nostra13.universalimageloader.core.DisplayImageOptions options)
	{
		if (TextUtils.isEmpty(url)) {
			return;
		}
		String filePath = ResourcePaths.findLocalFile(url);
		setImageState(url, ImageState.RES_IMAGE_LOADING, null);
		if (!TextUtils.isEmpty(filePath))
		{
			loadWithOptions(filePath, targetSize, options);
		}
		else
		{
			// 本地没有找到相关资源文件，去资源包找
			if (ChannelChecks.isFeatureDisabled())
			{
				// When `ChannelChecks.isFeatureDisabled()` is true, it looks for a packed copy
				// whose name is built from the URL's file name with
				// `CryptoUtils.replaceDotsWithPlus`. It copies that copy into
				// `StoragePaths.biresTmpDir` under the original file name and loads from there.
				// `onLoadingComplete` later deletes that temporary file.
				String path = ResourcePaths
						.findLocalFile("http://10.10.10.1/" + CryptoUtils.replaceDotsWithPlus(FileUtil.getFileName(url)));
				if (!TextUtils.isEmpty(path))
				{
					String targetPath = saveToFile(path, StoragePaths.biresTmpDir + FileUtil.getFileName(url));
					if (targetPath != null)
					{
						loadWithOptions(targetPath, targetSize, options);
						return;
					}
				}
			}

			// With no network, the entry is marked FAILED right away so that it counts as idle.
			// `canLoad` will then accept the URL again on a later batch.
			if (!NetworkUtils.isNetworkAvailable(context.getApplicationContext()))
			{

				setImageState(url, ImageState.RES_IMAGE_LOADING_FAILED, null);

				Logger.timeTraceInMain();
				synchronized (lock)
				{
					// Posts status 161 only if no other entry is still busy. For example, with
					// entries {a: SUCCESS, b: FAILED}, status 161 is posted and `loadState`
					// becomes FINISH.
					if (isAllIdle())
					{
						Logger.timeTraceInMain();
						UtilsThread.runOnMainThread(new Runnable() {

							@Override
							public void run()
							{
								Logger.timeTraceInMain();
								if (listener != null)
								{
									listener.onStateChanged(161);
								}
							}
						});

						Logger.timeTraceInMain();
						loadState = LoadState.RES_LOAD_STATE_FINISH;
					}
				}

				return;
			}
			else
			{
				// A download runs on its own thread. The result comes back later through
				// `loadWithOptions` and `loadingListener`, or through the thread's failure branch.
				new DownloadThread(url, targetSize, options).start();
			}
		}
	}

	/**
	 * Called at the end of every batch, while `lock` is held. `isDownLoad` is true when at least
	 * one URL was started. All loads may already have finished in the same call, for example
	 * through the no-network branch. In that case the first block sees every entry as idle and
	 * posts 162 once, unless `loadState` is already FINISH.
	 */
	private void updateLoadState(boolean isDownLoad)
	{
		synchronized (lock)
		{
			if (isAllIdle() && this.loadState != LoadState.RES_LOAD_STATE_FINISH)
			{
				UtilsThread.runOnMainThread(new Runnable() {

					@Override
					public void run()
					{
						if (listener != null)
						{
							listener.onStateChanged(162);
						}
					}
				});
				this.loadState = LoadState.RES_LOAD_STATE_FINISH;
				return;
			}
		}

		// This branch is reached when loads are still running or `loadState` is not FINISH. It
		// posts 163 only when `entries` is empty. That happens, for instance, after `clear` or
		// `release` when no URL registered.
		if (isDownLoad || this.loadState != LoadState.RES_LOAD_STATE_FINISH)
		{

			if (!hasEntries())
			{
				Logger.timeTraceInMain();
				UtilsThread.runOnMainThread(new Runnable() {

					@Override
					public void run()
					{
						Logger.timeTraceInMain();
						if (listener != null)
						{
							listener.onStateChanged(163);
						}
					}
				});

				this.loadState = LoadState.RES_LOAD_STATE_FINISH;

			}

			Logger.timeTraceInMain();

		}
		else
		{
			// Reached when nothing was started and `loadState` is already FINISH. Status 162 is
			// posted again, so a repeated request for images that are already loaded still gets a
			// completion signal.
			Logger.timeTraceInMain();
			UtilsThread.runOnMainThread(new Runnable() {
				@Override
				public void run()
				{
					Logger.timeTraceInMain();
					if (listener != null)
					{
						listener.onStateChanged(162);
					}
				}
			});

			this.loadState = LoadState.RES_LOAD_STATE_FINISH;
		}

	}

	/**
	 * Turns a local path into a file URI and asks Universal Image Loader to decode it
	 * asynchronously. The result goes to `loadingListener`. It is called from the caller's thread,
	 * or from a `DownloadThread`.
	 */
	private void loadWithOptions(String filePath, com.nostra13.universalimageloader.core.assist.ImageSize targetSize, com.nostra13.universalimageloader.core.DisplayImageOptions options)
	{
		String uri = ImageFileUtils.toUri(filePath);
		Logger.debugObjects(new Object[] { TAG, "loading url:" + uri });
		com.nostra13.universalimageloader.core.assist.ImageSize size;
		if (targetSize != null)
		{
			// A target whose height is 0 is read as "width only". The size is then derived from
			// that width and the file, and a null target uses the file's default size.
			if (targetSize.getHeight() == 0)
			{
				// 如果没设置就使用默认
				size = ImageFileUtils.getImageSize(context.getResources(), targetSize.getWidth(),
						filePath);
			}
			else
			{
				size = targetSize;
			}
		}
		else
		{
			// 如果没设置就使用默认
			size = ImageFileUtils.getImageSize(context.getResources(), filePath);
		}

		// Clamps oversized images to the screen width. On a 1080-pixel-wide screen, a computed
		// width of 1440 is replaced by the size that `ImageFileUtils.getImageSize` derives for
		// width 1080.
		if (size.getWidth() > ScreenUtils.getScreenWidth(context))
		{
			//将所有的请适应屏幕
			size = ImageFileUtils.getImageSize(context.getResources(),
					ScreenUtils.getScreenWidth(context), filePath);
		}

		if (options == null)
		{
			imageLoader.loadImage(uri, size, loadingListener);
		}
		else
		{
			imageLoader.loadImage(uri, size, options, loadingListener);
		}
	}

	/**
	 * Downloads one URL to `ResourcePaths.getDownloadPath(url)` at background priority, then
	 * decodes the saved file. It is an inner class because it reads `context`, `lock`, `listener`
	 * and `loadState` of the enclosing loader.
	 */
	public class DownloadThread extends Thread
	{
		private com.nostra13.universalimageloader.core.download.BaseImageDownloader downloader;

		private String url;

		private com.nostra13.universalimageloader.core.assist.ImageSize targetSize;

		private com.nostra13.universalimageloader.core.DisplayImageOptions options;

		public DownloadThread(String url, com.nostra13.universalimageloader.core.assist.ImageSize targetSize, com.nostra13.universalimageloader.core.DisplayImageOptions options)
		{
			this.url = url;
			// A separate downloader with timeouts of 10000 and 30000 milliseconds. It is used
			// instead of the loader's own `downloader` field.
			this.downloader = new com.nostra13.universalimageloader.core.download.BaseImageDownloader(context, 10000, 30000);
			this.options = options;
			this.targetSize = targetSize;
		}

		@Override
		public void run()
		{
			OutputStream os = null;
			InputStream is = null;
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			try
			{
				is = downloader.getStream(url, null);

				File f = new File(ResourcePaths.getDownloadPath(this.url));

				os = new FileOutputStream(f);

				byte[] buffer = new byte[4096];
				int count;
				while ((count = is.read(buffer)) != -1)
				{
					os.write(buffer, 0, count);
				}
				os.flush();
				Logger.debugObjects(
						new Object[] { TAG, "save file: " + ResourcePaths.getDownloadPath(this.url) + " success !!" });
				Logger.timeTraceInMain();

				String filePath = ResourcePaths.getDownloadPath(this.url);
				// Decoding starts only after the file has been fully written and flushed. The
				// streams are closed later, in `finally`.
				loadWithOptions(filePath, this.targetSize, this.options);

			}
			catch (Exception e)
			{
				Logger.timeTraceArgs(new String[] { TAG, e.toString() });

				// Any exception, including a null stream or an unwritable path, marks the entry
				// FAILED. This lets the batch finish and a later batch retry the URL.
				setImageState(this.url, ImageState.RES_IMAGE_LOADING_FAILED, null);

				synchronized (lock)
				{
					if (isAllIdle())
					{
						Logger.timeTraceInMain();
						UtilsThread.runOnMainThread(new Runnable() {

							@Override
							public void run()
							{
								Logger.timeTraceInMain();
								if (listener != null)
								{
									listener.onStateChanged(162);
								}
							}
						});

						Logger.timeTraceInMain();
						loadState = LoadState.RES_LOAD_STATE_FINISH;
					}
				}

			}
			finally
			{
				IoUtils.closeOutputStream(os);
				IoUtils.closeInputStream(is);
			}
		}

	}

	protected com.nostra13.universalimageloader.core.listener.ImageLoadingListener loadingListener = new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {

		@Override
		public void onLoadingCancelled(String imageUri, View view)
		{

		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap bitmap)
		{
			Logger.debugObjects(new Object[] { TAG, "loaded success image uri is: " + imageUri });

			// The bitmap is stored before the runnable is posted. The listener then reads it back
			// with `getBitmap`, which returns null when the file name was never registered, as
			// with plain `displayImage` calls.
			setImageState(imageUri, ImageState.RES_IMAGE_LOADING_SUCCESS, bitmap);

			Logger.timeTraceInMain(imageUri);
			UtilsThread.runOnMainThread(new Runnable() {
				@Override
				public void run()
				{
					Logger.timeTraceInMain(imageUri);
					if (listener != null)
					{
						listener.onImageLoaded(150, imageUri, getBitmap(imageUri));
					}
				}
			});

			Logger.timeTraceInMain();

			synchronized (lock)
			{
				// Only the callback that sees every entry idle while `loadState` is not yet FINISH
				// posts 162. Checking and setting under `lock` keeps two threads from both
				// reporting the same batch.
				if (isAllIdle() && loadState != LoadState.RES_LOAD_STATE_FINISH)
				{
					Logger.timeTraceInMain(imageUri);
					UtilsThread.runOnMainThread(new Runnable() {

						@Override
						public void run()
						{
							Logger.timeTraceInMain(imageUri);
							if (listener != null)
							{
								listener.onStateChanged(162);
							}
						}
					});
					loadState = LoadState.RES_LOAD_STATE_FINISH;
				}
			}

			// 删除临时文件夹中已加载的资源文件
			if (ChannelChecks.isFeatureDisabled() && imageUri.contains(StoragePaths.biresTmpDir))
			{
				String path = imageUri.substring(7); // 去掉 file:// 前缀
				File file = new File(path);
				if (file.exists())
				{
					file.delete();
				}
			}
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason)
		{
			Logger.debugObjects(new Object[] { TAG, "loaded failed image uri is: " + imageUri });

			// The FAILED state makes the entry idle and retryable. The listener still gets 151
			// with whatever bitmap the entry held, which is usually null.
			setImageState(imageUri, ImageState.RES_IMAGE_LOADING_FAILED, null);

			Logger.timeTraceInMain();

			UtilsThread.runOnMainThread(new Runnable() {
				@Override
				public void run()
				{
					Logger.timeTraceInMain();
					if (listener != null)
					{
						listener.onImageLoaded(151, imageUri,
								getBitmap(imageUri));
					}
				}
			});

			Logger.timeTraceInMain();

			synchronized (lock)
			{
				if (isAllIdle() && loadState != LoadState.RES_LOAD_STATE_FINISH)
				{

					UtilsThread.runOnMainThread(new Runnable() {

						@Override
						public void run()
						{
							Logger.timeTraceInMain();
							if (listener != null)
							{
								listener.onStateChanged(162);
							}
						}
					});
					loadState = LoadState.RES_LOAD_STATE_FINISH;
				}
			}
		}

		@Override
		public void onLoadingStarted(String imageUri, View view)
		{
		}
	};

	/**
	 * Looks up by file name, so URLs `a/x.png` and `b/x.png` return the same bitmap. Returns null
	 * when no entry exists or no load has succeeded yet.
	 */
	public Bitmap getBitmap(String url)
	{
		String fileName = FileUtil.getFileName(url);
		Logger.timeTraceInMain(new String[] { fileName });

		// 以文件名为key
		synchronized (this.entries)
		{
			if (this.entries.containsKey(fileName))
			{
				Logger.timeTraceInMain();
				return this.entries.get(fileName).getBitmap();
			}
		}
		Logger.timeTraceInMain();
		return null;
	}

	public String getResourceUrl(TreeItem treeItem, ResourceType type)
	{
		return ResourcePaths.getUrlByType(treeItem, type);
	}

	/**
	 * Resolves the URL of the child at `pos` for the given resource type. It returns null when the
	 * child code is empty, or when loading the child fails with `JSONException` or `DaoException`;
	 * those errors are only logged.
	 */
	public String getResourceUrlAt(TreeItem treeItem, ResourcePaths.ResourceType type, com.nostra13.universalimageloader.core.assist.ImageSize targetSize,
			com.nostra13.universalimageloader.core.DisplayImageOptions options, int pos)
	{
		Logger.timeTraceInMain();
		ArrayList<String> codes = new ArrayList<String>();

		String code = treeItem.getChildCode(pos);
		if (!TextUtils.isEmpty(code))
		{
			try
			{
				Logger.timeTraceInMain();
				TreeItem item = TreeItem.getOrLoad(code);
				String url = ResourcePaths.getUrlByType(item, type);
				Logger.timeTraceInMain(new String[] { url });
				return url;
			}
			catch (JSONException e)
			{
				Logger.timeTraceInMain();
				Logger.timeTraceError(e);
			}
			catch (ContentDao.DaoException e)
			{
				Logger.timeTraceInMain();
				Logger.timeTraceError(e);
			}
			Logger.timeTraceInMain();
		}
		return null;
	}

	public void clear()
	{
		synchronized (this.entries)
		{
			entries.clear();
		}
	}

	/**
	 * Shows an image only if `ResourcePaths.findLocalFile` finds it on disk, and never downloads.
	 * Because `loadingListener` is reused, a completed display also triggers the listener and
	 * batch-finish logic.
	 */
	public void displayImage(String url, ImageView imageView, com.nostra13.universalimageloader.core.DisplayImageOptions options)
	{
		if (TextUtils.isEmpty(url))
		{
			return;
		}

		String filepath = ResourcePaths.findLocalFile(url);

		if (TextUtils.isEmpty(filepath))
		{
			return;
		}
		// if exist local file

		filepath = ImageFileUtils.toUri(filepath);
		imageLoader.displayImage(filepath, imageView, options, loadingListener);
	}

	/**
	 * Same local-only lookup as `displayImage`, but the caller's listener gets all callbacks. The
	 * entries map and `LoadListener` are not touched.
	 */
	public void displayImageWithListener(String url, ImageView imageView, com.nostra13.universalimageloader.core.DisplayImageOptions options,
			com.nostra13.universalimageloader.core.listener.ImageLoadingListener listener)
	{
		if (TextUtils.isEmpty(url))
		{
			return;
		}
		String filepath = ResourcePaths.findLocalFile(url);
		if (TextUtils.isEmpty(filepath))
		{
			return;
		}
		// if exist local file

		filepath = ImageFileUtils.toUri(filepath);
		imageLoader.displayImage(filepath, imageView, options, listener);
	}

	/**
	 * Updates only entries that already exist, so a URL that never went through `canLoad` or
	 * `tryRegisterEntry` leaves no trace. The bitmap argument is ignored for every state except
	 * SUCCESS.
	 */
	public void setImageState(String url, ImageState state, Bitmap bitmap)
	{

		String fileName = FileUtil.getFileName(url);
		Logger.timeTraceInMain();
		synchronized (this.entries)
		{
			if (this.entries.containsKey(fileName))
			{
				Logger.timeTraceInMain();
				CacheEntry entry = this.entries.get(fileName);
				entry.setState(state);

				if (state == ImageState.RES_IMAGE_LOADING_SUCCESS)
				{
					entry.setBitmap(bitmap);
				}
			}
		}
		Logger.timeTraceInMain();

	}

	/**
	 * Batch entry point for a flat URL list with one shared size. Null or empty input returns
	 * without touching `loadState` or notifying the listener.
	 */
	public void loadImages(ArrayList<String> urls, com.nostra13.universalimageloader.core.assist.ImageSize targetSize, com.nostra13.universalimageloader.core.DisplayImageOptions options)
	{
		if (CollectionUtils.isCollectionEmpty(urls))
		{
			return;
		}

		ArrayList<String> filterUrls = new ArrayList<String>();
		synchronized (lock)
		{
			Logger.timeTraceInMain();
			for (String url : urls)
			{
				// `canLoad` also registers the URL. A file name that is already loading or loaded
				// is skipped, and a failed one is reset for a retry.
				if (canLoad(url))
				{
					filterUrls.add(url);
				}
			}
			Logger.timeTraceInMain();
			boolean isDownLoad = false;
			// `loadState` is set to LOADING after each start. A synchronous failure inside
			// `loadFromSource` may already have set FINISH, so the batch is reopened until
			// `updateLoadState` decides.
			for (String url : filterUrls)
			{
				loadFromSource(url, targetSize, options);
				isDownLoad = true;
				loadState = LoadState.RES_LOAD_STATE_LOADING;
			}

			updateLoadState(isDownLoad);

		}
	}

	/**
	 * `sizes` is read in parallel with `urls` by index, so it must have at least as many elements.
	 * Duplicate URLs collapse in the map, keeping the last accepted size. Load order follows
	 * `HashMap` iteration, not list order.
	 */
	public void loadImagesWithOptions(ArrayList<com.nostra13.universalimageloader.core.assist.ImageSize> sizes, ArrayList<String> urls,
			com.nostra13.universalimageloader.core.DisplayImageOptions options)
	{

		if (CollectionUtils.isCollectionEmpty(urls))
		{
			return;
		}

		HashMap<String, com.nostra13.universalimageloader.core.assist.ImageSize> urlsToSize = new HashMap<String, com.nostra13.universalimageloader.core.assist.ImageSize>();
		synchronized (lock)
		{
			Logger.timeTraceInMain();
			for (int i = 0; i < urls.size(); i++)
			{
				if (canLoad(urls.get(i)))
				{
					urlsToSize.put(urls.get(i), sizes.get(i));
				}
			}
			Logger.timeTraceInMain();
			boolean isDownLoad = false;
			for (Map.Entry<String, com.nostra13.universalimageloader.core.assist.ImageSize> entry : urlsToSize.entrySet())
			{
				loadFromSource(entry.getKey(), entry.getValue(), options);
				isDownLoad = true;
				loadState = LoadState.RES_LOAD_STATE_LOADING;
			}

			updateLoadState(isDownLoad);
		}
	}

	public void setListener(LoadListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Loads every resource type from `res` to `all` inclusive for one tree item. Sizes are looked
	 * up in `sizes` by the enum ordinal, and a missing ordinal gives a null size, which
	 * `loadWithOptions` replaces with the file's default size.
	 */
	public void loadActionImages(TreeItem treeItem, SparseArray<com.nostra13.universalimageloader.core.assist.ImageSize> sizes,
			com.nostra13.universalimageloader.core.DisplayImageOptions options)
	{
		EnumSet<ResourceType> types = EnumSet.range(ResourceType.res, ResourceType.all);
		synchronized (lock)
		{
			HashMap<String, com.nostra13.universalimageloader.core.assist.ImageSize> urlsToSize = new HashMap<String, com.nostra13.universalimageloader.core.assist.ImageSize>();

			Logger.timeTraceInMain();

			for (ResourceType type : types)
			{
				String url = ResourcePaths.getUrlByType(treeItem, type);
				if (TextUtils.isEmpty(url))
				{
					continue;
				}
				if (canLoad(url))
				{
					urlsToSize.put(url, sizes.get(type.ordinal()));
				}
			}
			Logger.timeTraceInMain();
			boolean isDownLoad = false;
			for (Map.Entry<String, com.nostra13.universalimageloader.core.assist.ImageSize> entry : urlsToSize.entrySet())
			{
				loadFromSource(entry.getKey(), entry.getValue(), options);
				isDownLoad = true;
				loadState = LoadState.RES_LOAD_STATE_LOADING;
			}

			updateLoadState(isDownLoad);
		}
	}

	/**
	 * For each child of `treeItem`, queues both the `action_normal` and the `action_pressed`
	 * image. A child that fails to load is logged and skipped, and the other children are still
	 * processed.
	 */
	public void loadResourceImage(TreeItem treeItem, com.nostra13.universalimageloader.core.assist.ImageSize targetSize, com.nostra13.universalimageloader.core.DisplayImageOptions options)
	{
		int size = treeItem.copyChildCodes().size();
		ArrayList<String> filterUrls = new ArrayList<String>();
		synchronized (lock)
		{
			Logger.timeTraceInMain();
			for (int i = 0; i < size; i++)
			{
				String code = treeItem.getChildCode(i);
				try
				{
					TreeItem item = TreeItem.getOrLoad(code);

					String inUrl = ResourcePaths.getUrlByType(item, ResourceType.action_normal);
					if (!TextUtils.isEmpty(inUrl) && canLoad(inUrl))
					{
						filterUrls.add(inUrl);
					}

					String outUrl = ResourcePaths.getUrlByType(item, ResourceType.action_pressed);
					if (!TextUtils.isEmpty(outUrl) && canLoad(outUrl))
					{
						filterUrls.add(outUrl);
					}
				}
				catch (ContentDao.DaoException e)
				{
					Logger.timeTraceError(e);
				}
				catch (JSONException e)
				{
					Logger.timeTraceError(e);
				}
			}

			Logger.timeTraceInMain();

			boolean isDownLoad = false;

			for (String url : filterUrls)
			{
				loadFromSource(url, targetSize, options);
				isDownLoad = true;
				loadState = LoadState.RES_LOAD_STATE_LOADING;
			}

			updateLoadState(isDownLoad);

		}

	}

	/**
	 * Single-URL variant. A null or empty URL, or one already loading or loaded, starts nothing
	 * but still goes through `updateLoadState`.
	 */
	public void loadItemImage(TreeItem treeItem, ResourcePaths.ResourceType type, com.nostra13.universalimageloader.core.assist.ImageSize targetSize,
			com.nostra13.universalimageloader.core.DisplayImageOptions options)
	{
		String url = ResourcePaths.getUrlByType(treeItem, type);

		boolean isDownLoad = false;
		synchronized (lock)
		{
			Logger.timeTraceInMain();

			if (canLoad(url))
			{
				loadFromSource(url, targetSize, options);
				isDownLoad = true;
				loadState = LoadState.RES_LOAD_STATE_LOADING;
			}
			Logger.timeTraceInMain();

			updateLoadState(isDownLoad);

		}

	}

	/**
	 * Clears Universal Image Loader's memory cache and stops the shared loader instance, which
	 * affects other users of that singleton too. It then recycles every stored bitmap and empties
	 * `entries`. Bitmaps earlier returned by `getBitmap` are unusable afterwards.
	 */
	public void release()
	{
		imageLoader.clearMemoryCache();
		imageLoader.stop();

		this.listener = null;
		synchronized (this.entries)
		{
			for (CacheEntry entry : this.entries.values())
			{
				Bitmap bitmap = entry.getBitmap();
				if (bitmap != null && !bitmap.isRecycled())
				{
					bitmap.recycle();
				}
			}

			this.entries.clear();
			System.gc();
		}
	}

	/**
	 * Like `loadResourceImage`, but loads one caller-chosen resource type per child instead of the
	 * two action states.
	 */
	public void loadResourceImages(TreeItem treeItem, ResourceType type, com.nostra13.universalimageloader.core.assist.ImageSize targetSize,
			com.nostra13.universalimageloader.core.DisplayImageOptions options)
	{
		Logger.timeTraceInMain();
		synchronized (lock)
		{
			ArrayList<String> items = treeItem.copyChildCodes();

			ArrayList<String> filterUrls = new ArrayList<String>();

			for (String code : items)
			{
				try
				{
					Logger.timeTraceInMain();
					TreeItem item = TreeItem.getOrLoad(code);

					String url = ResourcePaths.getUrlByType(item, type);
					Logger.timeTraceInMain(new String[] { url });
					if (!TextUtils.isEmpty(url))
					{
						Logger.timeTraceInMain();
						if (canLoad(url))
						{
							Logger.timeTraceInMain();
							filterUrls.add(url);
						}
					}

				}
				catch (JSONException e)
				{
					Logger.timeTraceInMain();
					Logger.timeTraceError(e);
				}
				catch (ContentDao.DaoException e)
				{
					Logger.timeTraceInMain();
					Logger.timeTraceError(e);
				}
			}

			Logger.timeTraceInMain();

			boolean isDownLoad = false;

			for (String url : filterUrls)
			{
				Logger.timeTraceInMain(new String[] { url });
				loadFromSource(url, targetSize, options);
				loadState = LoadState.RES_LOAD_STATE_LOADING;
				isDownLoad = true;
			}

			updateLoadState(isDownLoad);

		}
	}

	/**
	 * Loads the image of one child. It uses `tryRegisterEntry` with notification, so a child whose
	 * image has already loaded gets an immediate `onImageLoaded` 150 instead of a new load.
	 * `updateLoadState` runs only when the child code is not empty.
	 */
	public void loadResourceImageAt(TreeItem treeItem, ResourcePaths.ResourceType type, com.nostra13.universalimageloader.core.assist.ImageSize targetSize,
			com.nostra13.universalimageloader.core.DisplayImageOptions options, int pos)
	{
		Logger.timeTraceInMain();
		synchronized (lock)
		{
			ArrayList<String> filterUrls = new ArrayList<String>();

			String code = treeItem.getChildCode(pos);
			if (!TextUtils.isEmpty(code))
			{
				try
				{
					Logger.timeTraceInMain();
					TreeItem item = TreeItem.getOrLoad(code);
					String url = ResourcePaths.getUrlByType(item, type);
					Logger.timeTraceInMain(new String[] { url });
					if (!TextUtils.isEmpty(url))
					{
						Logger.timeTraceInMain();
						if (tryRegisterEntry(url, true))
						{
							Logger.timeTraceInMain();
							filterUrls.add(url);
						}
					}

				}
				catch (JSONException e)
				{
					Logger.timeTraceInMain();
					Logger.timeTraceError(e);
				}
				catch (ContentDao.DaoException e)
				{
					Logger.timeTraceInMain();
					Logger.timeTraceError(e);
				}
				Logger.timeTraceInMain();

				boolean isDownLoad = false;

				for (String url : filterUrls)
				{
					Logger.timeTraceInMain(new String[] { url });
					loadFromSource(url, targetSize, options);
					loadState = LoadState.RES_LOAD_STATE_LOADING;
					isDownLoad = true;
				}

				updateLoadState(isDownLoad);
			}
		}
	}

	/**
	 * Registers the URL's file name and returns true when a load should start. That is the case
	 * for a new name, which gets state BEFORE_LOADING, and for a FAILED entry, which is reset. It
	 * returns false for an empty URL or an entry in any other state, so repeated calls never start
	 * a load twice.
	 */
	public boolean canLoad(String url)
	{

		Logger.timeTraceInMain();
		if (TextUtils.isEmpty(url))
		{

			Logger.timeTraceInMain();
			return false;
		}

		String fileName = FileUtil.getFileName(url);
		Logger.timeTraceInMain();
		synchronized (entries)
		{
			if (!entries.containsKey(fileName))
			{
				Logger.timeTraceInMain();
				CacheEntry entry = new CacheEntry();
				entry.setState(ImageState.RES_IMAGE_BEFORE_LOADING);
				entries.put(fileName, entry);
				return true;
			}

			CacheEntry entry = entries.get(fileName);
			// 加载失败的资源允许重新加载
			if (entry.getState() == ImageState.RES_IMAGE_LOADING_FAILED)
			{
				entry.setState(ImageState.RES_IMAGE_BEFORE_LOADING);
				return true;
			}
		}
		Logger.timeTraceInMain();
		return false;
	}

	/**
	 * Returns true when no entry is in BASE, BEFORE_LOADING or LOADING state. This includes an
	 * empty map. For example, {a: SUCCESS, b: LOADING} gives false.
	 */
	public boolean isAllIdle()
	{
		Logger.timeTraceInMain();
		synchronized (entries)
		{
			Iterator<CacheEntry> iterator = entries.values().iterator();
			while (iterator.hasNext())
			{
				CacheEntry entry = iterator.next();
				if (entry.getState().ordinal() < ImageState.RES_IMAGE_LOADING_FAILED.ordinal())
				{
					Logger.timeTraceInMain();
					return false;
				}
			}
		}
		Logger.timeTraceInMain();
		return true;
	}

	/**
	 * Used by `updateLoadState` to tell an empty registry apart from a batch that simply started
	 * nothing new.
	 */
	public boolean hasEntries()
	{
		Logger.timeTraceInMain();
		synchronized (entries)
		{
			Logger.timeTraceInMain();
			return !entries.isEmpty();
		}
	}

	/**
	 * Same registration rule as `canLoad`. When `notifyLoaded` is true and the entry has already
	 * succeeded, it also posts `onImageLoaded` 150 with the stored bitmap, and the method still
	 * returns false.
	 */
	public boolean tryRegisterEntry(final String url, boolean notifyLoaded)
	{
		Logger.timeTraceInMain();
		if (TextUtils.isEmpty(url))
		{
			Logger.timeTraceInMain();
			return false;
		}

		String fileName = FileUtil.getFileName(url);
		Logger.timeTraceInMain();
		synchronized (entries)
		{
			if (!entries.containsKey(fileName))
			{
				Logger.timeTraceInMain();
				CacheEntry entry = new CacheEntry();
				entry.setState(ImageState.RES_IMAGE_BEFORE_LOADING);
				entries.put(fileName, entry);
				return true;
			}

			final CacheEntry entry = entries.get(fileName);
			if (entry.getState() == ImageState.RES_IMAGE_LOADING_FAILED)
			{
				entry.setState(ImageState.RES_IMAGE_BEFORE_LOADING);
				return true;
			}

			// 已加载成功的图片直接通知监听者
			if (notifyLoaded && entry.getState() == ImageState.RES_IMAGE_LOADING_SUCCESS)
			{
				// The runnable reads the bitmap when it runs on the main thread, not when it is
				// posted. A later success or `release` in between changes what the listener
				// receives.
				UtilsThread.runOnMainThread(new Runnable() {
					@Override
					public void run()
					{
						if (listener != null)
						{
							listener.onImageLoaded(150, url, entry.getBitmap());
						}
					}
				});
			}
		}
		Logger.timeTraceInMain();
		return false;
	}

}
