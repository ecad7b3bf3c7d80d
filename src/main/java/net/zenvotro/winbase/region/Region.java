/*
 * Serializable base holding code, name and extra for provinces, cities and districts; subclasses
 * set extra directly because it has no accessor.
 */
package net.zenvotro.winbase.region;

import java.io.Serializable;

/**
 * 
 * 区域信息，包括地市信息
 * 
 */
public class Region implements Serializable {
	protected String code;// 地市编号
    protected String name;// 名称
    protected String extra;// 扩展信息，例如名称的拼音
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
    
}
