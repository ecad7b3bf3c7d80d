/*
 * Serializable list response carrying ConfigItem entries and a record total read from the key
 * "totalRecrd".
 */
package net.zenvotro.component.protocol.datamodle;

import java.io.Serializable;
import java.util.ArrayList;

import net.zenvotro.winbase.json.JsonField;

public class ListResult implements Serializable {

    /**
     * Has no JsonField annotation and starts false.
     */
    public boolean flag = false;

	@JsonField(optional=true,jsonKey="totalRecrd")
	public int totalRecord = 0;

	@JsonField()
    public ArrayList<ConfigItem> items= new ArrayList<ConfigItem>();

}
