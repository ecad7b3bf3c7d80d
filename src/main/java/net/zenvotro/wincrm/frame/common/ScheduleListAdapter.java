/*
 * Backs a schedule list with its own list of JourneyInfo entries, replaced by setItems or extended
 * by addItems, each followed by a data-change notification. getView reuses rows through a holder
 * in the view tag. Each row shows a clock time cut from the journey time string and the journey
 * content. Odd and even rows get different backgrounds.
 */
package net.zenvotro.wincrm.frame.common;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.protocol.datamodle.JourneyInfo;
import net.zenvotro.wincrm.R;

/**
 * ScheduleList Adapter
 */
public class ScheduleListAdapter extends BaseAdapter {
    /**
     * ScheduleListener
     */
    public interface ScheduleListener {

    }

    private Activity activity;
    private LayoutInflater inflater;
    private ScheduleListener listener;
    /**
     * The adapter's own list; callers' lists are copied in, not kept.
     */
    private List<JourneyInfo> items;

    /**
     * constructor
     * @param activity the activity who use this adapter
     * @param listener schedule list event listener
     */
    public ScheduleListAdapter(Activity activity, ScheduleListener listener) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(this.activity);
        this.listener = listener;
        items = new ArrayList<JourneyInfo>();
    }

    public JourneyInfo getEntry(int position) {
        // Throws IndexOutOfBoundsException for positions outside the current list.
        return items.get(position);
    }

    /**
     * set entry items
     * @param list a list of items
     */
    public void setItems(List<JourneyInfo> list) {
        // Replaces all rows; null leaves the list empty and still notifies.
        items.clear();
        if (list != null) {
            for (JourneyInfo item : list) {
                items.add(item);
            }
        }
        this.notifyDataSetChanged();
    }

    /**
     * add entry items
     * @param list a list of items
     */
    public void addItems(List<JourneyInfo> list) {
        // Appends; null adds nothing but still triggers a redraw.
        if (list != null) {
            for (JourneyInfo item : list) {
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
        // Positions serve as IDs, so they change when rows are replaced or inserted.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ScheduleViewHolder viewholder;
        // Inflation and view lookup happen only for new rows; recycled rows reuse the tagged
        // holder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.wincrm_item_cmmn_fv1m02_layout, null);

            viewholder = new ScheduleViewHolder();
            viewholder.timeView = (TextView) convertView.findViewById(R.id.item_fv1m02_t1);
            viewholder.titleView = (TextView) convertView.findViewById(R.id.item_fv1m02_t2);

            convertView.setTag(viewholder);
        } else {
            viewholder = (ScheduleViewHolder) convertView.getTag();
        }

        JourneyInfo item = getEntry(position);

        String time = item.getJourneyTime();
        // Characters 11 to 15 are taken; for a string shaped like yyyy-MM-dd HH:mm:ss that is the
        // HH:mm part. Strings shorter than 17 characters show blank.
        if (time.length() >= 17) {
            viewholder.timeView.setText(time.substring(11, 16));
        } else {
            viewholder.timeView.setText("");
        }
        viewholder.titleView.setText(item.getJourneyContent());

        // draw bg
        if ((position & 1) == 1) {
            // Odd positions use page_1 and even positions use page_2, set on every bind so
            // recycled rows do not keep an old background.
            convertView.setBackgroundResource(R.drawable.wincrm_bg_page_1);
        } else {
            convertView.setBackgroundResource(R.drawable.wincrm_bg_page_2);
        }

        return convertView;
    }

    /**
     * Holds the time and title views found when the row was inflated.
     */
    static class ScheduleViewHolder {
        public TextView timeView;
        public TextView titleView;
    }
}
