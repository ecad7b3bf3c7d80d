/*
 * Stores eight string fields behind accessors, with no parsing, defaults or checks, so each getter
 * returns null until a value is stored.
 */
package net.zenvotro.component.protocol.datamodle;

public class ItemRecord {
	private String key;
	private String value;
	private String label;
	private String summary;
	private String imageUrl;
	/**
	 * Both URLs are plain strings; nothing here checks that they are well formed.
	 */
	private String linkUrl;
	private String status;
	private String remark;
	
	public String getKey() {
		return key;
	}
	
	public void setKey(String key) {
		this.key = key;
	}
	
	public String getValue() {
		return value;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
	
	public String getLabel() {
		return label;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public String getSummary() {
		return summary;
	}
	
	public void setSummary(String summary) {
		this.summary = summary;
	}
	
	public String getImageUrl() {
		return imageUrl;
	}
	
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	
	public String getLinkUrl() {
		return linkUrl;
	}
	
	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}
	
	public String getStatus() {
		return status;
	}
	
	public void setStatus(String status) {
		this.status = status;
	}
	
	public String getRemark() {
		return remark;
	}
}
