/*
 * Shows the current content items in a grid whose column count and host address come from the
 * resource config, with a download-center button, an empty-text view and, on one channel, a header
 * view. refreshList sets the column count and column width and then defers to the base class.
 * notifyDataChanged fills like counts from the local store on some channels, starts thumbnail
 * loading and asks the server for like counts once per tree code. loadTags copies items into
 * gridItems on the main thread, pads them with placeholder cells on some channels, and refreshes
 * GridAdapter, which draws gridItems.
 */
package net.zenvotro.wincrm.frame.contentmgr.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.widget.WinHeaderGridView;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.store.BooleanPrefValue;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.request.VoteListRequest;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.errors.messages.ErrorInfo;
import net.zenvotro.winbase.util.CollectionUtils;
import net.zenvotro.winbase.util.IoUtils;
import net.zenvotro.winbase.util.ResourceIds;
import net.zenvotro.winbase.util.StringJoiner;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.WinCRMApp;
import net.zenvotro.wincrm.frame.contentmgr.icontext.ContentItem;
import net.zenvotro.wincrm.frame.contentmgr.icontext.FC4240ItemView;
import net.zenvotro.wincrm.frame.downloadui.DownloadActivityV2;

public class FC_4240_ContentMgrActivity extends ContentMgrBaseActivity {

    private static final String TAG = FC_4240_ContentMgrActivity.class.getSimpleName();

    /**
     * Static, so every instance shares it; refreshList sets it, and both the item views and
     * getImageLoadSize read it.
     */
    private static int columnWidth;

    /**
     * Starts at 3 and is replaced only when the config spec parses as an integer; being static, a
     * parsed value stays in place for later instances whose spec is empty.
     */
    private static int   numColumns     = 3;

    private WinHeaderGridView gridView;

    protected TextView emptyView;

    protected GridAdapter adapter;

    /**
     * Holds items plus any placeholder cells and is what the adapter reads; onDestroy sets it to
     * null, which is why loadTags checks it.
     */
    protected List<ContentItem> gridItems;

    /**
     * Only one thumbnail task is kept; loadThumbnails cancels the previous one before starting a
     * new one.
     */
    protected ContentMgrCore.ThumbnailLoadTask loadTask = null;

    /**
     * Taken from the config reply in refreshList and passed to every item view on bind.
     */
    private String hostAddress;

    private void initViews() {
        gridView = (WinHeaderGridView) findViewById(R.id.gv_images);
        gridView.setOnItemClickListener(this.itemClickListener);

        if (ChannelChecks.isStudentUnion()) {
            this.displayMode = 2;
        }

        gridView.setLongClickable(true);
        gridView.setOnItemLongClickListener(this.itemLongClickListener);

        gridView.setOnScrollListener(this.imageLoaderConfig);

        if (ChannelChecks.isStudentUnion()) {
            gridView.addHeaderView(this.contentView.getContentView());
        }

        // The adapter must already exist here, which is why onCreate builds it before calling
        // initViews.
        gridView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        Button dldCenter = (Button)findViewById(R.id.fs_dld_center);
        dldCenter.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDownloadCenter();
            }
        });

        emptyView = (TextView)findViewById(R.id.empty);
    }

    private void openDownloadCenter() {
        Intent intent = new Intent(this.context, DownloadActivityV2.class);
        NaviEngine.doJumpForward(this, intent);
    }

    // Fetches the like counts from the server only once per page
    private void syncVotes(){

        // The key joins a fixed prefix with treeCode, so each tree code has its own flag. The flag
        // is set before any request is sent, so items whose request fails are not requested again
        // on later calls.
        BooleanPrefValue syncFlagValue = new BooleanPrefValue(WinCRMApp.preferences, "ams.votes.all" + this.treeCode,false);
        boolean syncFlag = syncFlagValue.get();

        if(!syncFlag){
            syncFlagValue.setValue(true);

            // Sends one server request per item; each reply calls loadTags again.
            for(int i=0;i<this.items.size();i++){
                loadLikeCount(this.items.get(i));
            }

        }
    }

    /**
     * Builds "download_id IN (id1,id2,...) AND type=?" with "like" as the argument. For ids 4 and
     * 7 the text becomes "download_id IN (4,7) AND type=?". The empty check guarantees at least
     * one id inside the parentheses.
     */
    private void loadDownloadCounts(){
        if (!CollectionUtils.isCollectionEmpty(this.items)) {
            StringJoiner whereClause = new StringJoiner(256);
            whereClause.append("download_id",
                    " IN (");
            for (ContentItem contentItem : this.items) {
                whereClause.append(contentItem.getId() + ",");
            }
            // Drops the trailing comma left by the loop.
            whereClause.setLength(whereClause.length() - 1);
            whereClause.append(")", " AND ", "type",
                    "=?");

            String[] whereArgs = {
                    "like"
            };

            Cursor cursor = this.downloadDao.queryVotes(
                    null, whereClause.toString(), whereArgs, null, null, "num"
            );

            // If several rows share a download id, the last row read wins.
            Map<Long, Integer> countMap = new HashMap<Long, Integer>();
            while (cursor != null && cursor.moveToNext()) {

                long id = cursor.getLong(cursor.getColumnIndex("download_id"));
                int num = cursor.getInt(cursor.getColumnIndex("num"));
                countMap.put(id, num);
            }
            IoUtils.closeCursor(cursor);

            // Items with no matching row keep the vote count they already had.
            for(Map.Entry<Long, Integer> entry : countMap.entrySet()){
                for(ContentItem item : this.items){
                    if(item.getId() == entry.getKey()){
                        item.setVoteCount(entry.getValue());
                        break;
                    }
                }
            }
        }
    }

    // 读取赞数的接口
    private void loadLikeCount(final ContentItem item) {
        // Items with an empty record id get no request and keep their current count.
        String contentId = item.getTask().getRecord().id;

        if(!TextUtils.isEmpty(contentId)) {
            final VoteListRequest request = new VoteListRequest(this, contentId, "1");
            BaseRequest.ProtocolListener listener = new BaseRequest.ProtocolListener() {
                @Override
                public void onProtocolResult(int reqId, ResponseParser parser,
                                     String reqContext) {
                    boolean success = false;
                    // -1 shows the no-network message, but only if that string resource resolves
                    // to a non-zero id.
                    if (parser.error == -1) {
                        int msgId = ResourceIds.getStringId("load_acvt_no_nw");
                        if (msgId != 0) {
                            ToastHelper.showMessage(FC_4240_ContentMgrActivity.this.context, msgId);
                        }
                    } else if (parser.error == 0) {

                        // Success here depends on the reply containing a "like" entry; without
                        // one, nothing is saved.
                        for (ErrorInfo vote : request.getVotes()) {
                            if (TextUtils.equals("like", vote.getName())) {
                                item.setVoteCount(vote.getCount());
                                success = true;
                                break;
                            }
                        }

                    } else if (parser.error == 38701) {
                        // 当前是无数据, 设置下赞数.
                        item.setVoteCount(0);
                        success = true;
                    } else {
                        String errMsg = ErrorCodes.getErrorMessage(parser.error);
                        if ( !TextUtils.isEmpty(errMsg)) {
                            ToastHelper.showMessage(FC_4240_ContentMgrActivity.this.context, errMsg);
                        }
                    }

                    // Caches the reply votes under the request's content id and the record's
                    // validity time only when a count was set.
                    if(success){
                        FC_4240_ContentMgrActivity.this.downloadDao.saveVotes(
                                request.getContentId(), item.getTask().getRecord().validityTime, request.getVotes(), 0
                        );
                    }

                    // Runs whatever the outcome, so the grid is redrawn after each reply.
                    FC_4240_ContentMgrActivity.this.loadTags();
                }
            };

            request.setListener(listener);
            request.send(true);
        }
    }

    protected void loadThumbnails() {
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
        }

        this.loadTask = new ContentMgrCore.ThumbnailLoadTask();
        this.loadTask.execute();

        // Checks items, not gridItems, so placeholder cells never hide the empty view.
        if (items.size() == 0) {
            this.emptyView.setVisibility(View.VISIBLE);
        } else {
            this.emptyView.setVisibility(View.GONE);
        }

        loadTags();
    }

    protected void loadTags() {
        // Posting to the main handler keeps every change to gridItems and every adapter refresh on
        // the main thread, whichever thread calls this.
        UtilsThread.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // A post that runs after onDestroy finds gridItems null and does nothing.
                if(adapter != null && gridItems != null) {
                    gridItems.clear();
                    gridItems.addAll(items);

                    // Pad the grid with placeholder images up to six cells
                    if (ChannelChecks.isAmsAwards() || ChannelChecks.isAudiA3()) {
                        // Pads to six cells. With 2 real items, 4 placeholders are added; with 8,
                        // none. Each placeholder decodes the loading image again.
                        while (gridItems.size() < 6) {
                            Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.wincrm_bg_cont_loadingpic);
                            BitmapDrawable d = new BitmapDrawable(
                                    getResources(),
                                    b
                            );

                            ContentItem cItem = new ContentItem(
                                    null,
                                    d
                            );

                            // Placeholders have no task and cannot be downloaded.
                            cItem.setDownloadDisabled(true);

                            gridItems.add(cItem);
                        }
                    }

                    adapter.notifyDataSetChanged();
                }
            }
        });
    }


    @Override
    protected AbsListView getContentListView() {
        return gridView;
    }

    private class GridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return gridItems.size();
        }

        @Override
        public Object getItem(int position) {
            return gridItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FC4240ItemView view = null;
            // Reuses the recycled cell when there is one, which assumes every cell in this grid is
            // an FC4240ItemView.
            if (convertView != null) {
                view = (FC4240ItemView) convertView;
            } else {
                view = (FC4240ItemView) getLayoutInflater().inflate(
                        R.layout.wincrm_item_cont_4240_layout, null);
            }
            // Every cell is sized to the shared columnWidth, so refreshList must have run before
            // the grid is drawn.
            view.bind(gridItems.get(position), columnWidth, hostAddress);
            return view;
        }
    }

    @Override
    protected void refreshList(boolean refresh) {
        hostAddress = this.currentResource.getConfig().getReply();
        String gridNum = this.currentResource.getConfig().getSpec();
        if (!TextUtils.isEmpty(gridNum)) {
            try {
                // A spec that does not parse is only logged, and numColumns keeps its previous
                // value.
                numColumns = Integer.parseInt(gridNum);
            } catch (Exception e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            }
        }

        gridView.setNumColumns(numColumns);
        // The factors of 10 cancel, leaving (screen width − 25) / numColumns in integer division.
        // For a 1080-pixel screen and 3 columns: 1055 × 10 / 30 = 351.
        columnWidth = (getScreenWidth() - 25) * 10
                / (numColumns * 10);

        // The base refresh runs only after the column count and width are set, so thumbnails
        // requested through getImageLoadSize use the new width.
        super.refreshList(refresh);
    }

    @Override
    protected Context getContext() {
        return this;
    }

    @Override
    protected void notifyDataChanged() {

        // Local counts are written into items before loadThumbnails queues loadTags, so the copied
        // items already carry them.
        if(ChannelChecks.isAms() || ChannelChecks.isVguide())
            this.loadDownloadCounts();

        loadThumbnails();

        // Server sync comes last; its replies update items and queue loadTags again.
        if(ChannelChecks.isAms() || ChannelChecks.isVguide())
            this.syncVotes();
    }

    @Override
    protected boolean getQueryFilter() {
        return false;
    }

    @Override
    protected int getImageLoadSize() {
        // Thumbnails are requested at the width of one grid column.
        return columnWidth;
    }

    @Override
    protected void refreshItemView() {
        loadTags();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreateContent(savedInstanceState,
                R.layout.wincrm_acvt_cont_fc_4240_gride_layout
        );

        // Both must exist before initViews, which hands the adapter to the grid.
        gridItems = new ArrayList<ContentItem>();

        adapter = new GridAdapter();

        initViews();
    }

    @Override
    protected void onDestroy() {
        // gridItems is emptied and the adapter notified before the list is set to null, and the
        // null blocks any loadTags post that is still pending.
        super.onDestroy();
        gridItems.clear();
        adapter.notifyDataSetChanged();
        gridItems = null;
    }
}
