/*
 * Shows growth-diary records as a vertical timeline list and handles taps and long presses on it.
 * The list view, host activity, record list and record store are fixed in the constructor. For
 * each row, getView reuses or inflates a row and calls bindView. bindView picks a background,
 * draws the date marker by comparing the row with the row above it, builds the measurement text
 * and binds the image. Image loads run through VaccineImageLoaderListener and return through
 * onLoaded/onFailed, which find the row by the image view's tag. A long press stores
 * selectedPosition, and the edit and delete actions in the menu read it.
 */
package net.zenvotro.wincrm.frame.calendar.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.utils.ImageFileUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.WeakHashMap;

import net.zenvotro.toast.ToastHelper;
import net.zenvotro.component.FeedbackMessages;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.datamodle.ProductSpec;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.calendar.activities.GrowthLogActivity;
import net.zenvotro.wincrm.frame.calendar.activities.NewGrowthDailyActivity;
import net.zenvotro.wincrm.frame.calendar.vaccine.GrowthRecordManager;
import net.zenvotro.wincrm.frame.calendar.vaccine.ImageCallback;
import net.zenvotro.wincrm.frame.calendar.vaccine.VaccineImageLoaderListener;

public class GrowthDailyAdapter extends BaseAdapter implements AdapterView
        .OnItemClickListener, AdapterView.OnItemLongClickListener, ImageCallback {

    /**
     * Rows shown by the list; bindDateRow assumes they are ordered so that records with equal date
     * strings sit next to each other.
     */
    protected List<ProductSpec> items = null;
    /**
     * Decoded row images keyed by the URI tag given to the image view; filled only by onLoaded and
     * emptied by recycleBitmaps.
     */
    protected WeakHashMap<String, Bitmap> bitmapCache = new WeakHashMap<String, Bitmap>();
    /**
     * Outermost host activity (see the constructor); used for inflating, strings, dialogs and
     * navigation.
     */
    protected Activity activity;
    protected ImageSize imageSize;
    protected VaccineImageLoaderListener imageLoader;
    protected ListView listView;

    private GrowthRecordManager dataStore;
    private int currentYear;
    /**
     * Index of the row last long-pressed; menuListener and deleteAction look it up in items when
     * they run, not when the menu opens.
     */
    private int selectedPosition = 0;

    private Dialog dialog;

    /**
     * Handles the long-press menu; the `which` index follows the order of entries in
     * R.array.growth_daily_options, so 0 edits, 1 asks to delete and 2 dismisses.
     */
    private DialogInterface.OnClickListener menuListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    //修改
                    ProductSpec spec = items.get(selectedPosition);
                    // The record goes into the intent as an extra under "intent_key_growth", so
                    // ProductSpec must be storable in an Intent.
                    Intent intent = new Intent(activity, NewGrowthDailyActivity.class);
                    intent.putExtra("intent_key_growth", spec);
                    NaviEngine.doJumpForward(activity, intent);
                    WinStatUtils.addEvent(activity, "FC_B107_MODIFY", activity.getString(R.string.FC_B107_MODIFY));
                    break;
                case 1:
                    //删除
                    confirmDelete();
                    WinStatUtils.addEvent(activity, "FC_B108_DEL", activity.getString(R.string.FC_B108_DEL));
                    break;
                case 2:
                    //取消
                    dialog.dismiss();
                    break;
            }
        }
    };

    /**
     * Runs from the delete confirmation dialog; the list entry is removed only when the store
     * reports success, so a failed delete leaves the row on screen.
     */
    private Runnable deleteAction = new Runnable() {
        @Override
        public void run() {
            ProductSpec deletedSpec = items.get(selectedPosition);
            if (dataStore.deleteRecord(deletedSpec)) {
                showToast(R.string.calendar_dele_succ);
                removeItem(deletedSpec);
            } else {
                showToast(R.string.calendar_dele_fail);
            }
        }
    };

    /**
     * Climbs up to two getParent() levels, so a nested child activity is replaced by its outermost
     * parent before anything else uses it.
     */
    public GrowthDailyAdapter(Activity mActivity, ListView listView) {
        if (mActivity != null && mActivity.getParent() != null) {
            activity = mActivity.getParent();
        } else {
            activity = mActivity;
        }

        if (activity != null && activity.getParent() != null) {
            activity = activity.getParent();
        }

        this.listView = listView;
        // The adapter registers itself as both click listeners, so it must be built with a
        // non-null ListView.
        this.listView.setOnItemLongClickListener(this);
        this.listView.setOnItemClickListener(this);

        // Passes itself as the ImageCallback, so finished loads come back to onLoaded/onFailed.
        imageLoader = new VaccineImageLoaderListener(activity, this);

        items = new ArrayList<ProductSpec>();

        dataStore = GrowthRecordManager.getInstance();
        // Taken once at construction; bindDateRow compares each record's year with it to decide
        // whether to show the year.
        currentYear = Calendar.getInstance().get(Calendar.YEAR);
    }

    /**
     * Parses the record's colour-code string as a dash-separated date and uses its first part as
     * the year. A date label is shown on row 0 and on any row whose full colour-code string
     * differs from the row above. For example, rows with strings A, A, B show labels on rows 0 and
     * 2 only, and row 1 hides the dot, day number and time text.
     */
    private void bindDateRow(int position, GrowthDailyViewHolder holder, ProductSpec model) {
        String[] dateStr = model.getColorCode().split("-");
        int year = Integer.parseInt(dateStr[0]);
        boolean showYear = year != currentYear;
        boolean displayDateTile = false;

        if (position == 0) {
            //年份与系统年份不同
            showYear = year != currentYear;
            //topView不显示，否则第一项之上会有一条线
            holder.topLine.setVisibility(View.INVISIBLE);
            //显示日期
            displayDateTile = true;
        } else {
            //显示TopView
            holder.topLine.setVisibility(View.VISIBLE);
            //取上一个日期做比较
            ProductSpec lastModel = getEvent(position - 1);
            String lastDateStr = lastModel.getColorCode();
            //年份不同显示完整日期
            showYear = year != currentYear;
            // Compares the whole string, so the same day written differently (for example with
            // extra trailing text) still counts as a new date.
            if (!model.getColorCode().equals(lastDateStr)) {//如果日期与上面一个日期不同,显示标签
                displayDateTile = true;
            }
        }

        //显示时间轴
        if (displayDateTile) {
            holder.timeText.setText(formatDate(model.getColorCode(), showYear));
            // The record's stock value is shown as the day number next to the date.
            holder.dayText.setText(String.valueOf(model.getStock()));

            holder.dot.setVisibility(View.VISIBLE);
            showDayViews(holder);
            holder.timeText.setVisibility(View.VISIBLE);
        } else {
            holder.dot.setVisibility(View.GONE);
            hideDayViews(holder);
            holder.timeText.setVisibility(View.GONE);
        }

        //最后一个Item，底部线条隐藏
        if (position == getCount() - 1) {
            // The last row always shows its dot, even when it repeats the date above, so the
            // timeline ends on a dot.
            holder.dot.setVisibility(View.VISIBLE);
            holder.bottomLine.setVisibility(View.INVISIBLE);
        } else {
            holder.bottomLine.setVisibility(View.VISIBLE);
        }
    }

    private void hideDayViews(GrowthDailyViewHolder holder) {
        holder.dayText.setVisibility(View.GONE);
        holder.dayUnitView.setVisibility(View.GONE);
    }

    private void setItemBackground(GrowthDailyViewHolder holder, int resId) {
        holder.itemView.setBackgroundResource(resId);
    }

    /**
     * deleteAction is supplied as the dialog's negative callback, so the delete runs when that
     * button is pressed.
     */
    private void confirmDelete() {
        DialogFactory.MessageOptions messageOptions = new DialogFactory.MessageOptions();
        messageOptions.message = activity.getString(R.string.calendar_is_dele_growth_daily);
        messageOptions.negativeCallback = deleteAction;
        DialogFactory.createMessageDialog(activity, messageOptions);
    }

    private void showToast(int strId) {
        ToastHelper.showMessage(activity, strId);
    }

    private void showDayViews(GrowthDailyViewHolder holder) {
        holder.dayText.setVisibility(View.VISIBLE);
        holder.dayUnitView.setVisibility(View.VISIBLE);
    }

    /**
     * Background cycles through four drawables by position modulo 4; for example row 6 gives 6 % 4
     * = 2 and uses item_2.
     */
    private void bindView(GrowthDailyViewHolder holder, int position) {
        if (position % 4 == 0) {
            setItemBackground(holder, R.drawable.wincrm_selector_bg_growth_dialy_item_0);
        } else if (position % 4 == 1) {
            setItemBackground(holder, R.drawable.wincrm_selector_bg_growth_dialy_item_1);
        } else if (position % 4 == 2) {
            setItemBackground(holder, R.drawable.wincrm_selector_bg_growth_dialy_item_2);
        } else if (position % 4 == 3) {
            setItemBackground(holder, R.drawable.wincrm_selector_bg_growth_dialy_item_3);
        }

        ProductSpec spec = getEvent(position);
        bindDateRow(position, holder, spec);

        holder.contentText.setText(spec.getSizeName());
        String otherString = "";

        // Each value is added only when it is above zero; the weight value goes with the height
        // label, and the price value goes with the weight label. When both are zero the extra-text
        // view is hidden.
        if (spec.getWeight() > 0) {
            otherString += activity.getString(R.string.calendar_height)
                            + spec.getWeight()
                            + activity.getString(R.string.calendar_height_unit) + "  ";
        }

        if (spec.getPrice() > 0) {
            otherString += (activity.getString(R.string.calendar_weight)
                            + spec.getPrice()
                            + activity.getString(R.string.calendar_weight_unit));
        }

        if (!TextUtils.isEmpty(otherString)) {
            holder.otherText.setVisibility(View.VISIBLE);
            holder.otherText.setText(otherString);
        } else {
            holder.otherText.setVisibility(View.GONE);
        }

        // A null image URL hides the view and sets an empty tag, so a reused row cannot match a
        // later load callback for the old image.
        if (spec.getImageUrl() == null) {
            holder.image.setTag("");
            holder.image.setVisibility(View.GONE);

        } else {
            holder.image.setVisibility(View.VISIBLE);
            String tag = ImageFileUtils.toUri(spec.getImageUrl());
            // Checks for a non-null value as well as the key, because weak keys may be cleared at
            // any time.
            if (bitmapCache.containsKey(tag)
                    && bitmapCache.get(tag) != null) {
                holder.image.setTag(tag);
                holder.image.setImageBitmap(bitmapCache.get(tag));

            } else {
                // Setting the tag before the asynchronous load is what lets onLoaded find this
                // view; clearing the bitmap stops a reused row from showing the previous row's
                // picture meanwhile.
                holder.image.setTag(tag);
                holder.image.setImageBitmap(null);

                // Created lazily once and then shared by every load request as a 100×100 target
                // size.
                if (imageSize == null) {
                    imageSize = new ImageSize(100, 100);
                }
                imageLoader.loadImage(spec.getImageUrl(), imageSize);
            }
        }
    }

    /**
     * Splits a dash-separated date of at least three parts. For example, parts "05" and "07" for
     * month and day give "7/5" in English or "5月7日" otherwise. When showYear is set, the year is
     * added: day/month/year in English, or the raw year part followed by 年 in the other form.
     */
    protected String formatDate(String date, boolean showYear) {
        String[] dateStr = date.split("-");
        boolean isEnglish = AppContext.isEnglish();
        if (!showYear) {
            if (isEnglish) {
                int day = Integer.parseInt(dateStr[2]);
                int month = Integer.parseInt(dateStr[1]);
                return day + "/" + month;
            } else {
                return Integer.parseInt(dateStr[1]) + "月" + Integer.parseInt(dateStr[2]) + "日";
            }
        }

        if (isEnglish) {
            int day = Integer.parseInt(dateStr[2]);
            int month = Integer.parseInt(dateStr[1]);
            int year = Integer.parseInt(dateStr[0]);

            return day + "/" + month + "/" + year;
        }
        return dateStr[0] + "年" + Integer.parseInt(dateStr[1]) + "月" + Integer.parseInt(dateStr[2]) + "日";
    }


    //获取指定位置的记录
    public ProductSpec getEvent(int position) {
        return items.get(position);
    }

    /**
     * Recycles every cached bitmap and empties the cache; rows still showing those bitmaps must be
     * rebound before they draw again.
     */
    public void recycleBitmaps() {
        for (Bitmap bitmap : bitmapCache.values()) {
            bitmap.recycle();
        }
        bitmapCache.clear();
    }

    @Override
    public void onFailed(String tag) {
        // Looks the view up by tag within the list, so a row that has been recycled to another URL
        // is not found and nothing changes.
        ImageView imageView = (ImageView) listView.findViewWithTag(tag);
        if (imageView != null) {
            imageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaded(String tag, Bitmap bitmap) {
        // The bitmap is cached only when a matching visible view exists; otherwise it is dropped
        // and loaded again the next time the row binds.
        ImageView imageView = (ImageView) listView.findViewWithTag(tag);
        if (imageView != null) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(bitmap);
            bitmapCache.put(tag, bitmap);
        }
    }

    /**
     * Replaces the contents and refreshes once, through addItems.
     */
    public void setItems(List<ProductSpec> list) {
        items.clear();
        addItems(list);
    }

    /**
     * 删除指定model
     */
    public void removeItem(ProductSpec model) {
        // Removes by equals(), so the first matching record is the one taken out.
        items.remove(model);
        notifyDataSetChanged();
    }

    public void addItems(List<ProductSpec> list) {
        items.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getEvent(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row index, so ids change when rows are removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GrowthDailyViewHolder holder = null;
        // A new row is inflated and its holder is stored as the row's tag; reused rows get the
        // holder back from that tag without calling findViewById again.
        if (convertView == null) {
            holder = new GrowthDailyViewHolder();
            convertView = LayoutInflater.from(activity).inflate(
                    R.layout.wincrm_item_cldr_event_layout, null);
            //第一个点上方为一条线
            holder.topLine = convertView.findViewById(R.id.calendar_event_item_line_t);
            holder.dot = convertView.findViewById(R.id.calendar_event_item_dot);
            holder.bottomLine = convertView.findViewById(R.id.calendar_event_item_line);
            //日期
            holder.timeText = (TextView) convertView.findViewById(R.id.calendar_event_item_time);
            holder.dayText = (TextView) convertView.findViewById(R.id.calendar_event_item_dayOf);
            holder.dayUnitView = convertView.findViewById(R.id.calendar_event_item_dayOf_unit);
            //事件内容
            holder.image = (ImageView) convertView.findViewById(R.id.calendar_event_item_img);
            holder.contentText = (TextView) convertView.findViewById(R.id.calendar_event_item_content);
            holder.otherText = (TextView) convertView.findViewById(R.id.calendar_event_item_other);
            holder.itemView = convertView.findViewById(R.id.calendar_event_item);

            convertView.setTag(holder);
        } else {
            holder = (GrowthDailyViewHolder) convertView.getTag();
        }

        bindView(holder, position);

        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens the log screen only when the record has an image URL or a non-empty size-name
        // text; other rows ignore taps.
        ProductSpec model = items.get(position);
        if (!TextUtils.isEmpty(model.getImageUrl()) ||
                !TextUtils.isEmpty(model.getSizeName())) {
            WinStatUtils.addEvent(activity, "FC_B104", FeedbackMessages.getMessage("FC_B104"));
            Intent intent = new Intent(activity, GrowthLogActivity.class);
            intent.putExtra("intent_key_growth", items.get(position));
            NaviEngine.doJumpForward(activity, intent);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   int position, long id) {
        // Returning true below consumes the long press, so the normal item click does not also
        // fire.
        selectedPosition = position;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // A new dialog is built for each long press, and the field keeps only the latest one for
        // the Cancel case.
        builder.setItems(R.array.growth_daily_options, menuListener);
        dialog = builder.create();
        dialog.show();
        return true;
    }

    // Viewholder的优化
    static class GrowthDailyViewHolder {
        public View topLine;
        public View dot;
        public View bottomLine;
        public TextView timeText;
        public TextView dayText;
        public View dayUnitView;
        public ImageView image;
        public TextView contentText;
        public TextView otherText;
        public View itemView;
    }
}
