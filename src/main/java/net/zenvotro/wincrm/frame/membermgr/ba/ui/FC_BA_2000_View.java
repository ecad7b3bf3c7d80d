/*
 * Builds a page that lists the user's members in a pull-to-refresh list, with a header of three
 * counters, and keeps both in step with ProtocolDataManager. onCreate builds the views, registers
 * dataListener and a member-removal broadcast receiver, and fires the first customer-list and
 * default-schedule requests; onPause removes both registrations. Results come back through
 * dataListener, which hands the member list to refreshMembers on the main handler, where the
 * adapter, the saved chat contacts and the return-visit and birthday counters are updated
 * together. The title-bar button opens a scanner with request code 100, and a successful scan
 * sends a bind request whose result arrives as type 326.
 */
package net.zenvotro.wincrm.frame.membermgr.ba.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.common.ResourcePageBase;
import net.zenvotro.component.libadapter.winchat.WinChatHelper;
import net.zenvotro.component.libadapter.winscanner.WinScannerHelper;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.datamodle.CustomerInfo2;
import net.zenvotro.component.protocol.datamodle.ProtocolDataManager;
import net.zenvotro.component.protocol.datamodle.ResultStatus;
import net.zenvotro.component.protocol.datamodle.ShopGroup;
import net.zenvotro.component.resmgr.tree.PageLayout;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.xlistview.XListView4Chat;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.libadapter.settings.AdapterSettings;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.task.ForegroundTask;
import net.zenvotro.winbase.util.AppUtils;
import net.zenvotro.winbase.util.ThreadUtils;
import net.zenvotro.winbase.util.TimeUtils;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.wincrm.R;

public class FC_BA_2000_View extends ResourcePageBase {

    private static final String TAG = FC_BA_2000_View.class.getSimpleName();

    private LinearLayout rootLayout;
    /**
     * Pull-to-refresh list; the inflated counter header is added to it as a header view, so
     * adapter rows start after the header rows.
     */
    private XListView4Chat memberListView;
    private RelativeLayout toReturnLayout;
    private TextView memberPointNumView;
    private TextView toReturnNumView;
    private TextView birthReminderNumView;

    /**
     * Shared singleton from ProtocolDataManager.getInstance(); all list and schedule requests go
     * through it, and their results return through dataListener.
     */
    private ProtocolDataManager dataManager;
    /**
     * Replaced wholesale by refreshMembers with the list received from the data manager, and read
     * by both the adapter and the item click handler, so the two always index the same list.
     */
    private List<CustomerInfo2> members;
    private MemberAdapter memberAdapter;
    /**
     * Registered for the member-remove action at the end of onCreate and unregistered in onPause;
     * on each broadcast it toasts the intent's "content" extra and asks for a fresh customer list.
     */
    private BroadcastReceiver memberRemoveReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String content = intent.getStringExtra("content");
            ToastHelper.showMessage(hostActivity, content);
            dataManager.requestCustomerList();
        }
    };

    /**
     * Called for every data type; whatever the type, it first ends the loading indicator and the
     * pull-to-refresh state and stamps the refresh time, then acts on the type.
     */
    ProtocolDataManager.DataListener dataListener = new ProtocolDataManager.DataListener() {
        @Override
        public void onDataChanged(int type, Object data) {

            new ForegroundTask() {

                @Override
                public void onForeground() {
                    dismissLoading();
                    memberListView.stopRefresh();
                    memberListView.setRefreshTime(TimeUtils.formatTime(System.currentTimeMillis()));
                }
            }.start();

            switch (type) {
            // 会员列表
            case 135:
                if (null != data) {
                    // ViewUpdater holds this page only weakly, so a post still pending on the main
                    // handler does not keep the page alive.
                    ViewUpdater updater = new ViewUpdater(FC_BA_2000_View.this, data);
                    UtilsThread.getMainHandler().post(updater);
                }
                break;

            // 扫码绑定会员结果
            case 326:
                if (null != data) {
                    ResultStatus status = ((ResultStatus) data);
                    // Code 0 means the bind worked, so the list is requested again to show the new
                    // member; 32601 and 32605 show their mapped error message, and any other code
                    // is dropped without feedback.
                    if (status.getCode() == 0) {
                        dataManager.requestCustomerList();
                    } else if (status.getCode() == 32601) {

                        final String msg = ErrorCodes.getErrorMessage(status.getCode());
                        new ForegroundTask() {

                            @Override
                            public void onForeground() {
                                ToastHelper.showMessage(hostActivity, msg);
                            }
                        }.start();

                    } else if (status.getCode() == 32605) {
                        final String msg = ErrorCodes.getErrorMessage(status.getCode());
                        new ForegroundTask() {

                            @Override
                            public void onForeground() {
                                ToastHelper.showMessage(hostActivity, msg);
                            }
                        }.start();
                    }
                }
                break;

            // 会员预约数
            case 380:
                if (null != data) {
                    // The group's name is shown as the appointment counter, after the same prefix
                    // string the other two counters use.
                    final ShopGroup group = (ShopGroup) data;
                    new ForegroundTask() {

                        @Override
                        public void onForeground() {
                            memberPointNumView
                                    .setText("( " + hostActivity.getString(R.string.mmbr_loreal_ba_fc2000_today)
                                            + group.groupName + " )");
                        }
                    }.start();

                }
                break;

            default:
                break;
            }
        }
    };

    /**
     * Runs on the main handler through ViewUpdater; data must be a List of CustomerInfo2, since
     * the cast is unchecked and a different type fails only when the elements are used.
     */
    private void refreshMembers(Object data) {
        members = ((List<CustomerInfo2>) data);

        // The adapter reads the members field directly, so assigning the new list and notifying is
        // all a refresh needs.
        memberAdapter.notifyDataSetChanged();

        for (CustomerInfo2 c : members) {
            // Each member is also saved as a chat contact so that the chat screen opened from a
            // row can resolve the contact.
            WinChatHelper.saveContact(hostActivity, c.contactId, c.name, c.avatar, "loreal");
        }

        int afterAdd = 0;
        for (CustomerInfo2 c : members) {
            // A member counts as a return visit when the parsed visit time plus one day (86400000
            // ms) is not before now; a visit 23 hours ago counts, one 25 hours ago does not, and
            // any future visit counts.
            if (c.getReturnVisit() != null && !TextUtils.isEmpty(c.getReturnVisit().getTime())
                    && (TimeUtils.parseDateMillis(c.getReturnVisit().getTime()) + 86400000L) >= System.currentTimeMillis()) {
                afterAdd++;
            }
        }
        toReturnNumView.setText("( " + hostActivity.getString(R.string.mmbr_loreal_ba_fc2000_today) + afterAdd + " )");

        int birDayNum = 0; // 生日提醒数
        String nowDate = TimeUtils.getCurrentDate();
        for (CustomerInfo2 c : members) {
            // Compares characters 5 to 9 of today's date and of the birthday, which for yyyy-MM-dd
            // strings are the month and day, so the birth year is ignored; members with an empty
            // birthday are skipped.
            if (!TextUtils.isEmpty(c.getBirthday()) && nowDate.substring(5, 10).equals(c.getBirthday().substring(5, 10))) {
                birDayNum++;
            }
        }
        birthReminderNumView.setText("( " + hostActivity.getString(R.string.mmbr_loreal_ba_fc2000_today) + birDayNum + " )");

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // 100 is the request code passed to doJumpForwardWithResult for the scanner. Cancelled
        // scans are only passed on to super.
        if ((requestCode == 100) && (resultCode == Activity.RESULT_OK)) {
            // Scan handling is posted to the main thread, and the cast data is final so the
            // Runnable can read it.
            ThreadUtils.postMain(new Runnable() {
                @Override
                public void run() {

                    // 处理扫描结果
                    String result = WinScannerHelper.getScanResult(data);
                    Logger.debugObjects(new Object[] {"scan code", result});

                    if (!TextUtils.isEmpty(result)) {
                        WinStatUtils.addEventById(hostActivity, "FC_ADD_MEMBER");

                        WinAccountManager am = WinAccountManager.getInstance(hostActivity);
                        // The request carries the account's BA id and the scanned text; its result
                        // comes back to dataListener as type 326.
                        String acid = am.getBaid(null);
                        dataManager.requestOrderStatus(acid, result, 0, "loreal");
                    }

                }
            });

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {

        super.onCreate(activity, savedInstanceState);

        // Root of the page returned by getContentView; the title bar and the list are stacked
        // vertically inside it.
        rootLayout = new LinearLayout(hostActivity);
        rootLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        // titleBar is inherited; its right button is wired to the scanner in updateTitleBar.
        titleBar = new TitleBarView(hostActivity);
        titleBar.setRightBackground(R.drawable.wincrm_ic_loreal_add_light);
        rootLayout.addView(titleBar);

        memberListView = new XListView4Chat(hostActivity);
        memberListView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.MATCH_PARENT));
        memberListView.setSelector(R.color.transparent);
        memberListView.setVerticalScrollBarEnabled(false);
        memberListView.setDivider(new ColorDrawable(Color.parseColor("#EAEAEA")));
        memberListView.setDividerHeight(2);
        // Only pull-down refresh is enabled; onLoadMore is left empty because paging is switched
        // off.
        memberListView.setPullRefreshEnable(true);
        memberListView.setPullLoadEnable(false);
        memberListView.setXListViewListener(new XListView4Chat.ListLoadListener() {

            @Override
            public void onRefresh() {
                // A pull-down refresh repeats the two requests made at the end of onCreate; the
                // spinner is stopped in dataListener when any result arrives.
                dataManager.requestCustomerList();
                dataManager.requestDefaultSchedules();
            }

            @Override
            public void onLoadMore() {

            }

        });

        // The header holds the three counters and their tap targets; it is added before
        // setAdapter.
        LinearLayout memberHeader = (LinearLayout) inflater.inflate(
                R.layout.wincrm_wgt_cmmn_fv_ba_2000_xlvheader_layout, null);
        memberListView.addHeaderView(memberHeader);

        rootLayout.addView(memberListView);

        memberPointNumView = (TextView) memberHeader.findViewById(R.id.memberpointmentNum);
        toReturnNumView = (TextView) memberHeader.findViewById(R.id.toreturnNum);
        birthReminderNumView = (TextView) memberHeader.findViewById(R.id.birthreminderNum);

        View memberPointView = memberHeader.findViewById(R.id.memberpointment);
        toReturnLayout = (RelativeLayout) memberHeader.findViewById(R.id.toreturn);
        View birthReminderView = memberHeader.findViewById(R.id.birthreminder);

        // The listener is added before the first requests below, so their results are not missed.
        dataManager = ProtocolDataManager.getInstance();
        dataManager.addListener(dataListener);

        members = new ArrayList<CustomerInfo2>();
        memberAdapter = new MemberAdapter();
        memberListView.setAdapter(memberAdapter);

        // 会员预约
        memberPointView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(hostActivity, FC_BA_2100Activity.class);
                NaviEngine.doJumpForward(hostActivity, intent);
            }
        });

        // 待回访
        toReturnLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(hostActivity, FC_BA_2200Activity.class);
                NaviEngine.doJumpForward(hostActivity, intent);
            }
        });

        // 生日提醒
        birthReminderView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(hostActivity, FC_BA_2300Activity.class);
                NaviEngine.doJumpForward(hostActivity, intent);
            }
        });

        memberListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 前两项为列表头
                if (null != members && position >= 2) {
                    // On the BA app channel, when the named package is installed, a toast is shown
                    // instead of opening the chat.
                    if (ChannelChecks.isBaAppChannel()
                            && AppUtils.isPackageInstalled(hostActivity, "lorealba.net.zenvotro.wincrm")) {
                        ToastHelper.showMessage(hostActivity, R.string.mmbr_loreal_ba_install);
                    } else {
                        // position - 2 turns the list position into a members index by skipping
                        // the two header rows; the whole CustomerInfo2 is passed to the chat
                        // screen as a Serializable extra.
                        WinChatHelper.startChatActivity(hostActivity, members.get(position - 2).getContactId(),
                                members.get(position - 2).getName(), 1, false, false, (Serializable) members
                                        .get(position - 2));
                    }
                }
            }
        });

        // First load; the results fill the list and the appointment counter through dataListener.
        dataManager.requestCustomerList();
        dataManager.requestDefaultSchedules();

        startStatPage("FC_BA_2000");
        addStatValue(hostActivity.getString(R.string.mmbr_loreal_ba_interact));

        // Registered last, after every field the receiver uses has been set.
        IntentFilter filter = new IntentFilter();
        filter.addAction("net.zenvotro.action.ACTION_MEMBER_REMOVE");
        hostActivity.registerReceiver(memberRemoveReceiver, filter);

    }

    @Override
    protected void updateTitleBar(PageLayout layout) {
        super.updateTitleBar(layout);
        // The right button is made visible and given the scan action each time the title bar is
        // updated.
        titleBar.setRightBtnVisiable(View.VISIBLE);
        titleBar.setRightBtnListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AdapterSettings settings = new AdapterSettings();

                settings.appName = hostActivity.getResources().getString(R.string.mmbr_loreal_ba_bind_member_scan_tips);
                settings.debug = false;
                settings.enabled = true;
                settings.logEnabled = false;
                settings.sandbox = true;
                // The page's centre title is passed as the scanner's appId.
                settings.appId = titleBar.getCenterTitle();

                settings.channels = new ArrayList<String>();

                if (settings.debug) {
                    if (ChannelChecks.isRetailSaler() || ChannelChecks.isRetailDealer()
                            || ChannelChecks.isSimpleCodeChannel()) {
                        settings.channels.addAll(WinScannerHelper.ONE_D_CODE_TYPES_SIMPLE);
                    } else {
                        settings.channels.addAll(WinScannerHelper.ONE_D_CODE_TYPES);
                    }
                }
                // With debug set to false just above, the channels end up holding only the QR code
                // types.
                if (settings.enabled) {
                    settings.channels.addAll(WinScannerHelper.QR_CODE_TYPES);
                }

                // Request code 100 is what onActivityResult checks; if getIntent returns null,
                // nothing opens.
                Intent intent = WinScannerHelper.getIntent(hostActivity, settings, 2);
                if (null != intent) {
                    NaviEngine.doJumpForwardWithResult(hostActivity, intent, 100);
                }

            }
        });

    }

    @Override
    public void onLoadFinished() {

    }

    @Override
    public View getContentView() {
        return rootLayout;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both registrations made in onCreate are removed here, so after this the page no longer
        // receives data results or remove broadcasts.
        if (null != dataListener) {
            dataManager.removeListener(dataListener);
        }
        if (null != memberRemoveReceiver) {
            hostActivity.unregisterReceiver(memberRemoveReceiver);
        }
        // Clears the background of the return-visit header row.
        toReturnLayout.setBackground(null);
    }

    @Override
    protected void onViewReady() {

    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaves the title bar's right button visible when the page stops.
        titleBar.setRightBtnVisiable(View.VISIBLE);
    }

    /**
     * Static, so it holds no implicit reference to the page; it reaches the page only through the
     * weak reference.
     */
    static class ViewUpdater implements Runnable {

        private WeakReference<FC_BA_2000_View> viewRef;
        private Object data;

        public ViewUpdater(FC_BA_2000_View view, Object data) {
            viewRef = new WeakReference<FC_BA_2000_View>(view);
            this.data = data;
        }

        @Override
        public void run() {
            // If the page has already been collected, the update is dropped.
            FC_BA_2000_View accountView = viewRef.get();
            if (null != accountView) {
                accountView.refreshMembers(data);
            }
        }
    }

    /**
     * Inner class, so it reads the page's members field and inflater directly; positions here are
     * adapter positions, without the header rows.
     */
    class MemberAdapter extends BaseAdapter {

        public CustomerInfo2 getMember(int position) {
            return members.get(position);
        }

        @Override
        public int getCount() {

            // The field is set in onCreate before setAdapter, but a null list still reports zero
            // rows.
            return (null == members) ? 0 : members.size();
        }

        @Override
        public Object getItem(int position) {

            return getMember(position);
        }

        @Override
        public long getItemId(int position) {

            // The row's position doubles as its id; CustomerInfo2 ids are not used.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The view holder pattern: row views are looked up once, when the row is inflated, and
            // recycled rows reuse the lookups kept in the tag.
            ViewHolder holder = null;
            if (null == convertView) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.wincrm_item_mmbr_ba_fc2000_layout, null);
                holder.nameView = (TextView) convertView.findViewById(R.id.mmbr_name);
                holder.contentView = (TextView) convertView.findViewById(R.id.mmbr_content);
                holder.timeView = (TextView) convertView.findViewById(R.id.mmbr_time);
                holder.unreadNumView = (TextView) convertView.findViewById(R.id.mmbr_unread_msg_num);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            CustomerInfo2 member = members.get(position);
            if (null != member) {
                // Empty fields get placeholders: a resource string for the name, and "---" for the
                // remark and for a missing return-visit time.
                holder.nameView.setText(TextUtils.isEmpty(member.getName()) ? hostActivity
                        .getString(R.string.mmbr_loreal_ba_nodatas) : member.getName());
                holder.contentView.setText(TextUtils.isEmpty(member.getRemark()) ? "---" : member.getRemark());
                holder.timeView.setText(member.getReturnVisit() == null || TextUtils.isEmpty(member.getReturnVisit().getTime()) ? "---" : member
                        .getReturnVisit().getTime());

                // The unread count is looked up by the member's id, while the contact was saved
                // under contactId in refreshMembers.
                int unreadNums = WinChatHelper.getUnreadNums(hostActivity, member.getId());
                // A count of zero or less hides the badge and resets its text, so a recycled row
                // does not show a stale number.
                if (unreadNums <= 0) {
                    holder.unreadNumView.setVisibility(View.GONE);
                    holder.unreadNumView.setText("0");
                } else {
                    holder.unreadNumView.setVisibility(View.VISIBLE);
                    holder.unreadNumView.setText(String.valueOf(unreadNums));
                }
            }

            return convertView;
        }

        class ViewHolder {
            TextView nameView;
            TextView contentView;
            TextView timeView;
            TextView unreadNumView;
        }
    }
}
