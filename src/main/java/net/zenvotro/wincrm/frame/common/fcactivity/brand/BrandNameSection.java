/*
 * Shows the first brand's itemId as text in the tv_brand_name view. initViews must run before
 * setBrands, because it stores the root and the text view that bindBrands writes to.
 */
package net.zenvotro.wincrm.frame.common.fcactivity.brand;

import android.view.View;
import android.widget.TextView;

import java.util.List;

import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.winbase.datasrc.model.DataSrcItem;
import net.zenvotro.winbase.util.CollectionUtils;
import net.zenvotro.wincrm.R;

public class BrandNameSection extends BrandSectionBase {
    private View rootView;
    private TextView nameView;

    public BrandNameSection(ResourceDownloaderBaseActivity activity) {
        super(activity);
    }

    /**
     * Each loop pass overwrites the root tag, so the root ends up tagged with the last brand while
     * nameView shows and holds the first.
     */
    private void bindBrands(List<DataSrcItem> brands, View rootView) {
        for (int i = 0; i < brands.size(); i++) {
            DataSrcItem brand = brands.get(i);
            rootView.setTag(brand);
            switch (i) {
                case 0:
                    nameView.setTag(brand);
                    nameView.setText(brand.itemId);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Stores the views that setBrands later fills. Calling setBrands first would leave them null.
     */
    public View initViews(View rootView) {
        nameView = (TextView) rootView.findViewById(R.id.tv_brand_name);
        this.rootView = rootView;
        return rootView;
    }

    public void setBrands(List<DataSrcItem> brands) {
        // An empty collection leaves the text and tags unchanged.
        if (!CollectionUtils.isCollectionEmpty(brands)) {
            bindBrands(brands, rootView);
        }
    }
}
