/*
 * Maps an image URL to a local cache file and passes it to ImageFetcher, turning the fetcher's
 * file callback into a decoded-bitmap callback. loadImage returns a bitmap at once if the file is
 * cached, otherwise null, and then calls the callback with success false when the download or the
 * decode fails. It also keeps two static config responses. While a response is not marked
 * successful, each load call starts a network fetch and returns the current, possibly empty,
 * shared instance; the setters store a fresh copy only when it succeeded.
 */
package net.zenvotro.wincrm.frame.ecommerce.seckkill.protol;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.BitmapUtils;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.wincrm.WinCRMApp;

public class ImageLoader {
    private static TicketListResponse config = new TicketListResponse();
    private static AreaResponse itemConfig = new AreaResponse();
    private static final String TAG = ImageLoader.class.getSimpleName();

    public static interface ImageCallback {
        public void onLoaded(boolean isSuccessful, String source, File file, Bitmap image);
    }

    public static Bitmap loadImage(final String url, final ImageCallback callback) {
        // callback may be null; the download still runs and the file is still saved.
        return ImageFetcher.loadBitmap(url, new ImageFetcher.DownloadListener() {

            @Override
            public File resolveLocalFile(String url) {
                return getLocalImageFile(url);
            }

            @Override
            public void onDownloaded(String url, File file) {
                if (file != null) {
                    Bitmap bitmap = BitmapUtils.decodeSampledFile(file, 600, 800);
                    if (callback != null) {
                        callback.onLoaded(bitmap != null, url, file, bitmap);
                    }
                } else {
                    if (callback != null) {
                        callback.onLoaded(false, url, null, null);
                    }
                }
            }
        });
    }

    /**
     * Builds the path from a directory chosen by ApkInfoUtils for the URL's file type, plus the
     * text after the last slash. Example: ".../img/a.jpg" gives file name "a.jpg". Returns null
     * when the URL is null, has no slash, or has no directory for its type.
     */
    public static File getLocalImageFile(String url) {
        if (url == null) {
            Logger.debugObjects(TAG, "url is null to get local image path");
            return null;
        }
        int index = url.lastIndexOf('/');
        if (index < 0 || index >= url.length()) {
            Logger.debugObjects(TAG, "file name extracted from url is null: " + url);
            return null;
        }
        String fileName = url.substring(index + 1);
        String dstPath = ApkInfoUtils
                .toDirPath(ApkInfoUtils
                        .getFileType(WinCRMApp.getAppContext(), Uri.parse(url)));
        if (dstPath == null) {
            Logger.debugObjects(TAG, "download destination path got from url is null: " + url);
            return null;
        }
        return new File(dstPath, fileName);
    }

    /**
     * Until a successful response is stored, every call starts fetchTickets. It also parses the
     * JSON saved locally for the current city code into the shared config, so the caller gets data
     * before the network answers.
     */
    public static TicketListResponse loadConfig(SeckillApi.ResultCallback callback) {
        if (!config.success) {
            SeckillApi.fetchTickets(callback);
            String jsonString = OrderStore.getTicketValue(PreferenceStore.getCityCode());
            System.out.println("652:" + jsonString);
            if (!TextUtils.isEmpty(jsonString)) {
                config.parseResponse(jsonString);
            }
        }
        return config;
    }

    public static void setConfig(TicketListResponse config) {
        // A failed response never replaces the cached one, so an earlier success survives a later
        // failure.
        if (config.success) {
            ImageLoader.config = config;
        }
    }

    public static void setItemConfig(AreaResponse itemConfig) {
        // Needs success and at least one area. areas must not be null here, or size() throws.
        if (itemConfig.success && itemConfig.areas.size() > 0) {
            ImageLoader.itemConfig = itemConfig;
        }
    }

    public static AreaResponse loadItemConfig(SeckillApi.ResultCallback callback) {
        // Unlike loadConfig, there is no local fallback: the caller gets the empty shared instance
        // until setItemConfig stores a result.
        if (!itemConfig.success) {
            SeckillApi.fetchAreas(callback);
        }
        return itemConfig;
    }

}
