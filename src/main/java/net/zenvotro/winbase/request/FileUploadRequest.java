/*
 * Uploads one crash log. buildBody describes the first CrashEvent in statItems (device, versions,
 * user, project and the log's file name), and getFileBytes reads that log file from disk so that
 * BaseRequest.sendWithBytes sends both together. Only statItems.get(0) is used, so the list must
 * hold at least one CrashEvent before sending. The server reply is not processed.
 */
package net.zenvotro.winbase.request;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.stat.event.CrashEvent;
import net.zenvotro.winbase.util.IoUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUploadRequest extends BaseRequest {

    private String appVersionKey = "appver";

    private String uploadFileKey = "uploadFile";

    private String userIdKey = "userid";

    private String userNameKey = "username";

    private String projectKey = "project";

    public FileUploadRequest(Context context) {
        super(context);
        protocolType = 444;
    }

    /**
     * Returns the text after the last slash, for example crash.txt from /logs/app/crash.txt. A
     * path with no slash is returned whole, since lastIndexOf gives -1, and null gives an empty
     * string.
     */
    public String getFileName(String pathURL){
        if(pathURL == null){
            return "";
        }else {
        	 int index = pathURL.lastIndexOf("/");
        	 return pathURL.substring(index+1,pathURL.length());
        }
    }


    @Override
    public void onResult(int type, ResponseParser response, String message) {

    }

    @Override
    public int getType() {
        return TYPE_DIRECT;
    }

    /**
     * Sizes the array from File.length and loops because read may return fewer bytes than asked;
     * it stops when the array is full or read returns -1. Returns null for a file over
     * Integer.MAX_VALUE bytes, or when opening or reading throws, as with a missing file. If the
     * file shrinks during the read, the short read is logged but the array is still returned, with
     * zeroed trailing bytes.
     */
    public byte[] readFileBytes(String filePathUrl) {
        File file = new File(filePathUrl);
        long length = file.length();
        if (length > Integer.MAX_VALUE) {
            Logger.error(TAG, "file too big...");
            return null;
        }
        byte[] array = null;
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            array = new byte[(int) length];

            int offset = 0;
            int numRead = 0;
            while (offset < array.length
                    && (numRead = inputStream.read(array, offset, array.length - offset)) >= 0) {
                offset += numRead;
            }

            if (offset != array.length) {
                Logger.error(TAG, "Could not completely read file " + file.getName());
            }
        } catch (Exception e) {
            Logger.timeTraceArgs(e.getMessage());
            array = null;
        } finally {
            IoUtils.closeInputStream(inputStream);
        }

        return array;
    }

    @Override
    public String buildBody() {
    	Logger.error("444getRequestInfo", "444getRequestInfo");
        fillDeviceInfo();
        JSONObject body = new JSONObject();
        try {
            CrashEvent statItem = (CrashEvent) statItems.get(0);

            //fill statItem info
            body.put(manufacturerKey, this.manufacturer);
            body.put(phoneTypeKey, this.model);
            body.put(osVersionKey, statItem.getOsVersion());
            body.put(appVersionKey, statItem.getAppVersion());
            body.put(userIdKey, statItem.getUserId());
            body.put(userNameKey, statItem.getUserName());
            body.put(projectKey, statItem.getProject());

            body.put(uploadFileKey, getFileName(statItem.getLogPath()));

        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        Logger.debug(TAG, "this request size is: " + body.toString().getBytes().length + " byte ");
        Logger.debug(TAG, body.toString());
        return body.toString();
    }

    @Override
    public byte[] getFileBytes() {
        // sendWithBytes calls this after buildBody, since Java evaluates arguments left to right.
        // The log path is read again from the first item.
        return readFileBytes(((CrashEvent)statItems.get(0)).getLogPath());

    }
}
