/*
 * Lists downloaded content rows from the download database that match the current resource's tags,
 * keeps that list in step with download broadcasts, and opens, saves or deletes the item the user
 * picks. onCreateContent calls initView, which sets up the content page, the download manager and
 * database, and a broadcast receiver. onContentReady then reads the mix flags and tags and calls
 * refreshList, which runs ItemListLoadTask in the background and SortTask after it. The shared
 * items list is changed by background tasks under a lock on the list object, and subclasses supply
 * filtering, sort order and view refresh through abstract hooks. Click handlers record the chosen
 * item in the current* fields that openFile, saveFile and confirmDelete read, and page or web
 * content results come back through messageHandler.
 */
package net.zenvotro.wincrm.frame.contentmgr.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.activity.FCNotFoundActivity;
import net.zenvotro.component.cache.EncryptedFileCache;
import net.zenvotro.component.common.NaviJumpManager;
import net.zenvotro.component.common.ResourceDownloadPage;
import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.libadapter.wincordova.WinCordovaHelper;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.datamodle.JobsLayer;
import net.zenvotro.component.resmgr.tree.MenuItem2;
import net.zenvotro.component.usermgr.UserAccount2;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.component.xmlparser.ViewConfigParser;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.TempData;
import net.zenvotro.winbase.constant.StoragePaths;
import net.zenvotro.winbase.constant.WinFcConstant;
import net.zenvotro.winbase.download.DownloadActions;
import net.zenvotro.winbase.download.DownloadDatabase;
import net.zenvotro.winbase.download.DownloadManager;
import net.zenvotro.winbase.download.DownloadStatusManager;
import net.zenvotro.winbase.download.DownloadTask;
import net.zenvotro.winbase.feature.CycleConfig;
import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.prefs.Preferences;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.AppConfig;
import net.zenvotro.winbase.util.CacheDirs;
import net.zenvotro.winbase.util.FileUtil;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.winbase.util.TimeUtils;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.ams.ImageVoteActivity;
import net.zenvotro.wincrm.frame.calendar.vaccine.GrowthRecordManager;
import net.zenvotro.wincrm.frame.common.CitedFV1000View;
import net.zenvotro.wincrm.frame.contentmgr.icontext.ContentItem;
import net.zenvotro.wincrm.frame.contentshare.pagecache.PageCacheManager;
import net.zenvotro.wincrm.frame.contentshare.pagecache.model.PageIndex;
import net.zenvotro.wincrm.frame.contentshare.webcontent.ShareContentCache;
import net.zenvotro.wincrm.frame.membermgr.points.MemberCache;
import net.zenvotro.wincrm.frame.membermgr.points.ShareNoticeHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base activity for content list pages. A subclass must call onCreateContent from its own creation
 * path, implement the abstract hooks, and attach itemClickListener, itemLongClickListener and
 * imageLoaderConfig to its list view so that this class can map clicks and loaded images back to
 * entries in items.
 */
public abstract class ContentMgrCore extends ResourceDownloaderBaseActivity {

    private static final String TAG = ContentMgrCore.class.getSimpleName();

    /**
     * Read once in onCreateContent. The POI filter in isMatchCursor and ItemListLoadTask compares
     * item tags against it. When it is empty and poiFilter is on, isMatchCursor rejects every row
     * and ItemListLoadTask stops before building the list.
     */
    private String  locationCode;

    /**
     * Comes from the subclass's getContext() in initView and stays null until then. Every
     * database, preference and toast call in this class uses it.
     */
    protected Context context;

    /**
     * Categories this page accepts. loadTags adds them from the resource config without
     * duplicates, and nothing in this class clears the list. While it is empty, ItemListLoadTask
     * and ItemAddTask do no work.
     */
    protected List<String>          tags = new ArrayList<String>();
    /**
     * Created in initView and shared between AsyncTask threads and the UI thread. Background tasks
     * lock on this list object while reading or rebuilding it. Rebuilds use clear plus addAll, so
     * the object, and therefore the lock, stays the same for the life of the activity.
     */
    protected List<ContentItem>     items = null;

    protected DownloadDatabase      downloadDao;
    protected DownloadManager       downloadManager;

    protected ResourceDownloadPage  contentView;

    private ShareContentCache       webContentManager;

    /**
     * When true, ItemListLoadTask appends each accepted row, which keeps query order. When false,
     * each row is inserted at the head, which reverses that order.
     */
    private boolean                 sortAscending = true;

    /**
     * SortTask overwrites this with getSortField() on every run. The value has the form "<vote
     * type>[ <order>]".
     */
    protected String                sortField = null;

    /**
     * Holds the name column of the first vote row SortTask reads. It is set only while still null,
     * so later sorts do not change it.
     */
    protected String                firstItemName = null;

    protected ImageLoader                   imageLoader;

    /**
     * Maps an image URI to the list index that requested it, so imageLoadListener can put the
     * bitmap on the right item. When two items share a URI, only the index stored last is kept.
     */
    protected Map<String,Integer>   positionMap = new HashMap<String, Integer>();

    /**
     * Set after the first successful ItemListLoadTask. From then on, refreshList(false) skips
     * reloading.
     */
    private boolean                 listLoaded = false;

    /**
     * Turned on by onContentReady when the resource mix JSON has "poi" set to "0". Items must then
     * carry the current location code as a tag.
     */
    protected boolean               poiFilter = false;

    /**
     * Starts from CycleConfig.isExtendedFlavor() in initView, and a mix "score" of "0" can also
     * turn it on. When set, openFile routes media through openContent instead of the generic file
     * opener.
     */
    protected boolean               scoreFilter = false;

    protected boolean               likeFilter = false;

    /**
     * Built on the first matchTags call from the user's brand code JSON array. Because it is never
     * reset to null, later calls reuse it even if that first parse failed and left it empty.
     */
    private List<String>            orgTags = null;

    /**
     * The two static flags are passed, in order, as the pause-on-scroll and pause-on-fling
     * arguments of the PauseOnScrollListener below. Image loading therefore keeps running during a
     * normal scroll and pauses during a fling.
     */
    private static boolean          memoryCacheEnabled = false;

    private static boolean          diskCacheEnabled = true;

    /**
     * Drives the periodic list reload when CycleConfig enables it. onDestroy cancels it.
     */
    private Timer                   timer = new Timer();

    /**
     * Scroll listener for subclasses to attach to their list, so image loading pauses according to
     * the flags above.
     */
    protected com.nostra13.universalimageloader.core.listener.PauseOnScrollListener imageLoaderConfig = new com.nostra13.universalimageloader.core.listener.PauseOnScrollListener(ImageLoader.getInstance(), memoryCacheEnabled, diskCacheEnabled);

    /**
     * Uses the stored location code when it is non-empty and otherwise falls back to the stored
     * default code. The result can still be null or empty when neither preference is set.
     */
    private String getLocationCode() {

        String locationCode = Preferences.getString(this.context, "key_location_code");
        return TextUtils.isEmpty(locationCode) == false ? locationCode : Preferences.getString(this.context, "key_default_location_code");
    }

    /**
     * Parses the resource config's category string as a JSON array of strings. For example,
     * ["a","b","a"] adds a and b once each. A null resource or category leaves tags unchanged. On
     * malformed JSON the error is logged, and entries read before the failure remain.
     */
    private void loadTags() {
        if (this.currentResource != null) {
            String tagString = this.currentResource.getConfig().getCategory();
            if (tagString != null) {
                try {
                    JSONArray tagArray = new JSONArray(tagString);
                    int count = tagArray.length();
                    String tag;
                    for (int i = 0; i < count; i++) {
                        tag = tagArray.getString(i);
                        if (!this.tags.contains(tag)) {
                            this.tags.add(tag);
                        }
                    }
                } catch (JSONException e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                }
            }
        }
    }

    /**
     * Chooses the placeholder drawable for a new list item. The listed channels get the loading
     * picture. The star-icon channel picks a star drawable by the first substring of the category
     * key that matches, so "x_tupian" gives the empty star. Any other case keeps the launcher
     * icon.
     */
    private int getIconResId(String iconKey) {
        int resId = R.drawable.ic_launcher;
        if (ChannelChecks.isAmsAwards() || ChannelChecks.isVguide()
                || ChannelChecks.isMedicalApp() || ChannelChecks.isPatientApp() || ChannelChecks.isDirectDeleteApp()) {
            resId = R.drawable.wincrm_bg_cont_loadingpic;
        } else if (ChannelChecks.isStarIconApp()) {
            if (iconKey.contains("tupian")) {
                resId = R.drawable.wincrm_star_empty;
            } else if (iconKey.contains("wendang")){
                resId = R.drawable.wincrm_star_full;
            } else if (iconKey.contains("shipin")){
                resId = R.drawable.wincrm_star_half;
            }
        }
        return resId;
    }

    /**
     * The task priority selects which cache holds the unpacked content: 12 uses the web content
     * cache and 11 the page cache. Any other priority returns null, and findCoverImage then finds
     * no cover.
     */
    private String getContentDir(DownloadTask task) {
        String contentDir = null;
        int type = task.getPriority();
        switch (type) {
            // web content
            case 12: {
                contentDir = this.webContentManager.getCachePath(task.getFilePath());
            }
            break;
            // page content
            case 11: {
                contentDir = PageCacheManager.getInstance(this.context).getCachePath(task.getFilePath());
            }
            break;
            default:
                break;
        }
        return contentDir;
    }

    /**
     * Loads page (11) or web (12) content asynchronously; any other type does nothing. On success
     * the listener posts a message whose what is the type, carrying the content directory, id and
     * title, to messageHandler on the main thread. Only the page bundle includes the cache key.
     * Errors only dismiss the loading indicator.
     */
    private void loadContent(final int type, String filePath, final String contentId, final String contentName) {
        if (11 == type) {
            PageCacheManager.getInstance(this.context).loadPages(filePath, new PageCacheManager.PageCacheListener() {

                @Override
                public void onLoaded(String key, String contentDir, PageIndex pageIndex) {
                    // Using the type as what lets handleMessage branch on it. Only 12 launches an
                    // activity there; for 11, handleMessage only dismisses the loading indicator.
                    Message msg = messageHandler.obtainMessage(type);
                    Bundle bundle = new Bundle();
                    bundle.putString("cachekey", key);
                    bundle.putString("contentdir", contentDir);
                    bundle.putString("contentid", contentId);
                    bundle.putString("contenttitle", contentName);
                    msg.setData(bundle);
                    messageHandler.sendMessage(msg);
                }

                @Override
                public void onError(String error) {
                    dismissLoading();

                }
            });
        }
        if (12 == type) {
            this.webContentManager.loadContent(filePath, new ShareContentCache.Callback() {

                @Override
                public void onSuccess(String key, String contentDir) {
                    Message msg = messageHandler.obtainMessage(type);
                    Bundle bundle = new Bundle();
                    bundle.putString("contentdir", contentDir);
                    bundle.putString("contentid", contentId);
                    bundle.putString("contenttitle", contentName);
                    msg.setData(bundle);
                    messageHandler.sendMessage(msg);
                }

                @Override
                public void onError(String error) {
                    dismissLoading();
                }
            });
        }
    }

    /**
     * Shows a waiting dialog and asks EncryptedFileCache for a decrypted copy of the file. The
     * success path relies on currentPosition having been set by the click handler or menu callback
     * that called this, because an unreadable file is removed at that index. A readable file is
     * dispatched by its type: page and web content through loadContent, everything else through
     * openContent or the generic opener.
     */
    private void openFile(String expireTime, final String filePath, final String contentId, final
                          String contentName, final List<JobsLayer> taskList, final
                          String videoScore, final String shareScore) {
        showWaitingDialog();
        EncryptedFileCache.getInstance(this.context).requestFile(filePath, new EncryptedFileCache.DecryptListener() {
            @Override
            public void onSuccess(String key, String decryptedPath) {
                dismissLoading();
                InputStream in = ApkInfoUtils.openInputStream(context, decryptedPath);
                // A null stream means the decrypted file cannot be opened. The stale row is
                // deleted from the database, and then the entry at currentPosition is removed from
                // the list so the UI stops showing it.
                if (in == null) {
                    downloadDao.deleteItem(items.get(currentPosition).getId());
                    synchronized (items) {
                        items.remove(currentPosition);
                        notifyDataChanged();
                    }
                } else {
                    // The stream served only to prove the file is readable, so it is closed right
                    // away, before the type is read from the path.
                    try {
                        in.close();
                    } catch (IOException e) {
                        Logger.timeTraceArgs(TAG, e.getMessage());
                    }
                    int type = ApkInfoUtils.getFileType(context, decryptedPath);
                    WinStatUtils.addEvent(context, "FC-4210-ClickOpen", FileUtil.getFileName(filePath));
                    switch (type) {
                    // Page and web content are opened through loadContent, and the result arrives
                    // at messageHandler.
                    case 11:
                    case 12: {
                        loadContent(type, decryptedPath, contentId, contentName);
                    }
                    break;
                    default: {
                        dismissLoading();
                        try {
                            // With scoreFilter, the resource guide is stored in TempData under
                            // this class's simple name, which onDestroy removes, and openContent
                            // launches a player with score tracking. Otherwise the file goes to
                            // the generic opener with request code 1010. The catch repeats the
                            // same branch once, so an exception from a second attempt leaves
                            // onSuccess.
                            if (scoreFilter) {
                                TempData.put(ContentMgrCore.class.getSimpleName(),
                                        currentResource.getConfig().getGuide());
                                openContent(decryptedPath, contentId, type, contentName,
                                        taskList, videoScore, shareScore);
                            } else {
                                ApkInfoUtils.openFileForResult(ContentMgrCore.this,
                                        1010, decryptedPath, contentName);
                            }
                        }catch (Exception e) {
                            Logger.timeTraceArgs(TAG, e.getMessage());
                            if (scoreFilter) {
                                TempData.put(ContentMgrCore.class.getSimpleName(),
                                        currentResource.getConfig().getGuide());
                                openContent(decryptedPath, contentId, type, contentName,
                                        taskList, videoScore, shareScore);
                            } else {
                                ApkInfoUtils.openFileForResult(ContentMgrCore.this,
                                        1010, decryptedPath, contentName);
                            }
                        }
                        }
                        break;
                    }
                }
            }

            @Override
            public void onFailure(String error) {
                dismissLoading();
            }
        });
    }

    /**
     * Copies a decrypted file into the public DCIM folder (isDCIM true) or the Downloads folder,
     * keeping its file name. Only DCIM copies are announced to the media scanner, so galleries
     * pick them up. The toast names the target folder, for example the DCIM path, and appears once
     * the copy call returns.
     */
    private void saveToLocal(String filePath, boolean isDCIM) {
        String dirPath;
        String name = FileUtil.getFileName(filePath);
        if (isDCIM) {
            dirPath = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM).getAbsolutePath();
        } else {
            dirPath = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        }
        File file = new File(dirPath, name);
        String filePathTo = file.getAbsolutePath();
        FileUtil.copyFile(new File(filePath), new File(filePathTo));
        if (isDCIM) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(new File(filePathTo));
            intent.setData(uri);
            this.context.sendBroadcast(intent);
        }
        ToastHelper.showMessage(this.context, getString(R.string.save_to_local_succ, dirPath));
    }

    /**
     * Three stages. First, at least one item tag must be in tags. Second, the stored org code must
     * be non-empty and match one of the item's tags: a tag containing "$" becomes a prefix once
     * every "$" is stripped, and any other tag must equal it exactly. Third, the star-icon channel
     * also requires a tag listed in orgTags. Example: tags [news], item "news|31$", org code
     * "3105": stage one matches news, and stage two strips "31$" to "31", which prefixes "3105".
     */
    private boolean matchTags(String[] tagArray) {
        boolean flag = false;
        boolean isStarIcon = ChannelChecks.isStarIconApp();
        String orgCode = Preferences.getString(AppContext.getContext(), "key_org_code");

        // Built once per activity. Any exception while reading the brand code is swallowed,
        // leaving whatever entries were added before it, possibly none. On the star-icon channel,
        // an empty orgTags list rejects every item in stage three.
        if (this.orgTags == null) {
            this.orgTags = new ArrayList<String>();
            try {
                String orgInfos = UserManager.getUserInfo(AppContext.getContext()).getBrandCode();
                JSONArray jsonArray  = new JSONArray(orgInfos);
                int count = jsonArray.length();
                if (count > 0) {
                    for (int i = 0; i <= count; i++) {
                        this.orgTags.add(jsonArray.getString(i));
                    }
                }
            } catch (Exception e) {
            }
        }

        for (String tag : tagArray) {
            if (this.tags.contains(tag)) {
                flag = true;
                break;
            }
        }
        if (flag) {
            // An empty org code fails stage two outright, so no item passes matchTags until the
            // preference is set.
            if (!TextUtils.isEmpty(orgCode)) {
                flag = false;
                for (String tag : tagArray) {
                    if (tag.contains("$")) {
                        if (orgCode.startsWith(tag.replace("$", ""))) {
                            flag = true;
                            break;
                        }
                    } else {
                        if (tag.equals(orgCode)) {
                            flag = true;
                            break;
                        }
                    }
                }
            }else {
                flag = false;
            }
        }
        if (isStarIcon && flag) {
            flag = false;
            if (this.orgTags.size() > 0) {
                for(String tag : tagArray) {
                    if (this.orgTags.contains(tag)) {
                        flag = true;
                        break;
                    }
                }
            }
        }
        return flag;
    }

    /**
     * Looks in the task's cache directory for a file whose name contains "cover" in any case. When
     * several match, the first one listFiles returns is used. If none matches, the record's first
     * thumbnail is used. When getContentDir gives no directory, the result is null and the
     * thumbnail fallback is not tried.
     */
    private String findCoverImage(DownloadTask task) {
        String imageFile = null;
        String dir = this.getContentDir(task);
        if (!TextUtils.isEmpty(dir)) {
            FilenameFilter filter = new FilenameFilter() {

                @Override
                public boolean accept(File dir, String filename) {
                    return filename.toLowerCase(Locale.US).contains("cover");
                }
            };
            File[] files = new File(dir).listFiles(filter);
            if (files != null && files.length > 0) {
                imageFile = files[0].getAbsolutePath();
            }
            if (imageFile == null) {
                if (task.getRecord().thumbnails != null && task.getRecord().thumbnails.size() > 0) {
                    imageFile = task.getRecord().thumbnails.get(0);
                }
            }
        }
        return imageFile;
    }

    private boolean matchTagString(String tagStr) {
        if (tagStr != null) {
            // The pipe is escaped because split takes a regular expression; "a|b" yields
            // ["a","b"].
            String[] tagArray = tagStr.split("\\|");
            if (tagArray != null && tagArray.length > 0) {
                return matchTags(tagArray);
            }
        }
        return false;
    }

    /**
     * Only in the vaccine channels, with a logged-in user who has at least one child, the first
     * child's age in months selects a page index. Ages up to 9, including negative values, pass
     * through unchanged. 10 or 11 give 10, 12 gives 11, 13 to 17 give 12, 18 gives 13, and
     * anything above 18 gives 14. Example: 15 months gives 12. In every other case the index is 0.
     */
    private int getPageIndex() {
        int index = 0;
        if(ChannelChecks.isVaccineApp()|| ChannelChecks.isVaccineChangshaApp()) {
            UserManager userManager = UserManager.getInstance(this);
            if(userManager.getCurrentUser() != null){

                UserAccount2 userAccount2 = userManager.getUserToken();
                if(null != userAccount2){
                    List<UserAccount2.ChildItem> items = userAccount2.getItems();
                    if (null != items && !items.isEmpty()) {
                        UserAccount2.ChildItem child = items.get(0);
                        int mAge = GrowthRecordManager.getInstance().getMonthAge(child.getBirthday(), -1);
                        index = mAge <= 9 ? mAge : 0;
                        if (10 == mAge || 11 == mAge) {
                            index = 10;
                        }
                        if (12 == mAge) {
                            index = 11;
                        }
                        if (13 <= mAge && 17 >= mAge) {
                            index = 12;
                        }
                        if (18 == mAge){
                            index = 13;
                        }
                        if (18 < mAge){
                            index = 14;
                        }

                    }
                }
            }

        }
        return index;
    }

    /**
     * Posts REFRESH_ITEM_VIEW every CycleConfig.cycleTime seconds, first after one period, so the
     * reload runs on the main thread through messageHandler and not on the Timer thread.
     * Timer.schedule throws IllegalArgumentException when the computed period is zero or negative.
     */
    private void startRefreshTimer() {

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message message = messageHandler.obtainMessage();
                message.what = REFRESH_ITEM_VIEW;
                messageHandler.sendMessage(message);
            }
        }, CycleConfig.cycleTime * 1000, CycleConfig.cycleTime * 1000);
    }

    /**
     * Shows a confirmation dialog whose negative button performs the deletion. The File is
     * captured from currentFilePath when the dialog is built, but the callback reads
     * currentFilePath and currentPosition again when it runs. In the direct-delete channel only
     * the file is removed. Otherwise, delete=true drops the item and marks its row, and
     * delete=false resets the row and queues the download again.
     */
    private void confirmDelete(final boolean delete) {
        final File file = new File(this.currentFilePath);

        String title;
        if (ChannelChecks.isFullNameApp()) {
            title = this.getString(R.string.app_full_name);
        } else {
            title = this.getString(R.string.app_name);
        }
        DialogFactory.MessageOptions options = new DialogFactory.MessageOptions();
        options.title = title;
        options.message = this.getString(R.string.fs_delete_msg);
        options.negativeText = this.getString(R.string.confirm_promote);
        options.negativeCallback = new Runnable() {

            @Override
            public void run() {
                WinStatUtils.addEvent(context, "FC-4210-ClickDelete", file.getName());
                if (file.exists()) {
                    file.delete();
                }
                if (!ChannelChecks.isDirectDeleteApp()) {
                    // Web content (type 12) also has an unpacked folder under websDir named after
                    // the file's base name, and it is removed together with the file.
                    if (ApkInfoUtils.getFileType(context, currentFilePath) == 12) {
                        CacheDirs.deleteFolderByPath(StoragePaths.websDir + webContentManager.getBaseName(currentFilePath));
                    }
                    synchronized (items) {
                        ContentItem item = items.get(currentPosition);
                        if (delete) {
                            items.remove(item);
                            downloadDao.markValid(item.getId());
                        } else {
                            // Resets the stored progress so the row no longer counts as completed.
                            // The in-memory task is given the same state value and zero bytes so
                            // that it agrees with the row.
                            android.content.ContentValues values = new android.content.ContentValues();
                            values.put("res_completed", 0);
                            values.put("res_progress", 0);
                            values.put("res_task_state", 1);
                            downloadDao.updateItems("_id=?",
                                    new String[] {Long.toString(item.getId())}, values);

                            item.setDownloadDisabled(false);
                            DownloadTask task = item.getTask();
                            task.setState(1);
                            task.setCurrentBytes(0L);
                            // The task is restarted only when the manager holds it, so a task
                            // the manager does not know is not started here.
                            if (downloadManager.findTask(task.getUrl()) != null) {
                                downloadManager.changeTaskState(task, true);
                            }
                            // createTask runs whether or not the manager already knew the task.
                            downloadManager.createTask(task);
                        }
                    }
                }
                // The forced reload rebuilds the list from the database in the background.
                // notifyDataChanged shows the in-memory change at once, before that reload
                // finishes.
                refreshList(true);
                notifyDataChanged();
            }
        };
        DialogFactory.createMessageDialog(context, options);
    }

    /**
     * Decrypts the file the same way openFile does. Types 1 and 3 (the video and picture types in
     * openContent) go to DCIM, and type 5 goes to Downloads. Any other type only dismisses the
     * loading indicator, so nothing is saved and no toast appears. A decryption failure shows the
     * failure toast.
     */
    private void saveFile(final String filePath) {
        showWaitingDialog();
        EncryptedFileCache.getInstance(context).requestFile(filePath, new EncryptedFileCache.DecryptListener() {
            @Override
            public void onSuccess(String key, String decryptedPath) {
                dismissLoading();
                InputStream in = ApkInfoUtils.openInputStream(context, decryptedPath);
                if (in == null) {
                    // As in openFile, the stale row is removed by id before the list entry at
                    // currentPosition, and the user is told the file is gone.
                    downloadDao.deleteItem(items.get(currentPosition).getId());
                    synchronized (items) {
                        items.remove(currentPosition);
                        notifyDataChanged();
                    }
                    ToastHelper.showMessage(context, R.string.save_to_local_file_is_deleted);
                } else {
                    try {
                        in.close();
                    } catch (IOException e) {
                        Logger.timeTraceArgs(TAG, e.getMessage());
                    }
                    int type = ApkInfoUtils.getFileType(context, decryptedPath);
                    WinStatUtils.addEvent(context, "FC-4210-ClickSave", FileUtil.getFileName(filePath));
                    switch (type) {
                    case 1:
                    case 3: {
                        saveToLocal(decryptedPath, true);
                    }
                    break;
                    //文档
                    case 5: {
                        saveToLocal(decryptedPath, false);
                    }
                    break;
                    default:
                        dismissLoading();
                        break;
                    }
                }
            }

            @Override
            public void onFailure(String error) {
                dismissLoading();
                ToastHelper.showMessage(context, R.string.save_to_local_fail);
            }
        });
    }

    /**
     * With null columns, queryByTags returns full rows. Otherwise queryItems returns only the
     * given projection. Both receive this page's tags and the subclass's query filter, so callers
     * never add tag conditions themselves.
     */
    protected Cursor queryItems(String[] columns, String selection, String[] selectionArgs, String sortOrder) {
        return columns == null ? this.downloadDao.queryByTags(this.tags, this.getQueryFilter(), selection, selectionArgs, sortOrder) :
                this.downloadDao.queryItems(columns, this.tags, this.getQueryFilter(), selection, selectionArgs, sortOrder);
    }

    /**
     * Called by the base downloader when its work succeeds; it redraws the embedded content page.
     */
    @Override
    public void onSuccess() {
        this.contentView.refresh();
    }

    /**
     * Entry point that subclasses call in place of onCreate. getLocationCode reads preferences
     * through this.context, which initView sets, so the location has to be read after initView.
     */
    protected void onCreateContent(Bundle savedInstanceState, int layoutId) {
        super.onCreate(savedInstanceState);
        this.initView(layoutId);
        locationCode = getLocationCode();
    }

    /**
     * Records the content id, path and video score in MemberCache, then starts the viewer for
     * video (1), picture (3) or document (5) with request codes 1011, 1013 and 1012. The
     * ShareNoticeHandler listeners registered here are unregistered in onActivityResult for the
     * same code. Other types start nothing. Any exception, including a failed cast of taskList,
     * shows a toast.
     */
    public void openContent(String filePath, String mContentId, int type, String mContentName,
            List<JobsLayer> taskList, String videoScore, String shareScore) {

        try {
        	MemberCache.getInstance(this).setContentId(mContentId);
        	MemberCache.getInstance(this).setResourcePath(filePath);
        	MemberCache.getInstance(this).setPointsInput(videoScore);
            switch (type) {
            case 1: {//视频
                Intent intent = new Intent(this, VideoPlayerManagerActivity.class);
                intent.putExtra("uri", filePath);
                intent.putExtra("contentId", mContentId);
                intent.putExtra("contentName", mContentName);
                intent.putExtra("videoScore", videoScore);
                intent.putExtra("shareScore", shareScore);
                intent.putExtra("showMediaController", false);
                MemberCache.getInstance(this).setPointsTotal(shareScore);
                if (null != taskList && taskList.size() > 0) {
                    // The cast succeeds only when taskList really is an ArrayList; any other List
                    // type throws ClassCastException, which the outer catch turns into the toast.
                    // Video and QA point listeners are registered only when there are tasks.
                    intent.putParcelableArrayListExtra("taskList", (ArrayList<? extends Parcelable>)taskList);
                    ShareNoticeHandler.getInstance(this).registerVideoPoint();
                    ShareNoticeHandler.getInstance(this).registerQaPoint();
                }
                NaviEngine.doJumpForwardWithResult(this, intent, 1011);
                ShareNoticeHandler.getInstance(this).registerVideoFinish();
            }
            break;
            case 3: {//图片
                Intent intent = new Intent(this, ImageViewActivity.class);
                intent.putExtra("uri",filePath);
                intent.putExtra("contentName", mContentName);

                NaviEngine.doJumpForwardWithResult(this, intent, 1013);
                ShareNoticeHandler.getInstance(this).registerPicNotice();
            }
            break;
            case 5: {//文档
                Intent intent = ApkInfoUtils.getInstallIntent(this, filePath);
                intent.putExtra("title", mContentName);
                intent.putExtra("contentId", mContentId);
                intent.putExtra("contentName", mContentName);

                NaviEngine.doJumpForwardWithResult(this, intent, 1012);
                ShareNoticeHandler.getInstance(this).registerPdfNotice();
            }
            break;
            default:
            	break;
            }
        }catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
            ToastHelper.showMessage(this, "can't open this file");
        }
    }

    /**
     * Splits the row's res_tag on pipes. With the root config flag, the full matchTags rules
     * apply; otherwise any tag found in tags is enough. With poiFilter, one tag must also equal
     * the location code exactly, and an empty location code rejects the row. Example: tags [a],
     * res_tag "a|310100", location "310100" gives a match.
     */
    protected boolean isMatchCursor(Cursor cursor) {

        boolean isMatch = false;
        String tags = cursor.getString(cursor.getColumnIndex("res_tag"));
        if (tags == null) {
            return isMatch;
        }
        String[] tagArray = tags.split("\\|");
        if (tagArray == null || tagArray.length <= 0) {
            return isMatch;
        }
        if (AppConfig.isRootConfigZero()) {
            isMatch = matchTags(tagArray);
        } else {
            for (String tag : tagArray) {
                if (this.tags.contains(tag)) {
                    isMatch = true;
                    break;
                }
            }
        }
        if (poiFilter) {
            if (!TextUtils.isEmpty(locationCode)) {
                boolean hasLocation = false;
                for (String tag : tagArray) {
                    if (tag.equals(locationCode)) {
                        hasLocation = true;
                        break;
                    }
                }
                isMatch = isMatch && hasLocation;
            } else {
                isMatch = false;
            }
        }

        return isMatch;
    }

    /**
     * onBeforeRefresh and initTitleBar run on every call, even when no reload happens. Each forced
     * call starts a new ItemListLoadTask, and AsyncTask.execute runs such tasks one after another
     * on its serial executor.
     */
    protected void refreshList(boolean bForce) {

        this.onBeforeRefresh();
        this.initTitleBar();
        if (bForce || !this.listLoaded) {

            new ItemListLoadTask().execute();
        }

    }

    /**
     * Passed to every download database query this class makes, together with tags.
     */
    protected abstract boolean getQueryFilter();

    protected abstract void onBeforeRefresh();

    protected abstract void initTitleBar();

    protected abstract Context getContext();

    /**
     * Target size used to build the ImageSize for each thumbnail load.
     */
    protected abstract int getImageLoadSize();

    /**
     * Returns the vote type and an optional order, separated by a space, for SortTask; null or
     * empty skips vote ordering.
     */
    protected abstract String getSortField();

    /**
     * "asc" sorts versions ascending; any other non-empty value sorts them descending, and empty
     * counts as "asc".
     */
    protected abstract String getSortOrder();

    /**
     * Called after items changes, from the UI thread in the task callbacks, so the adapter shows
     * the new contents.
     */
    protected abstract void notifyDataChanged();

    /**
     * Called after an icon is set or loaded, so the affected rows are drawn again.
     */
    protected abstract void refreshItemView();

    /**
     * Sets the layout, resolves the content page from the view config, and creates the managers
     * and the items list. The order matters: context has to exist before the receiver, managers
     * and caches use it. An empty fcCode falls back to "FC_4210", and page_index is computed only
     * for "FV_5000".
     */
    protected void initView(int layoutId) {
        this.setContentView(layoutId);
        this.titleBar = (TitleBarView) this.findViewById(R.id.title_bar);
        this.context = getContext();
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadActions.getDownloadDoneAction());
        filter.addAction(DownloadActions.getNewDownloadAction());
        filter.addAction(DownloadActions.getDelDownloadAction());
        this.registerReceiver(downloadReceiver, filter);
        String viewName = null;
        final ViewConfigParser viewParser = ViewConfigParser.getInstance();
        if (this.fcCode == null || this.fcCode.equals("")) {
            this.fcCode = "FC_4210";
        }
        viewName = viewParser.lookupString(this.fcCode);

        // This early return leaves contentView, downloadManager, downloadDao, items and
        // webContentManager null. The receiver is already registered at this point, so the
        // unregister call in onDestroy still finds it.
        if (TextUtils.isEmpty(viewName) && !WinFcConstant.isPropertiesValue(this.fcCode)) {
            Logger.timeTraceInMain(FCNotFoundActivity.TAG, this.fcCode, viewName);
            NaviEngine.doJumpForward(this, new Intent(this, FCNotFoundActivity.class));
            return;
        }

        this.contentView = (ResourceDownloadPage) viewParser.findView(this.fcCode, this.fvCode);

        Bundle fvParam = new Bundle();
        fvParam.putString("fccode", this.fcCode);
        fvParam.putString("fvcode", this.fvCode);
        fvParam.putString("treecode", this.treeCode);
        fvParam.putInt("page_index", "FV_5000".equals(this.fvCode) ? getPageIndex() : 0);
        // When the view config has no page for these codes, a CitedFV1000View is used so the page
        // is never null.
        if (this.contentView == null) {
            this.contentView = new CitedFV1000View();
        }
        this.contentView.onCreate(this, fvParam);
        this.contentView.onStart();
        this.downloadManager = DownloadManager.getInstance(this.context.getApplicationContext());
        this.downloadDao = DownloadDatabase.getInstance(this.context);
        this.imageLoader = ImageLoader.getInstance();
        this.items = new ArrayList<ContentItem>();
        this.webContentManager = ShareContentCache.getInstance(this.context);
        // Only the starting value; onContentReady can switch the flag on but never off.
        this.scoreFilter = CycleConfig.isExtendedFlavor() ? true : false;

        if (CycleConfig.refreshCycleTime()) {
            startRefreshTimer();
        }
    }

    /**
     * The mix string uses "^" in place of double quotes, so {^poi^:^0^} becomes {"poi":"0"} and
     * turns on poiFilter. A flag turns on only when its value is the string "0", and no flag is
     * ever turned off here. Tags are loaded before the forced refresh because ItemListLoadTask
     * does nothing while tags is empty.
     */
    @Override
    protected void onContentReady() {
        String d = this.currentResource.getConfig().getMix();
        if (!TextUtils.isEmpty(d)) {
            try {
                d = d.replace("^", "\"");
                JSONObject jobj = new JSONObject(d);
                if (jobj.has("poi") && "0".equals(jobj.getString("poi"))) {
                    this.poiFilter = true;
                }
                if (jobj.has("score") && "0".equals(jobj.getString("score"))) {
                    this.scoreFilter = true;
                }
                if (jobj.has("like") && "0".equals(jobj.getString("like"))) {
                    this.likeFilter = true;
                }
            }catch (JSONException e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            }
        }
        this.loadTags();
        this.refreshList(true);

    }

    protected boolean isTagsEmpty() {
        return this.tags == null || this.tags.isEmpty();
    }

    /**
     * Returns white unless the resource config has a background string. Color.parseColor accepts
     * forms such as "#FF0000" and throws IllegalArgumentException on others, and that exception
     * reaches the caller.
     */
    protected int getBackgroundColor() {
        int bg = Color.WHITE;
        if (this.currentResource != null && this.currentResource.getConfig() != null &&
                !TextUtils.isEmpty(this.currentResource.getConfig().getBgRgb())) {
            bg = Color.parseColor(this.currentResource.getConfig().getBgRgb());
        }
        return bg;
    }

    /**
     * Undoes the ShareNoticeHandler registrations made in openContent for the same request code.
     * Code 1010 from the generic opener has no registrations, so it only reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        switch (requestCode) {
        case 1011: {
            ShareNoticeHandler.getInstance(this).unregisterVideoPoint();
            ShareNoticeHandler.getInstance(this).unregisterQaPoint();
            ShareNoticeHandler.getInstance(this).unregisterVideoFinish();
        }
        break;
        case 1012: {
            ShareNoticeHandler.getInstance(this).unregisterPdfNotice();
        }
        break;
        case 1013: {
            ShareNoticeHandler.getInstance(this).unregisterPicNotice();
        }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Unregisters the receiver registered in initView and removes the TempData guide entry written
     * by openFile. Cancelling the timer stops new refresh messages from being posted to
     * messageHandler.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(this.downloadReceiver);
        if (this.contentView != null) {
            this.contentView.onDestroy();
        }
        TempData.remove(ContentMgrCore.class.getSimpleName());

        if (timer != null){
            timer.cancel();
        }
    }

    /**
     * Done and new-download broadcasts add or update the row for the "path" extra through
     * ItemAddTask. A delete broadcast removes the first item whose note equals "path" (ItemAddTask
     * and ItemListLoadTask store the download URL there) and deletes the file named by "filepath".
     * The break after removal ends the loop, because continuing to iterate the modified list would
     * throw ConcurrentModificationException.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadActions.getDownloadDoneAction().equals(action) || DownloadActions.getNewDownloadAction().equals(action)) {
                String fileName = intent.getStringExtra("path");
                new ItemAddTask().execute(fileName);
            } else if (DownloadActions.getDelDownloadAction().equals(action)) {
                String path = intent.getStringExtra("path");
                String filePath = intent.getStringExtra("filepath");
                if (items != null) {
                    synchronized (items) {
                        for (ContentItem item : items) {
                            if (!TextUtils.isEmpty(path) && item.getNote().equals(path)) {
                                items.remove(item);
                                notifyDataChanged();
                                if (!TextUtils.isEmpty(filePath)) {
                                    FileUtil.deleteFile(filePath);
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * For each item without an icon, works out an icon in the background, then publishes the index
     * so onProgressUpdate can start image loads on the UI thread. Type 0 takes its icon from
     * ApkInfoUtils.parseApkInfo. Type 1 gets a thumbnail file generated, and types 11 and 12 get a
     * fixed drawable. Items that already have completed thumbnails in the database get no icon
     * here and are loaded from those thumbnails in onProgressUpdate.
     */
    protected class ThumbnailLoadTask extends AsyncTask<String, Integer, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Void doInBackground(String... params) {
            int count = items.size();
            if (count > 0) {
                String filePath;
                ContentItem item;
                // The count is read once. Items removed meanwhile end the loop at the size check
                // below, and later again at the bounds check in onProgressUpdate.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    synchronized (items) {
                        if (i >= items.size()) {
                            break;
                        }
                        item = items.get(i);
                    }
                    if (!item.isIconSet()) {

                        filePath = item.getDescription();
                        Drawable icon = null;
                        if (!downloadDao.hasCompletedThumbnails(item.getId())) {
                            switch (ApkInfoUtils.getFileType(context, filePath)) {
                            case 0: {
                                try {
                                    icon = ApkInfoUtils.parseApkInfo(context, new File(filePath), item.getTitle()).getIcon();
                                } catch (Exception e) {
                                    Logger.timeTraceError(e);
                                }
                            }

                            break;

                            case 1: {
                                // onProgressUpdate looks for the generated thumbnail at thumbsDir
                                // plus the file name plus ".jpg", and skips the load when no file
                                // is there.
                                ApkInfoUtils.createVideoThumbnail(new File(filePath), i);
                            }

                            break;

                            case 11:
                            case 12:
                                icon = getResources().getDrawable(R.drawable.wincrm_ic_cont_ppt_icon_large);
                                break;
                            default:
                                break;
                            }
                        }
                        if (icon != null) {

                            item.setIcon(icon);
                        }
                        // Published for every item without an icon, even when no icon was found,
                        // so onProgressUpdate can still try a stored thumbnail or cover image.
                        publishProgress(i);
                    }
                }
            }
            Logger.debugObjects(TAG, "List doInBackground end:" + System.currentTimeMillis());

            return null;
        }

        /**
         * Picks the image for one index. A stored thumbnail from the database wins. Otherwise the
         * file type decides: type 0 only redraws, because its icon was already set; video uses its
         * generated jpg; pictures use the file itself; page and web content use the cover image.
         * Example: /d/clip.mp4 resolves to thumbsDir + "clip.mp4.jpg". The URI and index go into
         * positionMap before the load starts.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            int index = progress[0];
            // Items can be removed between publishProgress and this callback, so an index past the
            // end is ignored.
            if (index < items.size()) {
                ContentItem item = items.get(index);
                String filePath = item.getDescription();
                if (downloadDao.hasCompletedThumbnails(item.getId())) {
                    List<String> thumbnails = downloadDao.getThumbnailPaths(item.getId(), null);
                    String imageUri = null;
                    if (thumbnails != null && thumbnails.size() > 0) {
                        imageUri = com.nostra13.universalimageloader.utils.ImageFileUtils.toUri(thumbnails.get(0));
                    }
                    if (imageUri != null) {
                        com.nostra13.universalimageloader.core.assist.ImageSize imageSize = com.nostra13.universalimageloader.utils.ImageFileUtils.getImageSize(getResources(), getImageLoadSize(), thumbnails.get(0));
                        positionMap.put(imageUri, index);
                        imageLoader.loadImage(imageUri, imageSize, imageLoadListener);
                    }
                } else {
                    switch (ApkInfoUtils.getFileType(context, filePath)) {
                    case 0:
                        refreshItemView();
                        return;
                    case 1: {
                        filePath = StoragePaths.thumbsDir + new File(filePath).getName() + ".jpg";
                    }
                    break;
                    case 3:
                        break;
                    case 11:
                    case 12: {
                        filePath = item.getImageUrl();
                        if (filePath != null) {
                            String imageUri = filePath;
                            // Remote http URLs are passed through unchanged. Other paths go
                            // through com.nostra13.universalimageloader.utils.ImageFileUtils.toUri first.
                            if (!filePath.startsWith("http://")) {
                                imageUri = com.nostra13.universalimageloader.utils.ImageFileUtils.toUri(filePath);
                            }
                            Logger.debugObjects(TAG, item.getTitle() + "ZML ICON Uri " + imageUri);
                            if (imageUri != null) {
                                com.nostra13.universalimageloader.core.assist.ImageSize imageSize = com.nostra13.universalimageloader.utils.ImageFileUtils.getImageSize(getResources(), getImageLoadSize(), filePath);
                                positionMap.put(imageUri, index);
                                imageLoader.loadImage(imageUri, imageSize, imageLoadListener);
                            }
                        }
                    }
                    return;
                    default:
                        return;
                    }
                    File file = new File(filePath);
                    String imageUri = com.nostra13.universalimageloader.utils.ImageFileUtils.toUri(filePath);
                    if (imageUri != null && file.exists()) {
                        com.nostra13.universalimageloader.core.assist.ImageSize imageSize = com.nostra13.universalimageloader.utils.ImageFileUtils.getImageSize(getResources(), getImageLoadSize(), filePath);
                        positionMap.put(imageUri, index);
                        imageLoader.loadImage(imageUri, imageSize, imageLoadListener);
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Receives the results of the image loads started in onProgressUpdate. A completed load looks
     * up the list index stored for its URI, puts the bitmap on that item when the index is still
     * in range, and redraws. Failures are only logged, so the placeholder icon stays.
     */
    private com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageLoadListener = new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {

        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            dismissLoading();
            int position = positionMap.get(imageUri);
            Logger.debugObjects(TAG, "the imageUri " + imageUri + " success loaded, position:" + position);
            if (position < items.size()) {
                items.get(position).setIcon(new BitmapDrawable(getResources(), loadedImage));
            }
            refreshItemView();
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }

        @Override
        public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
            Logger.debugObjects(TAG, "the imageUri " + imageUri + " failed loaded, reason:" + failReason);
        }

    };

    /**
     * Adds or updates the list item for one finished or new download, given its destination path.
     * The result is 0 when nothing changed or the item expired, 1 when an item was added, and 2
     * when an existing item was updated. publishProgress notifies the UI during removals, and
     * onPostExecute notifies once more for a non-zero result.
     */
    class ItemAddTask extends AsyncTask<String, Void, Integer> {

        @Override
        protected Integer doInBackground(String... fileName) {
            Integer code = 0;
            if (fileName == null || fileName.length != 1) {
                return code;
            }
            String filePath = fileName[0];
            if (!TextUtils.isEmpty(filePath) && !isTagsEmpty()) {
                // Finds the database row whose destination is this path. Only the first row is
                // checked, and only when isMatchCursor accepts it.
                Cursor cursor = downloadDao.queryByDst(filePath, getQueryFilter());
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        if (isMatchCursor(cursor)) {
                            String url = cursor.getString(cursor.getColumnIndex("res_url"));
                            // A task the download manager holds carries live byte counts; without
                            // one, a task is built from the cursor row.
                            DownloadTask task = downloadManager.findTask(url);
                            if (task == null) {
                                task = downloadDao.toInfo(cursor);
                            }
                            // The record's validityTime is used as the item key here and as the
                            // row id passed to deleteItem, so items and rows are matched through
                            // it.
                            int resId = getIconResId(task.getRecord().category);
                            ContentItem item = new ContentItem(task.getRecord().validityTime,
                                    task.getRecord().info,
                                    getResources().getDrawable(resId));
                            synchronized (items) {
                                // True once the byte counts are equal, meaning the download is
                                // complete and download actions are disabled for the item. A task
                                // with 0 of 0 bytes also counts as complete.
                                boolean disableDownload = task.getCurrentBytes() == task.getTotalBytes();
                                // An expired record is removed from the list, its task destroyed,
                                // its row deleted, and both its task file and destination file
                                // deleted. The result stays 0 because publishProgress has already
                                // refreshed the view.
                                if (task.getRecord().isExpired()) {
                                    items.remove(item);
                                    publishProgress();
                                    downloadManager.destroyTask(task);
                                    downloadDao.deleteItem(task.getRecord().validityTime);
                                    FileUtil.deleteFile(task.getFilePath());
                                    FileUtil.deleteFile(cursor.getString(cursor.getColumnIndex("res_dst")));
                                    code = 0;
                                } else if (items.contains(item)) {
                                    items.get(items.indexOf(item)).setDownloadDisabled(disableDownload);
                                    code = 2;
                                } else {
                                    // A row with res_replace supersedes the first list item whose
                                    // record replace value equals it, so the new version takes
                                    // that item's place instead of appearing next to it.
                                    String replaceName = cursor.getString(cursor.getColumnIndex("res_replace"));
                                    if (!TextUtils.isEmpty(replaceName)) {
                                        String replaceUrl = null;
                                        ContentItem toBeRemoved = null;
                                        for (ContentItem aItem : items) {
                                            replaceUrl = aItem.getTask().getRecord().replace;
                                            if (replaceName.equals(replaceUrl)) {
                                                toBeRemoved = aItem;
                                                break;
                                            }
                                        }
                                        if (toBeRemoved != null) {
                                            items.remove(toBeRemoved);
                                            publishProgress();
                                        }
                                    }
                                    if (!TextUtils.isEmpty(replaceName) && !filePath.contains(replaceName)) {
                                        // Keeps the directory and swaps in the replacement name:
                                        // "/d/x/v1.zip" with replace "v2.zip" becomes
                                        // "/d/x/v2.zip". A path that already contains the name is
                                        // left as it is.
                                        filePath = filePath.substring(0, filePath.lastIndexOf("/") + 1) + replaceName;
                                    }
                                    item.setDescription(filePath);
                                    if (TextUtils.isEmpty(task.getRecord().info)) {
                                        item.setTitle(new File(task.getFilePath()).getName());
                                    } else {
                                        item.setTitle(task.getRecord().info);
                                    }
                                    item.setDownloadDisabled(disableDownload);
                                    item.setNote(url);
                                    item.setTask(task);
                                    item.setImageUrl(findCoverImage(task));
                                    item.setExtraText(task.getRecord().extra);
                                    items.add(item);
                                    code = 1;
                                }
                            }
                        }
                    }
                    cursor.close();
                }
            }
            return code;
        }

        @Override
        protected void onPostExecute(Integer success) {
            if (success != 0) {
                notifyDataChanged();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            notifyDataChanged();
        }
    }

    //item sort
    class SortTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Works on a copy of items under the lock and writes it back at the end. Collections.sort
         * is stable, so the second sort (newest activeTime first) keeps the version order from the
         * first sort among equal times. Vote ordering, when a sort field is set, then moves voted
         * items to the front.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success = false;
            if (items == null || items.isEmpty()) {
                return success;
            }
            String sortOrder;
            synchronized (items) {
                List<Long> ids = new ArrayList<Long>();
                List<Long> idList = new ArrayList<Long>();
                Map<Long, Integer> votes = new HashMap<Long, Integer>();
                if(items != null && items.size() > 0) {
                    List<ContentItem> newItems = new ArrayList<ContentItem>(items);
                    sortOrder = getSortOrder();
                    if(TextUtils.isEmpty(sortOrder)) {
                        sortOrder = "asc";
                    }
                    final boolean asc = "asc".equals(sortOrder);
                    Collections.sort(newItems, new Comparator<ContentItem>() {
                        public int compare(ContentItem o1, ContentItem o2) {
                            return compareBySortIndex(o1, o2);
                        };

                        private int compareBySortIndex(ContentItem o1, ContentItem o2) {

                            DownloadTask task1 = o1.getTask();
                            DownloadTask task2 = o2.getTask();

                            // Only the sign of the version difference is used, so equal versions
                            // keep their relative order.
                            int diff = task1.getRecord().version - task2.getRecord().version;

                            if(0 == diff) {
                                return 0;
                            }

                            if(asc) {
                                return diff > 0 ? 1 : -1;
                            } else {
                                return diff > 0 ? -1 : 1;
                            }
                        }
                    });
                    Collections.sort(newItems, new Comparator<ContentItem>() {
                        public int compare(ContentItem o1, ContentItem o2) {
                            return compareByUpdateTime(o1, o2);
                        };
                        private int compareByUpdateTime(ContentItem o1, ContentItem o2) {

                            DownloadTask task1 = o1.getTask();
                            DownloadTask task2 = o2.getTask();

                            long diff = task1.getRecord().activeTime - task2.getRecord().activeTime;

                            if(0 == diff) {
                                return 0;
                            }

                            return diff > 0 ? -1 : 1;
                        }
                    });
                    sortField = getSortField();
                    if(!TextUtils.isEmpty(sortField)) {
                        // Splits the sort field into vote type and order. For example, "x desc"
                        // gives type x ordered by num descending, and a bare "x" gives ascending
                        // order.
                        String[] s = sortField.split(" ");
                        if(s != null && s.length >= 1) {
                            String type = s[0];
                            sortOrder = "asc";
                            if(s.length != 1) {
                                sortOrder = s[1];
                            }
                            StringBuilder selection = new StringBuilder();
                            selection.append("download_id IN (");
                            for(ContentItem item : newItems) {
                                selection.append(item.getId() + ",");
                                ids.add(item.getId());
                            }
                            // Drops the trailing comma. The list is non-empty here, so at least
                            // one id was appended and the statement reads, for example,
                            // "download_id IN (5,7) AND type =?".
                            selection.setLength(selection.length() - 1);
                            selection.append(") AND type =?");
                            Cursor voteCur = downloadDao.queryVotes(null, selection.toString(),
                                    new String[]{type}, null, null, "num " + sortOrder);
                            if(voteCur != null) {
                                if(voteCur.getCount() > 0) {
                                    voteCur.moveToFirst();
                                    while(!voteCur.isAfterLast()) {
                                        long itemId = voteCur.getLong(voteCur.getColumnIndex("download_id"));
                                        idList.add(itemId);
                                        if(firstItemName == null) {
                                            firstItemName = voteCur.getString(voteCur.getColumnIndex("name"));
                                        }
                                        votes.put(itemId, voteCur.getInt(voteCur.getColumnIndex("num")));
                                        voteCur.moveToNext();
                                    }
                                }
                                voteCur.close();
                            }
                        }
                        // ids follows newItems order, so ids.indexOf gives each voted item's
                        // position. Example: newItems A(5), B(7), C(9) with votes ordered 9 then 5
                        // gives C, A, B. Items without votes keep their earlier relative order
                        // after the voted ones.
                        if(idList.size() > 0) {
                            List<ContentItem> finalList = new ArrayList<ContentItem>();
                            for(Long id : idList) {
                                finalList.add(newItems.get(ids.indexOf(id)));
                            }
                            for(ContentItem item : finalList) {
                                newItems.remove(item);
                            }
                            newItems.addAll(0, finalList);
                        }
                    }
                    items.clear();
                    items.addAll(newItems);
                    success = true;
                }
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if(result) {
                notifyDataChanged();
            }
        }

    }

    /**
     * Rebuilds items from the database in two passes, holding the list lock. The first pass
     * removes older duplicates that share a res_replace value. The second reads the rows with
     * res_valid_tag 0, drops expired or missing entries, applies the tag rules, and builds one
     * ContentItem per row. onPreExecute shows the waiting dialog and onPostExecute dismisses it.
     */
    class ItemListLoadTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            showWaitingDialog();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean matchRoot = AppConfig.isRootConfigZero();

            boolean success = false;
            if (!isTagsEmpty()) {
                synchronized (items) {
                    List<ContentItem> newItems = new ArrayList<ContentItem>();
                    //remove duplicated items
                    String[] projection = {
                            "_id",
                            "res_replace",
                            "res_unzip_dir",
                            "res_dst",
                            "res_status_tag"
                    };
                    String selection = null;
                    String sepa = "|";
                    // The four LIKE forms match the location code as a middle, last, first or only
                    // pipe-separated tag. For code 310100 they match "a|310100|b", "a|310100",
                    // "310100|b" and "310100".
                    if(poiFilter && !TextUtils.isEmpty(locationCode)) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("(");
                        sb.append("res_tag").append(" LIKE '%").append(sepa);
                        sb.append(locationCode).append(sepa).append("%'");
                        sb.append(" ").append("or").append(" ");
                        sb.append("res_tag").append(" LIKE '%").append(sepa);
                        sb.append(locationCode).append("'");
                        sb.append(" ").append("or").append(" ");
                        sb.append("res_tag").append(" LIKE '").append(locationCode);
                        sb.append(sepa).append("%'");
                        sb.append(" ").append("or").append(" ");
                        sb.append("res_tag").append("='").append(locationCode).append("'");
                        sb.append(")");
                        selection = sb.toString();
                    }
                    String key = "res_replace";
                    Cursor cursor = queryItems(projection, selection, null, "desc");
                    if (cursor != null) {
                        String keyVal = null;
                        Set<String> keys = new HashSet<String>();
                        // The first row seen for each res_replace value is kept. Each later row
                        // with the same value has its database row, unzip folder, preference entry
                        // (keyed by the folder path) and destination file removed.
                        while (cursor.moveToNext()) {
                            keyVal = cursor.getString(cursor.getColumnIndex(key));
                            if (keys.contains(keyVal)) {
                                long id = cursor.getLong(cursor.getColumnIndex(projection[0]));
                                ContentItem itemTmp = new ContentItem(id);
                                if (newItems.contains(itemTmp)) {
                                    newItems.remove(itemTmp);
                                }
                                downloadDao.deleteItem(id);

                                String unZipDir = cursor.getString(cursor.getColumnIndex(projection[2]));
                                if (unZipDir != null) {
                                    CacheDirs.deleteFolderByPath(unZipDir);
                                    PreferenceStore.putString(context, unZipDir, null);
                                }
                                String dst = cursor.getString(cursor.getColumnIndex("res_dst"));
                                FileUtil.deleteFile(dst);
                            } else {
                                keys.add(keyVal);
                            }
                        }
                        cursor.close();
                    }

                    // The resource config's order-by value, when there is one, becomes the query's
                    // sort order.
                    String sortFied = currentResource != null && currentResource.getConfig() != null ?
                            currentResource.getConfig().getOrderBy() : null;

                    //prepare list
                    selection = "res_valid_tag" + "=?";
                    String[] selectionArgs = new String[]{String.valueOf(0)};
                    if (poiFilter) {
                        // With POI filtering and no location code, the task returns success
                        // without touching items. The duplicate removal above has already run.
                        if (TextUtils.isEmpty(locationCode)) {
                            return true;
                        }
                        String sepa2 = "|";
                        StringBuilder sb = new StringBuilder();
                        sb.append(" and (");
                        sb.append("res_tag").append(" LIKE '%").append(sepa2);
                        sb.append(locationCode).append(sepa2).append("%'");
                        sb.append(" ").append("or").append(" ");
                        sb.append("res_tag").append(" LIKE '%").append(sepa2);
                        sb.append(locationCode).append("'");
                        sb.append(" ").append("or").append(" ");
                        sb.append("res_tag").append(" LIKE '").append(locationCode);
                        sb.append(sepa2).append("%'");
                        sb.append(" ").append("or").append(" ");
                        sb.append("res_tag").append("='").append(locationCode).append("'");
                        sb.append(")");
                        selection += sb.toString();
                    }
                    cursor = queryItems(null, selection, selectionArgs, sortFied);
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            String url = cursor.getString(cursor.getColumnIndex("res_url"));
                            String urlTag = cursor.getString(cursor.getColumnIndex("res_status_tag"));
                            String tag = cursor.getString(cursor.getColumnIndex("res_tag"));
                            // A task the download manager holds carries live progress; without
                            // one, a task is built from the cursor row.
                            DownloadTask task = downloadManager.findTask(url);
                            if (task == null) {
                                task = downloadDao.toInfo(cursor);
                            }
                            String filePath = task.getFilePath();
                            String dst = cursor.getString(cursor.getColumnIndex("res_dst"));
                            if (task.getRecord().isExpired()) {
                                downloadManager.destroyTaskByUrl(url);
                                downloadDao.deleteItem(task.getRecord().validityTime);
                                ContentItem itemTmp = new ContentItem(task.getRecord().validityTime);
                                if (newItems.contains(itemTmp)) {
                                    newItems.remove(itemTmp);
                                }
                                FileUtil.deleteFile(filePath);
                                FileUtil.deleteFile(dst);
                            } else {
                                boolean disableDownload = task.getCurrentBytes() == task.getTotalBytes();

                                File taskFile = new File(task.getFilePath());
                                File file = TextUtils.isEmpty(dst) == false ? new File(dst) : null;

                                // Counts as missing only when neither the task file nor the
                                // destination file exists. A finished download in that state is
                                // left out of the list, and its row is kept.
                                boolean taskFileNotExists = taskFile.exists() == false && (file == null || file.exists() == false);

                                if (taskFileNotExists && disableDownload) {
                                    ContentItem itemTmp = new ContentItem(task.getRecord().validityTime);
                                    if (newItems.contains(itemTmp)) {
                                        newItems.remove(itemTmp);
                                    }
                                } else {
                                    //new item
                                    int resId = getIconResId(task.getRecord().category);
                                    ContentItem item = new ContentItem(task.getRecord().validityTime,
                                            task.getRecord().info,
                                            getResources().getDrawable(resId));
                                    if (!newItems.contains(item)) {
                                        if (TextUtils.isEmpty(task.getRecord().info)) {
                                            item.setTitle(new File(task.getFilePath()).getName());
                                        } else {
                                            item.setTitle(task.getRecord().info);
                                        }
                                        String replaceUrl = task.getRecord().replace;
                                        if (!TextUtils.isEmpty(replaceUrl) && !filePath.contains(replaceUrl)) {
                                            filePath = filePath.substring(0, filePath.lastIndexOf("/") + 1) + task.getRecord().replace;
                                        }
                                        item.setDescription(filePath);
                                        item.setId(task.getRecord().validityTime);
                                        // After the replace rename, a finished item whose
                                        // rewritten path does not exist is skipped. The cursor has
                                        // to move before continue, because the loop otherwise
                                        // advances only at its end and would read this row again
                                        // forever.
                                        if (disableDownload && !new File(filePath).exists()) {
                                            cursor.moveToNext();
                                            continue;
                                        }
                                        item.setDownloadDisabled(disableDownload);
                                        item.setNote(url);
                                        item.setTask(task);
                                        item.setImageUrl(findCoverImage(task));
                                        item.setExtraText(task.getRecord().extra);
                                        item.setUrl(urlTag);
                                        // With the root config flag, rows returned by the tag
                                        // query must also pass matchTagString on res_tag before
                                        // they are listed.
                                        if(matchRoot) {
                                            if(matchTagString(tag)) {
                                                if(sortAscending) {
                                                    newItems.add(item);
                                                } else {
                                                    newItems.add(0, item);
                                                }
                                            }
                                        } else {
                                            if(sortAscending) {
                                                newItems.add(item);
                                            } else {
                                                newItems.add(0, item);
                                            }
                                        }
                                    }
                                }
                            }
                            cursor.moveToNext();
                        }
                        cursor.close();
                    }

                    // Swapping the contents while still holding the lock means other lockers never
                    // see a half-built list.
                    items.clear();
                    items.addAll(newItems);

                    success = true;
                }
            }
            return success;
        }

        /**
         * The sort starts only after a successful load, so SortTask always sees the freshly built
         * list. A failed load leaves listLoaded unchanged.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            dismissLoading();
            if (result) {
                listLoaded = true;
                notifyDataChanged();
                new SortTask().execute();
            }
        }
    }

    protected AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position counts the list's header rows; subtracting headerCount gives the index into
            // items that currentPosition must hold.
            int index = position - headerCount;
            ContentItem item = (ContentItem) parent.getItemAtPosition(position);
            // Opens the item when its download is complete or its file exists; otherwise it tells
            // the user that the download is still running.
            if(item.isDownloadDisabled() || FileUtil.fileExists(item.getDescription())) {
                try {
                    currentFilePath = item.getDescription();
                    currentContentId = item.getTask().getRecord().id;
                    currentExpireTime = item.getTask().getRecord().validity;
                    currentContentName = item.getTitle();
                    currentPosition = index;
                    Logger.timeTraceArgs(TAG, "onItemClick mCurrentFile=" + currentFilePath);
                    WinStatUtils.addEvent(context, "FC-4210-ClickFile", item.getTitle());
                    // A guide URL on the resource opens the vote activity for this index and
                    // passes the list view through TempData. Otherwise openFile runs. For source
                    // "0" the item's layers are passed as the task list, and the category and read
                    // status fill openFile's videoScore and shareScore parameters.
                    String url = currentResource != null && currentResource.getConfig() != null ?
                        currentResource.getConfig().getGuideUrl() : null;
                    if(!TextUtils.isEmpty(url)) {
                        Intent intent = new Intent(ContentMgrCore.this, ImageVoteActivity.class);
                        intent.putExtra("index", index);
                        intent.putExtra("bg", getBackgroundColor());
                        TempData.put("ams.model.view", parent);
                        NaviEngine.doJumpForward(ContentMgrCore.this, intent);
                    } else {
                        TempData.put("mmbr.file.md5", item.getTask().getRecord().md5);
                        List<JobsLayer> taskList = null;
                        if ("0".equals(item.getSource())) {
                            taskList = item.getLayers();
                        }
                        openFile(currentExpireTime, currentFilePath, currentContentId, currentContentName, taskList, item.getCategory(), item.getReadStatus());
                    }
                    // Marks the item as read both in memory and in the download status store,
                    // whichever way it was opened.
                    item.setUrl("read");
                    notifyDataChanged();//数据变化通知
                    DownloadStatusManager.getInstance(context).setStatusTag(currentContentId, "read");
                } catch (Exception e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                }
            } else {
                ToastHelper.showMessage(context, R.string.downloading);
            }
        }
    };

    /**
     * Long click acts only on complete downloads. The direct-delete channel confirms deletion of
     * the file and clears the "is_load" preference; confirmDelete's direct-delete branch does not
     * touch items, so currentPosition is not needed. Other channels show the jump menu keyed by
     * the record md5, whose choice arrives at menuActionListener.
     */
    protected AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            final ContentItem item = (ContentItem) parent.getItemAtPosition(position);
            if(item.isDownloadDisabled()) {
                String jumpParam = item.getTask().getRecord().longPress;
                if(ChannelChecks.isDirectDeleteApp()) {
                    currentFilePath = item.getDescription();
                    confirmDelete(false);
                    Preferences.putBoolean(context, "is_load", false);
                } else {
                    NaviJumpManager.getInstance().startJump(ContentMgrCore.this, item.getTask().getRecord().md5,
                            398, jumpParam, menuActionListener);
                }
            } else {
                ToastHelper.showMessage(context, R.string.downloading);
            }
            return true;
        }
    };

    /**
     * Posts content-load results and timer refreshes to the main thread.
     */
    private final MessageHandler messageHandler = new MessageHandler(this);

    /**
     * The current* fields describe the item chosen last. Click handlers and menuActionListener
     * write them, and openFile, saveFile and confirmDelete read them later from callbacks.
     * currentPosition is an index into items.
     */
    private String currentFilePath = null;
    private String currentContentId = null;
    private String currentContentName = null;
    private String currentExpireTime = null;
    private int currentPosition = 0;

    /**
     * Distinct from the content types 11 and 12, which messageHandler also receives as message
     * what values.
     */
    private static final int REFRESH_ITEM_VIEW     = 2014;

    /**
     * Runs only while the activity is still reachable through the weak reference, and always
     * dismisses the loading indicator first. For web content with a non-empty bundle and a
     * registered activity class, it opens that activity from the parent when decorViewMode is set.
     * Both web results and timer ticks then force a list reload.
     */
    private class MessageHandler extends Handler {
        private final WeakReference<ContentMgrCore> activityRef;

        public MessageHandler(ContentMgrCore activity) {
            activityRef = new WeakReference<ContentMgrCore>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ContentMgrCore activity = activityRef.get();
            if (activity != null) {
                activity.dismissLoading();
                switch (msg.what) {
                // web content
                case 12: {
                    Bundle data = msg.getData();
                    Class<?> cls = WinCordovaHelper.getWebContentActivity();
                    if (data.size() != 0 && cls != null) {
                        Intent intent = new Intent(activity.context, cls);
                        intent.putExtras(data);
                        NaviEngine.doJumpForward(activity.decorViewMode ? activity.getParent() : activity, intent);
                    }
                }
                refreshList(true);
                break;
                case REFRESH_ITEM_VIEW: {
                    refreshList(true);
                }

                default:
                    break;
                }
            }
        }
    };

    /**
     * Number of header rows a subclass adds to its list. itemClickListener subtracts it from the
     * adapter position.
     */
    protected int headerCount = 0;

    /** Display mode of the page; the student union grid sets 2. */
    protected int displayMode = 0;

    /**
     * Finds the item whose record md5 equals the returned value. Its position in items becomes
     * currentPosition, and the chosen action runs. If no item matches, or the item has no file
     * path, nothing happens. open is refused with a dialog while the item's validity time is later
     * than now. save, delete and deleteFile map to saveFile, confirmDelete(true) and
     * confirmDelete(false).
     */
    private NaviJumpManager.JumpCallback menuActionListener = new NaviJumpManager.JumpCallback() {
        @Override
        public void onResult(String url, MenuItem2.ExecType execType) {
            if (!TextUtils.isEmpty(url)) {
                ContentItem item = null;
                int index = 0;
                for (ContentItem itemTmp : items) {
                    if (url.equals(itemTmp.getTask().getRecord().md5)) {
                        item = itemTmp;
                        break;
                    }
                    index++;
                }
                if (item != null) {
                    currentFilePath = item.getDescription();
                    if (TextUtils.isEmpty(currentFilePath)) {
                        return;
                    }
                    currentContentId = item.getTask().getRecord().id;
                    currentExpireTime = item.getTask().getRecord().validity;
                    currentContentName = item.getTitle();
                    currentPosition = index;
                    Logger.timeTraceArgs(TAG, "onItemLongClick mCurrentFile=" + currentFilePath);
                    switch (execType) {
                    case open: {
                        try {
                            // A parse failure in TimeUtils.parseTime lands in the catch below,
                            // which opens the file without the time check.
                            if (!TextUtils.isEmpty(currentExpireTime)
                                    && TimeUtils.parseTime(currentExpireTime) > System.currentTimeMillis()) {
                                DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
                                options.message = String.format(ContentMgrCore.this.getResources().getString(R.string.open_limit),
                                        currentExpireTime);
                                DialogFactory.createOneButtonDialog(ContentMgrCore.this, options);
                                return;
                            }
                            openFile(currentExpireTime, currentFilePath, currentContentId, currentContentName, null, null, null);
                        } catch (Exception e) {
                            Logger.timeTraceArgs(TAG, e.getMessage());
                            openFile(currentExpireTime, currentFilePath, currentContentId, currentContentName, null, null, null);
                        }

                    }
                    break;

                    case save:
                        saveFile(currentFilePath);
                        break;
                    case delete:
                        confirmDelete(true);
                        break;
                    case deleteFile:
                        confirmDelete(false);
                        break;
                    }

                }
            }
        }

    };
}
