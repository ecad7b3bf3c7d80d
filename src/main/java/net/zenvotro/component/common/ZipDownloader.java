/*
 * Downloads single files over HTTP into a directory, and packs the store picture directory into a
 * timestamp-named zip under the app files directory. The zip name and package are kept in static
 * fields, so deleteZipFile removes the archive from the latest packDownloadedZip call.
 * downloadFile skips files already present, opens a GET stream with openStream and passes it to
 * FileUtil for writing.
 */
package net.zenvotro.component.common;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import net.zenvotro.component.ComponentConstants;
import net.zenvotro.component.protocol.datamodle.ZipPackage;
import net.zenvotro.winbase.constant.StoragePaths;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.FileUtil;
import net.zenvotro.winbase.util.ZipUtils;

public class ZipDownloader {
    
    private URL url = null; 
    FileUtil fileHelper = new FileUtil();
    private static String zipName;
    private static ZipPackage zipTool;
    

    /**
     * 压缩打包
     */
    public static ZipPackage packDownloadedZip() {

        // Each call replaces the static package and name, so an archive made by an earlier call
        // can no longer be removed through deleteZipFile.
        zipTool = new ZipPackage();
        zipName = System.currentTimeMillis() + ".zip";
        File zipFile = new File(StoragePaths.filesDir, zipName);
        zipTool.setFilePath(zipFile.getAbsolutePath());

        File storepicFile = new File(ComponentConstants.storepicDir);
        try {
            // A zipping failure is only logged; the package is still returned with its path set,
            // whether or not the file was written.
            ZipUtils.zipFiles(zipFile, null, storepicFile);
        } catch (Exception e) {

            Logger.timeTraceError(e);
        }

        return zipTool;
    }

    /**
     * 删除压缩包
     */
    public static void deleteZipFile() {
        // Uses the name from the most recent packDownloadedZip call; File.delete returns false
        // without throwing when the file is absent.
        File zipFile = new File(StoragePaths.filesDir, zipName);
        if (zipFile != null) {
            zipFile.delete();
        }
    }
    
    /**
     * Returns 1 if the file already exists, -1 if writing returned null or after an exception
     * (such as an unreachable server), and 0 otherwise. Dir must end with a separator because it
     * is joined directly to fileName.
     */
    public int downloadFile(String strurl, String Dir, String fileName) {

        if (fileHelper.hasFile(Dir + fileName)) {
            return 1;
        }
        try {
            InputStream responses;
            File resultFile;
            // openStream returns null for a non-200 response or a malformed URL. That null stream
            // still goes to writeStreamToFile, whose result decides between -1 and 0.
            responses = openStream(strurl);
            resultFile = fileHelper.writeStreamToFile(Dir, fileName,
                    responses);
            if (null == resultFile) {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }
    
    public  InputStream openStream(String url) throws IOException {
        InputStream is = null;
        try {
            this.url = new URL(url);
            HttpURLConnection urlConnect = null;

            InputStream inputStream = null;
            int responseCode = -1;

            urlConnect = (HttpURLConnection) this.url.openConnection();
            urlConnect.setRequestMethod("GET");
            urlConnect.setDoInput(true);
            urlConnect.setDoOutput(false);
            urlConnect.setUseCaches(false);
            // Connecting and reading each time out after 5000 ms with an IOException, which
            // downloadFile turns into -1.
            urlConnect.setConnectTimeout(5 * 1000);
            urlConnect.setReadTimeout(5 * 1000);
            urlConnect.connect();
            responseCode = urlConnect.getResponseCode();
            // Only status 200 yields a stream; any other code makes the method return null.
            if (responseCode == 200) {
                inputStream = urlConnect.getInputStream();
                is = inputStream;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return is;
    }    
    
    
}
