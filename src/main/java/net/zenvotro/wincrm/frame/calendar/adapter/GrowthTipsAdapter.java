/*
 * Shows growth tips with the same data, image loading and tap handling as GrowthDailyAdapter, but
 * in a different row layout and with its own binding. Only getView is overridden. It inflates the
 * tips layout into GrowthTipsViewHolder and calls bindTipsView, so the parent's bindView and
 * timeline logic never run for this adapter. Rows are still marked through the inherited
 * bitmapCache, imageLoader and image-tag scheme, so the parent's onLoaded/onFailed callbacks
 * update these rows as well.
 */
package net.zenvotro.wincrm.frame.calendar.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.utils.ImageFileUtils;

import net.zenvotro.component.protocol.datamodle.ProductSpec;
import net.zenvotro.wincrm.R;

public class GrowthTipsAdapter extends GrowthDailyAdapter {
    public GrowthTipsAdapter(Activity activity, ListView listView) {
        super(activity, listView);
    }

    /**
     * Same as the parent's helpers, but for this holder type; the parent's versions are private
     * and take a different holder.
     */
    private void hideDayViews(GrowthTipsViewHolder holder) {
        holder.dayText.setVisibility(View.GONE);
        holder.dayUnitView.setVisibility(View.GONE);
    }

    /**
     * Row 0 alone shows the dot, top view, day number and date without a year. Other rows keep the
     * dot's space (INVISIBLE) and show the top view only when there is measurement text.
     * Measurement text is built as in the parent: only values above zero, with weight under the
     * height label and price under the weight label.
     */
    private void bindTipsView(GrowthTipsViewHolder holder, int position) {
        ProductSpec spec = getEvent(position);
        String otherString = "";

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

        if (position == 0) {
            holder.dot.setVisibility(View.VISIBLE);
            holder.topView.setVisibility(View.VISIBLE);
            holder.timeText.setVisibility(View.VISIBLE);
            showDayViews(holder);

            holder.dayText.setText(String.valueOf(spec.getStock()));
            // false means the year is never shown, even when it differs from the current year.
            holder.timeText.setText(formatDate(spec.getColorCode(), false));
        } else {
            holder.dot.setVisibility(View.INVISIBLE);
            holder.timeText.setVisibility(View.GONE);
            hideDayViews(holder);

            if (TextUtils.isEmpty(otherString)) {
                holder.topView.setVisibility(View.GONE);
            } else {
                holder.topView.setVisibility(View.VISIBLE);
            }
        }

        // Unlike the parent, an empty size-name text hides the content view instead of showing an
        // empty line.
        if (TextUtils.isEmpty(spec.getSizeName())) {
            holder.contentText.setVisibility(View.GONE);
        } else {
            holder.contentText.setVisibility(View.VISIBLE);
            holder.contentText.setText(spec.getSizeName());
        }


        if (!TextUtils.isEmpty(otherString)) {
            holder.otherText.setVisibility(View.VISIBLE);
            holder.otherText.setText(otherString);
        } else {
            holder.otherText.setVisibility(View.GONE);
        }

        // Image binding matches the parent's: tag with the URI, use the cached bitmap if present,
        // or else clear it and start an asynchronous load.
        if (spec.getImageUrl() == null) {
            holder.image.setTag("");
            holder.image.setVisibility(View.GONE);

        } else {
            holder.image.setVisibility(View.VISIBLE);
            String tag = ImageFileUtils.toUri(spec.getImageUrl());
            if (bitmapCache.containsKey(tag)
                    && bitmapCache.get(tag) != null) {
                holder.image.setTag(tag);
                holder.image.setImageBitmap(bitmapCache.get(tag));

            } else {
                holder.image.setTag(tag);
                holder.image.setImageBitmap(null);

                if (imageSize == null) {
                    imageSize = new ImageSize(100, 100);
                }
                imageLoader.loadImage(spec.getImageUrl(), imageSize);
            }
        }
    }

    private void showDayViews(GrowthTipsViewHolder holder) {
        holder.dayText.setVisibility(View.VISIBLE);
        holder.dayUnitView.setVisibility(View.VISIBLE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GrowthTipsViewHolder holder = null;
        if (convertView == null) {
            // This layout has no item background, top line or bottom line, so the holder has no
            // fields for them.
            convertView = LayoutInflater.from(activity).inflate(
                    R.layout.wincrm_item_cldr_event_tips_layout, null);
            holder = new GrowthTipsViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.calendar_event_item_img);
            holder.contentText = (TextView) convertView.findViewById(R.id.calendar_event_item_content);
            holder.otherText = (TextView) convertView.findViewById(R.id.calendar_event_item_other);

            holder.dot = convertView.findViewById(R.id.calendar_event_tips_item_dot);
            holder.dayText = (TextView) convertView.findViewById(R.id.calendar_event_item_dayOf);
            holder.dayUnitView = convertView.findViewById(R.id.calendar_event_item_dayOf_unit);
            holder.timeText = (TextView) convertView.findViewById(R.id.calendar_event_item_time);
            holder.topView = convertView.findViewById(R.id.calendar_event_item_top);

            convertView.setTag(holder);
        } else {
            holder = (GrowthTipsViewHolder) convertView.getTag();
        }

        bindTipsView(holder, position);
        return convertView;
    }

    // Viewholder的优化
    static class GrowthTipsViewHolder {
        public ImageView image;
        public TextView contentText;
        public TextView otherText;
        public View dot;
        public TextView timeText;
        public TextView dayText;
        public View dayUnitView;
        public View topView;
    }
}
