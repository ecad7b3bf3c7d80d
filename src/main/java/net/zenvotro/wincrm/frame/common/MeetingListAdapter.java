/*
 * Backs a meeting list view with its own list of tree items, which setItems replaces and addItems
 * extends, each followed by a data-change notification so the list redraws. getView reuses row
 * views through a holder kept in the view tag. For each row it parses a JSON string from the
 * item's config for the logo URL, name, description and start time, asks the MeetingLogoProvider
 * for the logo bitmap, and reformats the start time. Odd and even rows get different backgrounds.
 */
package net.zenvotro.wincrm.frame.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.wincrm.R;

import org.json.JSONObject;

/**
 * MeetingList Adapter
 */
public class MeetingListAdapter extends BaseAdapter {
    /**
     * Log tag for JSON and date parse failures in getView.
     */
    private static final String TAG = MeetingListAdapter.class.getSimpleName();

    /**
     * MeetingLogoProvider
     */
    public interface MeetingLogoProvider {
        /**
         * load Logo
         * @param url logo url
         * @return logo bitmap
         */
        public Bitmap loadLogo(String url);
    }

    private Activity activity;
    private LayoutInflater inflater;
    /**
     * Called on every bind without a null check, so it must be supplied; it receives an empty
     * string when the JSON has no logo key or cannot be parsed.
     */
    private MeetingLogoProvider logoProvider;
    /**
     * The adapter's own list: callers' lists are copied element by element, so later changes to a
     * caller's list are not seen until setItems or addItems is called again.
     */
    private List<TreeItem> items;

    /**
     * constructor
     * @param activity the activity who use this adapter
     * @param provider the logo provider
     */
    public MeetingListAdapter(Activity activity, MeetingLogoProvider provider) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(this.activity);
        this.logoProvider = provider;
        items = new ArrayList<TreeItem>();
    }

    public TreeItem getEntry(int position) {
        // ArrayList.get throws IndexOutOfBoundsException for a position outside 0..getCount()-1.
        return items.get(position);
    }

    /**
     * set entry items
     * @param list a list of items
     */
    public void setItems(List<TreeItem> list) {
        // Clearing first makes this a replace; a null list leaves the adapter empty but still
        // notifies.
        items.clear();
        if (list != null) {
            for (TreeItem item : list) {
                items.add(item);
            }
        }
        this.notifyDataSetChanged();
    }

    /**
     * add entry items
     * @param list a list of items
     */
    public void addItems(List<TreeItem> list) {
        // Appends after existing rows; a null list adds nothing but still sends the change
        // notification.
        if (list != null) {
            for (TreeItem item : list) {
                items.add(item);
            }
        }
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getEntry(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so IDs are not stable across setItems or addItems.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MeetingViewHolder viewholder;
        // A row is inflated and its child views looked up only when no recycled view is offered;
        // otherwise the holder stored in the tag is reused.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.wincrm_item_cmmn_fv1m01_layout, null);

            viewholder = new MeetingViewHolder();
            viewholder.logoView = (ImageView) convertView.findViewById(R.id.item_fv1m01_icon);

            viewholder.nameView = (TextView) convertView.findViewById(R.id.item_fv1m01_t1);
            viewholder.descView = (TextView) convertView.findViewById(R.id.item_fv1m01_t2);
            viewholder.timeView = (TextView) convertView.findViewById(R.id.item_fv1m01_t3);

            viewholder.arrowView = (ImageView) convertView.findViewById(R.id.item_fv1m01_go);

            convertView.setTag(viewholder);
        } else {
            viewholder = (MeetingViewHolder) convertView.getTag();
        }

        // Every field defaults to empty, so a missing key or a failed parse shows blank text
        // rather than a previous row's values.
        String jsonTitle = "";
        String logo = "";
        String meetingName = "";
        String meetingDesc = "";
        String meetingStartTime = "";

        TreeItem item = getEntry(position);
        jsonTitle = item.getConfig().getMix();
        Logger.debugObjects("DEVELOPER", jsonTitle);
        // Null or empty config strings skip parsing and keep the empty defaults.
        if (jsonTitle != null && jsonTitle.length() > 0) {
            try {
                JSONObject json = new JSONObject(jsonTitle);
                if (json.has("meetingLogoImgUrl")) {
                    logo = json.getString("meetingLogoImgUrl");
                }
                if (json.has("meetingName")) {
                    meetingName = json.getString("meetingName");
                }
                if (json.has("meetingDesc")) {
                    meetingDesc = json.getString("meetingDesc");
                }
                if (json.has("meetingStartTime")) {
                    meetingStartTime = json.getString("meetingStartTime");
                }
            } catch (Exception e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            }
        }

        viewholder.logoView.setImageBitmap(logoProvider.loadLogo(logo));
        viewholder.nameView.setText(meetingName);
        viewholder.descView.setText(meetingDesc);

        // Stays empty when the start time is missing or does not match the input pattern, since
        // parse then throws and is caught below.
        String time = "";
        try {
            // Input pattern is four-digit year, month and day, then 24-hour time with seconds; the
            // output drops the seconds and shows an unpadded day, English short month name, year,
            // hours and minutes. Locale.ENGLISH keeps month names independent of the device
            // language.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            Date date = sdf.parse(meetingStartTime);
            sdf = new SimpleDateFormat("d MMM yyyy HH:mm", Locale.ENGLISH);
            time = sdf.format(date);
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        viewholder.timeView.setText(time);
        viewholder.arrowView.setImageResource(R.drawable.wincrm_btn_pagemore);

        // draw bg
        if ((position & 1) == 1) {
            // Odd positions (1, 3, 5) use page_1 and even positions use page_2; the background is
            // set on every bind because a recycled row keeps whatever it had before.
            convertView.setBackgroundResource(R.drawable.wincrm_bg_page_1);
        } else {
            convertView.setBackgroundResource(R.drawable.wincrm_bg_page_2);
        }

        return convertView;
    }

    /**
     * Caches the row's child views so each bind skips findViewById.
     */
    static class MeetingViewHolder {
        public ImageView logoView;

        public TextView nameView;
        public TextView descView;
        public TextView timeView;

        public ImageView arrowView;
    }
}
