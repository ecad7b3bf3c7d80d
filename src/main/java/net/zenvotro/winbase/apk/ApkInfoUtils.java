package net.zenvotro.winbase.apk;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.zenvotro.winbase.constant.StoragePaths;
import net.zenvotro.winbase.device.AppInfo;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.FileUtil;
import net.zenvotro.winbase.util.IoUtils;

/**
 * What a downloaded or stored file is and what to do with it: its type code, its folder, the key
 * of its url, opening, installing, copying and reading it.
 */
public class ApkInfoUtils {

    private static final String TAG = ApkInfoUtils.class.getSimpleName();

    /** Type codes of getFileType. */
    public static final int TYPE_APK = 0;
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_AUDIO = 2;
    public static final int TYPE_IMAGE = 3;
    public static final int TYPE_TEXT = 4;
    public static final int TYPE_WORD = 5;
    public static final int TYPE_EXCEL = 6;
    public static final int TYPE_PPT = 7;
    public static final int TYPE_HTML = 8;
    public static final int TYPE_PDF = 9;
    public static final int TYPE_PATCH = 10;
    /** A content package that is unzipped before use. */
    public static final int TYPE_PACKAGE = 11;
    /** A web page package, unzipped into StoragePaths.websDir and shown in a web view. */
    public static final int TYPE_WEB_PACKAGE = 12;
    public static final int TYPE_OTHER = 99;

    private static final String ASSETS_PREFIX = "assets://";

    private static final List<String> VIDEO_EXTS = Arrays.asList("mp4", "3gp", "avi", "mkv", "mov", "wmv", "flv", "rmvb", "m4v");
    private static final List<String> AUDIO_EXTS = Arrays.asList("mp3", "wav", "amr", "aac", "ogg", "wma", "m4a", "mid");
    private static final List<String> IMAGE_EXTS = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");

    /**
     * The type code of a file by the extension of its path or url (the query is ignored).
     */
    public static int getFileType(Context context, String path) {
        if (path == null) {
            return TYPE_OTHER;
        }
        String name = path;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        String ext = FileUtil.getFileExtension(FileUtil.getFileName(name));
        if ("apk".equals(ext)) {
            return TYPE_APK;
        } else if ("patch".equals(ext)) {
            return TYPE_PATCH;
        } else if (VIDEO_EXTS.contains(ext)) {
            return TYPE_VIDEO;
        } else if (AUDIO_EXTS.contains(ext)) {
            return TYPE_AUDIO;
        } else if (IMAGE_EXTS.contains(ext)) {
            return TYPE_IMAGE;
        } else if ("txt".equals(ext)) {
            return TYPE_TEXT;
        } else if ("doc".equals(ext) || "docx".equals(ext)) {
            return TYPE_WORD;
        } else if ("xls".equals(ext) || "xlsx".equals(ext)) {
            return TYPE_EXCEL;
        } else if ("ppt".equals(ext) || "pptx".equals(ext)) {
            return TYPE_PPT;
        } else if ("htm".equals(ext) || "html".equals(ext)) {
            return TYPE_HTML;
        } else if ("pdf".equals(ext)) {
            return TYPE_PDF;
        } else if ("pkg".equals(ext)) {
            return TYPE_PACKAGE;
        } else if ("zip".equals(ext)) {
            return TYPE_WEB_PACKAGE;
        }
        return TYPE_OTHER;
    }

    public static int getFileType(Context context, Uri uri) {
        return getFileType(context, uri == null ? null : uri.getPath());
    }

    /**
     * The folder that files of a type are stored in, ending with a separator.
     */
    public static String toDirPath(int fileType) {
        switch (fileType) {
            case TYPE_APK:
            case TYPE_PATCH:
                return StoragePaths.appsDir;
            case TYPE_VIDEO:
                return StoragePaths.videosDir;
            case TYPE_AUDIO:
                return StoragePaths.audiosDir;
            case TYPE_IMAGE:
                return StoragePaths.imagesDir;
            default:
                return StoragePaths.filesDir;
        }
    }

    /**
     * The key of a url in caches and view tags: the hex MD5 of the url ("" for null).
     */
    public static String toKey(String url) {
        if (url == null) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(url.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
            return String.valueOf(url.hashCode());
        }
    }

    /**
     * The path without its extension: "/a/b/app.patch" gives "/a/b/app".
     */
    public static String getBaseName(String path) {
        int dot = path.lastIndexOf('.');
        int slash = path.lastIndexOf('/');
        return dot > slash ? path.substring(0, dot) : path;
    }

    /**
     * The name inside the assets of an "assets://" url ("assets://bizres/a.png" gives
     * "bizres/a.png"); other text is returned as it is.
     */
    public static String toAssetsName(String url) {
        if (url != null && url.startsWith(ASSETS_PREFIX)) {
            return url.substring(ASSETS_PREFIX.length());
        }
        return url;
    }

    /**
     * The local file path of a file:// or content:// uri or of a plain path.
     */
    public static String getLocalFilePath(Context context, String url) {
        if (url == null) {
            return null;
        }
        Uri uri = Uri.parse(url);
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            } catch (Exception e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            } finally {
                IoUtils.closeCursor(cursor);
            }
            return null;
        }
        return url;
    }

    /**
     * A stream on an "assets://" url, a content:// uri or a file path; null when it can't be opened.
     */
    public static InputStream openInputStream(Context context, String path) {
        if (path == null) {
            return null;
        }
        try {
            if (path.startsWith(ASSETS_PREFIX)) {
                return context.getAssets().open(toAssetsName(path));
            }
            if (path.startsWith(ContentResolver.SCHEME_CONTENT + ":")) {
                return context.getContentResolver().openInputStream(Uri.parse(path));
            }
            if (path.startsWith(ContentResolver.SCHEME_FILE + ":")) {
                path = Uri.parse(path).getPath();
            }
            return new FileInputStream(path);
        } catch (IOException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
            return null;
        }
    }

    /**
     * The size in bytes of the file behind a path (as openInputStream reads it), 0 when unknown.
     */
    public static long getFileSize(Context context, String path) {
        if (path != null && !path.contains("://")) {
            return new File(path).length();
        }
        InputStream in = openInputStream(context, path);
        long size = 0;
        if (in != null) {
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    size += n;
                }
            } catch (IOException e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            } finally {
                IoUtils.closeInputStream(in);
            }
        }
        return size;
    }

    /**
     * A file that exists and holds data.
     */
    public static boolean isValidFile(String path) {
        File file = new File(path);
        return file.isFile() && file.length() > 0;
    }

    public static boolean ensureDirExists(String dir) {
        File file = new File(dir);
        return file.isDirectory() || file.mkdirs();
    }

    /**
     * Makes an empty file at path (and its folders) when there is none.
     */
    public static boolean createFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            return true;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try {
            return file.createNewFile();
        } catch (IOException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
            return false;
        }
    }

    /**
     * Copies an asset (a name inside the assets, or an "assets://" url) to destPath. Returns the
     * number of bytes copied, 0 on failure.
     */
    public static int copyAssetFile(Context context, String assetPath, String destPath) {
        InputStream in = null;
        try {
            in = context.getAssets().open(toAssetsName(assetPath));
            return writeToFile(in, new File(destPath));
        } catch (IOException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
            return 0;
        } finally {
            IoUtils.closeInputStream(in);
        }
    }

    /**
     * Copies the file behind a path (an "assets://" url, a content:// uri or a file path, as
     * openInputStream reads it) to destPath. Returns the number of bytes copied, 0 on failure.
     */
    public static int downloadTo(Context context, String path, String destPath) {
        InputStream in = openInputStream(context, path);
        if (in == null) {
            return 0;
        }
        try {
            return writeToFile(in, new File(destPath));
        } catch (IOException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
            return 0;
        } finally {
            IoUtils.closeInputStream(in);
        }
    }

    /**
     * Copies every file under srcDir into destDir, keeping the folder structure.
     */
    public static void copyFolder(Context context, String srcDir, String destDir) {
        File src = new File(srcDir);
        File[] files = src.listFiles();
        if (files == null) {
            return;
        }
        File dest = new File(destDir);
        dest.mkdirs();
        for (File file : files) {
            File target = new File(dest, file.getName());
            if (file.isDirectory()) {
                copyFolder(context, file.getAbsolutePath(), target.getAbsolutePath());
            } else {
                FileUtil.copyFile(file, target);
            }
        }
    }

    /**
     * "1.5 MB", "800 KB", "12 B".
     */
    public static String formatSize(long bytes) {
        if (bytes >= 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.1f GB", bytes / (1024f * 1024 * 1024));
        } else if (bytes >= 1024L * 1024) {
            return String.format(Locale.US, "%.1f MB", bytes / (1024f * 1024));
        } else if (bytes >= 1024L) {
            return String.format(Locale.US, "%d KB", bytes / 1024);
        }
        return bytes + " B";
    }

    /**
     * The package of an apk file: title is its package name, name the given name, icon its icon.
     * Null when the file is no readable apk.
     */
    public static AppInfo parseApkInfo(Context context, File apkFile, String name) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
        if (info == null) {
            return null;
        }
        AppInfo appInfo = new AppInfo();
        appInfo.setTitle(info.packageName);
        appInfo.setName(name);
        ApplicationInfo ai = info.applicationInfo;
        if (ai != null) {
            ai.sourceDir = apkFile.getAbsolutePath();
            ai.publicSourceDir = apkFile.getAbsolutePath();
            appInfo.setIcon(ai.loadIcon(pm));
        }
        return appInfo;
    }

    /**
     * An intent that shows the file in the app that handles its type; for an apk, the installer.
     */
    public static Intent getInstallIntent(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(new File(path)), getMimeType(context, path));
        return intent;
    }

    public static void openFile(Context context, String path) {
        try {
            context.startActivity(getInstallIntent(context, path));
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }

    public static void openFile(Context context, File file) {
        openFile(context, file.getAbsolutePath());
    }

    public static void openFileForResult(Activity activity, int requestCode, String path, String title) {
        Intent intent = getInstallIntent(activity, path);
        intent.setFlags(0);
        intent.putExtra(Intent.EXTRA_TITLE, title);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }

    /**
     * Writes a video's thumbnail to StoragePaths.thumbsDir as "<file name>.jpg". index is the
     * position of the item the thumbnail is made for; it does not change the file.
     */
    public static void createVideoThumbnail(File videoFile, int index) {
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoFile.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
        if (bitmap == null) {
            return;
        }
        OutputStream out = null;
        try {
            File thumb = new File(StoragePaths.thumbsDir + videoFile.getName() + ".jpg");
            ensureDirExists(StoragePaths.thumbsDir);
            out = new FileOutputStream(thumb);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } finally {
            IoUtils.closeOutputStream(out);
        }
    }

    /**
     * Decodes every image in an assets folder, in name order.
     */
    public static List<Bitmap> loadBitmaps(Context context, String assetDir) throws IOException {
        List<Bitmap> bitmaps = new ArrayList<Bitmap>();
        String[] names = context.getAssets().list(assetDir);
        if (names == null) {
            return bitmaps;
        }
        Arrays.sort(names);
        for (String name : names) {
            InputStream in = context.getAssets().open(assetDir + File.separator + name);
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap != null) {
                    bitmaps.add(bitmap);
                }
            } finally {
                IoUtils.closeInputStream(in);
            }
        }
        return bitmaps;
    }

    private static String getMimeType(Context context, String path) {
        switch (getFileType(context, path)) {
            case TYPE_APK:
                return "application/vnd.android.package-archive";
            case TYPE_VIDEO:
                return "video/*";
            case TYPE_AUDIO:
                return "audio/*";
            case TYPE_IMAGE:
                return "image/*";
            case TYPE_TEXT:
                return "text/plain";
            case TYPE_WORD:
                return "application/msword";
            case TYPE_EXCEL:
                return "application/vnd.ms-excel";
            case TYPE_PPT:
                return "application/vnd.ms-powerpoint";
            case TYPE_HTML:
                return "text/html";
            case TYPE_PDF:
                return "application/pdf";
            case TYPE_PACKAGE:
            case TYPE_WEB_PACKAGE:
                return "application/zip";
            default:
                return "*/*";
        }
    }

    private static int writeToFile(InputStream in, File dest) throws IOException {
        File parent = dest.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream out = new FileOutputStream(dest);
        int total = 0;
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                total += n;
            }
        } finally {
            IoUtils.closeOutputStream(out);
        }
        return total;
    }
}
