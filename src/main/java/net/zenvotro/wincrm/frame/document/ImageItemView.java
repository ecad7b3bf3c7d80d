/*
 * Shows one image loaded from the URL in the item's value, sized to the screen width, and takes no
 * part in the answers: never required, no label, null from getValue and nothing done by setValue.
 * buildView starts the load; when the loader reports state 162, the bitmap is read back from the
 * loader and set on the main thread.
 */
package net.zenvotro.wincrm.frame.document;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;

import java.util.ArrayList;

import net.zenvotro.component.resmgr.image.ImageLoader;
import net.zenvotro.component.widget.LoadProgressImageView;
import net.zenvotro.winbase.util.UtilsThread;

import org.json.JSONObject;

public class ImageItemView extends DocumentItemView<DocumentItem> implements
		ImageLoader.LoadListener {

    private LoadProgressImageView progressImage;
    private ImageLoader imageLoader;
    private String imageUrl;

    public ImageItemView(Activity context, DocumentItem item) {
        super(context, item);
    }

    @Override
    protected void buildView() {
        inflater = LayoutInflater.from(getContext());
        progressImage = new LoadProgressImageView(getContext());
        // The progress image view serves as both the only child and the content view; no layout is
        // inflated.
        addView(progressImage);
        contentView = progressImage;

        imageLoader = new ImageLoader(getContext());
        imageLoader.setListener(this);
        imageUrl = item.getItemValue();
        ArrayList<String> list = new ArrayList<String>();
        list.add(imageUrl);
        // The target width is the display width in pixels, with 0 passed as the height.
        com.nostra13.universalimageloader.core.assist.ImageSize imageSize = new com.nostra13.universalimageloader.core.assist.ImageSize(getResources().getDisplayMetrics().widthPixels,
                0);
        imageLoader.loadImages(list, imageSize, null);
    }

    @Override
    public void onImageLoaded(int state, String url, Bitmap bitmap) {
    }

    @Override
    public void onStateChanged(int state) {
        // 162: the image has been loaded
        if (state == 162) {
            // Posted to the main handler so the view is updated on the UI thread whichever thread
            // reports the state.
            UtilsThread.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    // The bitmap comes from the loader by URL rather than from onImageLoaded,
                    // which does nothing.
                    Bitmap bitmap = imageLoader.getBitmap(imageUrl);
                    progressImage.setBitmap(bitmap);
                }
            });
        }
    }

    @Override
    protected boolean isRequired() {
        return false;
    }

    @Override
    protected String getQuestionLable() {
        return null;
    }

    @Override
    protected JSONObject getValue() {
        return null;
    }

    @Override
    protected void setValue(JSONObject object) {
    }


}
