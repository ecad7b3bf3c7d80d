/*
 * Builds a protocol-393 request for one page of a resource tree, chosen by tree code. When the
 * response succeeds, it turns the JSON content into a ResourceTreeNode that getTree returns.
 * buildBody supplies the body with tree code, tree version and paging values. result stays null
 * until a successful response whose content carries a treecode.
 */
package net.zenvotro.component.resmgr.page;

import android.content.Context;
import android.text.TextUtils;

import net.zenvotro.component.resmgr.tree.ResourceTreeNode;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class TreePageRequest extends BaseRequest{
	private String treecode;
	private String tver="1";
	private String respage="1";
	private String pageSize="20";
	
	private String treecodeKey="treecode";
	private String tverKey="tver";
	private String respageKey="respage";
	private String pageSizeKey="pageSize";
	
	private ResourceTreeNode result=null;
	public TreePageRequest(Context context,String treeCode,String respage,String pageSize){
		super(context);
		this.protocolType=393;
		this.result=null;
		this.respage=respage;
		this.pageSize=pageSize;
		
		if(treeCode!=null){
			this.treecode=treeCode;
		}
	}
	/**
	 * This form keeps the default page "1" and page size "20".
	 */
	public TreePageRequest(Context context,String treeCode){
		super(context);
		this.protocolType=393;
		this.result=null;
		
		if(treeCode!=null){
			this.treecode=treeCode;
		}
	}
	
	@Override
	public int getType() {
		return TYPE_PROTOCOL;
	}
	
	@Override
	public void onResult(int error, ResponseParser resParser, String msg) {
			// Success is judged by resParser.error alone; the error argument is not read here. On
			// failure result keeps its previous value.
			if(resParser.error==0)
			{
				try{
					JSONObject responseContent=new JSONObject(resParser.content);
					
						String responseTreecode=null;
						if(responseContent.has(treecodeKey))
						{
							responseTreecode=responseContent.getString(treecodeKey);
							// A mismatch is only logged; the node is still built from the returned
							// content.
							if(!TextUtils.equals(treecode, responseTreecode)){
								Logger.timeTraceArgs(TAG,"request tree code not consistant with returned treecode: "
													  +" request tree code: "+treecode
													  +" returned tree code: "+ responseTreecode);
							}
							
							result=new ResourceTreeNode(context,responseContent);
						}
					
				}catch(JSONException e)
				{
					Logger.timeTraceArgs(TAG,e.getMessage());
				}
			}
	}

	@Override
	public String buildBody() {
		JSONObject jsonReq=new JSONObject();
		try{
			// Android's JSONObject.put removes the key when the value is null, so a request made
			// with a null tree code sends no treecode field.
			jsonReq.put(treecodeKey,treecode);
			jsonReq.put(tverKey, tver);
			jsonReq.put(respageKey, respage);
			jsonReq.put(pageSizeKey, pageSize);
		}catch(Exception e){
			Logger.timeTraceArgs(e.getMessage());
		}
		Logger.debugObjects(TAG,jsonReq.toString());
		return jsonReq.toString();
	}

	public ResourceTreeNode getTree(){
		return this.result;
	}
	
}
