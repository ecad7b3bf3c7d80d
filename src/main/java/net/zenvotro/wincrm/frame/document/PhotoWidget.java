/*
 * Implements a document item that collects photos in a grid, with an "addItem" placeholder kept at
 * index 0 of photos. Tapping the placeholder calls PhotoPickListener.onAddClick unless the photo
 * limit is reached, and tapping a photo opens ShowImagePage with its bytes. addPhoto decodes the
 * file at a given path and overlays a stamp drawable. It then scales the picture, draws the
 * current time and location on it, saves it under StoragePaths.imagesDir and inserts the new path
 * right after the placeholder. getValue reports every non-placeholder path. The location text is
 * static state shared by all instances, written by getLocationText and by the single-update
 * listener.
 */
package net.zenvotro.wincrm.frame.document;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import net.zenvotro.component.activity.ShowImagePage;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.constant.StoragePaths;
import net.zenvotro.winbase.util.BitmapUtils;
import net.zenvotro.wincrm.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 照片控件
 *  
 */
@SuppressWarnings("unused")
public class PhotoWidget extends DocumentItemView<DocumentItem> implements
        OnItemClickListener {

    private static final String TAG = PhotoWidget.class.getSimpleName();

    public interface PhotoPickListener {
        /**
         * 点击添加照片时回调
         */
        void onAddClick(PhotoWidget item);
    }

    /**
     * 水印形式显示时间和位置
     */
    public static Bitmap addWatermark(Context context, Bitmap src, String today,
            String location) {

        // The result is always a square of 300 dp per side whatever the source's aspect ratio. For
        // example, at density 2.0 a 1200x900 photo becomes 600x600 px.
        float density = context.getResources().getDisplayMetrics().density;
        float newWidth = 300 * density;
        float newHeight = 300 * density;
        src = scaleBitmap(src, newWidth, newHeight);
        if (src == null) {
            return null;
        }

        int w = src.getWidth();
        int h = src.getHeight();
        // Canvas needs a mutable bitmap, hence the mutable copy. getConfig can return null for
        // some bitmap formats, so ARGB_8888 is used then.
        Config config = src.getConfig();
        if (config == null) {
            config = Bitmap.Config.ARGB_8888;
        }
        Bitmap newb = src.copy(config, true);

        Canvas canvas = new Canvas(newb);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        p.setColor(Color.parseColor("#e5e1da"));
        // Text size is 12 dp truncated to whole pixels, e.g. 18 px at density 1.5.
        p.setTextSize((int) (12 * density));
        p.setDither(true);
        p.setFilterBitmap(true);

        Rect rect = new Rect();
        p.getTextBounds(today, 0, today.length(), rect);
        // today and location must not be null because their lengths are read. Both start at 55% of
        // the width, with baselines at 90% and 96% of the height, e.g. x 330 and y 540 and 576 on
        // a 600x600 bitmap.
        canvas.drawText(today, w * 55 / 100, h * 9 / 10, p);

        p.getTextBounds(location, 0, location.length(), rect);
        canvas.drawText(location, w * 55 / 100, h * 96 / 100, p);

        return newb;
    }

    /**
     * 按照指定大小对Bitmap进行伸缩
     * 
     * @param bitmap
     * @param width
     * @param height
     * @return
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, double width, double height) {
        // A zero target size or a null bitmap returns the input unchanged, so a failed decode
        // passes null straight through.
        if (width == 0 || height == 0 || bitmap == null) {
            return bitmap;
        }

        Bitmap newbmp = null;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix matrix = new Matrix();
        // Each axis gets its own factor. Scaling 1200x900 to 600x600 gives 0.5 and about 0.667,
        // stretching the image.
        float scaleWidth = (float) (width / w);
        float scaleHeight = (float) (height / h);
        matrix.postScale(scaleWidth, scaleHeight);// 长和宽放大缩小的比例
        newbmp = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
        return newbmp;
    }

    private static Bitmap overlayBitmap(Bitmap baseBitmap,
            Bitmap overlayBitmap) {
        Bitmap resultBit = null;
        // A null base gives null, which addWatermark then passes through scaleBitmap and returns
        // as null.
        if (baseBitmap != null) {
            int baseWidth = baseBitmap.getWidth();
            int baseHeight = baseBitmap.getHeight();
            resultBit = Bitmap.createBitmap(baseWidth, baseHeight,
                    Config.ARGB_8888);

            Canvas canvas = new Canvas(resultBit);
            canvas.drawBitmap(baseBitmap, 0, 0, null);
            // The stamp's top-left corner is placed at 40% of the width and 83% of the height,
            // e.g. (400, 664) on a 1000x800 base.
            canvas.drawBitmap(overlayBitmap, baseWidth * 4 / 10, baseHeight
                    * 83 / 100, null);
            canvas.save(Canvas.ALL_SAVE_FLAG);
            canvas.restore();
        }

        return resultBit;

    }

    // 位置
    private static String locationText = "";

    /**
     * One static listener serves every widget, and every fix it receives overwrites the shared
     * locationText.
     */
    private static final LocationListener locationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                DecimalFormat decimalFormat = new DecimalFormat("###0.000000");
                // Longitude comes first, then latitude, each with six decimals and separated by
                // two spaces, e.g. 121.5 and 31.2 give "121.500000  31.200000".
                locationText = decimalFormat.format(location.getLongitude())
                        + "  " + decimalFormat.format(location.getLatitude());
            }
        }
    };

    public static String getLocationText(Context ctx) {
        LocationManager locationManager = (LocationManager) ctx
                .getSystemService(ctx.LOCATION_SERVICE);

        // 判断GPS是否正常启动
        if (!locationManager
                .isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
            // When GPS is off the user is prompted and the text set to the error string, but the
            // method still goes on to look for any other enabled provider.
            Toast.makeText(ctx, "请开启GPS导航", Toast.LENGTH_SHORT).show();
            locationText = ctx.getResources().getString(
                    R.string.register_getlocation_err);
        }

        // Picks the best enabled provider matching getCriteria; with none enabled the error string
        // is stored and returned.
        String provider = locationManager.getBestProvider(getCriteria(), true);
        if (provider == null) {
            locationText = ctx.getResources().getString(
                    R.string.register_getlocation_err);
            return locationText;
        }

        // A single update is requested; it changes locationText only after this call returns, so
        // it shows up on the next call.
        locationManager.requestSingleUpdate(provider, locationListener, null);

        // The returned text comes from the provider's last known fix; when there is none,
        // updateLocation replaces any earlier text with the error string.
        Location location = locationManager.getLastKnownLocation(provider);
        updateLocation(ctx, location);

        return locationText;
    }

    private static void updateLocation(Context ctx, Location location) {
        if (location != null) {
            DecimalFormat decimalFormat = new DecimalFormat("###0.000000");
            locationText = decimalFormat.format(location.getLongitude()) + "  "
                    + decimalFormat.format(location.getLatitude());
        } else {
            locationText = ctx.getResources().getString(
                    R.string.register_getlocation_err);
        }
    }

    private static Criteria getCriteria() {
        Criteria criteria = new Criteria();
        // 设置定位精确度 Criteria.ACCURACY_COARSE比较粗略，Criteria.ACCURACY_FINE则比较精细
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        // 设置是否要求速度
        criteria.setSpeedRequired(false);
        // 设置是否允许运营商收费
        criteria.setCostAllowed(false);
        // 设置是否需要方位信息
        criteria.setBearingRequired(false);
        // 设置是否需要海拔信息
        criteria.setAltitudeRequired(false);
        // 设置对电源的需求
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        return criteria;
    }

    // 时间
    public static String getTime() {
        // Uses the default locale and time zone with a 24-hour clock.
        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date currDate = new Date(System.currentTimeMillis());
        return dt.format(currDate);
    }

    /**
     * Caches the ImageView in the row's tag so that recycled rows skip findViewById.
     */
    static class PhotoViewHolder {
        public PhotoViewHolder(View view) {
            this.image = (ImageView) view.findViewById(R.id.iv_photo);
        }

        public ImageView image;
    }

    /**
     * path holds either the "addItem" marker or an image file path.
     */
    static class PhotoItem {
        public PhotoItem(String path) {
            this.path = path;
        }

        public String path;
    }

    /**
     * Wraps the widget's own photos list, so notifyDataSetChanged shows insertions made by
     * addPhoto.
     */
    static class PhotoAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private Context context;
        private List<PhotoItem> items;

        public PhotoAdapter(Context context, List<PhotoItem> items) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
            this.items = items;
        }

        public PhotoItem getItemAt(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; onItemClick works from the position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PhotoViewHolder holder = null;

            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.component_wgt_dcmt_photo_item_layout, null);
                holder = new PhotoViewHolder(convertView);

                convertView.setTag(holder);
            } else {
                holder = (PhotoViewHolder) convertView.getTag();
            }

            PhotoItem item = getItemAt(position);

            // The marker entry shows the add-photo drawable; every other entry is decoded from its
            // file each time its row is bound.
            if ("addItem".equals(item.path)) {
                holder.image.setImageResource(R.drawable.component_bg_addphoto);
            } else {
                Bitmap bmp = BitmapUtils.decodeFileBounded(item.path, 0);
                holder.image.setImageBitmap(bmp);
            }

            return convertView;
        }
    }

    private LinkedList<PhotoItem> photos;
    private GridView photoGrid;
    private PhotoAdapter adapter;
    private PhotoPickListener listener;

    public PhotoWidget(Activity context, DocumentItem item, PhotoPickListener l) {
        super(context, item);
        this.listener = l;
    }

    @Override
    protected void buildView() {
        this.inflater = LayoutInflater.from(getContext());
        this.contentView = inflater.inflate(
                R.layout.component_wgt_dcmt_photo_layout, this);

        this.photoGrid = (GridView) this.findViewById(R.id.gv_photos);
        this.photos = new LinkedList<PhotoItem>();
        // Added first so that the add button is the grid's first cell; addPhoto inserts at index 1
        // and nothing removes entries, so it stays there.
        this.photos.add(new PhotoItem("addItem"));
        this.adapter = new PhotoAdapter(getContext(), photos);
        this.photoGrid.setAdapter(this.adapter);
        this.photoGrid.setOnItemClickListener(this);
    }

    /**
     * 添加照片
     * 
     * @param path
     */
    public void addPhoto(String path) {
        String imageName = "";

        // 给图片添加签章
        Bitmap decodeBit = BitmapFactory.decodeFile(path);
        Bitmap bp = BitmapFactory.decodeResource(getContext().getResources(),
                R.drawable.component_winretail_watermark);
        decodeBit = overlayBitmap(decodeBit, bp);

        // 图片添加时间水印
        decodeBit = addWatermark(getContext(), decodeBit, getTime(),
                getLocationText(getContext()));
        if (null != decodeBit) {
            imageName = getImageName();
            BitmapUtils.saveBitmapAsPng(decodeBit,
                    StoragePaths.imagesDir, imageName);
            // Recycled once written, since only the file path is kept.
            decodeBit.recycle();
        }
        // Index 1 puts the newest photo directly after the placeholder.
        photos.add(1, new PhotoItem(StoragePaths.imagesDir + imageName));
        this.adapter.notifyDataSetChanged();
    }

    public String getImageName() {
        return "photo" + System.currentTimeMillis() + ".jpg";
    }

    @Override
    protected boolean isRequired() {
        return this.item.isRequired();
    }

    @Override
    protected void setValue(JSONObject item) {
        // THIS IS DUMMY.
    }

    /**
     * The limit comes from the item's maximum length; the placeholder is not counted against it.
     */
    public int getMaxPhotoCount() {
        return this.item.getMaxLength();
    }

    public String getPhotoFrom() {
        return this.item.getItemValue();
    }

    /* (non-Javadoc)
     * @see net.zenvotro.wincrm.frame.document.DocumentItemView#getQuestionLable()
     */
    @Override
    protected String getQuestionLable() {
        return "photo";
    }

    /* (non-Javadoc)
     * @see net.zenvotro.wincrm.frame.document.DocumentItemView#getValue()
     */
    @Override
    protected JSONObject getValue() {
        // A size below 2 means only the placeholder is present, so there are no photos to report.
        if (this.photos.size() < 2) {
            return null;
        }

        JSONObject json = new JSONObject();
        JSONArray path = new JSONArray();

        try {
            for (PhotoItem item : this.photos) {
                if (!"addItem".equals(item.path)) {
                    path.put(item.path);
                }
            }

            if (path.length() > 0) {
                json.put("data", path);
            }

            json.put("itemkey", this.item.getItemKey());
            json.put("itemname", this.item.getItemName());
            json.put("itemtype", this.item.getTypeCode(this.item.getItemType()));
            json.put("itemdatatype",
                    this.item.getDataTypeCode(this.item.getDataType()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /* (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {

        PhotoItem photo = this.photos.get(position);
        if ("addItem".equals(photo.path)) {
            // size includes the placeholder, so with a maximum of 3 the add is allowed with 2
            // photos (size 3) and refused with 3 (size 4).
            if (this.photos.size() > getMaxPhotoCount()) {

                ToastHelper.showMessage(getContext(),
                        R.string.doc_photo_maxcount);
            }

            else {
                if (null != this.listener) {
                    this.listener.onAddClick(this);
                }
            }
        }

        else {
            Intent it = new Intent(getContext(),ShowImagePage.class);
            // An unreadable file leaves the tap with no effect. Otherwise the image is re-encoded
            // as JPEG at quality 100 and sent as a byte array under "bitmap".
            Bitmap bp = BitmapFactory.decodeFile(photo.path);
            if (bp == null) {
                return;
            }
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            bp.compress(Bitmap.CompressFormat.JPEG, 100, os);
            it.putExtra("bitmap", os.toByteArray());
            activity.startActivity(it);
        }
    }
}
