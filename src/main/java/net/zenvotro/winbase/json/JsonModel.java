package net.zenvotro.winbase.json;

import java.io.Serializable;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.placeholder.Placeholder;

/**
 * 模型基类。
 */
public class JsonModel extends Placeholder implements Serializable {

	private final static String TAG = JsonModel.class.getSimpleName();
    private static final long serialVersionUID = 1L;

	public JsonModel() {
		
	}
	
	public void fromJson(String json) {
		try {
			JsonHelper.populate(json, this);
		}catch(Exception e) {
            Logger.debug(TAG, e.getMessage());
		}
	}
	
	public String toJson() {
		String json = null;
		try {
			json = JsonHelper.toJson(this);
		}catch(Exception e) {
            Logger.debug(TAG, e.getMessage());
		}
		return json;
	}
}
