/*
 * Parses one activity entry from JSON text. Each string field is copied from the key of the same
 * name, and a nested "details" array becomes a list of M361Details, each parsed from its element's
 * JSON text. The @JsonField markers, some flagged optional, sit on the fields alongside this
 * constructor, which reads the keys directly with org.json rather than through them.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.protocol.datamodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.zenvotro.winbase.json.JsonField;
import net.zenvotro.winbase.json.JsonModel;
import net.zenvotro.winbase.log.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class M361ResponseItem extends JsonModel implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * The constructor does not read this field, so it stays null after parsing.
	 */
	@JsonField(optional = true)
	public String	price;
	
	@JsonField
	public String activeid;//活动ID
	
	@JsonField
	public String activename;//活动名称
	
	@JsonField
	public String activestate;//活动状态
	
	@JsonField
	public String sku;//编码
	
	@JsonField
	public String dealername;//经销商名称
	
	@JsonField
	public String scannum;//扫码次数
	
	@JsonField
	public String confirmnum;//盒/箱 数量
	
	@JsonField
	public String instore;//是否入库
	
	@JsonField(optional = true)
	public String code;//code码
	
	@JsonField
	public String expirydate;//过期时间
	
	@JsonField
	public String dealeraddress;//经销商地址
	
	@JsonField
	public String dealertelephone;//经销商电话
	
	@JsonField(optional = true)
	public String activedetailimg;//活动详情图标
	
	@JsonField(optional = true)
	public String scantime;//扫码时间
	
	@JsonField(optional = true)
	public String scanpackageform;
	
	@JsonField(optional = true)
	public String numrequire;//集齐份数
	
	@JsonField(optional = true)
	public String memo;//活动描述
	
	@JsonField(optional = true)
	public String productname;//产品名称
	
	@JsonField(optional = true)
	public String longdesc;//长描述

	@JsonField(optional = true)
	public String discountreword;//折扣奖励
	
	@JsonField(optional = true)
	public String actcode;
	
	@JsonField(optional = true)
	public List<M361Details> details;
	
	/**
	 * Every string key is read with optString, so a missing key gives an empty string rather than
	 * null. Only when the text is not a JSON object does the logged exception leave all fields
	 * null.
	 */
	public M361ResponseItem(String json){
		try {
			JSONObject o = new JSONObject(json);
			
			this.activeid = o.optString("activeid");
			this.activename = o.optString("activename");
			this.activestate = o.optString("activestate");
			this.sku = o.optString("sku");
			this.dealername = o.optString("dealername");
			this.scannum = o.optString("scannum");
			this.confirmnum = o.optString("confirmnum");
			this.instore = o.optString("instore");
			this.code = o.optString("code");
			this.expirydate = o.optString("expirydate");
			this.dealeraddress = o.optString("dealeraddress");
			this.dealertelephone = o.optString("dealertelephone");
			this.activedetailimg = o.optString("activedetailimg");
			this.scantime = o.optString("scantime");
			this.scanpackageform = o.optString("scanpackageform");
			this.numrequire = o.optString("numrequire");
			this.memo = o.optString("memo");
			this.productname = o.optString("productname");
			this.longdesc = o.optString("longdesc");
			this.discountreword = o.optString("discountreword");
			this.actcode = o.optString("actcode");
			JSONArray details = o.optJSONArray("details");
			
			// details stays null when the array is absent. An element equal to one already added,
			// as judged by equals, is skipped, so repeated identical detail objects may collapse.
			if(null != details){
				int len = details.length();
				this.details = new ArrayList<M361Details>();
				for(int i=0;i<len;i++){
					M361Details data = new M361Details(details.optString(i));
					if(!this.details.contains(data)){
						this.details.add(data);
					}
				}
			}
		} catch (Exception e) {
			Logger.timeTraceError(e);
		}
	}

}
