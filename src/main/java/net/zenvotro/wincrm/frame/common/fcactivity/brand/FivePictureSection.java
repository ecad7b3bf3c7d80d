/*
 * Fills five fixed image slots, one large left image and four smaller ones in a two by two block,
 * from the first five DataSrcItems. initViews must be called before setPictures, since it looks up
 * the slot views that bindPictures writes to. Each slot is tagged with its item so taps reach the
 * inherited onClick. Each slot's image is loaded from the item's itemType through the overridden
 * loadImage, which always uses the carousel placeholder.
 */
package net.zenvotro.wincrm.frame.common.fcactivity.brand;

import android.view.View;
import android.widget.ImageView;

import java.util.List;

import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.winbase.datasrc.model.DataSrcItem;
import net.zenvotro.winbase.util.CollectionUtils;
import net.zenvotro.wincrm.R;

public class FivePictureSection extends BrandSectionBase {
    private ImageView leftImage;
    private ImageView centerTopImage;
    private ImageView rightTopImage;
    private ImageView centerBottomImage;
    private ImageView rightBottomImage;

    public FivePictureSection(ResourceDownloaderBaseActivity activity) {
        super(activity);
    }

    /**
     * Items are assigned by position: 0 goes to the left slot, 1 and 2 to the top row and 3 and 4
     * to the bottom row. Items beyond the fifth are ignored.
     */
    private void bindPictures(List<DataSrcItem> pictures) {
        for (int i = 0; i < pictures.size(); i++) {
            DataSrcItem picture = pictures.get(i);
            String pictureType = picture.itemType;
            switch (i) {
                case 0:
                    leftImage.setTag(picture);
                    // The left slot is capped at a third of the width and the full height, for
                    // example 360 by 1920 px on a 1080 by 1920 screen. The other slots are capped
                    // at 360 by 960.
                    loadImage(leftImage, 3, 1, pictureType, 0);
                    break;
                case 1:
                    centerTopImage.setTag(picture);
                    loadImage(centerTopImage, 3, 2, pictureType, 0);
                    break;
                case 2:
                    rightTopImage.setTag(picture);
                    loadImage(rightTopImage, 3, 2, pictureType, 0);
                    break;
                case 3:
                    centerBottomImage.setTag(picture);
                    loadImage(centerBottomImage, 3, 2, pictureType, 0);
                    break;

                case 4:
                    rightBottomImage.setTag(picture);
                    loadImage(rightBottomImage, 3, 2, pictureType, 0);
                    break;
                default:
                    break;
            }
        }
    }

    public View initViews(View rootView) {
        leftImage = (ImageView) rootView.findViewById(R.id.pictureLIV);
        centerTopImage = (ImageView) rootView.findViewById(R.id.pictureCTopIV);
        centerBottomImage = (ImageView) rootView.findViewById(R.id.pictureCBottomIV);
        rightTopImage = (ImageView) rootView.findViewById(R.id.pictureRTopIV);
        rightBottomImage = (ImageView) rootView.findViewById(R.id.pictureRBottomIV);
        return rootView;
    }

    @Override
    protected void loadImage(ImageView imageView, int widthDiv, int heightDiv, String url, int iconId) {
        super.loadImage(imageView, widthDiv, heightDiv, url, R.drawable.wincrm_bg_retail_home_carousel);
    }

    public void setPictures(List<DataSrcItem> pictures) {
        // An empty collection leaves all slots untouched.
        if (!CollectionUtils.isCollectionEmpty(pictures)) {
            bindPictures(pictures);
        }
    }
}
