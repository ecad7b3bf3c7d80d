/*
 * Runs the mall search screen: a keyword box, a wrapped block of hot searches fetched through
 * MallApi, and a list of past searches kept by SearchRecordDao. onCreate binds the views and the
 * repository, and onContentReady then starts the hot-search query and the history load, which
 * finish independently. A typed keyword or a tapped hot word builds a ProductFilter that is put in
 * TempData before jumping to the product list, or opens a product detail directly. Searches are
 * also saved as OptionItem records by a background task whose success reloads the history list. A
 * tapped history row replays its saved entry: a JSON value goes back through the hot-word path, a
 * plain name through the keyword search.
 */
package net.zenvotro.wincrm.frame.mall.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.datamodle.OptionItem;
import net.zenvotro.component.protocol.p7xx.model.ProductFilter;
import net.zenvotro.component.protocol.p7xx.model.SearchParams;
import net.zenvotro.component.resmgr.tree.MenuItem2;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.TempData;
import net.zenvotro.winbase.callback2.ResultCallback;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.task.ForegroundTask;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.mall.ListBaseAdapter;
import net.zenvotro.wincrm.frame.mall.api.MallApi;
import net.zenvotro.wincrm.frame.mall.search.SearchRecordDao;

import org.json.JSONException;
import org.json.JSONObject;

public class FC_3700Activity extends ResourceDownloaderBaseActivity implements View.OnClickListener {

    private static final String TAG = FC_3700Activity.class.getSimpleName();

    private Activity thisActivity;
    private ListView historyListView;
    private EditText searchEdit;
    private HistoryAdapter historyAdapter;
    private LinearLayout hotContainer;
    private int hotSpacing;
    private List<SearchParams> hotProducts;
    private SearchRecordDao productRepository;
    /**
     * Receives the hot-search list from MallApi.queryList. The list is stored even when null or
     * empty, but rows are built only for a non-empty list, through a ForegroundTask before any
     * view is touched. onError does nothing, so on failure no hot words are added.
     */
    private ResultCallback<List<SearchParams>> hotSearchCallback = new ResultCallback<List<SearchParams>>() {

        @Override
        public void onSuccess(List<SearchParams> list, String tag) {
            hotProducts = list;
            if (list != null && !list.isEmpty()) {
                new ForegroundTask() {

                    @Override
                    public void onForeground() {
                        showHotWords();
                    }

                }.start();
            }

        }

        @Override
        public void onError(int errorCode, String message, String tag) {

        }
    };

    /**
     * Picks the display text for a hot or saved entry: the title, or the keyword when the title is
     * null or empty. The result can still be empty, and showHotWords skips such entries.
     */
    private String getProductTitle(SearchParams params) {
        String title = params.getTitle();
        if (TextUtils.isEmpty(title)) {
            title = params.getKeyword();
        }
        return title;
    }

    /**
     * An empty key only shows a prompt toast. Otherwise a first-page filter carrying the keyword
     * goes into TempData under "extra_prods_req" before the jump to MallProdListActivity. The key
     * is saved with a name and no value, which makes a later history tap replay it through search
     * rather than onHotItemClick.
     */
    private void search(String key) {
        if (TextUtils.isEmpty(key)) {
            ToastHelper.showMessage(this, R.string.mall_input_keyword);
        } else {
            ProductFilter ft = createHotFilter();
            ft.setKeyword(key);
            TempData.put("extra_prods_req", ft);
            NaviEngine.doJumpForward(this, new Intent(this, MallProdListActivity.class));

            OptionItem item = new OptionItem();
            item.setName(key);
            saveSearchHistory(item);
        }
    }

    /**
     * Writes one record on a background thread. The Boolean from SearchRecordDao.save decides
     * whether the history list is reloaded so the new entry appears.
     */
    private void saveSearchHistory(OptionItem item) {
        new AsyncTask<OptionItem, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(OptionItem... params) {
                return productRepository.save(params[0]);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // reload the history list once the record has been stored
                if (result) {
                    loadHistory();
                }
            }

        }.execute(item);
    }

    /**
     * Handles a hot word or a replayed history entry; a null params does nothing at all.
     */
    private void onHotItemClick(SearchParams params) {

        if (params != null) {

            // Type 1 opens the product detail, but only when the parent sys-no is non-empty. Type
            // 2 opens the product list. Any other type navigates nowhere, yet is still saved
            // below.
            if (params.getType() == 1) {

                if (!TextUtils.isEmpty(params.getParentSysNo())) {

                    Intent in = new Intent(FC_3700Activity.this, MallProdDetailActivity.class);
                    in.putExtra("extra_prod_code", params.getParentSysNo());
                    NaviEngine.doJumpForward(FC_3700Activity.this, in);
                }

            } else if (params.getType() == 2) {

                // Each non-empty attribute becomes a category id and each non-empty band a brand
                // id. For example, two params with one attribute each and one band add two
                // category ids and one brand id.
                ProductFilter ft = createHotFilter();
                ft.setKeyword(params.getKeyword());
                if (params.getParams() != null) {
                    for (SearchParams.SearchParam p : params.getParams()) {
                        if (!TextUtils.isEmpty(p.getAttribute())) {
                            ft.addCategoryId(p.getAttribute());
                        }
                        if (!TextUtils.isEmpty(p.getBand())) {
                            ft.addBrandId(p.getBand());
                        }
                    }
                }

                TempData.put("extra_prods_req", ft);
                NaviEngine.doJumpForward(this, new Intent(this, MallProdListActivity.class));
            }

            // The whole entry is stored as JSON in the value, with its title or keyword as the
            // name, so a later history tap can rebuild the same SearchParams. A JSONException is
            // only logged, and nothing is saved.
            try {
                String options = params.toJsonString();
                OptionItem item = new OptionItem();
                item.setValue(options);
                item.setName(getProductTitle(params));
                saveSearchHistory(item);
            } catch (JSONException e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            }

        }

    }

    @Override
    public void onSuccess() {

    }

    /**
     * Reads all stored records on a background thread and hands them to the adapter. An empty list
     * hides the history block. A null result leaves the adapter untouched but still shows the
     * block.
     */
    private void loadHistory() {

        new AsyncTask<Void, Void, List<OptionItem>>() {

            @Override
            protected List<OptionItem> doInBackground(Void... params) {
                return productRepository.loadRecords();
            }

            @Override
            protected void onPostExecute(List<OptionItem> result) {
                if (result != null) {
                    if (result.isEmpty()) {
                        recordView.setVisibility(View.GONE);
                    } else {
                        recordView.setVisibility(View.VISIBLE);
                    }
                    historyAdapter.setItems(result);
                } else {
                    recordView.setVisibility(View.VISIBLE);
                }
            }

        }.execute();
    }

    /**
     * The delete action clears every stored record. The adapter is emptied only when clearAll
     * reports success, yet the history block is hidden either way. Any other action goes to the
     * base class.
     */
    @Override
    protected void onUnhandledAction(TreeItem item) {
        if (item.getAction() != null && item.getAction().getExecType() == MenuItem2.ExecType.delete) {
            if (productRepository.clearAll()) {
                historyAdapter.setItems(null);
            }
            recordView.setVisibility(View.GONE);
        } else {
            super.onUnhandledAction(item);
        }
    }

    /**
     * Container around the history list, shown or hidden by loadHistory and the delete action.
     */
    private View recordView;

    /**
     * Binds the views, the history adapter and the hot-word spacing in pixels. No data is
     * requested here; loading starts in onContentReady.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wincrm_acvt_mall_fc3700_layout);

        thisActivity = this;
        searchEdit = (EditText) findViewById(R.id.mall_fc3700_search_et);
        findViewById(R.id.mall_fc3700_search_btn).setOnClickListener(this);
        hotContainer = (LinearLayout) findViewById(R.id.mall_fc3700_hot_v);
        recordView = findViewById(R.id.mall_fc3700_record_v);

        historyListView = (ListView) findViewById(R.id.mall_fc3700_listview);
        historyAdapter = new HistoryAdapter(this);
        historyListView.setAdapter(historyAdapter);
        hotSpacing = getResources().getDimensionPixelSize(R.dimen.mall_prod_hot_search_space);

        productRepository = SearchRecordDao.getInstance();

    }

    /**
     * Hides the loading indicator, then starts the hot-search request and the history load.
     */
    @Override
    protected void onContentReady() {
        dismissLoading();
        MallApi.queryList(this, hotSearchCallback);
        loadHistory();
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

        // The text is trimmed, so input made only of whitespace counts as empty and gets the
        // prompt toast.
        case R.id.mall_fc3700_search_btn:
            WinStatUtils.addEvent(thisActivity, "FC_PRODUCT_SEARCH", getString(R.string.fc_product_search));
            search(searchEdit.getEditableText().toString().trim());
            break;
        }
    }

    /**
     * Returns a new filter for each search, starting at page 1 with page size 0, so a filter
     * stored earlier in TempData is never changed by a later one.
     */
    private ProductFilter createHotFilter() {

        ProductFilter ft = new ProductFilter();
        ft.setPageNo(1);
        ft.setPageSize(0);

        return ft;
    }

    /**
     * Lays out hot words as rows of centred chips that wrap like text. Each word is measured at
     * its natural size and added to the last row, unless that row's width plus the word and its
     * two side margins exceeds screenWidth minus two margins. In that case a new row is started
     * first. Example: hotSpacing 10, screenWidth 720, a row 600 wide and a word 100 wide give
     * 600+100+20=720 > 700, so the word opens a new row.
     */
    private void showHotWords() {

        if (hotProducts != null && !hotProducts.isEmpty()) {

            hotContainer.setVisibility(View.VISIBLE);

            String keyword = null;
            // A first row is added up front, so if every title is empty one empty row remains.
            LinearLayout currentRow = addHotWordRow();
            for (SearchParams p : hotProducts) {
                keyword = getProductTitle(p);

                if (TextUtils.isEmpty(keyword)) {
                    continue;
                }

                TextView item = createHotWordView();
                item.setText(keyword);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(hotSpacing, 0, hotSpacing, 0);

                // measure(0, 0) passes UNSPECIFIED specs, so the word and the row each report the
                // width their content wants, unbounded by the screen.
                item.measure(0, 0);
                currentRow.measure(0, 0);
                // start a new row when the word no longer fits into the current one
                int width = item.getMeasuredWidth() + currentRow.getMeasuredWidth() + hotSpacing * 2;
                if (width > screenWidth - hotSpacing * 2) {
                    currentRow = addHotWordRow();
                }
                currentRow.addView(item, params);
                // Each chip's listener holds its own SearchParams, so a tap acts on that entry
                // even if hotProducts is replaced later.
                item.setOnClickListener(new HotItemClickListener(p));

            }
        }
    }

    /**
     * Appends a full-width, horizontally centred row after the existing ones, with hotSpacing as
     * its top margin, and returns it for filling.
     */
    private LinearLayout addHotWordRow() {
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, hotSpacing, 0, 0);
        hotContainer.addView(l, hotContainer.getChildCount(), params);
        return l;
    }

    /**
     * Builds one hot-word chip. The text size is set in raw pixels from a dimen, so the already
     * converted value is not scaled a second time.
     */
    private TextView createHotWordView() {

        TextView item = new TextView(this);
        item.setTextColor(getResources().getColor(R.color.mall_prod_search_hottxt_color));
        item.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.mall_prod_search_hottxt_size));
        item.setBackgroundResource(R.drawable.wincrm_selector_bg_mall_hot_search_key);

        return item;
    }

    /**
     * Replays a history entry. A non-empty value is parsed as SearchParams JSON and routed through
     * onHotItemClick. Otherwise a non-empty name is searched as a keyword. Either path saves the
     * entry again, and a parse failure is only logged.
     */
    class KeywordClickListener implements View.OnClickListener {

        private OptionItem item;

        public KeywordClickListener(OptionItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {

            String p = item.getValue();
            if (!TextUtils.isEmpty(p)) {

                try {
                    SearchParams product = new SearchParams(new JSONObject(p));
                    onHotItemClick(product);
                } catch (JSONException e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                }

            } else {
                p = item.getName();
                if (!TextUtils.isEmpty(p)) {
                    search(p);
                }
            }
        }

    }

    /**
     * Click target for one hot-word chip, forwarding its SearchParams to onHotItemClick.
     */
    class HotItemClickListener implements View.OnClickListener {

        private SearchParams searchParams;

        public HotItemClickListener(SearchParams params) {
            this.searchParams = params;
        }

        @Override
        public void onClick(View v) {

            onHotItemClick(searchParams);
        }

    }

    /**
     * Shows each stored OptionItem name as a one-line row. Recycled rows keep the styling applied
     * when they were first inflated, while text and click listener are rebound on every getView.
     */
    class HistoryAdapter extends ListBaseAdapter<OptionItem> {

        public HistoryAdapter(Context context) {
            super(context);
        }

        /**
         * A new listener is set on every bind, so a recycled row always points at the item now in
         * its position.
         */
        private void bindView(TextView title, int position) {

            OptionItem item = getItem(position);
            title.setText(item.getName());
            KeywordClickListener listener = new KeywordClickListener(item);
            title.setOnClickListener(listener);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            TextView title = null;
            View view = null;

            if (convertView == null) {
                view = inflater.inflate(android.R.layout.simple_list_item_1, null);

                title = (TextView) view.findViewById(android.R.id.text1);
                // Padding is given in raw pixels here, not density-independent units.
                title.setPadding(0, 12, 0, 12);
                title.setTextColor(getResources().getColor(R.color.mall_prod_search_txt_color));
                title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(R.dimen.mall_prod_search_hottxt_size));
            } else {
                view = convertView;
                title = (TextView) view.findViewById(android.R.id.text1);
            }

            bindView(title, position);

            return view;
        }

    }
}
