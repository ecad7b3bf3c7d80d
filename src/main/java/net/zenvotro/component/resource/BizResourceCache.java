/*
 * Decides at startup whether the bundled JSON resources, the web asset folder and the region table
 * need refreshing. The constructor compares bundled asset versions with versions saved in
 * PreferenceStore and sets three flags. checkResources then starts the region load and the web
 * copy as needed, and either reports ready at once or hands itself to UpdateManager. In that
 * second case UpdateManager reports back through onProgress and onFinished, which forward to the
 * stored UpdateListener.
 */
package net.zenvotro.component.resource;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.resmgr.tree.ResourceBase;
import net.zenvotro.component.resmgr.updater.UpdateManager;
import net.zenvotro.component.resmgr.updater.UpdateTask;
import net.zenvotro.winbase.store.ConfigProperties;
import net.zenvotro.winbase.constant.ActionNames;
import net.zenvotro.winbase.constant.StoragePaths;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.region.RegionCache;
import net.zenvotro.winbase.util.AssetUtils;
import net.zenvotro.winbase.util.JsonUtil;
import net.zenvotro.winbase.util.PreferenceStore;

import org.json.JSONObject;

public class BizResourceCache implements UpdateTask.TaskCallback {
	private final static String TAG = BizResourceCache.class.getSimpleName();

	private Context appContext;

	private boolean jsonUpToDate = true;
	private boolean areaTableLoaded = true;
	private boolean webCacheValid = true;
	private int jsonVersion = 0;
	private String webVersion = "";
	private UpdateListener listener;
	
	public BizResourceCache(Context context) {
		this.appContext = context.getApplicationContext();

		try {
			String text = AssetUtils.readAssetText(appContext, "bizres/version.txt", "UTF-8");
			// version.txt must hold a JSON object with an integer version; if reading fails,
			// jsonVersion stays 0.
			jsonVersion = new JSONObject(text).getInt("version");
		} catch (Exception e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
		}

		// the cached json is stale when the bundled version is newer than the one recorded
		if (AssetUtils.assetExists(appContext, "bizres/json.txt")
			&& AssetUtils.assetExists(context, "bizres/version.txt")) {
			// For example, a saved json_cached of 4 and a bundled version of 5 marks the JSON
			// stale and queues an update.
			if (PreferenceStore.getInt(appContext, "json_cached") < jsonVersion) {
				jsonUpToDate = false;
			} else {
				if (ChannelChecks.isWinRetail() || ChannelChecks.needsConfigCheck()) {
					jsonUpToDate = ResourceBase.isConfigValid();
				}
			}
		}
		
		if (AssetUtils.assetExists(appContext, "web/version.txt")) {
			webVersion = AssetUtils.readAssetText(appContext, "web/version.txt", "UTF-8");
			// The web copy counts as valid when the saved cordova_cached text is a JSON subset of
			// the bundled web version text.
			webCacheValid = JsonUtil.isJsonSubset(PreferenceStore.getString(appContext, "cordova_cached"), webVersion);
		}

		areaTableLoaded = RegionCache.getInstance(appContext).isInited();
		Logger.timeTraceInMain();
	}
	
	public void reset() {
		// Later progress and completion callbacks then reach no listener.
		listener = null;
	}

	@Override
	public void onProgress(int progress) {
		if (listener != null) {
			listener.onProgress(progress);
		}
	}
	
	@Override
	public void onFinished(boolean success) {
		Logger.timeTraceInMain();
		if (success) {
			// The version is recorded only on success, yet the flag is set and listeners are
			// notified either way, so a failed update is tried again on the next start.
			PreferenceStore.putInt(appContext, "json_cached", jsonVersion);
		}
		jsonUpToDate = true;
		if (listener != null) {
			listener.onReady();
		}
		appContext.sendBroadcast(new Intent(ActionNames.getInitDoneAction()));
		Logger.timeTraceInMain();
	}

	public boolean checkResources(UpdateListener listener) {
		boolean ready = false;
		this.listener = listener;

		if (!areaTableLoaded) {
			RegionCache cache = RegionCache.getInstance(appContext);
			String[] files = null;
			// Each ';'-separated entry must parse as an integer index into RegionCache.CITY_FILES;
			// for example "0;2" loads entries 0 and 2.
			String config = ConfigProperties.getInstance().getProperty("AREA_FILE_TYPE");
			if (!TextUtils.isEmpty(config)) {
				// the config lists indexes into the known city files, separated by ';'
				String[] idxs = config.split(";");
				files = new String[idxs.length];
				int i = 0;
				for (String idx : idxs) {
					files[i++] = RegionCache.CITY_FILES[Integer.parseInt(idx)];
				}
			} else if (ChannelChecks.isLoreal()) {
				Logger.debugObjects(TAG,
						"loreal project, need init the loreal province city table too.");
				files = new String[] { "/afiles/province_city.txt", "/afiles/province_city_loreal.txt" };
			} else {
				files = new String[] { "/afiles/province_city.txt" };
			}

			if (!ChannelChecks.skipsAreaTable()) {
				cache.startLoad(files);
			}
		}

		if (!webCacheValid) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Runs in the background; cordova_cached is saved only after the copy
					// succeeds, so a failed copy is retried on a later launch.
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
					if (AssetUtils.copyAssetDir(appContext, "web",
							StoragePaths.websDir)) {
						PreferenceStore.putString(appContext, "cordova_cached", webVersion);
					}
				}
			}).start();
		}

		// The true result means onReady and the init-done broadcast have already happened; false
		// means they arrive later through onFinished.
		if (jsonUpToDate) {
			if (listener != null) {
				listener.onReady();
			}
			appContext.sendBroadcast(new Intent(ActionNames.getInitDoneAction()));
			ready = true;
		} else {
			Logger.timeTraceInMain();
			UpdateManager.getInstance(appContext).addInitJob(this);
			Logger.timeTraceInMain();
		}
		
		return ready;
	}
	
	public boolean isJsonUpToDate() {
		return jsonUpToDate;
	}
	
	public interface UpdateListener {
		void onProgress(int progress);
		void onReady();
	}
}
