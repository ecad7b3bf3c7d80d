/*
 * Keeps a local store of error-code descriptions and looks them up by code. init must run first:
 * it sets the context and DataSrcDao, listens for GET_NAVI_COMPLETE, and on first run saves a new
 * CRM_ERROR_CODE request record and seeds descriptions from a bundled asset on a background task.
 * Each navigation-complete message sends a DataSrcTask whose reply reaches onProtocolResult. The
 * asset and server paths both end in parseAndStore.
 */
package net.zenvotro.winbase.errorcode;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import net.zenvotro.winbase.datasrc.db.DataSrcDao;
import net.zenvotro.winbase.datasrc.model.DataSrcRequest;
import net.zenvotro.winbase.datasrc.model.ErrorCodeDesc;
import net.zenvotro.winbase.datasrc.task.DataSrcTask;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.event.MsgCenter;
import net.zenvotro.winbase.event.MsgListener;
import net.zenvotro.winbase.event.MsgType;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.task.BackgroundTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ErrorCodeManager implements BaseRequest.ProtocolListener {

	private Context context;
	private DataSrcDao dataStore;
	/**
	 * Public, and set lazily by getInstance without synchronization.
	 */
	public static ErrorCodeManager instance;
	
	/**
	 * Any message delivered here triggers a refresh; init registers it only for GET_NAVI_COMPLETE.
	 */
	private MsgListener dataListener = new MsgListener(){
		@Override
		public void onMessage(Object sender, MsgType msgType, Object... params) {
			refreshLanguage();
		}
	};

    /**
     * Reads the whole stream in 4 KB chunks and decodes it as UTF-8. A null stream gives "", and a
     * read error keeps the bytes read so far; the stream is left open.
     */
    public static String readStreamAsString(InputStream in) {
        String str = "";
        if (in != null) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len = 0;
            try {
                while ((len = in.read(buffer)) != -1) {
                    byteArrayOutputStream.write(buffer, 0, len);
                }
            } catch (java.lang.NullPointerException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                str = new String(byteArrayOutputStream.toByteArray(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                str = "";
            }
        }

        return str;
    }

	public static ErrorCodeManager getInstance(){
		
		if(instance == null){
			instance = new ErrorCodeManager();
		}
		
		return instance;
	}

	private ErrorCodeManager(){
	}

	/**
	 * Ignores any payload whose datasrc is not CRM_ERROR_CODE. The "updated" stamp is saved only
	 * after a non-empty list is stored successfully, so an empty or failed save leaves the old
	 * stamp in place.
	 */
	private void parseAndStore(JSONObject errorCodeDesc){
		
		boolean succ = false;
		String src = errorCodeDesc.optString("datasrc", null);
		
		if("CRM_ERROR_CODE".equals(src)){
			List<ErrorCodeDesc> descList = parseErrorList(errorCodeDesc);
			
			if (descList != null && !descList.isEmpty()) {
				succ = dataStore.saveErrorDescs(descList);
			}
		}else{
			return;
		}
		
		if (succ) {
			String updated = errorCodeDesc.optString("updated");
			if (!TextUtils.isEmpty(updated)) {
				// Relies on the record that ensureLoaded saves before any load starts.
				DataSrcRequest request = dataStore.loadDataSrc(src);
				request.setUpdated(updated);
				dataStore.saveDataSrc(request);
			}
		}		
	}

	private void loadDefaultDesc(){

		BackgroundTask task = new BackgroundTask(){

			@Override
			public void onBackground(){

				AssetManager assets = context.getAssets();
				
				try {
					InputStream in = assets.open("datasrc/CRM_ERROR_CODE_DESC");					
					JSONObject errorCodeDesc = new JSONObject(readStreamAsString(in));
					
					parseAndStore(errorCodeDesc);
					
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		
		task.start();
	}
	
	/**
	 * Returns null, after a debug log, when no description is stored for the code.
	 */
	public String getErrorDesc(int code){
		
		ErrorCodeDesc descItem= dataStore.loadErrorDesc(code);
        if (descItem == null){
            Logger.debugObjects("no error code desc about " + code);
            return null;
        }
		return descItem.errorDesc;
	}
	
	/**
	 * A missing "list" gives an empty list; a malformed element stops the loop, and the entries
	 * parsed before it are kept.
	 */
	public List<ErrorCodeDesc> parseErrorList(JSONObject content) {
		
		JSONArray jsons = content.optJSONArray("list");
		List<ErrorCodeDesc> list = new ArrayList<ErrorCodeDesc>();
		
		try {
			for (int i = 0; jsons != null && i < jsons.length(); i++) {
				JSONObject jo = jsons.getJSONObject(i);
				ErrorCodeDesc code = ErrorCodeDesc.fromJson(jo);
				list.add(code);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return list;
	}
	
	public void init(Context context){
		this.context = context;
		this.dataStore = DataSrcDao.getInstance(context);
		
		MsgCenter.addListener(MsgType.GET_NAVI_COMPLETE, dataListener);
		
		ensureLoaded();
	}
	
	/**
	 * Seeds the store only when no CRM_ERROR_CODE record exists yet, so later calls do nothing.
	 */
	public void ensureLoaded(){
		DataSrcRequest request = dataStore.loadDataSrc("CRM_ERROR_CODE");
		if(request == null){
			request = DataSrcRequest.newErrorCodeRequest();
			dataStore.saveDataSrc(request);
			loadDefaultDesc();
		}
	}
	
	public void refreshLanguage(){
		
		DataSrcRequest request = dataStore.loadDataSrc("CRM_ERROR_CODE");	
		// If the stored language differs from the current one, the record is replaced by a fresh
		// request for the new language; otherwise the stored request, with its saved stamp, is
		// sent again.
		if(!DataSrcRequest.getLang().equals(request.getValue("lang"))){
			request = DataSrcRequest.newErrorCodeRequest();
			dataStore.saveDataSrc(request);
		}		
		
		DataSrcTask task = new DataSrcTask(context, request);
		task.setListener(this);
		task.send(false);
	}	

	@Override
	public void onProtocolResult(int requestCode, ResponseParser results,
			String tag) {
		// Only a result whose error is exactly 0 is parsed; other results are dropped.
		if(results.error != -1 && results.error == 0){
			if(results.error == 0){
				try {
					JSONObject errorCodeJson = new JSONObject(results.content);
					parseAndStore(errorCodeJson);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				Logger.debugObjects(ErrorCodes.getErrorMessage(results.error));
			}
		}
	}
}
