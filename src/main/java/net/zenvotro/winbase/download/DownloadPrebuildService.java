/*
 * Installs prebuilt resources that ship in the app's assets (or in a directory named by an intent)
 * as if they had been downloaded. onHandleIntent reads a JSON manifest and queues a PrebuildTask
 * for each "398s" entry that DownloadActions.isResourceUrl does not flag. The tasks run on a
 * static single-thread executor, so they run one after another, after onHandleIntent has queued
 * them. Each task skips items the static DownloadDatabase already marks complete, copies the asset
 * to local storage, and records it. It then copies thumbnails, requests vote records and
 * broadcasts an unzip or done action. toAssetsPath depends on assetsRoot, which onHandleIntent
 * changes when the manifest comes from a file.
 */
package net.zenvotro.winbase.download;

import android.app.IntentService;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.zenvotro.winbase.util.FileUtil;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.constant.StoragePaths;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.navi.model.DownloadItem;
import net.zenvotro.winbase.navi.model.DownloadListResponse;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.request.VoteListRequest;
import net.zenvotro.winbase.errors.messages.ErrorInfo;
import net.zenvotro.winbase.util.IoUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadPrebuildService extends IntentService
{
    private static final String TAG = DownloadPrebuildService.class.getSimpleName();
    private static DownloadDatabase prebuildDb;
    /**
     * Prefix that toAssetsPath puts in front of asset paths. onHandleIntent replaces it with the
     * manifest file's parent directory when the manifest is not an asset.
     */
    private String assetsRoot = "assets://3rd";
    private static ExecutorService executor;

    public DownloadPrebuildService() {
        super(TAG);

        // The database and executor are static. Instances created later reuse the ones already set
        // rather than replacing them.
        synchronized(TAG + ".DownloadPrebuildService") {
            if (null == prebuildDb) {
                prebuildDb = DownloadDatabase.getInstance(AppContext.getContext());
            }

            if (null == executor) {
                executor = Executors.newSingleThreadExecutor();
            }
        }
    }

    /**
     * True when the md5 has no record at all (findIdByMd5 returns -1), or when it has a record but
     * no row with progress '100'. Only completed items make this false.
     */
    private boolean isNotCompleted(String md5) {
        boolean ret = true;
        long id = -1;

        if (-1 == (id = prebuildDb.findIdByMd5(md5))) {
            return ret;
        }

        String selection = "res_md5=? and res_progress = '100' ";

        String[] selectionArgs = {md5};

        Cursor cursor = prebuildDb.queryWhere(selection, selectionArgs);

        if (null != cursor) {
            if (cursor.getCount() > 0) {
                ret = false;
            }
            cursor.close();
        }

        return ret;
    }

    /**
     * True only when the md5 has a record and a row with progress below '100'. An md5 with no
     * record yields false.
     */
    private boolean isInProgress(String md5) {
        boolean ret = false;
        long id = -1;

        if (-1 == (id = prebuildDb.findIdByMd5(md5))) {
            return ret;
        }

        String selection = "res_md5=? and res_progress < '100' ";

        String[] selectionArgs = {md5};

        Cursor cursor = prebuildDb.queryWhere(selection, selectionArgs);

        if (null != cursor) {
            if (cursor.getCount() > 0) {
                ret = true;
            }
            cursor.close();
        }

        return ret;
    }

    private String toAssetsPath(String path) {
        String ret = null;

        if (path.contains("/3rd")) {
            ret = path.substring(path.indexOf("/3rd")).replace("/3rd", assetsRoot);
        } else if (path.contains("/download")) {
            ret = assetsRoot + path.substring(path.lastIndexOf("/download"));
        }

        return ret;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Same containment check as in DownloadBoxService: canonical paths, with the base matched
     * either exactly or as a separator-terminated prefix. An IOException yields false.
     */
    private static boolean isInsideDir(String dir, String path) {
        try {
            String base = new java.io.File(dir).getCanonicalPath();
            String target = new java.io.File(path).getCanonicalPath();
            String prefix = base.endsWith(java.io.File.separator) ? base : base + java.io.File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }



    /**
     * An inner class, so it uses the service's Context and reads assetsRoot when the task runs.
     */
    private class PrebuildTask implements Runnable {
        private String json;

        public PrebuildTask(String json) {
            this.json = json;
        }

        /**
         * The reply is handled asynchronously through the listener. Vote records are saved against
         * the new row id only when the response error is 0. Otherwise nothing is stored.
         */
        private void downloadAndRecord(final long id, final String resId, String info) {
            final VoteListRequest request = new VoteListRequest(DownloadPrebuildService.this.getApplicationContext(), resId, "1");
            BaseRequest.ProtocolListener listener = new BaseRequest.ProtocolListener() {

                @Override
                public void onProtocolResult(int cmdType, ResponseParser response, String rawData) {
                    if (response.error == 0) {
                        // download and then store
                        List<ErrorInfo> records = request.getVotes();
                        int totalRecord = request.getTotalRecord();

                        prebuildDb.saveVotes(resId, id, records, totalRecord);
                    }
                }
            };

            request.setListener(listener);
            request.send(true);
        }

        @Override
        public void run() {
            DownloadListResponse response = new DownloadListResponse();
            response.parse(json);

            if (response.downloads.size() > 0) {
                String filePath;
                String assetsPath;

                for (DownloadItem downloadItem : response.downloads) {
                    String md5 = downloadItem.md5;

                    // An item already recorded at progress 100 is not copied again.
                    if (!isNotCompleted(md5)) {
                        continue;
                    }

                    String url = downloadItem.url;
                    assetsPath = toAssetsPath(url);
                    if (null == assetsPath) {
                        continue;
                    }
                    // The item's "replace" field is the path relative to the type directory. When
                    // it is empty, the asset's file name is used instead.
                    filePath = downloadItem.replace;

                    if (TextUtils.isEmpty(filePath)) {
                        filePath = FileUtil.getFileName(assetsPath);
                    }

                    String dirPath = ApkInfoUtils.toDirPath(downloadItem.fileType);
                    String localPath = dirPath + filePath;

                    // Rejects relative paths that resolve outside the type directory, for example
                    // with "..", before anything is written.
                    if (!isInsideDir(dirPath, localPath)) {
                        Logger.timeTraceArgs(new String[] {TAG, "invalid file path: " + filePath});
                        continue;
                    }

                    // A return of 0 skips the rest of this item, and no database row is written.
                    // Any other value is stored below as the row's status and progress.
                    int errno = ApkInfoUtils.copyAssetFile(getApplicationContext(), assetsPath, localPath);

                    if (0 == errno) {
                        continue;
                    }

                    // downloaded in the runtime
                    if (isInProgress(md5)) {
                        DownloadTask downloadTask = DownloadManager.getInstance(getApplicationContext()).findTaskByAltKey(md5);
                        if (null != downloadTask) {
                            DownloadManager.getInstance(getApplicationContext()).startTask(downloadTask, downloadTask.getTrigger());
                        }
                    }

                    // insert rec
                    long newId = prebuildDb.insertItem(downloadItem, localPath, errno);

                    // set as completed
                    prebuildDb.updateProgress(newId, errno, errno);

                    // update thumbnails
                    if (downloadItem.thumbnails.size() > 0) {
                        for (String thumbnail : downloadItem.thumbnails) {

                            assetsPath = toAssetsPath(thumbnail);
                            if (null == assetsPath) {
                                continue;
                            }
                            // Thumbnails go under the thumbnails directory by file name. The
                            // database path is updated only when the copy returns a nonzero value,
                            // matching the rule used for the main file.
                            filePath = StoragePaths.thumbsDir + FileUtil.getFileName(thumbnail);

                            if (0 != ApkInfoUtils.copyAssetFile(getApplicationContext(), assetsPath, filePath)) {
                                prebuildDb.setThumbnailPath(thumbnail, filePath);
                            }
                        }
                    }

                    // fetch vote records
                    downloadAndRecord(newId, downloadItem.id, downloadItem.info);

                    // File types 11 through 14 are sent to the unzip action with path, version,
                    // type and URL. Every other type gets the done action. Both go through
                    // Context.sendBroadcast rather than a local broadcast manager.
                    int typeResId = ApkInfoUtils.getFileType(getApplicationContext(), localPath);

                    switch (typeResId) {
                        case 11:
                        case 12:
                        case 13:
                        case 14: {
                            Intent i = new Intent();
                            i.setAction(DownloadActions.getUnzipPkgAction());
                            i.putExtra("path", localPath);
                            i.putExtra("ver", downloadItem.version);
                            i.putExtra("type", typeResId);
                            i.putExtra("url", downloadItem.url);
                            sendBroadcast(i);
                            break;
                        }

                        default: {
                            Intent intent = new Intent();
                            intent.setAction(DownloadActions.getDownloadDoneAction());
                            intent.putExtra("path", localPath);
                            intent.putExtra("url", downloadItem.url);
                            sendBroadcast(intent);
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        InputStream inStream = null;
        String url = null;

        if (null != intent) {
            url = intent.getStringExtra("extra_url");
        }

        if (null == url) {
            url = "assets://3rd/3rd398.txt";
        }

        AssetManager assetManager = AppContext.getContext().getAssets();
        StringBuilder sb = new StringBuilder();

        try {
            if (url.contains("assets")) {
                inStream = assetManager.open(ApkInfoUtils.toAssetsName(url));
            } else {
                inStream = new java.io.FileInputStream(url);
                assetsRoot = new java.io.File(url).getParent();
            }

            int byteUnit;

            final int bufferLen = 1024;
            byte[] buffer = new byte[bufferLen];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            // The loop ends when read returns -1 at end of stream, or 0.
            while ((byteUnit = inStream.read(buffer)) > 0) {
                bytes.write(buffer, 0, byteUnit);
            }
            sb.append(bytes.toString());

            JSONObject jsonAll = new JSONObject(sb.toString());
            JSONArray array = jsonAll.getJSONArray("398s");

            if ((null != array) && (array.length() > 0)) {
                int count = array.length();
                JSONObject jsonModel = null;

                for (int i = 0; i < count; ++i) {
                    jsonModel = array.getJSONObject(i);

                    if (!DownloadActions.isResourceUrl(jsonModel.toString())) {
                        executor.execute(new PrebuildTask(jsonModel.toString()));
                    }
                }
            }
        } catch (IOException e) {
            // I/O and JSON failures are logged and leave no tasks queued for any entries not yet
            // reached. The stream is closed in every case.
            Logger.timeTraceArgs(new String[] {TAG, "failed to handle the prebuilt downloads" + e.getMessage()});
        } catch (JSONException e) {
            Logger.timeTraceArgs(new String[] {TAG, e.getMessage()});
        } finally {
            IoUtils.closeInputStream(inStream);
        }
    }
}
