/*
 * Shows a remote image with a spinner, using Universal Image Loader, and scales the view to a
 * fixed width while keeping the image's aspect ratio. setImageUrl records the URL, works out a
 * decode size from the thumbnail width and starts an asynchronous load. The shared listener then
 * shows or hides the progress bar and, on success, displays and sizes the bitmap. The imageUrl and
 * bitmap fields are shared between the setters and the listener, so only callbacks for the current
 * URL change the view. setBitmap and setDrawable bypass the loader, but still recycle any bitmap
 * held before.
 */
package net.zenvotro.component.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import net.zenvotro.winbase.log.Logger;

public class LoadProgressImageView extends RelativeLayout {

    private ImageLoader imageLoader;
    private ResizeableImageView imageView;
    private ProgressBar progressBar;
    private View loadingView;
    private LayoutInflater inflater;

    private Bitmap bitmap;
    private String imageUrl;
    private com.nostra13.universalimageloader.core.assist.ImageSize imageSize;

    private int screenWidth;
    private int fullWidth;
    private int thumbWidth;

    private ImageLoadingListener loadListener = new ImageLoadingListener() {

        @Override
        public void onLoadingStarted(String imageUri, View view) {

            // Callbacks for a URL replaced by a later setImageUrl call are ignored, so a slow old
            // load cannot overwrite a newer image.
            if (imageUri.equals(imageUrl)) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

            if (imageUri.equals(imageUrl)) {
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {

            if (imageUri.equals(imageUrl)) {
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

            if (imageUri.equals(imageUrl)) {
                bitmap = loadedImage;
                progressBar.setVisibility(View.GONE);

                imageView.setImageBitmap(bitmap);
                if (loadedImage != null) {
                    // Multiplying before dividing keeps integer precision: fullWidth 1080 with a
                    // 400x300 bitmap gives 1080*300/400 = 810.
                    int imageHeight = fullWidth * loadedImage.getHeight() / loadedImage.getWidth();
                    imageView.resize(fullWidth, imageHeight);
                }
            }

        }

    };



    public LoadProgressImageView(Context context) {
        this(context, null);
    }

    public LoadProgressImageView(Context context, int imageWidth) {
        // Chaining first runs the screen-based sizing and view inflation; the given width then
        // overrides both widths.
        this(context, null);

        this.thumbWidth = imageWidth;      // 缩略图宽度
        this.fullWidth = imageWidth;        // 原图宽度
    }

    public LoadProgressImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflater = LayoutInflater.from(context);
        this.imageLoader = ImageLoader.getInstance();

        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;           //手机分辨率
        // For a 1080-pixel screen this gives 1080*71/100 = 766 for thumbnails, while full images
        // use the whole width.
        thumbWidth = screenWidth * 71 / 100;        // 缩略图宽度
        fullWidth = screenWidth * 100 / 100;        // 原图宽度

        initViews();
    }

    private void initViews() {

        // Inflating with this as the root attaches the layout to this view, so the lookups below
        // search its children.
        loadingView = inflater.inflate(R.layout.component_wgt_widget_loading_image_layout, this);
        imageView = (ResizeableImageView) loadingView.findViewById(R.id.load_image);
        progressBar = (ProgressBar) loadingView.findViewById(R.id.load_progress);
    }

    private void recycleBitmap() {

        // The view is cleared before recycling, so it never draws a recycled bitmap.
        imageView.setImageBitmap(null);
        if (bitmap != null && !bitmap.isRecycled()) {

            bitmap.recycle();
            Logger.debug("LoadProgressImageView", "recycle bit map");
            bitmap = null;
        }
    }

    private void loadImage() {

        // Images are cached on disk, decoded at two bytes per pixel and downsampled by powers of
        // two towards imageSize.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .build();

        imageLoader.loadImage(imageUrl, imageSize, options, loadListener);
    }

    public void setBitmap(Bitmap bitmap) {

        // The same bitmap is skipped, because recycleBitmap would otherwise recycle the bitmap
        // that is about to be shown.
        if (bitmap != null && !bitmap.equals(this.bitmap)) {

            recycleBitmap();
            this.bitmap = bitmap;
            progressBar.setVisibility(View.GONE);

            imageView.setImageBitmap(this.bitmap);
            if (bitmap != null) {
                int imageHeight = fullWidth * bitmap.getHeight() / bitmap.getWidth();
                imageView.resize(fullWidth, imageHeight);
            }
        }
    }

    public void setDrawable(Drawable drawable) {

        recycleBitmap();
        imageView.setImageDrawable(drawable);
        progressBar.setVisibility(View.GONE);
    }

    public void setImageUrl(String imageUrl) {

        String uri = com.nostra13.universalimageloader.utils.ImageFileUtils.toUri(imageUrl);
        // An unchanged URI keeps the current image and starts no new load.
        if (uri.equals(this.imageUrl)) {
            return;
        }

        recycleBitmap();
        this.imageUrl = uri;
        // The decode size comes from thumbWidth, while the shown size comes from fullWidth in the
        // listener.
        imageSize = com.nostra13.universalimageloader.utils.ImageFileUtils.getImageSize(getResources(), thumbWidth, imageUrl);

        loadImage();
    }

}
