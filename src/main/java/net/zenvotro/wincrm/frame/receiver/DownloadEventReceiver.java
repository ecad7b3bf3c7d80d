/*
 * Handles the app's own download broadcasts. A news-filter action merges tag-derived tree codes
 * into a stored preference. An unzip action hands a downloaded package to a background task, which
 * records its unpack directory, decrypts it, loads it into the page cache or the share-content
 * cache, and then broadcasts the original path. A resource-downloaded action schedules an update
 * and, while the app is in the foreground, posts a notification. Tapping that notification sends
 * ACTION_RES_START_UPDATE back here, which shows the home screen and starts the pending update 500
 * ms later.
 */
package net.zenvotro.wincrm.frame.receiver;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import net.zenvotro.component.cache.EncryptedFileCache;
import net.zenvotro.component.resmgr.tree.TreeLoader;
import net.zenvotro.component.resmgr.updater.UpdateManager;
import net.zenvotro.component.resmgr.updater.UpdateTask;
import net.zenvotro.winbase.download.DownloadActions;
import net.zenvotro.winbase.download.DownloadDatabase;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.notify.NotificationHelper;
import net.zenvotro.winbase.prefs.Preferences;
import net.zenvotro.winbase.util.AppUtils;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.WinCRMApp;
import net.zenvotro.wincrm.frame.contentshare.pagecache.PageCacheManager;
import net.zenvotro.wincrm.frame.contentshare.pagecache.model.PageIndex;
import net.zenvotro.wincrm.frame.contentshare.webcontent.ShareContentCache;

public class DownloadEventReceiver extends BroadcastReceiver {

    private final static String TAG = DownloadEventReceiver.class.getSimpleName();

    /**
     * A single worker runs the unzip tasks one at a time in submission order, at NORM_PRIORITY - 1
     * (4). The executor belongs to this receiver instance, so that ordering only holds among tasks
     * submitted through the same instance.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            t.setPriority(Thread.NORM_PRIORITY - 1);
            return t;
        }

    });

    /**
     * Announces a finished package under the download-done action. The "path" extra carries the
     * downloaded file path as received, not the decrypted or unpacked location.
     */
    private void sendPathBroadcast(Context context, String path) {
        Intent intent = new Intent();
        intent.setAction(DownloadActions.getDownloadDoneAction());
        intent.putExtra("path", path);
        context.sendBroadcast(intent);
    }


    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        // The "tags" extra is a "|"-separated list. Each tag is mapped to its tree codes, and any
        // codes not already stored are appended to the "key_news_treecode" preference.
        if (DownloadActions.getNewsFilterAction().equals(action)) {
            String treeCodes = intent.getStringExtra("tags");
            if (!TextUtils.isEmpty(treeCodes)) {
                // "|" is regex alternation, so it must be escaped for split. For example, "a|b"
                // becomes ["a", "b"].
                String[] tags = treeCodes.split("\\|");
                List<String> codes = new ArrayList<String>();
                if (tags != null && tags.length > 0) {
                    for (String tag : tags) {
                        List<String> cs = TreeLoader
                                .findCodesByTag(context, tag);
                        if (cs != null && cs.size() > 0) {
                            codes.addAll(cs);
                        }
                    }
                }

                // Worked example: stored "1|5" with new codes [5, 7] gives "1|5|7". Each new code
                // is checked only against the old stored value, so a code appearing twice in the
                // new list is appended twice.
                String oldTreeCodes = Preferences.getString(context,
                        "key_news_treecode");
                StringBuilder newTreeCodes = new StringBuilder();
                newTreeCodes.append(oldTreeCodes);
                if (oldTreeCodes != null) {
                    for (String code : codes) {
                        // Both sides are wrapped in "|" so only a whole stored code matches.
                        // For example, "12" is still added when "123" is stored.
                        if (!("|" + oldTreeCodes + "|").contains("|" + code + "|")) {
                            newTreeCodes.append("|").append(code);
                        }
                    }
                } else {
                    for (String code : codes) {
                        newTreeCodes.append("|").append(code);
                    }
                }

                Preferences.putString(context, "key_news_treecode",
                        newTreeCodes.toString());
            }
        } else if (DownloadActions.getUnzipPkgAction().equals(action)) {
            // A missing "type" defaults to 99, which matches neither package type, so the task
            // loads nothing. Work goes to the executor so decryption and loading run off the
            // thread that calls onReceive.
            String path = intent.getStringExtra("path");
            int type = intent.getIntExtra("type", 99);
            String url = intent.getStringExtra("url");
            executor.execute(new DownloadTask(context, path, type, url));
        } else if (DownloadActions.getResDownloadedAction().equals(action)) {
            String path = intent.getStringExtra("path");
            int ver = intent.getIntExtra("ver", 0);
            Logger.debugObjects(TAG, "now launch a new task to update the json tree!!!, target version is: " + ver);

            // 安排资源更新，应用在前台时弹出更新通知
            UpdateManager updateManager = UpdateManager.getInstance(context);
            updateManager.scheduleUpdate(ver, path);

            if (AppUtils.isAppForeground(context)) {
                Intent resIntent = new Intent(Intent.ACTION_MAIN);
                resIntent.addCategory(Intent.CATEGORY_HOME);
                resIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                Intent updateIntent = new Intent();
                updateIntent.setAction("net.zenvotro.action.ACTION_RES_START_UPDATE");
                // Request code 0 with FLAG_UPDATE_CURRENT makes repeated notifications share one
                // PendingIntent, whose tap broadcasts the start-update action handled below.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, updateIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                Notification not = NotificationHelper.getInstance(context).buildRichNotification(null,
                        R.drawable.ic_launcher, context.getString(R.string.immediate_updates_ticker), 15 * 1000,
                        context.getString(R.string.immediate_updates_title), null, null,
                        context.getString(R.string.immediate_updates_title),
                        context.getString(R.string.immediate_updates_content), pendingIntent,
                        Notification.FLAG_AUTO_CANCEL, Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
                NotificationHelper.getInstance(context).showNew(not);

            }
        } else if ("net.zenvotro.action.ACTION_RES_START_UPDATE".equals(action)) {

            // 如果是此ACTION，启动RES更新
            // 启动桌面
            Intent resIntent = new Intent(Intent.ACTION_MAIN);
            resIntent.addCategory(Intent.CATEGORY_HOME);
            resIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A receiver context can only start an activity with FLAG_ACTIVITY_NEW_TASK.
            context.startActivity(resIntent);

            // 延时500毫秒后开始更新
            UtilsThread.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The application context is used because this runs after onReceive has
                    // returned.
                    UpdateManager updateManager = UpdateManager.getInstance(WinCRMApp.getAppContext());
                    UpdateTask task = updateManager.peekTask();
                    // There are three outcomes. If a task exists and nothing is pending, it is
                    // marked to restart on finish and scheduled. If there is no task, the app is
                    // launched. If a task exists and another is pending, nothing happens.
                    if (task != null && !updateManager.hasPendingTask()) {
                        task.setRestartOnFinish(true);
                        task.schedule();
                    } else if (task == null) {
                        // 如果没有待处理的更新，则直接启动应用
                        WinCRMApp.getAppContext().startActivity(AppUtils.getLaunchIntent());
                    }
                }
            }, 500);
        }
    }


    /**
     * Carries one unzip request from onReceive to the executor thread. It relies on
     * sendPathBroadcast of the enclosing receiver.
     */
    private class DownloadTask implements Runnable {
        private Context context;
        private DownloadDatabase downloader;
        private String path;
        private int type;
        private String url;

        public DownloadTask(Context context, String path, int type, String url) {
            this.context = context;
            // The database handle is fetched in the constructor, on the receiving thread, rather
            // than in run.
            this.downloader = DownloadDatabase.getInstance(context);
            this.path = path;
            this.type = type;
            this.url = url;
        }

        @Override
        public void run() {
            String unzipDir = null;
            // 11: 页面缓存包，12: 分享内容包
            switch (type) {
                // Any other type leaves unzipDir null, and that null is still written to the
                // matching rows below.
                case 11:
                    unzipDir = PageCacheManager.getInstance(context).getCachePath(path);
                    break;
                case 12:
                    unzipDir = ShareContentCache.getInstance(context).getCachePath(path);
                    break;
            }

            // 保存解压缩路径
            ContentValues values = new ContentValues();
            values.put("res_unzip_dir", unzipDir);
            // Every row whose res_url equals the request URL gets the same unpack directory. The
            // URL is bound as a selection argument, not concatenated into the SQL.
            String selection = "res_url=?";
            String[] selectArgs = new String[]{
                    url
            };
            downloader.updateItems(selection, selectArgs, values);


            // Loading uses the decrypted copy, while the completion broadcast still reports the
            // original path. A decryption failure ends the task silently.
            EncryptedFileCache.getInstance(context).requestFile(path, new EncryptedFileCache.DecryptListener() {
                @Override
                public void onSuccess(String encryptedPath, final String decryptedPath) {
                    // 解压
                    switch (type) {
                        case 11:
                            PageCacheManager
                                    .getInstance(context)
                                    .loadPages(decryptedPath, new PageCacheManager.PageCacheListener() {
                                        @Override
                                        public void onLoaded(String downloadPath, String savePath, PageIndex pageIndex) {
                                            // 解压完毕，发消息出去
                                            sendPathBroadcast(context, path);
                                        }

                                        @Override
                                        public void onError(String message) {

                                        }
                                    });
                            break;

                        case 12:
                            ShareContentCache
                                    .getInstance(context)
                                    .loadContent(decryptedPath, new ShareContentCache.Callback() {
                                        @Override
                                        public void onSuccess(String localPath, String unzipPath) {
                                            // 解压完毕，发消息出去
                                            sendPathBroadcast(context, path);
                                        }

                                        @Override
                                        public void onError(String message) {
                                        }
                                    });
                            break;
                    }


                }

                @Override
                public void onFailure(String message) {

                }
            });


        }
    }
}
