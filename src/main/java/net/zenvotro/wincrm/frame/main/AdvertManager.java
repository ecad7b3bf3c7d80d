/*
 * Keeps the launch-screen adverts in step with the server and picks which one to show. fetchAds
 * sends a ScreenInfoRequest with the user's token and location, stores the raw reply under the
 * "startpage_ad" preference and downloads any ad file that is new or not yet valid into the ad
 * directory on background threads. getCachedAds parses that stored reply again, and hasAdToShow
 * and createAdView test only its first ad against the files on disk. A bundled video is the
 * fallback when that ad isn't usable.
 */
package net.zenvotro.wincrm.frame.main;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.zenvotro.component.libadapter.baidulocation.BaiduMapHelper;
import net.zenvotro.component.protocol.datamodle.AdvertInfo;
import net.zenvotro.component.protocol.p3xx.ScreenInfoRequest;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.constant.StoragePaths;
import net.zenvotro.winbase.callback2.LifecycleCallback;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.util.FileUtil;
import net.zenvotro.winbase.util.NetworkUtils;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.winbase.util.ThreadUtils;
import net.zenvotro.winbase.util.TimeUtils;
import net.zenvotro.wincrm.WinCRMApp;
import net.zenvotro.wincrm.frame.main.startup.AdvertImagePage;
import net.zenvotro.wincrm.frame.main.startup.AdvertVideoPage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvertManager {

    /**
     * Created on the first getInstance call and reused from then on.
     */
    private static AdvertManager instance;
    private Context context = WinCRMApp.getAppContext();
    /**
     * URLs whose download is in progress; a second task for the same URL is skipped until the
     * first one's finally block removes it.
     */
    private Set<String> savingUrls = new HashSet<String>();

    /**
     * Used as a set of image extensions (the value is never read); matched exactly against
     * FileUtil.getFileExtension's result.
     */
    private HashMap<String, Integer> imageTypes = new HashMap<String, Integer>() {{
        put("jpg", 1);
        put("png", 1);
    }};

    private HashMap<String, Integer> videoTypes = new HashMap<String, Integer>() {{
        put("mp4", 1);
    }};

    private static final String TAG = AdvertManager.class.getSimpleName();

    public static AdvertManager getInstance() {
        if (instance == null) {
            instance = new AdvertManager();
        }
        return instance;
    }

    private AdvertManager() {
    }

    /**
     * No separator is added, so the file is inside adDir only when adDir ends with one; otherwise
     * isInAdDir rejects the path.
     */
    private String getAdFilePath(AdvertInfo ad) {
        String fileName = ad.getAdvertImgFileName();
        return StoragePaths.adDir + fileName;
    }

    /**
     * Canonical paths resolve ".." and symlinks before the prefix test, and the trailing separator
     * stops a sibling from matching: with base /x/ad, /x/ad2/a.jpg fails against /x/ad/. An
     * IOException counts as outside.
     */
    private boolean isInAdDir(File file) {
        try {
            String base = new File(StoragePaths.adDir).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return file.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
            return false;
        }
    }

    /**
     * True only when now is inside the ad's time window, the file exists in the ad dir and has an
     * image extension. A missing start or end date leaves that side open, and a start equal to now
     * already counts.
     */
    private boolean isImageCached(AdvertInfo ad) {
        boolean flag = false;
        if (ad != null) {
            Date startTime = TimeUtils.parseDate(ad.getAdvertStartTime());
            Date endTime = TimeUtils.parseDate(ad.getAdvertEndTime());
            Date current = TimeUtils.now();
            if ((startTime == null || !startTime.after(current)) &&
                    (endTime == null || !current.after(endTime)) &&
                    !TextUtils.isEmpty(ad.getAdvertImgUrl())) {
                File imgFile = new File(getAdFilePath(ad));
                if (imgFile.exists() && imgFile.isFile() && isInAdDir(imgFile)) {
                    String fileExt = FileUtil.getFileExtension(ad.getAdvertImgFileName());
                    if (!TextUtils.isEmpty(fileExt) && imageTypes.containsKey(fileExt)) {
                        try {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            // Only the bounds are decoded, so the pixels are never loaded; the
                            // flag is set once this returns without an exception, and the decode
                            // result itself is not checked.
                            BitmapFactory.decodeStream(new FileInputStream(imgFile), null, options);
                            flag = true;
                        } catch (Exception e) {
                            Logger.timeTraceArgs(TAG, e.getMessage());
                        }
                    }
                }
            }
        }
        return flag;
    }

    /**
     * Same date, URL and location checks as isImageCached, but a video is accepted on its
     * extension alone, with no read of the file.
     */
    private boolean isVideoCached(AdvertInfo ad) {
        boolean flag = false;
        if (ad != null) {
            Date startTime = TimeUtils.parseDate(ad.getAdvertStartTime());
            Date endTime = TimeUtils.parseDate(ad.getAdvertEndTime());
            Date current = TimeUtils.now();
            if ((startTime == null || !startTime.after(current)) &&
                    (endTime == null || !current.after(endTime)) &&
                    !TextUtils.isEmpty(ad.getAdvertImgUrl())) {
                File imgFile = new File(getAdFilePath(ad));
                if (imgFile.exists() && imgFile.isFile() && isInAdDir(imgFile)) {
                    String fileExt = FileUtil.getFileExtension(ad.getAdvertImgFileName());
                    if (!TextUtils.isEmpty(fileExt) && videoTypes.containsKey(fileExt)) {
                        flag = true;
                    }
                }
            }
        }
        return flag;
    }

    public File getAdFile(AdvertInfo ad) {
        return new File(getAdFilePath(ad));
    }

    /**
     * Does nothing when offline. Otherwise the reply is handled asynchronously in the listener
     * below, so the cache changes only after this method has returned.
     */
    public void fetchAds() {
        if (NetworkUtils.isNetworkAvailable(context)) {
            Location location = BaiduMapHelper.getLocation(AppContext.getContext());
            double lat = location.getLatitude();
            double lng = location.getLongitude();

            String token = UserManager.getInstance(context).getCurrentUser().getToken();
            // Longitude goes before latitude in the constructor, and both are sent as decimal
            // strings.
            ScreenInfoRequest request = new ScreenInfoRequest(context, token, "" + lng, "" + lat);
            request.setListener(new BaseRequest.ProtocolListener() {
                @Override
                public void onProtocolResult(int reqType, ResponseParser rp, String errMsg) {
                    // do/while(false) lets each break skip straight to the end, so an error reply
                    // or empty content never overwrites the stored ads.
                    do {
                        //信息有错就结束,而且不保存
                        if (rp.error != 0) {
                            break;
                        }
                        if (TextUtils.isEmpty(rp.content)) {
                            break;
                        }
                        try {
                            JSONObject jo = new JSONObject(rp.content);
							if (jo.has("advert")){
                                // URLs from the previous reply. An ad is queued when its URL is
                                // new, or when the URL is known but its file is missing or
                                // invalid; a known URL with a good file is not downloaded again.
                                List<AdvertInfo> oldAdList = getCachedAds();
                                Set<String> urlSet = new HashSet<String>();
                                if (oldAdList != null && !oldAdList.isEmpty()) {
                                    for (AdvertInfo oldAd : oldAdList) {
                                        urlSet.add(oldAd.getAdvertImgUrl());
                                    }
                                }

                                JSONArray adArray = jo.getJSONArray("advert");
                                List<AdvertInfo> newAdList = new ArrayList<AdvertInfo>();
                                for (int i = 0; i < adArray.length(); i++) {
                                    AdvertInfo ad = new AdvertInfo(adArray.getString(i));
                                    if (!TextUtils.isEmpty(ad.getAdvertImgUrl())) {
                                        if (!urlSet.contains(ad.getAdvertImgUrl())) {
                                            newAdList.add(ad);
                                        } else if (!(isImageCached(ad) || isVideoCached(ad))) {
                                            newAdList.add(ad);
                                        }
                                    }
                                }
                                saveAds(newAdList);
                                urlSet.clear();
							}
                        } catch (JSONException e) {
                            Logger.timeTraceArgs(TAG, e.getMessage());
                        }
                        // Runs after the catch, so the raw content is stored even when parsing
                        // failed or there was no "advert" key; the downloads started above may
                        // still be running at this point.
                        PreferenceStore.putString(context, "startpage_ad", rp.content);
                    } while (false);
                }

                // One background task for each ad; priority 10 moves these threads below the UI
                // thread.
                private void saveAds(final List<AdvertInfo> adList) {
                    for (final AdvertInfo ad : adList) {
                        ThreadUtils.back(new Runnable() {
                            @Override
                            public void run() {
                                android.os.Process.setThreadPriority(10);
                                if (!savingUrls.contains(ad.getAdvertImgUrl())) {
                                    savingUrls.add(ad.getAdvertImgUrl());
                                    try {
                                        long start = System.currentTimeMillis();
                                        Logger.timeTraceArgs(TAG, "save ad image started at:" + start);
                                        File adFile = new File(getAdFilePath(ad));
                                        if (!isInAdDir(adFile)) {
                                            Logger.timeTraceArgs(TAG, "ad file path outside ad dir, skipped");
                                            // The finally block still runs on this return, so the
                                            // URL is released from savingUrls.
                                            return;
                                        }
                                        // An old file is deleted first, so during the download the
                                        // ad is not seen as cached.
                                        if (adFile.exists()) {
                                            adFile.delete();
                                        }
                                        FileUtil.saveUrlToFile(ad.getAdvertImgUrl(), adFile);
                                        long end = System.currentTimeMillis();
                                        Logger.timeTraceArgs(TAG, "save ad image end at:" + end + " used :" + (end - start));
                                    } finally {
                                        savingUrls.remove(ad.getAdvertImgUrl());
                                    }
                                }
                            }
                        });
                    }
                }
            });
            request.send(false);
        }
    }

    /**
     * Returns null when nothing is stored, an empty list when the reply has no "advert" key or the
     * stored text isn't valid JSON, and the ads read so far if an entry fails to parse. Entries
     * without a URL are dropped.
     */
    public List<AdvertInfo> getCachedAds() {
        List<AdvertInfo> adList = null;
        String cachedAd = PreferenceStore.getString(context, "startpage_ad");
        if (!TextUtils.isEmpty(cachedAd)) {
            try {
                adList = new ArrayList<AdvertInfo>();
                JSONObject jo = new JSONObject(cachedAd);
				if (!jo.has("advert")){
					return adList;
				}

                JSONArray adArray = jo.getJSONArray("advert");
                for (int i = 0; i < adArray.length(); i++) {
                    AdvertInfo ad = new AdvertInfo(adArray.getString(i));
                    if (!TextUtils.isEmpty(ad.getAdvertImgUrl())) {
                        adList.add(ad);
                    }
                }

            } catch (JSONException e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            }
        }
        return adList;
    }

    public String getAdDir() {
        return StoragePaths.adDir;
    }

    /**
     * A bundled video always counts as something to show; otherwise only the first cached ad is
     * checked, so a usable second ad does not count.
     */
    public boolean hasAdToShow() {
        boolean hasAd = false;
        if (!AdvertVideoPage.hasBundledVideo(this.context)) {
            List<AdvertInfo> adList = this.getCachedAds();
            if (adList != null && !adList.isEmpty()) {
                AdvertInfo ad = adList.get(0);
                hasAd = this.isImageCached(ad) || this.isVideoCached(ad);
            }
        } else {
            hasAd = true;
        }
        return hasAd;
    }

    /**
     * Order of choice: an image page if the first ad's image is cached, then a video page for that
     * ad, then a video page with no data when a bundled video exists, else null. The image page
     * gets the whole list and the video page only the first ad.
     */
    public LifecycleCallback createAdView() {
        LifecycleCallback advertPage = null;
        Logger.timeTraceInMain();
        boolean canPlayMp4 = AdvertVideoPage.hasBundledVideo(context);
        List<AdvertInfo> adList = getCachedAds();
        AdvertInfo advertNeedShow = null;
        if (null != adList && adList.size() > 0) {
            advertNeedShow = adList.get(0);
        }
        Logger.timeTraceInMain();
        if (isImageCached(advertNeedShow)) {
            Logger.timeTraceInMain();
            AdvertImagePage imagePage = new AdvertImagePage();
            advertPage = imagePage;
            imagePage.setData(adList);
            Logger.timeTraceInMain();
        } else {
            Logger.timeTraceInMain();
            if (isVideoCached(advertNeedShow)) {
                AdvertVideoPage videoPage = new AdvertVideoPage();
                advertPage = videoPage;
                videoPage.setData(advertNeedShow);
            } else {
                Logger.timeTraceInMain();
                if (canPlayMp4) {
                    advertPage = new AdvertVideoPage();
                }
            }
        }
        return advertPage;
    }
}
