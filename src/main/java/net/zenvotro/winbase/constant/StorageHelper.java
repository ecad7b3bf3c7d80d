/*
 * Works out where the app keeps its files: the top-level folder name, the external storage root
 * and the bires folder, plus free-space checks built on StatFs. getExternalStoragePath tries the
 * mounted external storage first, otherwise parses the output of the mount command, and caches its
 * answer in the "external_storage" preferences so the probe runs once. getBiresDir chooses between
 * private app storage and a folder under StoragePaths.appRootDir by comparing twice the APK size
 * with the available storage. getHomeDir, getExternalStoragePath and getBiresDir need
 * AppContext.getContext() to be set, and StoragePaths calls all three while it initialises.
 */
package net.zenvotro.winbase.constant;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.device.DeviceInfo;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.prefs.Preferences;

public class StorageHelper {

	private static final String TAG = StorageHelper.class.getSimpleName();

	//获取顶级目录名
	public static String getHomeDir() {
	    String homeDir = Preferences.getString(AppContext.getContext(), "home_dir");
	    // A saved "home_dir" preference wins. Otherwise the name comes from the package:
	    // "a.b.shop" gives "shop", and a package with no dot keeps "zenvotro".
	    if (TextUtils.isEmpty(homeDir)) {
            homeDir = "zenvotro";
            String packageName = AppContext.getContext().getPackageName();
            // The exact-match test must come first, because that package also contains the
            // searched text and would otherwise fall into the next branch. That branch keeps only
            // the part before the first dot, so "net.zenvotro.wincrm.x" gives "net".
            if (packageName.equalsIgnoreCase("net.zenvotro.wincrm")) {
                homeDir = "wincrm";
            } else if (packageName.contains("net.zenvotro.wincrm")) {
                homeDir = packageName.substring(0, packageName.indexOf("."));
            } else if (packageName.contains(".") && !packageName.endsWith(".")) {
                homeDir = packageName.substring(packageName.lastIndexOf(".") + 1);
            }
        }
	    return homeDir;
	}

	//判断哪个目录下空间大就用哪个
	 public static String choosePathWithMoreSpace(String first, String second) {
		 File firstDir = new File(first);
		 File secondDir = new File(second);
		 String result = first;
		 if(!firstDir.exists()){
			 if(!secondDir.exists()){
				result = null;
			 }else{
				 result = second;
			 }
		 }else if(secondDir.exists()){
				 StatFs stat_first = new StatFs(first);
				 StatFs stat_second = null;
                 try {
                     stat_second = new StatFs(second);
                 }
                 catch (Exception ex) {
                     Logger.timeTraceArgs(TAG, ex.getMessage());
                     return result;
                 }
		         // Each factor is cast to long before multiplying so large volumes do not overflow
		         // int: 3,000,000 blocks of 4096 bytes is about 12.3 billion bytes.
		         long freeSpace_first = (long)stat_first.getAvailableBlocks()*(long)stat_first.getBlockSize();
		         long freeSpace_second = (long)stat_second.getAvailableBlocks()*(long)stat_second.getBlockSize();
		         if(freeSpace_first < freeSpace_second){
		        	 result = second;
		         }else{
		        	 result = first;
		         }
			 }
		 
		 return result;
     }
	 
	 //判断路径下空间是否大于某个值
	 public static boolean hasEnoughSpace(String path, long needSize){
		 boolean result = false;
		 try {
		 File dir = new File(path);
		 if(dir.exists()){
			 StatFs stat_first = new StatFs(path);
	         long freeSpace = (long)stat_first.getAvailableBlocks()*(long)stat_first.getBlockSize();
	         if(needSize < freeSpace){
	        	 result = true;
	         }
		 }
		 } catch(Exception ex){
             Logger.timeTraceArgs(TAG, ex.getMessage());
		 }
		 return result;
	 }
	 
	//获取biresDir可以读写的String
    public static String getBiresDir() {
        String biresDir = "";
        // the app's private dir is used while it can hold twice the APK size
        boolean hasEnoughSpace_internal = true;
        String fileSource = getApkSourceDir();
        File f = new File(fileSource);
        if(f!=null){
            DeviceInfo info = new DeviceInfo(AppContext.getContext());
            // If DeviceInfo reports 70,000,000 for a 40,000,000-byte APK, then 80,000,000 exceeds
            // it and the external folder is used. A missing APK file has length 0, so private
            // storage is chosen.
            if(f.length()*2 > info.getAvailableStorage())
                hasEnoughSpace_internal = false;
            else
                hasEnoughSpace_internal = true;
        }

        if (hasEnoughSpace_internal) {
            biresDir = AppContext.getContext().getDir("bires", 0).getAbsolutePath();
            // The trailing separator matches the StoragePaths directories, so callers can append a
            // file name directly.
            if(!biresDir.endsWith(File.separator)){
            	biresDir = biresDir+File.separator;
            }
        } else {
            // This branch reads StoragePaths.appRootDir, so that field must be assigned before
            // StoragePaths reaches biresDir, which its declaration order ensures.
            biresDir=StoragePaths.appRootDir+"bires"+File.separator;
        }
        return biresDir;
    }

    public static String getExternalStoragePath() {
        SharedPreferences spf = AppContext.getContext().getSharedPreferences("external_storage", Context.MODE_PRIVATE);
        String path = spf.getString("path", null);
        // The path is computed only on the first call; after that the stored value is returned
        // even if the mount state changes.
        if (path == null) {
            if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
                path = Environment.getExternalStorageDirectory().getPath();
            else 
                path = findStoragePathFromMount();

            Logger.debug("StorageManager", "the store directory is: " + path);

            // commit writes synchronously, so the cached path is on disk before the method
            // returns.
            spf.edit().putString("path", path).commit();
        }
        return path;
    }
	
	private static String getApkSourceDir() {
	    ApplicationInfo info = AppContext.getContext().getApplicationInfo();
	    return info != null? info.sourceDir : null;
	}
	
    // 从mount输出中查找外部和内部存储路径
    private static String findStoragePathFromMount() {
        String internalPath = null;
        String extPath = null;
        String line = null;
        Runtime runtime = Runtime.getRuntime();
        try {
            Process process = runtime.exec("mount");
            InputStream is = process.getInputStream();
            InputStreamReader ir = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(ir);

            // Later matching lines overwrite earlier ones, so the last fat or sdcardfs line and
            // the last fuse line win. The mount point is the second space-separated column, e.g.
            // "dev /storage/ext vfat rw" yields "/storage/ext".
            while ((line = br.readLine()) != null) {
                if (line.contains("secure")) {
                    continue;
                }
                if (line.contains("asec")) {
                    continue;
                }
                // A line containing dmask is not taken as external, but it can still become the
                // internal candidate if it mentions fuse.
                if ((line.contains("fat") || line.contains("sdcardfs")) && !line.contains("dmask")) {
                    String columns[] = line.split(" ");
                    if (columns != null && columns.length > 1) {
                        extPath = columns[1];
                        System.out.println("this " + columns[1] + " is external storage.");
                    }
                    continue;
                }
                if (line.contains("fuse")) {
                    String columns[] = line.split(" ");
                    if (columns != null && columns.length > 1) {
                        internalPath = columns[1];
                        System.out.println("this " + columns[1] + " is internal storage.");
                    }
                }
            }

        } catch (IOException e) {
            // If exec or reading fails, whatever was found before the failure is still used below.
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        String storagePath;
        // When there is an external candidate, the standard external directory is used for a
        // missing internal one, and the roomier of the two wins. choosePathWithMoreSpace gives
        // null if neither exists.
        if (extPath != null) {
            if(internalPath == null){
                internalPath = Environment.getExternalStorageDirectory().getPath();
            }
            storagePath = choosePathWithMoreSpace(extPath, internalPath);
        } else {
            storagePath = Environment.getExternalStorageDirectory().getPath();
        }
        return storagePath;
    }
    
	 
}
