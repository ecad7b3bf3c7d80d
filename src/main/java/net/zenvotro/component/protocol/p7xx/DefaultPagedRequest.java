/*
 * Presets the shared protocol-723 paged query with opType 1 and the caller's system code, star,
 * page number and page size; custId stays unset, so PagedRequest leaves it out of the body.
 */
package net.zenvotro.component.protocol.p7xx;

import android.content.Context;

import net.zenvotro.winbase.navi.ResponseParser;

public class DefaultPagedRequest extends PagedRequest {

    public DefaultPagedRequest(Context context, String sysCode, int star, int pageNo, int pageSize) {
		super(context);
        
		this.opType = 1;
        this.sysCode = sysCode;
        this.star = star;
        this.pageNo = pageNo;
        this.pageSize = pageSize;
	}

	@Override
	public void onResult(int error, ResponseParser parser, String mediaType) {
	}

}
