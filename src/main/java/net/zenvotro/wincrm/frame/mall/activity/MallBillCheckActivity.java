/*
 * Shows the current customer's saved invoice bills and lets the user pick one, delete one or
 * create a new one. On create it sends MallApi.submitInvoice an action 4 request keyed by the
 * customer id. The shared callback forwards each outcome to BillCheckHandler, which runs on the
 * main thread, parses the JSON array into Form objects and hands them to the adapter. A long press
 * stores the row in mSelectedBill and confirms an action 2 delete, and the handler later removes
 * that same object. A short press returns the bill's fields to the caller, and the title bar's
 * right button opens MallBillInfoActivity with request code 1, whose OK result reloads the list.
 */
package net.zenvotro.wincrm.frame.mall.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.datamodle.Form;
import net.zenvotro.component.protocol.datamodle.InvoiceInfo;
import net.zenvotro.component.resmgr.BaseListAdapter;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.ItemView;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.callback2.ResultCallback;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.mall.MallBaseActivity;
import net.zenvotro.wincrm.frame.mall.api.MallApi;

import org.json.JSONArray;
import org.json.JSONException;

public class MallBillCheckActivity extends MallBaseActivity implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private static final String TAG = MallBillCheckActivity.class.getSimpleName();

    private TitleBarView mTitleBarView;

    private BillAdapter mAdapter;

    private List<Form> mBills;

    private ListView mListView;

    private Handler mHandler;

    private Activity mActivity;

    private Form mSelectedBill;

    /**
     * Shared by the list load and the delete request. It only forwards outcomes to mHandler, so
     * the list and the adapter change only inside the handler; any other action value sends
     * nothing.
     */
    private ResultCallback<Integer> mUploadInvoiceCallback = new ResultCallback<Integer>() {

        @Override
        public void onError(int errorCode, String errorMsg, String errorDes) {

            hideProgressDialog();
            // No error details are passed on, so a failed load and a failed delete both end in the
            // same generic toast.
            mHandler.sendEmptyMessage(ACTION_ERROR);

        }

        @Override
        public void onSuccess(Integer action, String result) {

            hideProgressDialog();

            // 4: invoice list loaded, 2: invoice deleted
            if (4 == action) {
                // The raw JSON string rides in msg.obj; the handler calls toString on it, so
                // result must not be null here.
                mHandler.sendMessage(mHandler.obtainMessage(ACTION_GET_FACTURE, result));
            } else if (2 == action) {
                mHandler.sendEmptyMessage(ACTION_DEL);
            }

        }

    };

    /**
     * Message codes for BillCheckHandler; they are only compared inside this class and just need
     * to be distinct.
     */
    private final static int ACTION_GET_FACTURE = 0;

    private final static int ACTION_DEL = 2;

    private final static int ACTION_ERROR = 3;


    /**
     * Static, with a weak reference, so a queued message does not keep a closed activity alive;
     * once the activity is collected, messages are dropped.
     */
    private static class BillCheckHandler extends Handler {
        private final WeakReference<MallBillCheckActivity> mActivityRef;

        public BillCheckHandler(MallBillCheckActivity activity) {
            mActivityRef = new WeakReference<MallBillCheckActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MallBillCheckActivity activity = mActivityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case ACTION_GET_FACTURE:
                        activity.loadBills2(msg.obj.toString());
                        break;

                    case ACTION_DEL:
                        // Removes the bill that was long-pressed most recently; List.remove uses
                        // equals and drops only the first match.
                        activity.mBills.remove(activity.mSelectedBill);
                        // The adapter is given mBills again because loadBills2 can have replaced
                        // the list object the adapter held.
                        activity.mAdapter.setItems(activity.mBills);
                        break;

                    case ACTION_ERROR:
                        ToastHelper.showMessage(activity, R.string.mall_request_error);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wincrm_acvt_mall_fc_3460_shoppingcart);
        mActivity = this;
        mTitleBarView = (TitleBarView)findViewById(R.id.title_bar);
        // The handler must exist before any request is sent, because the callback posts to it.
        mHandler = new BillCheckHandler(this);
        setupTitleBar();

        mListView = (ListView)findViewById(R.id.shoppingList);
        // The adapter starts with an empty list; rows appear only after the action 4 reply is
        // parsed.
        mBills = new ArrayList<Form>();
        mAdapter = new BillAdapter(mBills);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);

        // The callback hides this dialog on both success and error.
        showProgressDialog(R.string.load_acvt_wait);
        MallApi.submitInvoice(mActivity, buildRequest(4, null),
                mUploadInvoiceCallback);

        setPageInfoWithExtra("FC_INVOICELIST", null, null,
                getString(R.string.mall_bill_info));
    }

    // action 4 requests the invoice list, action 2 deletes the given bill
    private InvoiceInfo buildRequest(int action, Form bill) {
        InvoiceInfo record = new InvoiceInfo();
        // The current customer's id is the request key, and the action goes as a decimal string,
        // for example 4 becomes "4".
        String userKey = UserManager.getInstance(mActivity).getCurrentUser().getCustomerId();
        record.setKey(userKey);
        record.setValue(action + "");

        if (action == 2) {
            // For a delete, the bill's sysNo goes in the label, so bill must be non-null whenever
            // action is 2.
            record.setLabel(bill.getSysNo());
        }

        return record;
    }

    private void loadBills2(String billsJson) {
        // Replaces mBills with a new list instead of filling the old one, so later handler work
        // uses the fresh list.
        mBills = parseBills(billsJson);
        mAdapter.setItems(mBills);
    }

    /**
     * Each array element is read as a string and turned into a Form. A JSONException ends the loop
     * and returns the entries added before it, so a body that is not an array gives an empty list.
     */
    private List<Form> parseBills(String billsJson) {
        List<Form> bills = new ArrayList<Form>();
        try {
            JSONArray jsonArray = new JSONArray(billsJson);
            for (int i = 0; i < jsonArray.length(); i++) {
                Form bill = new Form(jsonArray.getString(i));
                if (null != bill) {
                    bills.add(bill);
                }
            }
        } catch (JSONException e) {
            Logger.timeTraceArgs(new String[] {
                    TAG, e.getMessage()
            });
        }
        return bills;
    }

    /**
     * bill is final so the confirm listener can capture it; Cancel just closes the dialog, and no
     * progress dialog is shown for the delete.
     */
    private void showDeleteDialog(final Form bill) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.mall_bill_del);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                MallApi.submitInvoice(mActivity, buildRequest(2,
                        bill), mUploadInvoiceCallback);
            }

        });
        builder.create().show();
    }

    private void setupTitleBar() {
        mTitleBarView.setTitle(getString(R.string.mall_bill_info));
        mTitleBarView.setRightBtnTitle(getString(R.string.new_build));
        mTitleBarView.setRightBtnVisiable(View.VISIBLE);
        mTitleBarView.setRightBtnListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, MallBillInfoActivity.class);
                // Request code 1 is the value onActivityResult checks before it reloads.
                NaviEngine.doJumpForwardWithResult(mActivity, intent, 1);
            }

        });
        mTitleBarView.setBackListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                NaviEngine.doJumpBack(mActivity);

            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Reuses the intent that started this activity as the result payload. Title type "0" sends
        // the first title's name and "1" sends the company; any other type leaves bill_title
        // unset. Each Form needs at least one title and one content entry, or get(0) throws.
        Intent intent = getIntent();
        String type = mBills.get(position).getTitles().get(0).getSysNo();
        if ("0".equals(type)) {
            intent.putExtra("bill_title", mBills.get(position).getTitles().get(0).getName());
        } else if ("1".equals(type)) {
            intent.putExtra("bill_title", mBills.get(position).getCompany());
        }
        intent.putExtra("bill_content", mBills.get(position).getContents().get(0).getName());
        intent.putExtra("bill_sysNo", mBills.get(position).getSysNo());
        setResult(RESULT_OK, intent);
        NaviEngine.doJumpBack(mActivity);

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Kept in a field so the handler can remove this exact bill after the server confirms the
        // delete.
        mSelectedBill = mBills.get(position);
        showDeleteDialog(mSelectedBill);
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }

    /**
     * Inner, not static, because it reads mActivity and appMode from the enclosing activity.
     */
    class BillAdapter extends BaseListAdapter<Form> {

        public BillAdapter(List<Form> items) {
            super(items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemView itemView = null;
            if (null != convertView) {
                // Recycling assumes every row view is an ItemView, which holds because getView
                // only creates ItemViews.
                itemView = (ItemView)convertView;
            } else {
                itemView = new ItemView(mActivity);
            }

            // The same title rule as onItemClick: "0" shows the first title's name and "1" shows
            // the company.
            String type = items.get(position).getTitles().get(0).getSysNo();
            if ("0".equals(type)) {
                itemView.setLeftStr(items.get(position).getTitles().get(0).getName());
            } else if ("1".equals(type)) {
                itemView.setLeftStr(items.get(position).getCompany());
            }

            itemView.setRightOneStr(items.get(position).getContents().get(0).getName());
            itemView.setImageVisibility(View.GONE);
            // The vertical padding scales with appMode; if appMode were 720, the top and bottom
            // padding would each be 36.
            itemView.setPadding(10, appMode / 20, 0, appMode / 20);
            return itemView;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful return from the create screen, request code 1, refetches the whole
        // list.
        if (resultCode == RESULT_OK && requestCode == 1) {

            MallApi.submitInvoice(mActivity, buildRequest(4, null),
                    mUploadInvoiceCallback);

        }

    }

}
