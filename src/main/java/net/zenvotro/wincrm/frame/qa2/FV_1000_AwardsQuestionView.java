/*
 * Shows one list row for each child of the page item and fills each row with join counts and
 * points from a record list request. onViewReady sets the resource type, title and images, creates
 * the adapter once and sends the request, and onResume sends it again. A successful reply replaces
 * awardItems and refreshes the adapter on the main thread, and each row is matched to an award
 * item through the child's product code. Tapping a row sends a logged-out user to login; otherwise
 * it runs the child's navigation action and puts the matching award's data into TempData.
 */
package net.zenvotro.wincrm.frame.qa2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.common.ResItemViewBuilder;
import net.zenvotro.component.common.ResourcePageBase;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.datamodle.JobsGroup;
import net.zenvotro.component.protocol.datamodle.JobsLayer;
import net.zenvotro.component.protocol.datamodle.M339Recordids;
import net.zenvotro.component.protocol.p3xx.RecordListRequest;
import net.zenvotro.component.resmgr.store.ContentDao;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.TempData;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.util.ThreadUtils;
import net.zenvotro.wincrm.R;

import org.json.JSONException;

public class FV_1000_AwardsQuestionView extends ResourcePageBase {

    /**
     * Row views cached as the row's tag, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        private ImageView icon;
        private TextView salesNameText;
        private TextView joinNameText;
        private TextView pointText;
    }

    private View rootView;
    private ListView awardsListView;
    private AwardsAdapter awardsAdapter;
    private final static String TAG = FV_1000_AwardsQuestionView.class.getSimpleName();
    /**
     * Record ids of the most recent request, rebuilt from scratch on each stopStatData call.
     */
    private List<String> recordIds;
    /**
     * Groups from the most recent successful reply. It stays null until the first success, and
     * getView reads it to fill rows.
     */
    private ArrayList<JobsGroup> awardItems;

    /**
     * Builds and sends a type "2" record list request for the children's record ids. A child is
     * included only when both its product code and its spec are non-empty. For example, children A
     * and B where only A has a spec send just A's code. Children that fail to load are logged and
     * left out.
     */
    private void stopStatData() {
        ArrayList<String> tabList = pageItem.getChildCodes();
        final RecordListRequest request = new RecordListRequest();
        M339Recordids recordids = new M339Recordids();
        recordIds = new ArrayList<>();

        for(String itemCode : tabList) {
            try {
                TreeItem treeItem = TreeItem.getOrLoad(itemCode);
                String recordId = treeItem.getConfig().getProdCode();
                String countStr = treeItem.getConfig().getSpec();
                if (!TextUtils.isEmpty(recordId) && !TextUtils.isEmpty(countStr)) {
                    recordIds.add(recordId);
                }
            } catch (ContentDao.DaoException e) {
                Logger.timeTraceError(e);
            } catch (JSONException e) {
                Logger.timeTraceError(e);
            }
        }

        recordids.recordids = recordIds;
        recordids.type = "2";
        request.setRecordIds(recordids);

        request.setListener(new BaseRequest.ProtocolListener() {

            @Override
            public void onProtocolResult(int id, ResponseParser parser, String errMsg) {
                // Error 0 means success. Any other code shows the server message, or the message
                // for the error code when the server sent none, and leaves awardItems as it was.
                switch (parser.error) {
                    case 0:
                        awardItems = request.getRecords().groups;
                        // The reply is handled off the UI path, so the list refresh is posted to
                        // the main thread.
                        ThreadUtils.postMain(new Runnable() {
                            @Override
                            public void run() {
                                awardsAdapter.notifyDataSetChanged();
                            }
                        });
                        break;

                    default:
                        String err = ErrorCodes.getErrorMessage(hostActivity, parser.error);
                        if (TextUtils.isEmpty(errMsg)) {
                            errMsg = err;
                        }
                        if (!TextUtils.isEmpty(errMsg)) {
                            ToastHelper.showMessage(hostActivity.getParent(), errMsg);
                        }
                        break;
                }
            }

        });

        request.send(true);
    }

    /**
     * Creates the adapter only once. awardsListView must already exist from onCreate.
     */
    private void initAdapter() {
        if (awardsAdapter == null) {
            awardsAdapter = new AwardsAdapter(pageItem);
            awardsListView.setAdapter(awardsAdapter);
        }
    }

    @Override
    public void onCreate(Activity acvt, Bundle bundle) {
        super.onCreate(acvt, bundle);
        rootView = inflater.inflate(R.layout.component_acvt_cmmn_fv_1000_list_layout, null);
        awardsListView = (ListView) rootView.findViewById(R.id.list);
        titleBar = ((TitleBarView) rootView.findViewById(R.id.title_bar));
    }

    @Override
    public void onLoadFinished() {
        // Image loading has finished, so the rows are redrawn on the main looper to pick up
        // thumbnails. This is skipped until initAdapter has created the adapter.
        if (awardsAdapter != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    awardsAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Returns the action image of the child at index for the current resource type, or null when
     * the child fails to load.
     */
    public Bitmap loadThumbnail(int index) {
        try {
            String itemCode = pageItem.getChildCode(index);
            TreeItem treeItem = TreeItem.getOrLoad(itemCode);
            return loadActionImage(treeItem, getResourceType());
        } catch (ContentDao.DaoException e) {
            Logger.timeTraceError(e);
        } catch (JSONException e) {
            Logger.timeTraceError(e);
        }
        return null;
    }

    @Override
    public void onResume() {
        // Fetches fresh counts on every resume, in addition to the request sent from onViewReady.
        super.onResume();
        stopStatData();
    }

    @Override
    public View getContentView() {
        return rootView;
    }

    @Override
    protected void onViewReady() {

        // The builder is used only to get the resource type for this screen width and is released
        // at once.
        ResItemViewBuilder itemBuilder = new ResItemViewBuilder(pageItem, getScreenWidth());
        setResourceType(itemBuilder.getResourceType());
        itemBuilder.release();

        updateTitleBar(pageItem.getTitle());
        reloadImages();
        // The adapter must exist before stopStatData, because a successful reply calls
        // notifyDataSetChanged on it.
        initAdapter();

        stopStatData();
    }

    /**
     * Adapter over the page item's children. Count and items come from the tree item, and item ids
     * are plain positions.
     */
    public class AwardsAdapter extends BaseAdapter {

        private TreeItem questions;

        public AwardsAdapter(TreeItem questions) {
            this.questions = questions;
        }

        @Override
        public int getCount() {
            return questions.getChildCount();
        }

        @Override
        public Object getItem(int position) {
            return questions.getChildCode(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.wincrm_item_mmbr_award_list, null);
                holder = new ViewHolder();

                holder.salesNameText = (TextView)convertView.findViewById(R.id.salesNameTV);
                holder.joinNameText = (TextView)convertView.findViewById(R.id.joinNameTV);
                holder.pointText = (TextView)convertView.findViewById(R.id.pointTV);
                holder.icon = (ImageView)convertView.findViewById(R.id.activityIconIV);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            try {
                // Each bind reloads the child and its thumbnail, so scrolling repeats those loads.
                // It also attaches a new click listener that captures this child.
                final TreeItem treeItem = TreeItem.getOrLoad(this.questions.getChildCode(position));
                String salesName = treeItem.getTitle().getText();
                holder.salesNameText.setText(salesName);
                holder.icon.setImageBitmap(loadThumbnail(position));
                // Row text comes from the award item whose id equals this child's record id. With
                // no matching record, the row shows 0 joins and no points.
                if (awardItems != null && awardItems.size()>0) {
                    // Defaults are set first so a recycled row never keeps another child's counts
                    // when no award item matches.
                    holder.joinNameText.setText("0" + "\t" + hostActivity.getString(R.string.mmbr_join_acvt));
                    holder.pointText.setText("");
                    try {
                        for ( JobsGroup item : awardItems ){
                            if (treeItem.getConfig().getProdCode().equals(item.id)){
                                holder.joinNameText.setText(item.name + "\t" + hostActivity.getString(R.string.mmbr_join_acvt));
                                holder.pointText.setText(item.title + hostActivity.getString(R.string.member_score_tag));
                                break;
                            }
                        }
                    } catch (Exception e){
                        Logger.timeTraceError(e);
                    }
                } else {
                    holder.joinNameText.setText("0" + "\t" + hostActivity.getString(R.string.mmbr_join_acvt));
                    holder.pointText.setText("");
                }

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {

                            // The login check gets true for the EDP or consumer channel. A
                            // logged-out user goes to login and no action runs.
                            if (!UserManager.getInstance(hostActivity).isLoggedIn(ChannelChecks.isEdpChannel()||ChannelChecks.isConsumerChannel())) {
                                NaviEngine.doJumpToLogin(FV_1000_AwardsQuestionView.this.hostActivity, 0);
                            } else {
                                if (pageItem != null) {
                                    NaviEngine ne = new NaviEngine(
                                            FV_1000_AwardsQuestionView.this.pageItem, treeItem, hostActivity);
                                    Bundle bundle = new Bundle();
                                    // The fv_qa flag rides in the bundle passed to the child's
                                    // navigation action.
                                    bundle.putBoolean("fv_qa", true);
                                    ne.doAction(bundle);
                                    // TempData receives the first layer and the id of the award
                                    // item matched by this child's record id. Failures are logged
                                    // by the outer catch.
                                    JobsGroup award = null;
                                    if (awardItems != null) {
                                        String recordId = treeItem.getConfig().getProdCode();
                                        for (JobsGroup item : awardItems) {
                                            if (item != null && recordId != null && recordId.equals(item.id)) {
                                                award = item;
                                                break;
                                            }
                                        }
                                    }
                                    if (award != null) {
                                        if (award.layers != null && award.layers.size()>0){
                                            TempData.put(JobsLayer.class.getSimpleName(), award.layers.get(0));
                                        }
                                        TempData.put("mmbr.file.md5", (Object) award.id);
                                    }
                                }
                            }

                        }catch (Exception e) {
                            // Any failure inside the click handler is logged with only its
                            // message, and the click then does nothing more.
                            Logger.timeTraceArgs(TAG, e.getMessage());
                        }
                    }
                });
            } catch (ContentDao.DaoException e) {
                // If the child fails to load, the row is returned with whatever the recycled or
                // new view already showed.
                Logger.timeTraceError(e);
            } catch (JSONException e) {
                Logger.timeTraceError(e);
            }

            return convertView;
        }
    }
}
