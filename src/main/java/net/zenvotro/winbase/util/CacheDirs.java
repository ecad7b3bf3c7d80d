/*
 * Creates the app's storage directories named in StoragePaths and empties directory trees.
 * createCacheDirs is synchronized so that concurrent callers do not race on mkdirs. It drops a
 * .nomedia marker only into directories it has just made, so a directory that already existed is
 * left as it is, even if it has no marker. The two delete methods walk a tree depth first and
 * remove only regular files.
 */
package net.zenvotro.winbase.util;

import java.io.File;
import java.io.IOException;

import net.zenvotro.winbase.constant.StoragePaths;
import net.zenvotro.winbase.log.Logger;

public class CacheDirs {

    private static final String TAG = CacheDirs.class.getSimpleName();

    public static synchronized void createCacheDirs() {
        String[] dirs = new String[] {
                StoragePaths.appRootDir,
                StoragePaths.imagesDir,
                StoragePaths.videosDir,
                StoragePaths.filesDir,
                StoragePaths.audiosDir,
                StoragePaths.appsDir,
                StoragePaths.thumbsDir,
                StoragePaths.biresDir,
                StoragePaths.biresTmpDir,
                StoragePaths.websDir,
                StoragePaths.growthLogDir,
                StoragePaths.adDir,
                StoragePaths.logsDir
        };

        for (String cdir : dirs) {
            File dir = new File(cdir);
            // The marker step runs only when this call made the directory. When mkdirs returns
            // false, whether because it failed or because the directory appeared in the meantime,
            // the marker is skipped without any report.
            if (!dir.exists() && dir.mkdirs()) {
                dir.setLastModified(System.currentTimeMillis());

                // 保证在图库中不可见
                File nomedia = new File(cdir + ".nomedia");
                // cdir is joined to ".nomedia" with no separator, so each StoragePaths entry must
                // end with one for the marker to land inside its directory.
                if (!nomedia.exists()) {
                    try {
                        if (nomedia.createNewFile()) {
                            nomedia.setLastModified(System.currentTimeMillis());
                        }
                    } catch (IOException e) {
                        // A failed marker is only logged, and the directory stays in place.
                        Logger.timeTraceArgs(TAG, e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Deletes every file under f, recursing into subdirectories, but keeps f and all of its
     * subdirectories, so a tree ends up as empty folders. A null, missing or non-directory
     * argument does nothing.
     */
    public static void deleteFolder(File f) {

        if (f != null && f.exists() && f.isDirectory()) {
            File flist[] = f.listFiles();
            // listFiles returns null on an I/O error or when access is denied, and in that case
            // nothing is deleted.
            if (flist == null) {
                return ;
            }

            for (File ff:flist) {
                if (ff.isDirectory()) {
                    deleteFolder(ff);
                }else if (ff.isFile()) {
                    ff.delete();
                }
            }
        }
    }

    /**
     * Does the same traversal as deleteFolder, but starts from a path string and recurses by
     * absolute path. Files are removed and folders are kept.
     */
    public static void deleteFolderByPath(String path) {
        File f = new File(path);
        if (f != null && f.exists() && f.isDirectory()) {
            File flist[] = f.listFiles();
            if (flist == null) {
                return ;
            }

            for (File ff:flist) {
                if (ff.isFile()) {
                    ff.delete();
                }else if (ff.isDirectory()) {
                    deleteFolderByPath(ff.getAbsolutePath());
                }
            }
        }
    }
}
