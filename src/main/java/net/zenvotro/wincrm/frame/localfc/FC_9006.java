/*
 * Cache-clearing handler. It deletes the app cache directory, the apps, files and logs folders
 * under StoragePaths and the log.txt file in the app root. It then prunes the package's app_bires
 * directory, deleting each entry whose file name ContentDao does not report as contained content.
 * It returns true regardless of what the deletions achieve.
 */
package net.zenvotro.wincrm.frame.localfc;

import android.app.Activity;

import java.io.File;

import net.zenvotro.component.libadapter.winlocalfc.WinLocalFCHelper.LocalFcHandler;
import net.zenvotro.component.resmgr.store.ContentDao;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.winbase.constant.StoragePaths;
import net.zenvotro.winbase.localfc.LocalFCBase;
import net.zenvotro.winbase.util.CacheDirLocator;
import net.zenvotro.winbase.util.CacheDirs;
import net.zenvotro.winbase.util.FileUtil;

/**
 * 清除缓存
 * 
 *
 */
public class FC_9006 extends LocalFCBase implements LocalFcHandler {

    @Override
    public boolean execute(Activity activity, TreeItem treeItem) {
        File cacheDir = CacheDirLocator.getCacheDirectory(activity);
        CacheDirs.deleteFolder(cacheDir);

        CacheDirs.deleteFolderByPath(StoragePaths.appsDir);
        CacheDirs.deleteFolderByPath(StoragePaths.filesDir);
        CacheDirs.deleteFolderByPath(StoragePaths.logsDir);

        FileUtil.deleteFile(StoragePaths.appRootDir + "log.txt");
        
        String packageDirPath = "data/data/" + activity.getPackageName().toString();
        
        File srcfiles = new File(packageDirPath + "/app_bires");
        // listFiles returns null when the directory is missing or cannot be read, and the null
        // check below then skips the pruning.
        File[] files = srcfiles.listFiles();
        
        // 只保留仍被内容库引用的资源文件
        if (files != null) {
        	for (File f : files) {
        		// A new ContentDao is created for each file in the loop.
        		ContentDao dao = new ContentDao();
        		String name = f.getName();
        		if (!dao.containsContent(name)) {
        			f.delete();
        		}
        	}
        }
        
        return true;
    }
}
