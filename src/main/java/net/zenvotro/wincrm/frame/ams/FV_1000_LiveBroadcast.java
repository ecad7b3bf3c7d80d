/*
 * Page that lists live-broadcast entries built from the page's child tree items and highlights the
 * current entry by start time. It also sets a flag when an entry's tag appears in the download
 * database or in a news-filter broadcast. Each ResourceTask carries the child's tree code as its
 * title, its trimmed filter as its tag in url, and its parsed start time in fileSize. tagReceiver
 * is registered from onCreate or onResume until onPause; it moves the current entry on each minute
 * tick and scans news-filter broadcasts for matching tags. getView turns currentIndex, hasNewTag
 * and the row position into each row's background.
 */
package net.zenvotro.wincrm.frame.ams;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.zenvotro.component.common.ResourcePageBase;
import net.zenvotro.component.common.ResourceTask;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.store.ContentDao;
import net.zenvotro.component.resmgr.tree.ResourceNode;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.download.DownloadActions;
import net.zenvotro.winbase.download.DownloadDatabase;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.wincrm.R;

import org.json.JSONException;

public class FV_1000_LiveBroadcast extends ResourcePageBase implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = FV_1000_LiveBroadcast.class.getSimpleName();

    private ListView broadcastListView;

    private LiveBroadcastAdapter broadcastAdapter;

    private Activity activity;

    private View rootView;

    private List<ResourceTask> broadcastItems;


    private ImageView currentButton;

    private ImageView topButton;

    private DownloadDatabase resourceManager;

    /**
     * Index of the current entry, or -1 until some entry's start time has passed. Rows before it
     * are drawn dark and rows after it light.
     */
    private int currentIndex = -1;

    /**
     * Set once any entry's tag is found, and never cleared.
     */
    private boolean hasNewTag = false;

    /**
     * Tracks registration so that tagReceiver is registered at most once and is unregistered only
     * while registered; unregistering a receiver that is not registered throws.
     */
    private boolean receiverRegistered = false;

    /**
     * For each entry with a tag, queries the download database for that tag under the page's sap
     * code, and any returned row sets hasNewTag. Each cursor is closed once its count has been
     * read.
     */
    private void checkNewTags() {
        for (int i = 0; i < broadcastItems.size(); i++) {
            String url = broadcastItems.get(i).getUrl();
            if (!TextUtils.isEmpty(url)) {
                String sapCode = null;
                if (pageItem != null && pageItem.getConfig() != null) {
                    sapCode = pageItem.getConfig().getSapCode();
                }
                Cursor result = resourceManager.queryByTag(url, false, null, null, sapCode);
                if (result != null) {
                    if (result.getCount() != 0) {
                        hasNewTag = true;
                        broadcastAdapter.notifyDataSetChanged();
                    }
                    result.close();
                }
            }
        }
    }

    /**
     * Builds one task per child code of rootItem. A child that fails to load or parse is logged
     * and skipped, so the list can be shorter than the list of child codes. A null root gives an
     * empty list.
     */
    private List<ResourceTask> buildItems(TreeItem rootItem) {

        List <ResourceTask> tasks = new ArrayList<ResourceTask>();
        if(rootItem != null) {
            for (int i = 0; i < rootItem.copyChildCodes().size(); i++) {
                ResourceTask task = new ResourceTask();
                try {
                    TreeItem item = TreeItem.getOrLoad(rootItem.getChildCode(i));
                    task.setResource(item);

                    String filter = item.getConfig().getFilter();
                    // Drops two characters from each end. For example, ["abc"] (7 chars) becomes
                    // abc. Filters of 3 chars or fewer stay as they are.
                    if (filter != null && filter.length() > 3) {
                        filter = filter.substring(2, filter.length()-2);
                    }

                    String treeCode = item.getConfig().getTreeCode();
                    if (treeCode != null) {
                        task.setTitle(treeCode);
                    }

                    task.setUrl(filter);

                    // The child's sap code holds its start time. On success it is stored in
                    // fileSize as epoch milliseconds, which updateCurrentIndex compares with the
                    // clock.
                    Date time = parseDate(item.getConfig().getSapCode());

                    if(time != null) {
                        task.setFileSize(time.getTime());
                    }

                    task.setProgress(0);

                    tasks.add(task);
                } catch (ContentDao.DaoException e) {
                    Logger.timeTraceError(e);
                } catch (JSONException e) {
                    Logger.timeTraceError(e);
                }
            }
        }
        return tasks;
    }


    /**
     * Parses text in the 'yyyyMMdd HH:mm' pattern in the default time zone. Empty input or a parse
     * error gives null.
     */
    @SuppressLint("SimpleDateFormat")
    private Date parseDate(String dateText) {

        try {
            Date date = null;
            if(!TextUtils.isEmpty(dateText)) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm");
                date = sdf.parse(dateText);
            }

            return date;
        } catch(ParseException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * Needs activity to be set first, because the adapter constructor reads its assets. The
     * adapter is created before buildItems and checkNewTags, which notify it.
     */
    private void initViews() {

        resourceManager = DownloadDatabase.getInstance(activity);

        rootView = inflater.inflate(R.layout.component_acvt_cmmn_fv_1000_list_layout, null);
        titleBar = (TitleBarView) rootView.findViewById(R.id.title_bar);

        rootView.setBackgroundResource(R.drawable.wincrm_bg_ams_prize);

        currentButton = (ImageView) rootView.findViewById(R.id.newToCurren);
        topButton = (ImageView) rootView.findViewById(R.id.newToTop);

        currentButton.setImageResource(R.drawable.wincrm_ic_ams_audia_tonow);
        topButton.setImageResource(R.drawable.wincrm_ic_ams_audia_totop);

        currentButton.setVisibility(View.VISIBLE);
        topButton.setVisibility(View.VISIBLE);

        currentButton.setOnClickListener(this);
        topButton.setOnClickListener(this);

        broadcastListView = (ListView) rootView.findViewById(R.id.list);

        broadcastAdapter = new LiveBroadcastAdapter();

        broadcastItems = buildItems(pageItem);

        broadcastListView.setAdapter(broadcastAdapter);

        broadcastListView.setOnItemClickListener(this);

        checkNewTags();

    }

    /**
     * Listens for the system's once-a-minute time tick and for the download module's news-filter
     * action.
     */
    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(DownloadActions.getNewsFilterAction());
        activity.registerReceiver(tagReceiver, filter);
        receiverRegistered = true;
    }

    private BroadcastReceiver tagReceiver = new BroadcastReceiver() {

        // tag holds '|'-separated tags, and each one equal to an entry's url sets hasNewTag. For
        // example, 'a|b' matches entries tagged a or b.
        private void handleTags(String tag) {
            if (!TextUtils.isEmpty(tag)) {
                String[] tagArray = tag.split("\\|");
                for (String tagItem : tagArray) {
                    for (int j = 0; j < broadcastItems.size(); j++) {
                        if (tagItem.equals(broadcastItems.get(j).getUrl())) {
                            hasNewTag = true;
                            broadcastAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_TIME_TICK.equals(action)) {
                updateCurrentIndex();
            }
            if (DownloadActions.getNewsFilterAction().equals(action)) {
                String tag = intent.getStringExtra("tags");
                handleTags(tag);
            }
        }
    };


    /**
     * Scans every entry and leaves currentIndex at the last one, in list order, whose start time
     * is before now. For example, times of 09:00, 10:00 and 11:00 checked at 10:30 give index 1.
     * When no entry has passed, currentIndex is unchanged.
     */
    private void updateCurrentIndex() {

        long now = System.currentTimeMillis();

        for (int i = 0; i < broadcastItems.size(); i++) {
            if (broadcastItems.get(i).getFileSize() < now) {
                if (currentIndex != i) {
                    currentIndex = i;
                    broadcastAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * activity must be set before initViews. Receivers are registered here, and again from
     * onResume only after onPause has removed them.
     */
    @Override
    public void onCreate(Activity hostActivity, Bundle data) {
        super.onCreate(hostActivity, data);

        activity = hostActivity;

        initViews();

        registerReceivers();
    }

    @Override
    public void onLoadFinished() {
        // Redraws the rows when the base page reports that loading has finished; the adapter is
        // null only before initViews.
        if (broadcastAdapter != null) {
            broadcastAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View getContentView() {
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onCreate has already registered the receiver, so the first onResume skips this; later
        // calls re-register after onPause.
        if (!receiverRegistered) {
            registerReceivers();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (receiverRegistered) {
            activity.unregisterReceiver(tagReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Rebuilds the entries from pageItem a second time, then recomputes the current entry and the
     * new tags before redrawing.
     */
    @Override
    protected void onViewReady() {

        dismissLoading();

        broadcastItems = buildItems(pageItem);

        if(broadcastItems != null && broadcastItems.size() != 0) {
            updateCurrentIndex();
        }

        checkNewTags();

        broadcastAdapter.notifyDataSetChanged();

    }

    private class LiveBroadcastAdapter extends BaseAdapter {

        /**
         * Shared holder, set by each getView call either from the recycled row's tag or by
         * createItemView.
         */
        private ViewHolder holder;

        /**
         * Loaded once from the app's assets and applied to the time text of every row.
         */
        private Typeface typeface;

        public LiveBroadcastAdapter() {
            typeface = Typeface.createFromAsset(activity.getAssets(),
                    "fonts/AovelSans.ttf");
        }

        @Override
        public int getCount() {
            return broadcastItems != null ? broadcastItems.size() : 0;
        }

        @Override
        public Object getItem(int position) {

            return broadcastItems != null && broadcastItems.size() != 0 ? broadcastItems.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            holder = null;
            // A recycled view that lacks the time text view comes from another layout, so a fresh
            // row is inflated in its place.
            if (convertView == null || convertView.findViewById(R.id.time_textview) == null) {
                convertView = createItemView(position);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ResourceNode node = broadcastItems.get(position).getResource().getConfig();

            holder.timeText.setText(node.getResDesc().trim());

            // Padding values are in pixels.
            holder.timeText.setPadding(20, 0, 0, 0);

            holder.contentText.setText(node.getLongDesc().trim());

            holder.contentText.setPadding(10, 20, 0, 0);

            holder.timeText.setVisibility(View.VISIBLE);

            if (broadcastItems.get(position).getProgress() == 1) {
                holder.prizeBackground.setBackgroundResource(R.drawable.wincrm_bg_ams_audi_pic);
            }

            // Later calls win. The position-versus-currentIndex checks always set a background, so
            // a recycled row never keeps a stale one. Row 4 then shows the new-tag background when
            // hasNewTag is set, unless it is the current row, and row 0 always uses its own image.
            // For example, with currentIndex 4 and hasNewTag set, row 4 is red.
            if (position < currentIndex) {
                holder.prizeBackground
                        .setBackgroundResource(R.drawable.wincrm_bg_ams_audi_dark_gray);
            }

            if (position > currentIndex) {
                holder.prizeBackground
                        .setBackgroundResource(R.drawable.wincrm_bg_ams_audi_light_gray);
            }

            if (hasNewTag && position == 4) {
                holder.prizeBackground
                        .setBackgroundResource(R.drawable.wincrm_bg_mmbr_audia_have);
            }

            if (position == currentIndex) {
                holder.prizeBackground
                        .setBackgroundResource(R.drawable.wincrm_bg_ams_audi_red);
            }

            if (position == 0) {
                holder.prizeBackground
                        .setBackgroundResource(R.drawable.wincrm_know_about_audia3);
            }

            return convertView;
        }

        /**
         * Inflates a row, applies the asset font and fake bold to the time text, and stores the
         * holder in the view's tag for reuse.
         */
        private View createItemView(int position) {
            holder = new ViewHolder();
            View convertView = inflater.inflate(
                    R.layout.wincrm_wgt_ams_prize_list_layout, null);
            holder.timeText = (TextView) convertView
                    .findViewById(R.id.time_textview);
            holder.timeText.setTypeface(typeface);
            holder.timeText.getPaint().setFakeBoldText(true);
            holder.contentText = (TextView) convertView
                    .findViewById(R.id.content_textview);
            holder.prizeBackground = (RelativeLayout) convertView.findViewById(R.id.prize_bg);

            convertView.setTag(holder);
            return convertView;
        }

        class ViewHolder {
            private TextView timeText;
            private TextView contentText;
            private RelativeLayout prizeBackground;
        }
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public void onClick(View v) {

        // newToCurren scrolls to the current entry once one is known, and newToTop scrolls to the
        // first row. Both do nothing when the list is empty.
        switch (v.getId()) {
        case R.id.newToCurren:
            if(currentIndex >= 0 && broadcastItems.size() != 0) {
                broadcastListView.setSelection(currentIndex);
            }
            break;
        case R.id.newToTop:
            if (broadcastItems.size() != 0) {
                broadcastListView.setSelection(0);
            }
            break;
        default:
            break;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        // Maps the list position directly to the page's child code and lets NaviEngine perform
        // that child's action; load errors are only logged.
        String code = pageItem.getChildCode(position);

        try {
            TreeItem item = TreeItem.getOrLoad(code);
            NaviEngine naviEngine = new NaviEngine(pageItem, item, activity);
            naviEngine.doAction();
        } catch (ContentDao.DaoException e) {
            Logger.timeTraceError(e);
        } catch (JSONException e) {
            Logger.timeTraceError(e);
        }
    }
}
