/*
 * Shows reminders from CalendarAlertManager, queried with today's date formatted as yyyy-MM-dd,
 * for the first child of the current user account. Loading waits for onContentReady, which
 * resolves the child name; with no account or no children nothing is loaded. The reminder texts
 * are built on a background task and stored in each reminder's memo. The adapter then fills in the
 * ${name} and ${title} placeholders for each row as it is drawn.
 */
package net.zenvotro.wincrm.frame.pushmessage;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.protocol.datamodle.Reminder;
import net.zenvotro.component.usermgr.UserAccount2;
import net.zenvotro.wincrm.frame.calendar.vaccine.CalendarAlertManager;
import net.zenvotro.winbase.util.TimeUtils;
import net.zenvotro.wincrm.R;

public class FC_1130LocalMsgsListActivity extends ResourceDownloaderBaseActivity {

    private ListView listView;

    private LocalMsgAdapter adapter;
    /**
     * Name of the account's first child, substituted into every row. It stays null without an
     * account or children, and then no reminders load.
     */
    private String userName;

    private List<Reminder> messages;

    private CalendarAlertManager calendarManager;

    private void loadReminders() {

        if ( userName == null ) {
            return;
        }

        // Queries and text building run off the main thread. The adapter's list changes only in
        // onPostExecute, together with the notification.
        new AsyncTask<Void, Void, List<Reminder>>() {
            @Override
            protected List<Reminder> doInBackground( Void... params ) {
                // Today's date is passed as a string in yyyy-MM-dd form.
                List<Reminder> loaded = calendarManager.queryAlertsBefore( TimeUtils.formatNow( "yyyy-MM-dd" ) );

                for ( Reminder message : loaded ) {
                    String contentText = calendarManager.buildAlertText( message, false );
                    // The memo is overwritten with the built text, and that text is what the
                    // adapter displays.
                    message.setMemo( contentText );
                }

                return loaded;
            }

            @Override
            protected void onPostExecute( List<Reminder> result ) {
                // Cleared and refilled in place, so the list object the adapter reads stays the
                // same.
                messages.clear();
                messages.addAll( result );
                adapter.notifyDataSetChanged();
            }
        }.execute();
    }

    @Override
    public void onSuccess() {

    }

    @Override
    protected void onContentReady() {
        this.dismissLoading();

        {
            UserAccount2 ua = userManager.getUserAccount();
            if ( ua != null ) {
                List<UserAccount2.ChildItem> childItems = ua.getItems();
                if ( childItems != null && !childItems.isEmpty() ) {
                    // Only the first child is used, even when the account has several.
                    UserAccount2.ChildItem ci = childItems.get( 0 );
                    userName = ci.getName();
                }
            }
        }

        loadReminders();
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        this.setContentView( R.layout.wincrm_acvt_pm_fc1130_layout );

        messages = new ArrayList<Reminder>();
        listView = (ListView) findViewById( R.id.acvt_fc1130_msgs_listview );
        adapter = new LocalMsgAdapter();
        listView.setAdapter( adapter );

        calendarManager = CalendarAlertManager.getInstance();
    }

    /**
     * Caches a row's two text views in its tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        public TextView contentView;
        public TextView timeView;
    }

    class LocalMsgAdapter extends BaseAdapter {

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
                convertView.setTag( holder );
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Reminder message = messages.get( position );
            String content = message.getMemo();
            // String.replace swaps every literal occurrence, with no regex. Example: a memo of
            // "${name}: ${title}" with child name N and tag T becomes "N: T".
            content = content.replace( "${name}", userName );
            content = content.replace( "${title}", message.getTag() );

            holder.contentView.setText( content );
            holder.timeView.setText( message.getDate() );

            return convertView;
        }
    }
}
