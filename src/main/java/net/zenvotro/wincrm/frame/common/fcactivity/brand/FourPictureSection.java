/*
 * Fills four fixed image slots from the first four DataSrcItems: a left image, a wide top right
 * image, and two bottom right images. initViews must run before setPictures so that the slot views
 * exist. Each slot is tagged with its item so the inherited onClick handles taps. Each image is
 * loaded through the base loadImage with the carousel placeholder.
 */
package net.zenvotro.wincrm.frame.common.fcactivity.brand;

import android.view.View;
import android.widget.ImageView;

import java.util.List;

import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.winbase.datasrc.model.DataSrcItem;
import net.zenvotro.winbase.util.CollectionUtils;
import net.zenvotro.wincrm.R;

public class FourPictureSection extends BrandSectionBase {
    private ImageView leftImage;
    private ImageView rightTopImage;
    private ImageView rightLeftBottomImage;
    private ImageView rightRightBottomImage;

    public FourPictureSection(ResourceDownloaderBaseActivity activity) {
        super(activity);
    }

    private int getPlaceholderRes() {
        return R.drawable.wincrm_bg_retail_home_carousel;
    }

    /**
     * Position decides the slot. Items past the fourth are ignored, and a shorter list leaves the
     * remaining slots unchanged.
     */
    private void bindPictures(List<DataSrcItem> pictures) {
        for (int i = 0; i < pictures.size(); i++) {
            DataSrcItem picture = pictures.get(i);
            String pictureType = picture.itemType;
            switch (i) {
                case 0:
                    leftImage.setTag(picture);
                    // Max bounds: left is half the width by the full height, for example 540 by
                    // 1920 px on a 1080 by 1920 screen.
                    loadImage(leftImage, 2, 1, pictureType, getPlaceholderRes());
                    break;
                case 1:
                    rightTopImage.setTag(picture);
                    // The top right slot may use the full width but only half the height, for
                    // example 1080 by 960 px.
                    loadImage(rightTopImage, 1, 2, pictureType, getPlaceholderRes());
                    break;
                case 2:
                    rightLeftBottomImage.setTag(picture);
                    // Each bottom slot is capped at half the width and half the height, for
                    // example 540 by 960 px.
                    loadImage(rightLeftBottomImage, 2, 2, pictureType, getPlaceholderRes());
                    break;
                case 3:
                    rightRightBottomImage.setTag(picture);
                    loadImage(rightRightBottomImage, 2, 2, pictureType, getPlaceholderRes());
                    break;
                default:
                    break;
            }
        }
    }

    public View initViews(View rootView) {
        leftImage = (ImageView) rootView.findViewById(R.id.pictureLIV);
        rightTopImage = (ImageView) rootView.findViewById(R.id.pictureRTopIV);
        rightLeftBottomImage = (ImageView) rootView.findViewById(R.id.pictureRLBottomIV);
        rightRightBottomImage = (ImageView) rootView.findViewById(R.id.pictureRRBottomIV);
        return rootView;
    }

    public void setPictures(List<DataSrcItem> pictures) {
        // An empty collection binds nothing.
        if (!CollectionUtils.isCollectionEmpty(pictures)) {
            bindPictures(pictures);
        }
    }
}
