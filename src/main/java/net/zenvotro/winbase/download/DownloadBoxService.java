/*
 * Runs box download syncs on the IntentService worker thread, one intent at a time, and hands each
 * resulting download model to other components as a local broadcast. onHandleIntent goes to
 * requestBoxList when sDebug is set, and otherwise to dispatchIntent, which calls syncBoxState
 * with a phase. syncBoxState sends a request through a lazily created ContentRequest and decodes
 * the reply. It coordinates with DownloadReceiver through the static fields of BoxActions
 * (enabled, boxPresent, phase, pendingData, ready). DownloadReceiver sets enabled before it starts
 * this service, and those fields decide whether a request is made and whether results are
 * broadcast.
 */
package net.zenvotro.winbase.download;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.box.BoxActions;
import net.zenvotro.winbase.box.BoxManager;
import net.zenvotro.winbase.box.WifiHelper;
import net.zenvotro.winbase.box2.ContentRequest;
import net.zenvotro.winbase.constant.StoragePaths;
import net.zenvotro.winbase.feature.CycleConfig;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.model.DownloadItem;
import net.zenvotro.winbase.navi.model.DownloadListResponse;
import net.zenvotro.winbase.util.AppUtils;
import net.zenvotro.winbase.util.CollectionUtils;
import net.zenvotro.winbase.util.FileUtil;
import net.zenvotro.winbase.util.NetworkUtils;
import net.zenvotro.winbase.util.Base64Utils;
import net.zenvotro.winbase.util.TimeUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadBoxService extends IntentService
{
	private static final String TAG = DownloadBoxService.class.getSimpleName();
    /**
     * No code in this class assigns it, so with its initial false value onHandleIntent takes the
     * dispatchIntent path.
     */
    private static boolean sDebug = false;

	private NetworkUtils httpFetcher;
	/**
	 * Static, so every instance of the service shares it. Tasks run one at a time in submission
	 * order, on a thread whose priority is one below normal.
	 */
	private static ExecutorService downloadExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {

        @Override
        public Thread newThread(Runnable r) {
            Thread result = new Thread(r);
            result.setPriority(Thread.NORM_PRIORITY - 1);

            return result;
        }
    });

    /**
     * Created on the first syncBoxState call and reused by later calls on this service instance.
     */
    private ContentRequest boxCacheStore = null;


    public DownloadBoxService() {
		super(TAG);
	}

	/**
	 * The phase argument is used only at the very end: when the response yields no contents and
	 * phase is 1, a network timeout broadcast is sent instead of download models.
	 */
	private void syncBoxState(int phase) {


		if (boxCacheStore == null) {
			boxCacheStore= new ContentRequest(getApplicationContext());
		}

        byte[] fetchResponseBytes = null;
        String body = null;
        String state = null;
        String state_id = "";

        // With this flag on, a phase handshake happens before any broadcast. If enabled is set
        // (DownloadReceiver sets it), boxPresent is cleared and the phase becomes 1. Otherwise the
        // phase is 1 while downloads are unfinished and 2 when none are. A request is sent only
        // while boxPresent is false. If no request is sent, the bytes stay null and the method
        // returns below.
        if (CycleConfig.isColarEnabled()) {

                if (BoxActions.enabled) {
                    BoxActions.boxPresent = false;
                    BoxActions.phase = 1;
                } else {
                    if (AppUtils.hasUnfinishedDownloads()) {
                        BoxActions.phase = 1;
                    } else {
                        BoxActions.phase = 2;
                    }
                }

                if (!BoxActions.boxPresent) {
                    fetchResponseBytes = this.boxCacheStore.syncRequest();
                    ToastHelper.showMessage(getApplicationContext(),
                            "BoxConstants.sResDownloadState@===" + BoxActions.phase);
                }
            // A null or zero-length response ends the sync with nothing broadcast.
            if (fetchResponseBytes != null) {
                if ((fetchResponseBytes != null) && (fetchResponseBytes.length == 0)) {
                    return;
                }
            } else {
                return;
            }
            // The response JSON carries a Base64 "content" field, decoded into body, and an
            // "error" field parsed as an int. For example, "0" gives state_id "0". A missing or
            // non-numeric error, or any other exception, gives "-1". If the decode already
            // succeeded before the failure, body keeps its decoded value.
            try {
                String respStr = new String(fetchResponseBytes);
                JSONObject respJSON = new JSONObject(respStr);
                body = Base64Utils.decodeBase64ToString(respJSON.optString("content").getBytes());

                state = respJSON.optString("error");
                state_id = Integer.parseInt(state) + "";
            } catch (Exception e) {
                state_id = -1 + "";
            }

            if (TextUtils.isEmpty(body)) {
                return;
            }



            // Phase 2 only checks state and never broadcasts. An error of 0 marks the box present,
            // so later calls skip the request. A body that differs from the one last recorded in
            // pendingData sets enabled, so the next call runs phase 1 and fetches again.
            if (BoxActions.phase != 1) {
                if (Integer.parseInt(state_id) == 0) {

                    BoxActions.boxPresent = true;
                }
                // send 2
                if (!body.equals(BoxActions.pendingData)) {
                        BoxActions.enabled = true;
                        ToastHelper.showMessage(getApplicationContext(),
                                "send 2----，next cycle, update resource" + BoxActions.phase);
                }

                return;
            } else {
                // Phase 1 stops early only when enabled is set, the body matches pendingData and
                // no downloads are unfinished. In that case it switches to phase 2, sends one more
                // request whose reply is ignored, and clears enabled. Every other phase-1 case
                // falls through to the broadcast below.
                if (BoxActions.enabled && body.equals(BoxActions.pendingData)) {
                    if (!AppUtils.hasUnfinishedDownloads()) {
                        BoxActions.phase = 2;
                        this.boxCacheStore.syncRequest();
                        ToastHelper.showMessage(getApplicationContext(),
                                "BoxConstants.sResDownloadState@===" + BoxActions.phase);
                        BoxActions.enabled = false;
                        return;
                    }
                }
            }

        }else {
            // Without the flag, no handshake happens: every call sends a request and goes straight
            // to broadcasting.
            fetchResponseBytes = this.boxCacheStore.syncRequest();
        }

		if ((fetchResponseBytes != null) && (fetchResponseBytes.length > 0)) {
            String source = new String(fetchResponseBytes);
			// The response is handed to the store before getContents, getCount, isInList and
			// getMaxConnLimit are read below, so those reads follow this response.
			this.boxCacheStore.onResponse(
					this.boxCacheStore.getCmdType(), 0, source);

			List<String> downloadList = this.boxCacheStore.getContents();

            if(CycleConfig.isColarEnabled()) {

                ToastHelper.showMessage(getApplicationContext(),
                        "mCount@==" + this.boxCacheStore.getCount() + " | mInlist@==" + this.boxCacheStore.isInList() + " | mMaxcnnLimit@==" + this.boxCacheStore.getMaxConnLimit());

                // Treated as busy when the store is not in the list and the count has reached the
                // limit, or when either value is -1. For example, count 5 with limit 5 is busy
                // unless isInList is true. When busy, ready is set and nothing is broadcast.
                if ((!this.boxCacheStore.isInList() && this.boxCacheStore.getCount() >= this.boxCacheStore.getMaxConnLimit())
                        || (this.boxCacheStore.getCount() == -1) || ((this.boxCacheStore.getMaxConnLimit() == -1))) {
                    BoxActions.ready = true;
                    ToastHelper.showMessage(getApplicationContext(),
                            "The system is busy, please try again later!");
                    return;
                }
                // Accepting the response clears enabled and records the decoded body in
                // pendingData, which later phase-1 and phase-2 calls compare against.
                BoxActions.enabled = false;
                BoxActions.pendingData = body;
                BoxActions.ready = false;
            }
			LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());

			// Each content string goes out as its own local broadcast, with the string in the
			// "model" extra.
			if (!CollectionUtils.isCollectionEmpty(downloadList)) {
				for (String jsonStr : downloadList) {
					Intent intent = new Intent();
					intent.setAction(DownloadActions.getDownloadServiceAction());
					intent.putExtra("model", jsonStr);
					localBroadcastManager.sendBroadcast(intent);
				}
			} else {
				if (1 == phase) {
					Intent intent = new Intent();
					intent.setAction(BoxActions.networkTimeoutAction());
					localBroadcastManager.sendBroadcast(intent);
				}
			}
		}
	}

	/**
	 * With isMedicalOnWifi set, every intent syncs with phase 0. Otherwise the BoxManager status
	 * is used as the phase, but only for statuses 0, 1 and 2. Any other status does nothing.
	 */
	private void dispatchIntent(Intent intent) {
        if (CycleConfig.isMedicalOnWifi()) {
            syncBoxState(0);
        }else {


            BoxManager boxManager = BoxManager.getInstance(this.getApplicationContext());

            final int state = boxManager.getBoxStatus();

            switch (state) {
                case 0:
                case 1:
                case 2: {
                    syncBoxState(state);
                    break;
                }

                default:
                    break;
            }
        }
	}

	/**
	 * The URL comes from the "extra_url" extra, falling back to WifiHelper's group URL. The raw
	 * response is appended with a timestamp to log.txt under the app root directory, and then its
	 * "398s" array is parsed. Entries that DownloadActions.isResourceUrl flags are skipped. Each
	 * other entry is either queued as a ResourceDownloadTask (when sDebug is set) or broadcast
	 * locally as a "model".
	 */
	private void requestBoxList(Intent intent) {
		this.httpFetcher = new NetworkUtils();

        String url = null;
        if (null != intent) {
            url = intent.getStringExtra("extra_url");
        }

        if (null == url) {
            url = WifiHelper.getGroupUrl();
        }

        if (sDebug) {
            Logger.debug(TAG, "request url is: " + url);
        }

		byte[] bytes = this.httpFetcher.getRemoteBytes(getApplicationContext(), url);

		if (null != bytes) {
			String resp = new String(bytes);

			if (sDebug) {
			    Logger.debug(TAG, "response is: " + resp);
			}

			FileUtil.writeTextFile(TimeUtils.formatTime(System.currentTimeMillis()) + ": " +
			        "Box398s<==" + resp + "\r\n", StoragePaths.appRootDir,
			        "log.txt", true);

			// A malformed response or a missing "398s" key throws JSONException. This is logged,
			// and any entries not yet handled are dropped.
			try {
				JSONObject jsonAll = new JSONObject(resp);
				JSONArray array = jsonAll.getJSONArray("398s");

				if ((null != array) && (array.length() > 0)) {
					int count = array.length();
					JSONObject jsonModel = null;

					for (int i = 0; i < count; ++i) {
						jsonModel = array.getJSONObject(i);

						// 检查是否本地资源
						if (!DownloadActions.isResourceUrl(jsonModel.toString())) {
						    if (sDebug) {
						        DownloadBoxService.downloadExecutor.execute(new ResourceDownloadTask(jsonModel));
						    } else {
						        Intent intentDownload = new Intent();
			                    intentDownload.setAction(DownloadActions.getDownloadServiceAction());
			                    intentDownload.putExtra("model", jsonModel.toString());
			                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentDownload);
						    }
						}
					}
				}

			} catch (JSONException e) {
                Logger.timeTraceArgs(new String[] {TAG, e.getMessage()});
			}
		}

	}

	/**
	 * Both paths are made canonical, so ".." segments are resolved before comparing. The separator
	 * is appended so that a sibling such as /a/bc is not accepted under /a/b. Example: dir /a/b
	 * and path /a/b/../c/x resolve to /a/c/x, so the result is false. An IOException also yields
	 * false.
	 */
	private static boolean isInsideDir(String dir, String path) {
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        if (sDebug) {
            requestBoxList(intent);
        } else {
            dispatchIntent(intent);
        }
	}

	/**
	 * Runs on downloadExecutor. It parses one model and downloads each item synchronously to the
	 * directory for the item's file type plus the item's "replace" path, logging success or
	 * failure. Items whose path would leave that directory are skipped.
	 */
	private static class ResourceDownloadTask implements Runnable {
	    private JSONObject jsonModel;

        public ResourceDownloadTask(JSONObject jsonModel) {
            this.jsonModel = jsonModel;
        }

        @Override
        public void run() {
            DownloadListResponse response = new DownloadListResponse();
            response.parse(jsonModel.toString());

            if (response.downloads.size() > 0) {
                for (DownloadItem downloadItem : response.downloads) {
                    String url = downloadItem.url;
                    String filePath = downloadItem.replace;
                    // The file type is derived from the URL alone, since no Context is passed.
                    String dirPath = ApkInfoUtils.toDirPath(ApkInfoUtils.getFileType(null, Uri.parse(url)));
                    String localPath = dirPath + filePath;

                    if (!isInsideDir(dirPath, localPath)) {
                        Logger.error(TAG, "invalid file path: " + filePath);
                        continue;
                    }

                    Logger.error(TAG, "stat download: " + url);
                    boolean result = NetworkUtils.downloadFile(url, localPath);

                    if (result) {
                        Logger.error(TAG, "download done:" + url);
                    } else {
                        Logger.error(TAG, "download failed:" + url);
                    }
                }
            }
        }
	}
}
