/*
 * Lists vaccines, each with its title and a short date range worked out against the birth date
 * given to the constructor. The list is copied once at construction and never changed afterwards.
 */
package net.zenvotro.wincrm.frame.calendar.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.protocol.datamodle.Activity3;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.wincrm.R;

public class VaccineTipsAdapter extends BaseAdapter {

    private Context context;
    private List<Activity3> vaccines = new ArrayList<Activity3>();
    /**
     * Compared with each row's start and end dates, after truncation, to detect vaccines given on
     * the birth day.
     */
    private String birthDate;

    public VaccineTipsAdapter(Context context, List<Activity3> items, String birthDate) {
        this.context = context;
        this.birthDate = birthDate;
        vaccines.clear();
        // Copies the caller's list, so later changes to it do not reach the adapter.
        vaccines.addAll(items);
    }

    /**
     * Empty input, or input with fewer than three dash-separated parts, is returned unchanged.
     * Otherwise the month part 05 and day part 07 become "7/5" in English or "5月7日".
     */
    private String formatDate(String date) {
        if (!TextUtils.isEmpty(date)) {
            String[] dateArray = date.split("-");
            if (dateArray.length >= 3) {
                if (AppContext.isEnglish()) {
                    int day = Integer.parseInt(dateArray[2]);
                    int month = Integer.parseInt(dateArray[1]);
                    return (day + "/" + month);
                }
                return (Integer.parseInt(dateArray[1]) + "月"
                        + Integer.parseInt(dateArray[2]) + "日");
            }
        }
        return date;
    }

    /**
     * Shows the "born" string only when both dates equal birthDate exactly. Otherwise it joins the
     * two formatted dates with a dash.
     */
    private String formatRange(String startDate, String endDate) {//如果都是出生日当天
        if (!TextUtils.isEmpty(startDate) && !TextUtils.isEmpty(endDate)
                && startDate.equals(birthDate)
                && endDate.equals(birthDate)) {
            return context.getString(R.string.calendar_born);
        } else {
            return formatDate(startDate) + "-" + formatDate(endDate);
        }
    }

    public Activity3 getVaccine(int position) {
        return vaccines.get(position);
    }

    @Override
    public int getCount() {
        return vaccines.size();
    }

    @Override
    public Object getItem(int position) {
        return getVaccine(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VaccineViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.wincrm_item_cldr_vaccine_tips_layout, null);
            holder = new VaccineViewHolder();

            holder.nameText = (TextView) convertView.findViewById(R.id.calendar_vaccine_tips_item_name);
            holder.dateText = (TextView) convertView.findViewById(R.id.calendar_vaccine_tips_item_date);

            convertView.setTag(holder);
        } else {
            holder = (VaccineViewHolder) convertView.getTag();
        }

        Activity3 vaccineModel = getVaccine(position);
        holder.nameText.setText(vaccineModel.getTitle());

        String startDate = vaccineModel.getStartDate();
        // Only the first ten characters, the date part of a yyyy-MM-dd string, are kept, so any
        // time suffix is dropped before comparing with birthDate.
        startDate = startDate.length() > 10 ? startDate.substring(0, 10) : startDate;
        String endDate = vaccineModel.getEndDate();
        endDate = endDate.length() > 10 ? endDate.substring(0, 10) : endDate;

        holder.dateText.setText(formatRange(startDate, endDate));

        return convertView;
    }

    // Viewholder的优化
    class VaccineViewHolder {
        TextView nameText;
        TextView dateText;
    }
}
