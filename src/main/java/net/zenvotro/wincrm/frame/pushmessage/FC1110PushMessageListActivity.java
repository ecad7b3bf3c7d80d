/*
 * Lists locally stored actions whose type is one of 501 to 506, newest first, with one row per
 * action id. The list is reloaded from ActionDao in onCreate and again on every onResume. Tapping
 * a row opens its page in a web content screen only when pageType is "0" and the page is an http
 * URL; other rows do nothing.
 */
package net.zenvotro.wincrm.frame.pushmessage;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.libadapter.wincordova.WinCordovaHelper;
import net.zenvotro.winbase.db.ActionDao;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.model.ActionModel;
import net.zenvotro.winbase.util.HttpUtil;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.adapter.ItemListAdapter;

public class FC1110PushMessageListActivity extends ResourceDownloaderBaseActivity {

    private MessageAdapter messageAdapter;

    private ListView listView;

    /**
     * The adapter item at the tapped position is the ActionModel that setItems placed there.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick( AdapterView<?> adapterView, View view, int position, long id ) {
            ActionModel m = (ActionModel)adapterView.getAdapter().getItem( position );
            onMessageClick( m );
        }
    };

    private void onMessageClick(ActionModel model) {
        Logger.debugObjects( "click message: ", model.pageType, model.page );

        // Rows of any other page type, or with a non-http page, produce no action beyond the log
        // line.
        if ( "0".equals( model.pageType ) ) {
            String url = model.page;
            if ( HttpUtil.isHttpUrl( url ) ) {
                WinCordovaHelper.startWebContentActivity(
                    this, url, getString( R.string.lookup_msg ) );
            }
        }
    }

    private void loadMessages() {
        ActionDao dao = ActionDao.getInstance(this);
        // Six placeholders are bound to the six type codes and rows are sorted by timestamp,
        // newest first.
        List<ActionModel> actionList = dao.loadActions("type IN(?,?,?,?,?,?)", new String[]{"501", "502", "503", "504", "505", "506"}, null, null, "timestamp desc", 0);

        // filter duplicated messages
        List<ActionModel> newMessageList = new ArrayList<ActionModel>( actionList.size() );
        // Keeps only the first model seen per actionId; because the list is sorted newest first,
        // that is the newest copy. Example: A(t=3), B(t=2), A(t=1) becomes A(t=3), B(t=2). A null
        // actionId is also tracked, so only one such row survives.
        Set<String> set = new HashSet<String>( actionList.size() );
        for ( ActionModel model : actionList ) {
            if ( !set.contains( model.actionId ) ) {
                newMessageList.add( model );
                set.add( model.actionId );
            }
        }

        messageAdapter.setItems( newMessageList );

        // Logs the unfiltered list, so duplicates still show up here.
        Logger.debugObjects( "messages...." );
        for ( ActionModel model : actionList ) {
            Logger.debugObjects( model.pageType, model.page );
        }
    }

    @Override
    public void onSuccess() {

    }

    @Override
    protected void onContentReady() {
        this.dismissLoading();
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.wincrm_acvt_pm_main_layout );

        listView = (ListView)findViewById( R.id.pmListView );
        messageAdapter = new MessageAdapter();
        listView.setAdapter( messageAdapter );
        listView.setEmptyView( findViewById( R.id.emptyView ) );
        listView.setOnItemClickListener( itemClickListener );
        // onResume follows onCreate, so on first start the list is loaded twice and the second
        // load replaces the first.
        loadMessages();
    }

    @Override
    protected void onResume() {
        super.onResume();

        loadMessages();
    }

    private class MessageAdapter extends ItemListAdapter<ActionModel> {

        @Override
        public View getView( int position, View convertView, ViewGroup parent ) {
            // A recycled row view is reused as is; only a new one is inflated.
            if ( convertView == null ) {
                convertView = getLayoutInflater().inflate( R.layout.wincrm_item_pm_list_layout, null );
            }

            ActionModel m = getItem( position );
            TextView tv = (TextView)convertView.findViewById( R.id.text );
            // Appending "" turns a null msg into the text "null" rather than throwing.
            tv.setText( m.msg + "" );

            return convertView;
        }

    }
}
