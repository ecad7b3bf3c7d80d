/*
 * Shows server-paged messages with pull-to-refresh and pull-to-load-more. loadPage picks one of
 * two request paths: requestOrgInfo when CycleConfig.isColarEnabled(), otherwise a
 * MessagePageRequest that allows only one request in flight. Both paths end in handleResult, which
 * stores the page through PushMsgDao and shows the list that saveMessages returns. Page totals are
 * saved in PreferenceStore on page 1 and restored in onContentReady before the first load. When
 * offline, or when page 1 returns no result, messages stored on the device are shown instead,
 * except on the editions that skip that copy. Tapping a row marks it read and opens its tree code
 * as a web page or as a screen.
 */
package net.zenvotro.wincrm.frame.pushmessage;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.libadapter.wincordova.WinCordovaHelper;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.naviengine.NaviTreecodeJump;
import net.zenvotro.component.protocol.datamodle.AlertInfo;
import net.zenvotro.component.protocol.datamodle.CartCache;
import net.zenvotro.component.protocol.datamodle.PageResult;
import net.zenvotro.component.protocol.p3xx.MessagePageRequest;
import net.zenvotro.component.push.MessageFlagCache;
import net.zenvotro.component.push.db.PushMsgDao;
import net.zenvotro.component.resmgr.tree.ResourceBase;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserRequestManager;
import net.zenvotro.component.widget.xlistview.XListView4Chat;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.box2.BoxRequest;
import net.zenvotro.winbase.feature.CycleConfig;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.prefs.Preferences;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.util.NetworkUtils;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.winbase.util.TimeUtils;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.wincrm.R;

import org.json.JSONObject;

/**
 * 本类功能是消息的显示。
 */
public class FC_1120PushMsgListActivity extends ResourceDownloaderBaseActivity
        implements AdapterView.OnItemClickListener, XListView4Chat.ListLoadListener {

    private XListView4Chat listView;

    private MessageListAdapter messageAdapter;
    private PushMsgDao dataManager;

    /**
     * Starts as the adapter's own list. handleResult later points it at the list returned by
     * saveMessages and hands that list to the adapter, and loadLocalMessages then clears and
     * refills whichever list it points to.
     */
    private List<AlertInfo> messages;

    /**
     * Gates onRefresh. It starts false, is cleared when a refresh begins, and is set again when a
     * load finishes by result, error or offline fallback, so pulls made while a load is pending
     * are ignored.
     */
    private boolean needRefresh;

    /**
     * Taken from the server's current page; onLoadMore asks for the page after it.
     */
    private int currentPage = 0;
    private int totalCount = 0;
    private int totalPages = 0;

    private LinearLayout emptyLayout;
    private TextView noMessageText;

    /**
     * Runs on the request callback's thread. Saving happens right there, and view updates are
     * posted to the UI thread. Totals are refreshed only from page 1.
     */
    private void handleResult( PageResult result , int mPage ) {
        needRefresh = true;

        if ( result != null ) {
            currentPage = result.getCurPage();
            if ( currentPage == 1 ) {
                totalCount = result.getTotalCount();
                totalPages = result.getTotalPage();
                PreferenceStore.putInt( FC_1120PushMsgListActivity.this, "pushmsg_371_total_count", totalCount );
                PreferenceStore.putInt( FC_1120PushMsgListActivity.this, "pushmsg_371_total_page", totalPages );
            }

            messages = dataManager.saveMessages( result.getItems() );

            runOnUiThread( new Runnable() {

                @Override
                public void run() {
                    messageAdapter.setMessages( messages );

                    updateEmptyView();

                    stopListIndicators();
                    // Example: with totalPages 3, load-more stays enabled after page 2 and is
                    // turned off after page 3.
                    if ( totalPages > currentPage ) {
                        listView.setPullLoadEnable( true );
                    } else {
                        listView.setPullLoadEnable( false );
                    }
                }

            } );

        } else {
            // With no result, a failed first page falls back to stored messages, while a failed
            // later page just stops the spinners.
            runOnUiThread( new Runnable() {

                @Override
                public void run() {
                    if ( mPage == 1 ) {
                        loadLocalMessages();
                    } else {
                        stopListIndicators();
                    }
                }
            } );
        }
    }

    /**
     * Always stops the spinners and turns load-more off, even on editions where the list is left
     * unchanged.
     */
    private void loadLocalMessages() {
        // these editions keep no local copy of the messages
        if ( !ChannelChecks.isPatientEdition() && !ChannelChecks.isMedicalEdition() && !ChannelChecks.isRemoteMessageEdition() ) {
            // The stored list is treated as one page, so a later load-more would ask for page 2.
            currentPage = 1;
            messages.clear();
            messages.addAll( dataManager.loadAll() );
            updateEmptyView();
            messageAdapter.setMessages( messages );
        }

        stopListIndicators();
        listView.setPullLoadEnable( false );
    }

    private void updateEmptyView() {
        if ( messages != null && messages.size() > 0 ) {
            emptyLayout.setVisibility( View.GONE );
        } else {
            emptyLayout.setVisibility( View.VISIBLE );
        }
    }

    private void stopListIndicators() {
        listView.stopLoadMore();
        listView.stopRefresh();
    }

    private MessagePageRequest messageRequest;

    /**
     * Requests page mPage, or shows stored messages when offline, and ends either way with the
     * list indicators stopped once a response or fallback arrives.
     */
    private void loadPage( final int mPage ) {
        String mobile = null;
        String patientName = "";
        CustomerInfo mCustomerInfo = userManager.getCustomerInfo();
        if ( mCustomerInfo != null ) {
            mobile = mCustomerInfo.getMobile();
            patientName = mCustomerInfo.getMobile();
        }

        // totalPages 0 means the total is still unknown and never blocks. Example: with totalPages
        // 2, a request for page 3 only stops the spinners.
        if ( totalPages > 0 && totalPages < mPage ) {
            stopListIndicators();
            return;
        } else if ( !NetworkUtils.isNetworkAvailable( this ) && mPage == 1 && messages.isEmpty() ) {
            needRefresh = true;
            loadLocalMessages();
        } else {
            if ( CycleConfig.isColarEnabled() ) {
                // The response JSON is expected to hold a page result in its "info" field. Any
                // exception while parsing or handling it is reduced to re-enabling refresh and
                // stopping the spinners on the main thread.
                UserRequestManager.getInstance( FC_1120PushMsgListActivity.this ).requestOrgInfo( mobile, null, totalCount, mPage,
                        new BoxRequest.ResponseListener() {
                            @Override
                            public void onResult( int errCode, int requestType, String response ) {
                                try {
                                    JSONObject o = new JSONObject( response );
                                    PageResult result = new PageResult( o.optString( "info" ) );
                                    handleResult( result, mPage );
                                } catch (Exception e) {
                                    UtilsThread.getMainHandler().post( new Runnable() {
                                        @Override
                                        public void run() {
                                            needRefresh = true;
                                            stopListIndicators();
                                        }
                                    } );
                                }
                            }
                        } );
            } else {
                // One request at a time on this path: while one is pending, further loads only
                // stop the spinners.
                if ( messageRequest != null ) {
                    stopListIndicators();
                    return;
                }

                messageRequest = new MessagePageRequest( this, mobile, null, mPage, totalCount, patientName );
                messageRequest.setFilter( Preferences.getString( AppContext.getContext(), "key_org_code" ) );
                messageRequest.setListener( new BaseRequest.ProtocolListener() {

                    @Override
                    public void onProtocolResult( int errCode, ResponseParser parser, String requestId ) {
                        // Error 0 is success, -1 shows the no-network toast, and any other code
                        // shows its mapped message when one exists.
                        switch ( parser.error ) {
                            case 0: {
                                PageResult result = messageRequest.getResult();
                                handleResult( result, mPage );
                                break;
                            }
                            case -1: {
                                ToastHelper.showMessage( activity, R.string.load_acvt_no_nw );
                                break;
                            }
                            default: {
                                String errMsg = ErrorCodes.getErrorMessage( parser.error );
                                if ( !TextUtils.isEmpty( errMsg ) ) {
                                    ToastHelper.showMessage( activity, errMsg );
                                }
                                break;
                            }
                        }
                        // On any error, refresh is re-enabled and the spinners stop on the UI
                        // thread, since this callback may not run there.
                        if ( parser.error != 0 ) {
                            needRefresh = true;
                            runOnUiThread( new Runnable() {
                                @Override
                                public void run() {
                                    stopListIndicators();
                                }
                            } );
                        }
                        // Cleared only at the end of the callback; until then every later loadPage
                        // on this path returns early.
                        messageRequest = null;
                    }

                } );
                messageRequest.send( false );
            }
        }
    }

    @Override
    public void onSuccess() {

    }

    @Override
    public void onLoadMore() {
        loadPage( currentPage + 1 );
    }

    /**
     * Refresh always reloads from page 1 and stamps the current time as the last refresh time.
     */
    @Override
    public void onRefresh() {
        if ( needRefresh ) {
            needRefresh = false;
            listView.setRefreshTime( TimeUtils.currentMillis() );
            loadPage( 1 );
        }
    }

    @Override
    protected void onContentReady() {
        this.dismissLoading();
        // Restores the totals saved by the last page-1 response, so the page guard in loadPage
        // works before the first reply arrives.
        totalCount = PreferenceStore.getInt( this, "pushmsg_371_total_count" );
        totalPages = PreferenceStore.getInt( this, "pushmsg_371_total_page" );

        loadPage( 1 );
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        this.setContentView( R.layout.wincrm_acvt_pm_fc1130_layout );

        listView = (XListView4Chat) findViewById( R.id.acvt_fc1130_msgs_listview );
        emptyLayout = (LinearLayout) findViewById( R.id.noMsgLL );
        noMessageText = (TextView) findViewById( R.id.no_message );

        if ( ChannelChecks.isDarkTheme() ) {
            findViewById( R.id.rootView ).setBackgroundColor( getResources().getColor( R.color.black ) );
            noMessageText.setTextColor( getResources().getColor( R.color.white ) );

            listView.setDivider( getResources().getDrawable( R.color.white ) );
            listView.setDividerHeight( 1 );
        }

        listView.setXListViewListener( this );
        listView.setPullLoadEnable( false );
        listView.setPullRefreshEnable( true );
        listView.setOnItemClickListener( this );

        dataManager = PushMsgDao.getInstance();
        messages = new ArrayList<AlertInfo>();
        messageAdapter = new MessageListAdapter( messages );
        listView.setAdapter( messageAdapter );

        // Sets the CartCache timestamp to the start of the current day.
        CartCache.getInstance().setTimestamp( TimeUtils.startOfDay( TimeUtils.currentMillis() ) );

        // All messages are marked viewed as soon as this screen is created.
        MessageFlagCache.markAllViewed();
    }

    static class ViewHolder {
        public TextView contentView;
        public TextView timeView;
        public ImageView moreIcon;
        public ImageView statusIcon;
    }

    class MessageListAdapter extends BaseAdapter {

        /**
         * A reference that setMessages replaces, not a copy, so changes to the activity's list
         * show up after notifyDataSetChanged.
         */
        List<AlertInfo> messages;

        public MessageListAdapter(List<AlertInfo> messages) {
            this.messages = messages;
        }

        /**
         * Cycles four colours by row index: positions 0, 4 and 8 get the first colour, and
         * position 5 gets the second.
         */
        private void setTitleColor( int position, TextView contentView ) {
            switch (position % 4) {
                case 0:
                    contentView.setTextColor( getResources().getColor( R.color.acvt_feedback_1_txt_color ) );
                    break;
                case 1:
                    contentView.setTextColor( getResources().getColor( R.color.acvt_feedback_2_txt_color ) );
                    break;
                case 2:
                    contentView.setTextColor( getResources().getColor( R.color.acvt_feedback_3_txt_color ) );
                    break;
                case 3:
                    contentView.setTextColor( getResources().getColor( R.color.acvt_feedback_4_txt_color ) );
                    break;
            }
        }

        public void setMessages( List<AlertInfo> messages ) {
            this.messages = messages;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return messages == null ? 0 : messages.size();
        }

        @Override
        public Object getItem( int position ) {
            return messages.get( position );
        }

        @Override
        public long getItemId( int position ) {
            return position;
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent ) {
            ViewHolder holder = null;
            if ( convertView == null ) {
                convertView = layoutInflater.inflate( R.layout.wincrm_item_pm_fc1130_layout, null );
                holder = new ViewHolder();

                holder.contentView = (TextView) convertView.findViewById( R.id.item_fc_1130_msg_content );
                holder.timeView = (TextView) convertView.findViewById( R.id.item_fc_1130_msg_time );
                holder.moreIcon = (ImageView) convertView.findViewById( R.id.moreIV );
                holder.statusIcon = (ImageView) convertView.findViewById(R.id.msgStatusIV);
                convertView.setTag( holder );
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            AlertInfo message = messages.get( position );
            // Vaccine editions show no read or unread mark; elsewhere hits 0 means unread.
            if ( !ChannelChecks.isVaccineChangshaEdition() && !ChannelChecks.isVaccineEdition() ) {

                if (message.getHits() == 0) {
                    holder.statusIcon.setBackgroundResource(R.drawable.wincrm_img_msg_unread);
                } else {
                    holder.statusIcon.setBackgroundResource(R.drawable.wincrm_img_msg_read);
                }
            }

            holder.contentView.setText( message.getMessage() );
            holder.timeView.setText( message.getAlertTime() );
            if ( ChannelChecks.useRotatingTitleColors() ) {
                setTitleColor( position, holder.contentView );
            }
            // Applied after the rotating colours, so the dark theme overrides them.
            if ( ChannelChecks.isDarkTheme() ) {
                holder.contentView.setTextColor( getResources().getColor( R.color.white ) );
                holder.timeView.setTextColor( getResources().getColor( R.color.chat_background ) );
            }

            // The arrow shows only for messages that link to a tree code other than the resource
            // root.
            if ( !TextUtils.isEmpty( message.getTreeCode() ) && !message.getTreeCode().equals( ResourceBase.getRootName() ) ) {
                holder.moreIcon.setVisibility( View.VISIBLE );
            } else {
                holder.moreIcon.setVisibility( View.GONE );
            }

            return convertView;
        }
    }

    @Override
    public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
        // position 0 is the list header
        if ( position - 1 < messages.size() && id >= 0 ) {
            AlertInfo msg = messages.get( position - 1 );
            // A message is marked read once: hits goes from 0 to 1, is saved through updateReaded,
            // and the list is redrawn.
            if ( msg != null && msg.getHits() == 0 ) {
                msg.setHits( 1 );
                dataManager.updateReaded( msg );
                messageAdapter.setMessages( messages );
            }

            if ( msg != null ) {
                String treecode = msg.getTreeCode();
                String pageType = msg.getPageType();
                // Page type "0" with a tree code opens the web content activity with that tree
                // code as the content directory. Nothing happens if no such activity class is
                // available.
                if ( ( !TextUtils.isEmpty( pageType ) && "0".equals( pageType ) ) && !TextUtils.isEmpty( treecode ) ) {
                    Class<?> klass = WinCordovaHelper.getWebContentActivity();
                    if ( klass != null ) {
                        Intent intent = new Intent( FC_1120PushMsgListActivity.this, klass );
                        Bundle bundle = new Bundle();
                        bundle.putBoolean( "islocal", false );
                        bundle.putString( "contenttitle", FC_1120PushMsgListActivity.this.getString( R.string.lookup_msg ) );
                        bundle.putString( "contentdir", treecode );
                        bundle.putInt( "back_finish", 1 );
                        bundle.putBoolean( "force_close_closedBt", true );
                        intent.putExtras( bundle );
                        NaviEngine.doJumpForward( FC_1120PushMsgListActivity.this, intent );
                    }
                } else if ( !TextUtils.isEmpty( treecode ) && !treecode.equals( this.treeCode ) ) {
                    NaviTreecodeJump jump = new NaviTreecodeJump( FC_1120PushMsgListActivity.this );
                    jump.doJump( treecode );
                }
            }
        }

    }
}
