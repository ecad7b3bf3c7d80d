/*
 * Uploads a record under protocol type 441 with an optional attached file. buildBody maps
 * ProductSpec fields, plus the user and mobile number, into JSON. sendForced reads the file at the
 * product's image path into bytes and sends them alongside that body. On a zero response error,
 * onResult keeps the "id" from the response content, and getRecordId returns it.
 */
package net.zenvotro.component.protocol.award;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;

import net.zenvotro.component.protocol.datamodle.ProductSpec;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.util.IoUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordUpload extends BaseRequest {
    private ProductSpec product;
    
    private String user;
    private String mobile;
    
    private String recordId;

    public RecordUpload(Context context, String user, String mobile, ProductSpec product) {
        super(context);

        this.product = product;
        this.user = user;
        this.mobile = mobile;
        
        this.protocolType = 441;
    }

    /**
     * Reads a whole file into one array, returning null when the file is longer than
     * Integer.MAX_VALUE bytes or when opening or reading throws.
     */
    private byte[] readFileBytes(String path) {
        File file = new File(path);
        // File.length returns 0 for a missing file, which passes this check; opening the stream
        // then throws, and the method returns null.
        long length = file.length();

        if (length > Integer.MAX_VALUE) {
            Logger.timeTraceArgs(TAG, "file too big...");
            return null;
        }

        FileInputStream stream = null;
        byte[] data = null;
        try {
            stream = new FileInputStream(file);
            data = new byte[(int) length];
            int offset = 0;
            int read = 0;
            // A single read may return fewer bytes than requested, so the loop keeps reading into
            // the remaining space until the array is full or read returns -1 at end of stream.
            while (offset < data.length
                    && (read = stream.read(data, offset, data.length
                            - offset)) >= 0) {
                offset += read;
            }
            // A short read is only logged; the array is still returned, with its unread tail left
            // as zeros.
            if (offset != data.length) {
                Logger.timeTraceArgs(TAG, "Could not completely read file " + file.getName());
            }
        } catch (Exception ex) {
            Logger.timeTraceArgs(ex.getMessage());
            data = null;
        } finally {
            // Closing in finally releases the stream on both the success path and the exception
            // path.
            IoUtils.closeInputStream(stream);
        }

        return data;
    }
    
    public String fileName(String name){
    	if(name == null)
    		return "";
    	// lastIndexOf gives -1 when there is no slash, so start becomes 0 and the whole name is
    	// kept; for "a/b/c.jpg" the last slash is at 3, start is 4, and "c.jpg" is returned.
    	int start = name.lastIndexOf("/") + 1;
        int end = name.length();
        return name.substring(start, end);
    }

    @Override
    public void onResult(int errorCode, ResponseParser response, String msg) {
        if (response.error == 0) {
            try {
                JSONObject n = new JSONObject(response.content);
                // Without an "id" key recordId keeps its value, which is null on a fresh instance.
                if(n.has("id")){
                	recordId = n.getString("id");
                }
            }catch(JSONException e){
              Logger.timeTraceArgs(TAG, e.getMessage());
            }
        }
    }

    @Override
    public int getType() {
        return TYPE_DIRECT;
    }

    @Override
    public String buildBody() {
    	
        JSONObject node = new JSONObject();
        try {
        	// The JSON keys are paired with ProductSpec getters of other names, for example
        	// "recordtime" with getColorCode and "height" with getWeight, and are sent exactly as
        	// paired here.
        	node.put("recordtime", product.getColorCode());
        	node.put("content", product.getSizeName());
        	node.put("height", product.getWeight());
        	node.put("weight", product.getPrice());
        	// Only the last path segment is sent, under both imgdesp and uploadFile, while
        	// sendForced reads the file at the full path.
        	String path = fileName(product.getImageUrl());
            node.put("imgdesp", path);
            node.put("uploadFile", path);
        	node.put("user", user);
          	node.put("mobile", mobile);
          	node.put("owner", product.getDescription());

        } catch (Exception ex) {
          Logger.timeTraceArgs(ex.getMessage());
        }

        Logger.debugObjects(TAG, node.toString());
        return node.toString();
    }
    
    public String getRecordId(){
    	return recordId;
    }

    @Override
    public void sendForced() {
        String appKey = this.appInfo.getAppKey();
        String path = product.getImageUrl();
        byte[] context = null;
        
        // With a null or empty path no file is read, and the request goes out with a null byte
        // payload.
        if (!TextUtils.isEmpty(path)) {
        	context = readFileBytes(path);
        } else {
        	context = null;
        }
        
        this.protocolManager.sendBytesRequest(this.protocolId, this.protocolType, appKey, this.buildBody(), context, true);
    }
}
