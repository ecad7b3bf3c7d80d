/*
 * Lists products matching a ProductFilter in pages of 20, with tabs for category, price sort and
 * attribute filters. Three copies of the filter are kept: query is edited and sent with each
 * request, currentQuery is the filter the shown list matches, and initialQuery is the base handed
 * to the filter screen. loadPage sends query through MallApi. productCallback then compares query
 * with currentQuery to decide between replacing and appending rows, adjusts load-more, and updates
 * the sort icon. Results of the filter and category screens come back through onActivityResult,
 * and the price tab reloads from page 1 with the sort value flipped.
 */
package net.zenvotro.wincrm.frame.mall.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.zenvotro.component.common.ShopCartIconView;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.p7xx.model.Category2;
import net.zenvotro.component.protocol.p7xx.model.Product;
import net.zenvotro.component.protocol.p7xx.model.ProductFilter;
import net.zenvotro.component.protocol.p7xx.model.ProductListResponse;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.component.widget.xlistview.XListView4Chat;
import net.zenvotro.winbase.TempData;
import net.zenvotro.winbase.callback2.ResultCallback;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.task.ForegroundTask;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.mall.ListBaseAdapter;
import net.zenvotro.wincrm.frame.mall.MallBaseActivity;
import net.zenvotro.wincrm.frame.mall.api.MallApi;

/**
 * 商品查询结果
 *
 */
public class MallProdListActivity extends MallBaseActivity implements OnClickListener {

    /**
     * String resource IDs serve as request codes. They are distinct ints, so onActivityResult can
     * tell the two screens' results apart.
     */
    public static final int REQUEST_FILTER = R.string.mall_filter;
    public static final int REQUEST_CATE_FILTER = R.string.mall_cate_filter;

    private TitleBarView titleBar;
    private XListView4Chat listView;
    private TextView filterView;
    private TextView cateFilterView;
    private TextView priceSortView;
    private ProdListAdapter adapter;
    private ImageLoader imageLoader;   
    /**
     * Starts at 1. After each response it holds the page that was loaded, and onLoadMore
     * requests one past that value.
     */
    private int currentPage = 1;
    /**
     * The page of the request in flight. It is copied into currentPage only on success, so after a
     * failed request for page 3, currentPage stays 2 and the next onLoadMore asks for page 3
     * again.
     */
    private int requestedPage = 1;
    /**
     * Set by loadPage and cleared at the end of both callback methods. A loadPage call made while
     * it is true is dropped, not queued.
     */
    private boolean loading = false;
    /**
     * The filter being edited. Tab clicks and screen results change it, and every request sends
     * it.
     */
    private ProductFilter query;
    /**
     * The filter handed to the attribute filter screen as its starting point. It is updated after
     * a filter or category result.
     */
    private ProductFilter initialQuery;
    /**
     * The filter the shown rows match. It takes query's values only when a changed query loads
     * successfully, and query is reset to it on error.
     */
    private ProductFilter currentQuery;
    /**
     * Rows from all pages loaded so far. It is cleared when a response arrives for a changed
     * query.
     */
    private List<Product> products;
    /**
     * Filled from the first response that carries categories, and never refilled afterwards. It is
     * handed to the category screen.
     */
    private List<Category2> cates;
    private String title;
      
    private OnItemClickListener itemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The item is read through the parent, so the position is resolved the way the list
            // view counts it. A position with no product is ignored.
            Product item = (Product) parent.getItemAtPosition(position);
            if (item != null) {
                // MallProdDetailActivity pops this key in onCreate. Without it, that screen falls
                // back to a bare product built from extra_prod_code.
                TempData.put("extra_product", item);
                Intent intent = new Intent(MallProdListActivity.this, MallProdDetailActivity.class);
                NaviEngine.doJumpForward(MallProdListActivity.this, intent);
            }
        }
    };
    
    /**
     * Both methods do their UI work inside a ForegroundTask's onForeground, and both end by
     * clearing loading so the next loadPage can run.
     */
    private ResultCallback<ProductListResponse> productCallback = new ResultCallback<ProductListResponse>() {
        @Override
        public void onError(final int errorCode, final String description, String extra) {
        	 new ForegroundTask() {
				@Override
				public void onForeground() {
					hideProgressDialog();
	            listView.stopLoading();
	            String message = description;
	            // For error code 70103, the description is shown as given and load-more is turned
	            // off. For any other code, an empty description is replaced by the text from
	            // ErrorCodes.getErrorMessage.
	            if (errorCode == 70103)
	            {
	            	if (!TextUtils.isEmpty(description)) {
		            	message = description;
		            }
	            	listView.setPullLoadEnable(false);
	            }
	            else
	            {
	            	if (TextUtils.isEmpty(description)) {
		            	message = ErrorCodes.getErrorMessage(errorCode);
		            }
	            }
	            
	            DialogFactory.OneButtonOptions optn = new DialogFactory.OneButtonOptions();
	            optn.message = message;
	            DialogFactory.createOneButtonDialog(MallProdListActivity.this, optn);
	            // query is rolled back to currentQuery, so a failed sort or filter change is not
	            // kept. The sort icon then still matches the rows on screen.
	            query.copyFrom(currentQuery);
	            query.reset();	          
	            updateSortIcon();	
	            
	            loading = false;
				}
        	}.start();
        }

        @Override
        public void onSuccess(final ProductListResponse resp, String extra) {
        	new ForegroundTask() {
				@Override
				public void onForeground() {
        	listView.stopLoading();
        	// A query that differs from currentQuery means the response starts a new result set,
        	// so the old rows are dropped and currentQuery takes query's values. A load-more with
        	// the same query falls through and appends. For example, switching the sort value from
        	// 1 to 4 makes pageNo differ and replaces the list.
        	if (queryChanged()) {
        	    products.clear();
        	    currentQuery.copyFrom(query);
        	}   	
        	if (resp.getProducts() != null)
        	{
        		 products.addAll(resp.getProducts());
        		 // A page with fewer rows than the size of 20 passed in loadPage is taken as the
        		 // last one, so pull-to-load is turned off. A full page of 20 keeps it on, and the
        		 // next request then returns fewer rows or none.
        		 if (resp.getProducts().size() < 20)
                 {
             		 listView.setPullLoadEnable(false);
                 }
        		 else
        		 {
        			 listView.setPullLoadEnable(true);
        		 }  
        	}
        	else
        	{
        		 listView.setPullLoadEnable(false);
        	}    
        	
            if (cates.isEmpty() && resp.getCategories() != null) {
                cates.addAll(resp.getCategories());
            }           
            // The adapter is given the same accumulating list on every response, whether rows were
            // replaced or appended.
            adapter.setItems(products);
            // This is updated only here, so onLoadMore counts from the last page that actually
            // loaded.
            currentPage = requestedPage;
            
        	// currentPage now holds the page just loaded, so this branch runs only for the first
        	// page.
        	if (MallProdListActivity.this.currentPage == 1)
            {
        		listView.setSelection(0);
            	if (products.isEmpty()) {
                    DialogFactory.OneButtonOptions optn = new DialogFactory.OneButtonOptions();
                    optn.message = getString(R.string.mall_not_conformed);
                    DialogFactory.createOneButtonDialog(MallProdListActivity.this, optn);
                }
            }
        	
        	hideProgressDialog();
            updateSortIcon();	    				
	            loading = false;
				}
        	}.start();
        }
    };
        
    /**
     * Returns true when currentQuery is null or when any of these fields differs: keyword,
     * category code, max or min price, pageNo, category ids or brand ids. The id sets are compared
     * with isSameSet, so null and empty count as equal.
     */
    private boolean queryChanged() {
        return currentQuery == null ||
                !TextUtils.equals(currentQuery.getKeyword(), query.getKeyword()) ||
                !TextUtils.equals(currentQuery.getCategoryCode(), query.getCategoryCode()) ||
                currentQuery.getMaxPrice() != query.getMaxPrice() ||
                currentQuery.getMinPrice() != query.getMinPrice() ||
                currentQuery.getPageNo() != query.getPageNo() ||
                !isSameSet(currentQuery.getCategoryIds(), query.getCategoryIds()) ||
                !isSameSet(currentQuery.getBrandIds(), query.getBrandIds());
    }

    /**
     * Resets all three tabs to the default colour, then colours the given one. Passing null leaves
     * every tab in the default colour.
     */
    private void highlightTab(TextView tab) {
        cateFilterView.setTextColor(getResources().getColor(R.color.mall_product_list_op_def_txtcolor));
        priceSortView.setTextColor(getResources().getColor(R.color.mall_product_list_op_def_txtcolor));
        filterView.setTextColor(getResources().getColor(R.color.mall_product_list_op_def_txtcolor));
        if (tab != null) {
            tab.setTextColor(getResources().getColor(R.color.mall_product_list_op_cur_txtcolor));
        }
    }

    /**
     * Treats null and empty as the same set, and otherwise compares by size and membership. For
     * example, null against {} is true, {"a"} against null is false, and {"a","b"} against
     * {"b","a"} is true. Because the sizes are equal, each element of set1 being found in set2 is
     * enough.
     */
    private boolean isSameSet(Set<String> set1, Set<String> set2) {
        if (set1 == set2) {
            return true;
        }
        if ((set1 == null || set1.isEmpty()) && (set2 == null || set2.isEmpty())) {
            return true;
        }
        if (set1 == null || set2 == null) {
            return false;
        }
        if (set1.size() != set2.size()) {
            return false;
        }
        for (String val : set1) {
            if (!set2.contains(val)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The icon follows currentQuery, the filter of the rows shown, not query. A pageNo of 1 clears
     * the icon, 4 shows the ascending icon and 3 the descending one. Any other value leaves the
     * current icon as it is.
     */
    private void updateSortIcon() {
    	
        if (currentQuery != null) {
        	 if (currentQuery.getPageNo() == 1)
        	 {
        		 priceSortView.setCompoundDrawables(null, null, null, null);
        	 }
        	 else if (currentQuery.getPageNo() == 4)
        	 {
        	    Drawable drawable = getResources().getDrawable(R.drawable.wincrm_icon_mall_order_by_asc);	            
 	            // setCompoundDrawables draws with the drawable's own bounds, so they must be set
 	            // first or the icon would have no size.
 	            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
	            priceSortView.setCompoundDrawables(null, null, drawable, null);
        	 }
        	 else if (currentQuery.getPageNo() == 3)
        	 {
	            Drawable drawable = getResources().getDrawable(R.drawable.wincrm_icon_mall_order_by_desc);	            
	            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
	            priceSortView.setCompoundDrawables(null, null, drawable, null);
        	 }
        }
    }

    /**
     * Always sends query, not currentQuery, with a page size of 20. For page 1, the activity's
     * no-argument onSuccess is called before the request goes out.
     */
    private void loadPage(int page) {
        if (!loading) {
            loading = true;
            requestedPage = page;
            if(page==1)
            {
            	onSuccess();
            }
            MallApi.queryDetailWithCount(MallProdListActivity.this, query, page, 20, productCallback);
        }
    }
    
    protected XListView4Chat.ListLoadListener loadListener = new XListView4Chat.ListLoadListener() {

        @Override
        public void onRefresh() {

        }

        @Override
        public void onLoadMore() {
            // After page 1 has loaded, this requests page 2. That response then sets currentPage
            // to 2.
            loadPage(currentPage + 1);
        }

    };
    
    private void readArguments() {
        // Initial filter from TempData. The two copies keep later edits to query from altering
        // them. A screen made again (e.g. on rotation) keeps the filter it had; only the first
        // one pops it.
        query = (ProductFilter) getLastNonConfigurationInstance();
        if (query == null) {
            query = (ProductFilter) TempData.pop("extra_prods_req");
        }
        title = getIntent().getStringExtra("extra_mall_title");
        if(TextUtils.isEmpty(title)){
        	// With no title in the intent, the category code of the filter becomes the title.
        	title = query.getCategoryCode();
        }
        initialQuery = new ProductFilter();
        initialQuery.copyFrom(query);
        currentQuery = new ProductFilter();
        currentQuery.copyFrom(query);
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        // The edited filter is kept, not currentQuery. A recreated screen rebuilds both copies
        // from it in readArguments.
        return query;
    }
    
    private void initViews() {
        listView = (XListView4Chat) this.findViewById(R.id.mall_prodlist_listview);
        // Pull-to-refresh stays off. Load-more starts off and is turned on only by a response with
        // a full page of 20 rows.
        listView.setPullRefreshEnable(false);
	    listView.setPullLoadEnable(false);
	    listView.setXListViewListener(loadListener);
        adapter = new ProdListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

        cateFilterView = (TextView) this.findViewById(R.id.mall_prodlist_cate_filter_v);
        cateFilterView.setOnClickListener(this);
        this.findViewById(R.id.mall_prodlist_price_sort_ll_v).setOnClickListener(this);
        priceSortView = (TextView) this.findViewById(R.id.mall_prodlist_price_sort_v);
        filterView = (TextView) this.findViewById(R.id.mall_prodlist_filter_v);
        filterView.setOnClickListener(this);
        
        highlightTab(cateFilterView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.wincrm_acvt_mall_prodlist_layout);
        // Order matters: readArguments sets the title that setupTitleBar shows. The lists must
        // exist before loadPage, whose callback fills them.
        readArguments();
        products = new ArrayList<Product>();
        cates = new ArrayList<Category2>();
        imageLoader = ImageLoader.getInstance();

        setupTitleBar();
        initViews();
        // currentPage is still 1 here, so this is the first load. Its response also fills cates.
        loadPage(currentPage);       
        setPageInfoWithExtra("FC_PRODUCTLIST",null,null,title);
    }

    private void setupTitleBar() {
		titleBar = (TitleBarView)findViewById(R.id.title_bar);
		titleBar.setTitle(title);
		titleBar.setBackListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				NaviEngine.doJumpBack(MallProdListActivity.this);
			}
		});
		
		ShopCartIconView shopCartIcon = new ShopCartIconView(this);
		shopCartIcon.setShopCartBackground();
		titleBar.addCustomView(shopCartIcon, new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MallProdListActivity.this, FC_3460Activity.class);
				intent.putExtra("extra_from_393", false);
				NaviEngine.doJumpForward(MallProdListActivity.this, intent);
			}
		});
	}

    @Override
    public void onClick(View v) {       
        switch (v.getId()) {
            case R.id.mall_prodlist_filter_v : { // 筛选
            	highlightTab(filterView);
                ProductFilter filter = new ProductFilter();
                filter.copyFrom(initialQuery);
                // The filter screen gets a copy of initialQuery under extra_prods_req and
                // currentQuery itself under extra_assist_prods_req. Its result comes back under
                // extra_prods_req in onActivityResult.
                TempData.put("extra_prods_req", filter);
                TempData.put("extra_assist_prods_req", currentQuery);
                Intent intent = new Intent(this, MallProdConditionActivity.class);
                NaviEngine.doJumpForwardWithResult(this, intent, REQUEST_FILTER);
                break;
            }
            case R.id.mall_prodlist_cate_filter_v : { // 商品分类筛选
            	highlightTab(cateFilterView);
                // The category screen gets the same cates list object gathered from the responses.
                TempData.put("extra_prod_cates", cates);
                Intent intent = new Intent(this, MallProdCateFilterActivity.class);
                NaviEngine.doJumpForwardWithResult(this, intent, REQUEST_CATE_FILTER);
                break;
            }
            case R.id.mall_prodlist_price_sort_ll_v : { // 价格递增递减
            	highlightTab(priceSortView);
            	WinStatUtils.addEvent(MallProdListActivity.this ,"FC_PRODUCTLIST_ORDER",getString(R.string.fc_productlist_order));
            	// The sort value is read from currentQuery and written to query: 1 or 3 becomes 4,
            	// and 4 becomes 3. Any other value sends no request. Because pageNo then differs,
            	// queryChanged makes the page-1 response replace the list.
            	if (currentQuery.getPageNo() == 1 || currentQuery.getPageNo() == 3)
            	{
            		query.setPageNo(4);
            		loadPage(1);
            	}
            	else if (currentQuery.getPageNo() == 4)
            	{
            		query.setPageNo(3);
            		loadPage(1);
            	}
            	break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_FILTER :
                    highlightTab(filterView);
                    // The filter screen's result replaces query's values. A reload happens only if
                    // they differ from the shown list, but initialQuery takes them either way, so
                    // the next filter screen starts from them.
                    ProductFilter newQuery = (ProductFilter) TempData.pop("extra_prods_req");
                    if (newQuery != null) {
                    	query.copyFrom(newQuery);
                    }
                    if (queryChanged()) {
                        loadPage(1);
                    }
                    initialQuery.copyFrom(query);
                    break;
                case REQUEST_CATE_FILTER :
                    highlightTab(cateFilterView);
                    // The category screen returns the chosen category's number and title. data is
                    // read without a null check, so this branch relies on that screen always
                    // supplying an intent with RESULT_OK.
                    String seledCateSysNo = data.getStringExtra("extra_mall_cate_sys_no");
                    String seledCateTitle = data.getStringExtra("extra_mall_title");
                    if(!TextUtils.isEmpty(seledCateTitle)){
                    	cateFilterView.setText(seledCateTitle);
                    }
                    // The chosen number is stored as the keyword, and initialQuery takes it before
                    // query.reset(), so the filter screen then starts from the new category. The
                    // tab title is updated even when no number came back.
                    if (!TextUtils.isEmpty(seledCateSysNo) && !seledCateSysNo.equals(query.getKeyword())) {
                        query.setKeyword(seledCateSysNo);
                        initialQuery.copyFrom(query);
                        query.reset();
                        loadPage(1);
                    }
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // When the screen closes, the shared loader's memory cache is cleared and its running
        // tasks are stopped.
        imageLoader.clearMemoryCache();
        imageLoader.stop();
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	// With these arguments, image loading keeps running while the list scrolls and pauses
    	// during a fling. A new listener replaces the old one on each resume.
    	listView.setOnScrollListener(new com.nostra13.universalimageloader.core.listener.PauseOnScrollListener(imageLoader, false, true));
    
    }

    class ProdListAdapter extends ListBaseAdapter<Product> {

        protected ImageSize imageSize;

        public ProdListAdapter(Context context) {
            super(context);
        }

        /**
         * imageSize is computed once, from dimension resources, when the first row is inflated.
         */
        protected View createItemView() {
            if (imageSize == null) {
                int w = getResources().getDimensionPixelSize(R.dimen.mall_prod_list_icon_width);
                int h = getResources().getDimensionPixelSize(R.dimen.mall_prod_list_icon_height);
                imageSize = new ImageSize(w, h);
            }
            return inflater.inflate(R.layout.wincrm_item_mall_fc_products_for_list_layout, null);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ProdViewHolder holder;
            if (convertView == null) {
                convertView = createItemView();
                holder = new ProdViewHolder();
                holder.imageView = (ImageView) convertView.findViewById(R.id.item_mall_product_listv_imgv);
                holder.nowPriceView = (TextView) convertView.findViewById(R.id.item_mall_product_listv_now_pricev);
                holder.oldPriceView = (TextView) convertView.findViewById(R.id.item_mall_product_listv_old_pricev);
                holder.titleView = (TextView) convertView.findViewById(R.id.item_mall_product_listv_titlev);
                convertView.setTag(holder);
            } else {
                holder = (ProdViewHolder) convertView.getTag();
            }
            holder.bind(getItem(position), imageSize);
            return convertView;
        }
    }
    
    /**
     * Not static, because bind uses the activity's getString and its imageLoader.
     */
    class ProdViewHolder {
        public ImageView imageView;
        public TextView nowPriceView;
        public TextView oldPriceView;
        public TextView titleView;
        
        public void bind(Product data, ImageSize imageSize) {
        	
        	// The product name is parsed as HTML. An empty name sets empty text, so a recycled row
        	// does not keep the old title.
        	if(!TextUtils.isEmpty(data.getProductName()))
        	{
        	  titleView.setText(Html.fromHtml(data.getProductName()));	
        	}
        	else
        	{
        		titleView.setText("");
        	}
        	
          
            // Both prices are formatted through string resources that take the price as their
            // format argument.
            nowPriceView.setText(getString(R.string.mall_product_price, data.getMemberPrice()));
            oldPriceView.setText(getString(R.string.mall_product_old_price, data.getMarketPrice()));
            if (!TextUtils.isEmpty(data.getImageUrl())) {

                // Images are cached on disk but not in memory and decoded as RGB_565. The view is
                // reset before loading and shows the loading picture meanwhile, so a recycled row
                // does not flash the previous product's image.
                DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(true).cacheInMemory(false).imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY_STRETCHED).bitmapConfig(Bitmap.Config.RGB_565).displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).resetViewBeforeLoading(true).showImageOnLoading(R.drawable.wincrm_bg_cont_loadingpic).build();
                imageLoader.displayImage(data.getImageUrl(), imageView, options);
            }
        }
    }
}
