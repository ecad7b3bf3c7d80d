/*
 * Base for protocol-723 paged queries: subclasses assign the protected fields in their
 * constructors, and buildBody turns them into string-valued JSON. opType, star, pageNo and
 * pageSize are always sent, as "0" when a subclass leaves them unset, while sysCode and custId
 * appear only when non-empty.
 */
package net.zenvotro.component.protocol.p7xx;

import android.content.Context;
import android.text.TextUtils;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PagedRequest extends BaseRequest {

    /**
     * Hides the inherited TAG, so errors here are logged under "PagedRequest".
     */
    private final static String TAG = PagedRequest.class.getSimpleName();

    protected int opType;
    protected int star;
    protected String sysCode;
    protected String custId;
    protected int pageNo;
    protected int pageSize;

	protected PagedRequest(Context context) {
		super(context);
        
		this.protocolType = 723;
	}

	@Override
	public int getType() {
		return TYPE_PROTOCOL;
	}

    @Override
    public String buildBody() {
        JSONObject jo = new JSONObject();
        try {
            // Numbers are sent as decimal strings; e.g. pageNo 2 with pageSize 20 sends "2" and
            // "20".
            jo.put("opType", Integer.toString(this.opType));

            if (!TextUtils.isEmpty(this.sysCode))
                jo.put("sysCode", this.sysCode);

            if (!TextUtils.isEmpty(this.custId))
                jo.put("custId", this.custId);

            jo.put("star", Integer.toString(this.star));

            jo.put("pageNo", Integer.toString(this.pageNo));
            jo.put("pageSize", Integer.toString(this.pageSize));
        } catch (JSONException ex) {
            Logger.error(TAG, ex.getMessage());
        }

        return jo.toString();
    }
}
