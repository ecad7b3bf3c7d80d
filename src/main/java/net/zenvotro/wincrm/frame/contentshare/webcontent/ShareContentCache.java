/*
 * Keeps web packages unpacked under StoragePaths.websDir, one folder per base name, and unpacks a
 * package again only when the folder's files don't match a stored list of the zip's entry names.
 * loadContent makes that check on the caller's thread. It reads the list through readIndex, or
 * builds it from the zip and saves it with saveIndex when none is stored. It then either calls
 * back at once or queues a FileCopyTask on a single background thread, which unzips and then calls
 * back. The list is kept in PreferenceStore as a JSON array of CacheEntry objects, keyed by the
 * package's file path.
 */
package net.zenvotro.wincrm.frame.contentshare.webcontent;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.constant.StoragePaths;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.winbase.util.ZipUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareContentCache {
    private static ShareContentCache INSTANCE = null;
    private Context context = null;
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private ShareContentCache(Context context){
        File cacheDir = new File(StoragePaths.websDir);
        if(!cacheDir.exists()){
            cacheDir.mkdirs();
        }
        // The application context is kept so the singleton does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    private final String TAG = ShareContentCache.class.getSimpleName();

    /**
     * Only the first call's context is used; later arguments are ignored.
     */
    public static synchronized ShareContentCache getInstance(Context context){
        if (INSTANCE == null) {
            INSTANCE = new ShareContentCache(context);
        }
        return INSTANCE;
    }

    /**
     * Returns null for anything ApkInfoUtils doesn't report as a web package; otherwise it returns
     * the package's folder with a trailing separator, whether or not that folder exists yet.
     */
    public String getCachePath(String filePath){
        String path = null;
        if(ApkInfoUtils.TYPE_WEB_PACKAGE == ApkInfoUtils.getFileType(context, filePath)){
            path = new File(StoragePaths.websDir+getBaseName(filePath)).getAbsolutePath();
            if(!path.endsWith(File.separator)){
                path = path + File.separator;
            }
        }
        return path;
    }

    public void submitTask(String downloadUrl, String desDir,
                           Callback pageCacheCallback){
        executor.execute(new FileCopyTask(downloadUrl, desDir, pageCacheCallback));
    }

    /**
     * Files that are not web packages get no callback at all.
     */
    public void loadContent(String filePath, Callback pageCacheCallback){
        boolean isNeedUnZip = true;
        int typeCode = ApkInfoUtils.getFileType(context, filePath);
        if(typeCode == ApkInfoUtils.TYPE_WEB_PACKAGE){
            File cacheDir = new File(StoragePaths.websDir+getBaseName(filePath));
            if(!cacheDir.exists()){//缓存目录不存在
                cacheDir.mkdirs();
            }else{
                // An empty folder, or one that cannot be listed, keeps isNeedUnZip true.
                File[] contents = cacheDir.listFiles();
                if (contents != null && contents.length > 0) {
                    Map<String, Long> indexMap = readIndex(filePath);
                    // With no stored list, the zip's own entry sizes become the list and are saved
                    // under filePath for later calls.
                    if (indexMap == null || indexMap.isEmpty()) {
                        indexMap = ZipUtils.getZipEntrySizes(context, filePath);
                        CacheIndex index = new CacheIndex(indexMap, filePath);
                        saveIndex(index);
                    }
                    // Only names are compared, not sizes, and a file count that differs from the
                    // list keeps isNeedUnZip true. Example: files a, b, c against the list {a, b,
                    // c} empty the map and skip unzipping; files a, b, x leave c behind, so the
                    // package is unzipped.
                    if (contents.length == indexMap.size()) {
                        for (File file : contents) {
                            if (indexMap.containsKey(file.getName())) {
                                // Removing from this map changes no stored state: readIndex
                                // returns a fresh map, and a freshly built map has already been
                                // saved.
                                indexMap.remove(file.getName());
                            }
                        }
                        isNeedUnZip = indexMap.size() == 0 ? false : true;
                    }
                }
            }
            String dirPath = cacheDir.getAbsolutePath();
            dirPath = (dirPath.lastIndexOf(File.separator)+1 == dirPath.length())?
                    dirPath :  dirPath + File.separator;
            // Without unzipping, onSuccess runs synchronously on the caller's thread; otherwise it
            // comes later from the executor thread.
            if(isNeedUnZip){
                submitTask(filePath, dirPath, pageCacheCallback);
            }else{
                if (pageCacheCallback != null) {
                    pageCacheCallback.onSuccess(filePath, dirPath);
                }
            }
        }
    }

    public void saveIndex(CacheIndex index){
        // The key is the package path and the value is the JSON array text, e.g.
        // [{"name":"index.html","size":1024}].
        PreferenceStore.putString(context, index.path, index.entries.toString());
    }

    public String getBaseName(String path){
        // Takes the text after the last slash up to the first dot, so "webs/promo.v1.zip" gives
        // "promo".
        String baseName = path.substring(path.lastIndexOf("/")+1, path.length()).trim();
        if(baseName.contains(".")){
            baseName = baseName.split("\\.")[0];
        }
        return baseName;
    }

    public Map<String, Long> readIndex(String path){
        // Null means nothing is stored for this path; loadContent then rebuilds the list from the
        // zip.
        String content = PreferenceStore.getString(context, path);
        if (content == null) {
            return null;
        } else {
            CacheIndex index = new CacheIndex(content, path);
            return index.toMap();
        }
    }

    /**
     * Unzips unconditionally, then reports onSuccess with the url and dir. Any exception is logged
     * and reported through onError(url), so the error callback receives the url rather than a
     * message.
     */
    private class FileCopyTask implements Runnable{
        private String url;
        private String dir;
        private Callback listener;
        public FileCopyTask(String url, String desDir, Callback listener) {
            this.url = url;
            this.listener = listener;
            this.dir = desDir;
        }

        @Override
        public void run() {
            try {
                String fromFile = ApkInfoUtils.getLocalFilePath(context, url);
                ZipUtils.unzipFile(fromFile, dir);
                if(listener != null){
                    listener.onSuccess(url, dir);
                }
            } catch (Exception e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
                if (listener != null) {
                    listener.onError(url);
                }
            }
        }
    }

    public static interface Callback{
        void onSuccess(String fileName, String baseDir);
        void onError(String exMessage);
    }

    /**
     * An inner class, so each instance is tied to a ShareContentCache; it converts between a
     * name-to-size map and the JSON array that saveIndex stores.
     */
    public class CacheIndex{
        private JSONArray entries;
        private String path;

        public CacheIndex(String index, String path) {
            try {
                // If the text is not a JSON array, the error is logged and both entries and path
                // stay null.
                entries = new JSONArray(index);
                this.path = path;
            } catch (Exception e) {
                Logger.timeTraceArgs(e.getMessage());
            }
        }

        public CacheIndex(Map<String, Long> fileNames, String filePath){
            entries = new JSONArray();
            this.path = filePath;
            if(!fileNames.isEmpty()){
                // The order of entries follows the map's key order.
                for (String name : fileNames.keySet()) {
                    long size = fileNames.get(name);
                    CacheEntry entry = new CacheEntry(name, size);
                    entries.put(entry.getJson());
                }
            }
        }

        /**
         * Rebuilds the map by parsing each entry's JSON through CacheEntry; a duplicate name keeps
         * the last size.
         */
        public Map<String,Long> toMap(){
            Map<String, Long> result = new HashMap<>();
            for (int i=0; i<entries.length(); i++){
                JSONObject o = getEntry(i);
                CacheEntry entry = new CacheEntry(o.toString());
                result.put(entry.getName(), entry.getSize());
            }
            return result;
        }

        public JSONObject getEntry(int i){
            JSONObject entry = null;
            try {
                entry = entries.getJSONObject(i);
            } catch (Exception e) {
                Logger.timeTraceArgs(e.getMessage());
            }
            return entry;
        }
    }

    /**
     * One name and size pair; both constructors log JSON errors instead of throwing them.
     */
    public static class CacheEntry{
        private JSONObject json;
        private String SIZE_KEY = "size";
        private String NAME_KEY = "name";

        private String name;
        private long size;

        CacheEntry(String jsonString){
            try{
                json = new JSONObject(jsonString);
                // A missing "name" leaves name null and size 0; a missing "size" leaves size 0.
                name = json.getString(NAME_KEY);
                size = json.getLong(SIZE_KEY);
            }catch (Exception e1){
                Logger.timeTraceArgs(e1.getMessage());
            }
        }

        CacheEntry(String name, long size){
            this.name = name;
            this.size = size;
            json = new JSONObject();
            try {
                json.put(NAME_KEY, name);
                json.put(SIZE_KEY, size);
            } catch (Exception e) {
                Logger.timeTraceArgs(e.getMessage());
            }
        }

        public String getName() {
            return name;
        }

        public long getSize() {
            return size;
        }

        public JSONObject getJson() {
            return json;
        }
    }

}
