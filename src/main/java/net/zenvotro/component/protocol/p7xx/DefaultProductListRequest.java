/*
 * Product list query that always asks for page 1 with page size 1, reusing ProductListRequest's
 * body built from the filter.
 */
package net.zenvotro.component.protocol.p7xx;

import android.content.Context;

import net.zenvotro.component.protocol.p7xx.model.ProductFilter;

public class DefaultProductListRequest extends ProductListRequest {

    public DefaultProductListRequest(Context context, ProductFilter filter) {
        super(context, filter, 1, 1);
        // This must follow the super call, which sets 701; this line then replaces it with 717.
        this.protocolType = 717;
    }
}
