/*
 * Unpacks .zpt page packages into one folder per package under CACHE_DIR, parses each folder's
 * pageindex.txt into a PageIndex, and reports back through PageCacheListener. loadPages decides on
 * the caller's thread whether the archive must be unpacked again. It then queues a DownloadTask on
 * a single background thread, so tasks run one at a time in submission order and listener
 * callbacks arrive on that thread. Parsed indexes are kept in the static pageIndexes map keyed by
 * base name: loadPages reads it to decide on unpacking, and DownloadTask fills it.
 */
package net.zenvotro.wincrm.frame.contentshare.pagecache;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.constant.StoragePaths;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.ZipUtils;
import net.zenvotro.wincrm.frame.contentshare.pagecache.model.PageIndex;

import org.json.JSONException;
import org.json.JSONObject;

public class PageCacheManager {
    private static final  String TAG = PageCacheManager.class.getSimpleName();

    /**
     * Created lazily by getInstance; every caller shares this instance and its executor.
     */
    private static PageCacheManager INSTANCE = null;

    public static final String CACHE_DIR = StoragePaths.websDir;
    /**
     * Static, so entries outlive the instance. It is written on the executor thread and read by
     * loadPages on the calling thread, and its keys are base names from getBaseName.
     */
    private static Map<String, PageIndex> pageIndexes = new HashMap<>();

    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Taken from AppContext rather than from the getInstance argument; DownloadTask uses it to
     * resolve the local archive path.
     */
    private Context context = AppContext.getContext();

    private PageCacheManager(Context context){
        File cacheDir = new File(CACHE_DIR);
        if(!cacheDir.exists()){
            cacheDir.mkdirs();
        }
    }
    /**
     * Only the first call constructs the instance, which creates CACHE_DIR if it is absent; later
     * calls return it unchanged whatever context they pass.
     */
    public static synchronized PageCacheManager getInstance(Context context){
        if (INSTANCE == null) {
            INSTANCE = new PageCacheManager(context);
        }
        return INSTANCE;
    }

    /**
     * 是否含有页面索引
     */
    private boolean containsIndexFile(String[] fileNames){
        // A null listing, as File.list gives for a directory it cannot read, counts as having no
        // index.
        if (fileNames != null) {
            for (String fileName : fileNames) {
                if("pageindex.txt".equals(fileName)){
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    private int getTypeCode(String path){
        // 0 for .zpt packages, 9 otherwise
        int N=0, Y=9;
        // Takes the text after the last dot; a path with no dot keeps the whole path, so only its
        // ending decides. Example: "books/Intro.ZPT" gives "zpt" and code 0.
        String fileType = path.substring(path.lastIndexOf(".")+1, path.length()).trim().toLowerCase();
        return fileType .endsWith("zpt") ? N : Y;
    }

    private String getBaseName(String path){
        // Example: "books/intro.v2.zpt" gives "intro.v2.zpt" after the last slash, then the part
        // before the first dot, "intro".
        String baseName = path.substring(path.lastIndexOf("/")+1, path.length()).trim();
        if(baseName.contains(".")){
            baseName = baseName.split("\\.")[0];
        }
        return baseName;
    }

    /**
     * 读取页面索引。
     */
    private PageIndex parsePageIndex(String filePath) throws IOException,JSONException {
        BufferedReader reader = new BufferedReader(new FileReader(filePath));
        StringBuilder builder = new StringBuilder();
        String line = null;
        // Lines are joined without separators, so the JSON must not depend on line breaks.
        while((line = reader.readLine()) != null){
            builder.append(line);
        }

        String exText = builder.toString();
        reader.close();
        if (!TextUtils.isEmpty(exText)) {
            // Skips anything before the first brace; text with no brace makes substring throw, and
            // DownloadTask reports that through onError.
            String exJson = exText.substring(exText.indexOf("{"));
            JSONObject o = new JSONObject(exJson);

            String type = null;
            if(o.has("type")){
                type = o.getString("type");
            }

            String pages = null;
            if(o.has("pages")){
                pages = o.getString("pages");
            }

            // Returns null when "pages" is absent or the file is empty. With "pages" present but
            // "type" missing, PageIndex's Integer.parseInt throws.
            return pages != null? new PageIndex(type, pages) : null;
        }
        return null;
    }

    /**
     * Built the same way as the folder loadPages unpacks into, but without a trailing separator.
     */
    public String getCachePath(String filePath){
        return CACHE_DIR+getBaseName(filePath);
    }

    public void submitTask(String downloadUrl, String desDir,
                           PageCacheListener pageCacheCallback, boolean isNeedUnZip){
        executor.execute(new DownloadTask(downloadUrl, desDir, pageCacheCallback, isNeedUnZip));
    }

    /**
     * Only type code 0 is handled; any other path queues nothing and no listener is called.
     */
    public void loadPages(String filePath, PageCacheListener pageCacheCallback){
        boolean isNeedUnZip = true;
        int typeCode = getTypeCode(filePath);
        switch (typeCode){
            case 0:
                // CACHE_DIR and the base name are joined directly, so any separator between them
                // must come from CACHE_DIR.
                File decoderDir = new File(CACHE_DIR+getBaseName(filePath));
                if(!decoderDir.exists()){//缓存目录不存在
                    decoderDir.mkdirs();
                }else{
                    if (decoderDir.list() == null) {
                        isNeedUnZip = true;
                    }else{
                        // An existing folder is unpacked again when it holds no pageindex.txt.
                        isNeedUnZip = !containsIndexFile(decoderDir.list());
                    }

                    String baseName = getBaseName(filePath);
                    // Even with an index file on disk, unpacking is forced when no parsed index
                    // with at least one page item is cached for this base name, for example once a
                    // new process starts with an empty static map.
                    if(pageIndexes.get(baseName) != null && pageIndexes.get(baseName).getPageItems().size() != 0){
                    }else{
                        isNeedUnZip = true;
                    }
                }
                String dirPath = decoderDir.getAbsolutePath();
                // Ensures a trailing separator so DownloadTask can append "pageindex.txt"
                // directly.
                dirPath = (dirPath.lastIndexOf(File.separator)+1 == dirPath.length())?
                        dirPath :  dirPath + File.separator;
                submitTask(filePath, dirPath, pageCacheCallback, isNeedUnZip);
                break;
        }
    }

    private class DownloadTask implements Runnable{
        private String url;
        private String dir;
        private PageCacheListener listener;
        private boolean  isNeedUnzip;
        public DownloadTask(String url, String desDir,
                            PageCacheListener listener, boolean isNeedUnZip) {
            this.url = url;
            this.listener = listener;
            this.dir = desDir;
            this.isNeedUnzip = isNeedUnZip;
        }

        @Override
        public void run() {
            try {
                if(isNeedUnzip){
                    String fromFile = ApkInfoUtils.getLocalFilePath(context, url);
                    ZipUtils.unzipFile(fromFile, dir);
                }

                // Parsed on every run, whether or not the archive was unpacked.
                PageIndex o = parsePageIndex(dir+"pageindex.txt");

                String baseName = getBaseName(url);
                // The first index stored for a base name is kept; later loads pass the fresh index
                // to the listener but do not replace the cached one. A null result is stored too,
                // and the next loadPages then forces unpacking.
                if(!pageIndexes.containsKey(baseName)){
                    pageIndexes.put(baseName, o);
                }
                if(listener != null){
                    listener.onLoaded(baseName, dir, o);
                }
            } catch (Exception e) {
                // Any failure, such as a missing archive, an I/O error or bad JSON, ends here;
                // onError receives the url rather than an error message.
                Logger.timeTraceArgs(TAG, e.getMessage());
                if (listener != null) {
                    listener.onError(url);
                }
            }
        }
    }

    /**
     * Both callbacks are made on the executor thread, not the main thread.
     */
    public static interface PageCacheListener{
        void onLoaded(String fileName, String baseDir, PageIndex pageIndex);
        void onError(String exMessage);
    }
}
