/*
 * Resolves a navigation node either to a download or to a view link. The node's package name is
 * read as a pipe-separated list of ids, which are matched against a catalog stored in the info
 * table. A matching item's url becomes a download task: an existing one is reused from the
 * download manager or the download database before a new one is created. An unfinished task shows
 * a progress dialog, and a finished one is opened as a file. Without a match, the node's own
 * action url is opened with a view intent.
 */
package net.zenvotro.component.naviengine;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.widget.DownloadProgressDialog;
import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.box.BoxManager;
import net.zenvotro.winbase.constant.StoragePaths;
import net.zenvotro.winbase.db.ActionDao;
import net.zenvotro.winbase.db.MdmColumns;
import net.zenvotro.winbase.download.DownloadDatabase;
import net.zenvotro.winbase.download.DownloadManager;
import net.zenvotro.winbase.download.DownloadTask;
import net.zenvotro.winbase.navi.model.CatalogResponse;
import net.zenvotro.winbase.navi.model.ItemInfo;

public class NaviDownloadJumper {
    private TreeItem navItem;
    private Activity activity;
    private ActionDao infoDbHelper;
    private DownloadDatabase fileDownloader;
    private BoxManager settings;
    private DownloadManager downloadManager;

    /**
     * The download manager is taken from the application context; the other singletons are taken
     * from the activity.
     */
    public NaviDownloadJumper(Activity ctx, TreeItem node) {
        activity = ctx;
        navItem = node;
        infoDbHelper = ActionDao.getInstance(ctx);
        fileDownloader = DownloadDatabase.getInstance(ctx);
        downloadManager = DownloadManager.getInstance(ctx.getApplicationContext());
        settings = BoxManager.getInstance(ctx);
    }

    public void jump() {
        String url = null;
        String node = navItem.getAction().getPackageName();
        if (node != null) {
            node = node.trim();
            // Ids are split on a literal pipe, so "a|b" gives two candidates, and any of them may
            // match.
            String[] splits = node.split("\\|");
            String where = "type=?";
            // Only the first row of info type 388 is read, and its content column holds the
            // catalog text.
            String[] args = { String.valueOf(388) };
            Cursor cursor = infoDbHelper.queryInfo(MdmColumns.infoColumns, where, args, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    String content = cursor.getString(cursor.getColumnIndex("content"));
                    if (content != null) {
                        CatalogResponse cr = new CatalogResponse();
                        cr.parse(content);
                        // Catalog order decides: the first item whose id equals any candidate sets
                        // url, and both loops stop there.
                        for (ItemInfo item : cr.items) {
                            for (String id : splits) {
                                if (id.equals(item.id)) {
                                    url = item.url;
                                    break;
                                }
                            }
                            if (url != null) {
                                break;
                            }
                        }
                    }
                }

                cursor.close();
            }
        }

        if (url != null) {
            // A task the manager already holds is reused and its state is changed with true.
            // Otherwise the stored record for the url is tried, and only then is a new task
            // created in the apps directory.
            DownloadTask info = downloadManager.findTask(url);
            if (info == null) {
                Cursor cursor = fileDownloader.queryByUrl(url);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        info = fileDownloader.toInfo(cursor);
                    }

                    cursor.close();
                }

                if (info == null) {
                    info = downloadManager.getOrCreateTask(url, 10, StoragePaths.appsDir);
                }
            } else {
                downloadManager.changeTaskState(info, true);
            }

            // A total of zero means the size is not known yet, so the dialog is shown. Only when
            // the current bytes equal a nonzero total is the file opened.
            if (info.getTotalBytes() == 0 || info.getTotalBytes() != info.getCurrentBytes()) {
                DownloadProgressDialog dialog = new DownloadProgressDialog(activity, info);
                dialog.show();
            } else {
                ApkInfoUtils.openFile(activity, info.getFilePath());
            }

        } else {

            String jumpUrl = navItem.getAction().getUrl();
            // With two or more parts, the first is used when the box is ready and the second
            // otherwise. A single url is used as it is.
            String[] urls = jumpUrl.split("\\|");
            if (urls != null && urls.length > 1) {
                if (settings.isBoxReady()) {
                    jumpUrl = urls[0];
                } else {
                    jumpUrl = urls[1];
                }
            }
            // An empty url opens nothing.
            if (!TextUtils.isEmpty(jumpUrl)) {
                Uri uri = Uri.parse(jumpUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                NaviEngineBase.doJumpForward(activity, intent);
            }
        }
    }

}
