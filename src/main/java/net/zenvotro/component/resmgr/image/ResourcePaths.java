/*
 * Maps remote resource URLs to local file paths and picks a resource URL out of a tree item's
 * config or action. Both local paths use only the last path segment of the URL. findLocalFile
 * tries the assets image directory first and the download directory second.
 */
package net.zenvotro.component.resmgr.image;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

import net.zenvotro.component.resmgr.tree.MenuItem2;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.constant.StoragePaths;

public class ResourcePaths {

    public enum ResourceType {
        notype,
        res,
        ressub,
        show,
        show2,
        all,
        action_normal,
        action_pressed
    }

    /**
     * Local path where a downloaded resource is stored.
     */
    public static String getDownloadPath(String remoteUrl) {
        // For example, a URL ending in /img/a.png gives StoragePaths.biresDir followed by a.png. A
        // URL whose segment is rejected gives null.
        String lastPathSegment = getFileNameSegment(remoteUrl);
        return (lastPathSegment == null) ? null : StoragePaths.biresDir + lastPathSegment;
    }

    private static String getFileNameSegment(String remoteUrl) {
        String segment = Uri.parse(remoteUrl).getLastPathSegment();
        // Rejecting separators and the . and .. segments keeps the result a plain file name inside
        // the target directory.
        if (segment == null || segment.indexOf('/') >= 0 || segment.indexOf('\\') >= 0
                || ".".equals(segment) || "..".equals(segment)) {
            return null;
        }
        return segment;
    }

    public static String getUrlByType(TreeItem item, ResourceType type) {
        if (item == null)
            return null;
        String result = null;
        // notype and all fall to default and give null. The action types give null when the item
        // has no action.
        switch (type) {
        case res:
            result = item.getConfig().getRes();
            break;
        case ressub:
            result = item.getConfig().getResSub();
            break;
        case show:
            result = item.getConfig().getShow();
            break;
        case show2:
            result = item.getConfig().getShow2();
            break;
        case action_normal: {
            MenuItem2 action = item.getAction();
            if (action != null)
                result = action.getNormalIcon();
            break;
        }
        case action_pressed: {
            MenuItem2 action = item.getAction();
            if (action != null)
                result = action.getPressedIcon();
            break;
        }
        default:
            break;
        }
        return result;
    }

    public static String findLocalFile(String url) {
        String taskPath = getCachePath(url);
        // The cached copy is used only if its size is above zero. The downloaded file is accepted
        // whenever it exists.
        if (ApkInfoUtils.getFileSize(AppContext.getContext(), taskPath) > 0) {
            return taskPath;
        }
        String downloadPath = getDownloadPath(url);
        if (TextUtils.isEmpty(downloadPath)) {
            return null;
        }
        File f = new File(downloadPath);
        if (f.exists()) {
            return f.getAbsolutePath();
        } else {
            return null;
        }
    }

    /**
     * Uses the same segment rule as getDownloadPath, but under StoragePaths.assetsImageDir.
     */
    private static String getCachePath(String remoteUrl) {
        String lastPathSegment = getFileNameSegment(remoteUrl);
        return (lastPathSegment == null) ? null : StoragePaths.assetsImageDir + lastPathSegment;
    }

}
