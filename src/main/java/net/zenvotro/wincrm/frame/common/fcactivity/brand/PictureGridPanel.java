/*
 * Fills a four-image poster block. findViews looks up the four ImageViews inside the given view.
 * setPictures passes non-empty item lists to bindPictures, which assigns items by list position to
 * the left, right-top-left, right-top-right and right-bottom views, sets each item as its view's
 * tag and loads the item's itemType as the image URI with the carousel placeholder. findViews must
 * run first because bindPictures writes through the fields it sets.
 */
package net.zenvotro.wincrm.frame.common.fcactivity.brand;

import android.view.View;
import android.widget.ImageView;

import java.util.List;

import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.winbase.datasrc.model.DataSrcItem;
import net.zenvotro.winbase.util.CollectionUtils;
import net.zenvotro.wincrm.R;

/**
 * 四张图片海报
 */
public class PictureGridPanel extends BrandSectionBase {

    private ImageView leftImage;
    private ImageView rightTopLeftImage;
    private ImageView rightTopRightImage;
    private ImageView rightBottomImage;

    public PictureGridPanel(ResourceDownloaderBaseActivity activity) {
        super(activity);
    }

    /** 图片的占位图 */
    private int getPlaceholderResId() {
        return R.drawable.wincrm_bg_retail_home_carousel;
    }

    private void bindPictures(List<DataSrcItem> items) {
        // List position picks the slot. Items after index 3 match no case and are skipped, and
        // with fewer than four items the remaining views keep whatever they showed before.
        for (int i = 0; i < items.size(); i++) {
            DataSrcItem item = items.get(i);

            String uri = item.itemType;
            switch (i) {
                case 0:
                    leftImage.setTag(item);
                    loadImage(leftImage, 2, 1, uri, getPlaceholderResId());
                    break;
                case 1:
                    rightTopLeftImage.setTag(item);
                    loadImage(rightTopLeftImage, 2, 2, uri, getPlaceholderResId());
                    break;
                case 2:
                    rightTopRightImage.setTag(item);
                    loadImage(rightTopRightImage, 2, 2, uri, getPlaceholderResId());
                    break;
                case 3:
                    rightBottomImage.setTag(item);
                    loadImage(rightBottomImage, 1, 2, uri, getPlaceholderResId());
                    break;
            }
        }
    }

    /**
     * Stores the four child views and returns the same view it was given; nothing is inflated
     * here.
     */
    public View findViews(View convertView) {
        leftImage = (ImageView) convertView.findViewById(R.id.pictureLIV);
        rightTopLeftImage = (ImageView) convertView.findViewById(R.id.pictureRLTopIV);
        rightTopRightImage = (ImageView) convertView.findViewById(R.id.pictureRRTopIV);
        rightBottomImage = (ImageView) convertView.findViewById(R.id.pictureRBottomIV);

        return convertView;
    }

    /**
     * 绑定图片列表
     *
     * @param items 图片列表
     */
    public void setPictures(List<DataSrcItem> items) {
        if (!CollectionUtils.isCollectionEmpty(items)) {
            bindPictures(items);
        }
    }
}
