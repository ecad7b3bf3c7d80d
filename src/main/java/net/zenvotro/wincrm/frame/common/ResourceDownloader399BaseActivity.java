package net.zenvotro.wincrm.frame.common;

import android.os.Bundle;
import android.text.TextUtils;

import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.datasrc.model.DataSrcList;
import net.zenvotro.winbase.datasrc.model.DataSrcRequest;
import net.zenvotro.winbase.datasrc.task.DataSrcTask;
import net.zenvotro.winbase.request.BaseRequest.ProtocolListener;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.json.JsonHelper;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.wincrm.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for screens that fetch one data source after content is ready, fill cache from it, and keep
 * the last good response in PreferenceStore so a failed request can still show data.
 */
public abstract class ResourceDownloader399BaseActivity extends ResourceDownloaderBaseActivity {
    /** The cache. */
    protected DataSrcList cache;

    /** The result. */
    private String result;

    /** The customer. */
    public CustomerInfo customer;

    /** The data source. */
    protected String dataSource;

    /** The params. */
    private JSONObject params;

    /**
     * Save to cache.
     *
     * @param result the result
     */
    private void saveToCache(String result) {
        // Parse failures are printed, not rethrown, so a bad payload never stops onDataLoaded
        // from running.
        try {
            JsonHelper.populate(result, cache);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the data source content, falling back to the stored copy on error.
     *
     * @throws JSONException
     */
    private void requestData() throws JSONException {
        // The customer id is sent only when one exists; params is the same object on every call,
        // so a key put once stays for later calls.
        if (customer != null && !TextUtils.isEmpty(customer.getCustomerId())) {
            params.put("customer_id", customer.getCustomerId());
        }

        // A dataSource set by a subclass wins; otherwise the current resource supplies it, and it
        // then stays fixed for later calls.
        if (TextUtils.isEmpty(dataSource)) {
            dataSource = this.currentResource.getConfig().getDataSource();
        }

        // put replaces earlier values, so repeated calls send one datasrc and op each.
        params.put("datasrc", dataSource);
        params.put("op", "1");

        showWaitingDialog();

        DataSrcTask task = new DataSrcTask(this,
                 DataSrcRequest.fromJson(params));

        task.setListener(new ProtocolListener() {
            @Override
            public void onProtocolResult(int tag, final ResponseParser response, String other) {
                dismissLoading();

                // The stored copy is keyed by customer id followed by dataSource, e.g. id "C1" and
                // source "D2" give "C1D2", so each user keeps a copy per source.
                if (response.error == 0) {
                    result = response.content;
                    if (customer != null) {
                        PreferenceStore.putString(activity,
                                customer.getCustomerId() + dataSource, result);
                    }

                    saveToCache(result);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onDataLoaded();
                        }
                    });
                } else {
                    // On error, cache is filled from the stored copy only if one exists; otherwise
                    // it keeps what it held before.
                    result = customer == null ? null : PreferenceStore.getString(activity,
                            customer.getCustomerId() + dataSource);

                    if (!TextUtils.isEmpty(result)) {
                        saveToCache(result);
                    }

                    // onDataLoaded runs on both paths, so the page is shown once the request
                    // ends.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onDataLoaded();

                            String errMsg = ErrorCodes.getErrorMessage(response.error);
                            if (TextUtils.isEmpty(errMsg)) {
                                errMsg = getString(R.string.mall_request_error);
                            }
                            ToastHelper.showMessage(activity, errMsg);
                        }
                    });
                }
            }
        });
        task.send(true);
    }

    protected abstract void onDataLoaded();

    protected abstract void prepareDataSource();

    @Override
    protected void onContentReady() {
        try {
            // The data source is prepared before the request; the callback shows the page.
            prepareDataSource();
            requestData();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // cache and params are created here; requestData uses both without a null check.
        cache = new DataSrcList();
        params = new JSONObject();
        customer = UserManager.getInstance(this).getCurrentUser();
	}
}
