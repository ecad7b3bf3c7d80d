/*
 * Lists a product's comments page by page and lets the user filter them by star type. onCreate
 * reads the product code from the intent and calls loadComments for the first page. Each request
 * records requestPage, and the two handlers of commentCallback move to the UI thread, update
 * currentPage and hand the response to showComments. showComments replaces the list for a first
 * page and appends for later pages. The star types are drawn once, from the first response that
 * carries them, as rows of selectable text views; tapping one sets selectedTypeId and reloads from
 * the first page, while scrolling past the end asks for currentPage + 1.
 */
package net.zenvotro.wincrm.frame.mall.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.p7xx.model.CommentList;
import net.zenvotro.component.protocol.p7xx.model.CommentList.Comment;
import net.zenvotro.component.protocol.p7xx.model.CommentList.CommentAttribute;
import net.zenvotro.component.protocol.p7xx.model.CommentList.StarInfo;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.component.widget.xlistview.XListView4Chat;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.callback2.ResultCallback;
import net.zenvotro.winbase.task.ForegroundTask;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.mall.ListBaseAdapter;
import net.zenvotro.wincrm.frame.mall.MallBaseActivity;
import net.zenvotro.wincrm.frame.mall.api.MallApi;

public class MallProdCommentsActivity extends MallBaseActivity {

    /**
     * 第一页
     */
    private static final int FIRST_PAGE = 1;

    /**
     * 每次请求的评论数量
     */
    private static final int PER_REQ_SIZE = 20;
    
    /**
     * 返回的评论呈现view
     */
    private XListView4Chat listView;
    
    /**
     * 选择的评论类型id
     */
    private int selectedTypeId;
    
    /**
     * 当前已加载的评论页数
     */
    private int currentPage;
    
    /**
     * 请求商品评论时，发请求的页数
     */
    private int requestPage;
    
    /**
     * Ui展现api Adapter
     */
    private CommentAdapter adapter;
    
    /**
     * 评论类型渲染view
     */
    private LinearLayout typeContainer;
    
    /**
     * 记录所有评论类型
     */
    private List<StarInfo> types;
    
    /**
     * 评论类型 item 间的margin
     */
    private int itemMargin;

    /**
     * 商品code
     */
    private String productCode;

    /**
     * 判断评论分类是否显示
     */
    private boolean typesLoaded;
    
    static class CommentTypeComparator implements Comparator<StarInfo> {

        public CommentTypeComparator() {
            
        }
        
        /**
         * Worked example: stars 3, 0 and 5 sort to 0, 5, 3. compare(3, 0) reaches b == 0 and
         * returns 1, which puts 0 first. compare(3, 5) takes a < b and returns 1, which puts 5
         * before 3. When a is 0 and b is not, the outer test fails and the default -1 puts a
         * first.
         */
        private int compareTmpInt(int a, int b) {
            //类型为0的排在最前，其余按star从大到小排列
            int ret = -1;
            
            if(a != 0 || b == 0) {
                if(b == 0) {
                    ret = a == 0 ? 0 : 1;
                }
                else if(a <= b) {
                    ret = a < b ? 1 : 0;
                }
            }
            return ret;
        }
        
        public int compareTypes(StarInfo a, StarInfo b) {
            return compareTmpInt(a.getStar(), b.getStar());
        }
        
        @Override
        public int compare(StarInfo o1, StarInfo o2) {
            return compareTypes(o1, o2);
        }

    }
    
    /**
     * Types are matched by star value, not by object. A tap on the type already selected does
     * nothing, so it sends no duplicate request.
     */
    class TypeClickListener implements View.OnClickListener {

        private StarInfo type;
        
        public TypeClickListener(StarInfo type) {
            this.type = type;
        }
        
        @Override
        public void onClick(View v) {
            if(selectedTypeId != type.getStar()) {
                selectedTypeId = type.getStar();
                
                // Reloading from the first page makes showComments replace the list instead of
                // appending to the comments of the previous type.
                MallProdCommentsActivity.this.loadComments(FIRST_PAGE);
            
                //设置当前类型为选中
                v.setSelected(true);
                
                //其他类型置为未选
                for(StarInfo t : types) {
                    if(selectedTypeId != t.getStar()) {
                        // renderTypes tags each text view with its StarInfo, so this lookup finds
                        // the type's view inside whichever nested row holds it.
                        View tv = typeContainer.findViewWithTag(t);
                        //名称为空的类型没有对应的view
                        if(tv != null) {
                            tv.setSelected(false);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * 
     *@description 评论adapter
     */
    class CommentAdapter extends ListBaseAdapter<Comment> {
        public CommentAdapter(Context context) {
            super(context);
        }

        /**
         * A recycled row brings its holder in the tag, so findViewById runs only when a row is
         * first inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            CommentViewHolder holder = null;
            if(v == null) {
                v = inflater.inflate(R.layout.wincrm_item_mall_prod_commnet_layout, null);
                holder = new CommentViewHolder();
                holder.headImage = (ImageView)v.findViewById(R.id.item_mall_prod_comment_head_v);
                holder.nickname = (TextView)v.findViewById(R.id.item_mall_prod_comment_nickname_v);
                holder.time = (TextView)v.findViewById(R.id.item_mall_prod_comment_time_v);
                holder.value = (TextView)v.findViewById(R.id.item_mall_prod_comment_value_v);
                holder.footnote = (TextView)v.findViewById(R.id.item_mall_prod_comment_footnote_v);
                
                v.setTag(holder);
            }
            else {
                holder = (CommentViewHolder)v.getTag();
            }
            Comment item = getItem(position);
            holder.bind(item);
            
            return v;
        }
    }
    
    class CommentViewHolder {
        public ImageView headImage;
        public TextView nickname;
        public TextView time;
        public TextView value;
        public TextView footnote;
        
        /**
         * A missing or empty customer name shows the anonymous label, and a missing time or
         * content shows as blank.
         */
        public void bind(Comment item) {
            String cusTemp = item.getCustName();
            String cn = cusTemp == null || "".equals(cusTemp) ? 
                    getString(R.string.mall_anonymous) : cusTemp;
            nickname.setText(cn);
            
            cusTemp = item.getCreateTime();
            time.setText( cusTemp == null ? "" : cusTemp);
            
            cusTemp = item.getContent();
            value.setText( cusTemp == null ? "" : cusTemp);
            
            //购买时间
            StringBuffer fn = new StringBuffer(item.getBuyTime() == null ? "" : item.getBuyTime());
            // The footnote is the buy time, three spaces, then each attribute as "name: value"
            // with two spaces between attributes. For example, attributes color=red and size=L
            // give "   color: red  size: L" after the time, and the whole text then fills the
            // mall_prod_buy_time format. A null name or value is appended as "null" by
            // StringBuffer.
            fn.append("   ");
            
            //具体购买商品信息
            List<CommentAttribute> attributes = item.getAttributes();
            if(attributes != null) {
                int end = attributes.size() - 1;
                int index = 0;
                for(CommentAttribute att : attributes) {
                    fn.append(att.getName()).append(": ").append(att.getValue());
                    if(index < end) {
                        //将多余的属性分开
                        fn.append("  ");
                    }
                    index ++;
                }
            }
            String time = getString(R.string.mall_prod_buy_time, fn);
            footnote.setText(time);
        }
    }
    
    /**
     * Both handlers do their work in a ForegroundTask so that views are touched on the UI thread.
     * requestPage tells them which request they are answering.
     */
    private ResultCallback<CommentList> commentCallback = new ResultCallback<CommentList>() {

        protected void showComments(CommentList commentList) {
            // A null list, null comments or an empty page turn off loading more; only a first
            // page clears the adapter.
            if(commentList == null ||
                    commentList.getComments() == null || 
                    commentList.getComments().isEmpty()) {
                  //提示，返回无数据
                  listView.setPullLoadEnable(false);
                  if(requestPage == FIRST_PAGE) {
                      adapter.setItems(null);
                  }
              }
              else {
                  if(requestPage == FIRST_PAGE) {
                      adapter.setItems(commentList.getComments());
                  }
                  else {
                      // Appending copies the adapter's current items into a new list, adds the new
                      // page, and passes the combined list to setItems.
                      List<Comment> all = new ArrayList<Comment>();
                      for(int i = 0; i < adapter.getCount(); i++) {
                          all.add(adapter.getItem(i));
                      }
                      all.addAll(commentList.getComments());
                      adapter.setItems(all);
                  }
                  // A full page of PER_REQ_SIZE (20) comments means more may follow, so
                  // pull-to-load stays on, and a shorter page turns it off. For example, 20
                  // returned keeps it enabled and 7 disables it.
                  if(commentList.getComments().size() >= PER_REQ_SIZE) {
                      listView.setPullLoadEnable(true);
                  }
                  else {
                      listView.setPullLoadEnable(false);
                  }
              }
        
              // Types are drawn from a non-null response only while typesLoaded is false.
              // renderTypes leaves the flag false when it gets no types, so later responses try
              // again.
              if( !typesLoaded && commentList != null ) {
                  renderTypes(commentList.getStarInfos(), commentList.getTotal());
              }
        }
        
        @Override
        public void onError(int errCode, String errMsg, String ext) {
            new ForegroundTask() {
                
                @Override
                public void onForeground() {
                    hideProgressDialog();
                    
                    // A failed first page leaves currentPage at 1. A failed later page leaves
                    // currentPage unchanged, so the next load-more asks for the same page again.
                    if(requestPage == FIRST_PAGE) {
                        currentPage = FIRST_PAGE;
                    }
                    ToastHelper.showMessage(MallProdCommentsActivity.this, R.string.mall_request_error);
                    // Passing null disables load-more and, for a first page, clears the list. It
                    // never renders the types.
                    showComments(null);
                }
            }.start();
        }

        @Override
        public void onSuccess(final CommentList commentList, String ext) {
            new ForegroundTask() {
                
                @Override
                public void onForeground() {
                    hideProgressDialog();
                    
                    //更新当前页参数，并分类呈现
                    if(commentList == null ||
                            commentList.getComments() == null || 
                            commentList.getComments().isEmpty()) {
                        //如果请求的是首页，则当前页显示为首页即可
                        if(requestPage == FIRST_PAGE) {
                            currentPage = FIRST_PAGE;
                        }
                        
                        // With no comments, a dialog is shown when the first page itself is empty.
                        // A later empty page only shows a toast that there is no more.
                        if(currentPage == FIRST_PAGE) {
                            DialogFactory.OneButtonOptions oneButtonOptions = new DialogFactory.OneButtonOptions();
                              oneButtonOptions.message = getString(R.string.mall_product_no_comment);
                              DialogFactory.createOneButtonDialog(MallProdCommentsActivity.this, oneButtonOptions);
                        } else {
                            ToastHelper.showMessage(MallProdCommentsActivity.this, R.string.mall_no_more);
                        }
                    }
                    else {
                        // currentPage advances only when a page brought comments, so onLoadMore
                        // asks for the page after the last non-empty one.
                        currentPage = requestPage;
                    }
                    
                    showComments(commentList);
                }
            }.start();
          
        }
    };
    
    /**
     * xlistview监听
     */
    protected XListView4Chat.ListLoadListener loadMoreListener = new XListView4Chat.ListLoadListener() {

        @Override
        public void onLoadMore() {
            // Requests the page after the last loaded one. onRefresh is empty because
            // pull-to-refresh is turned off in initViews.
            loadComments(currentPage + 1);
        }

        @Override
        public void onRefresh() {
        }
    };
    
    /**
     * Replaces the stored types with the response's list sorted by CommentTypeComparator, then
     * rebuilds typeContainer from scratch. Types with an empty name stay in types but get no view.
     */
    private void renderTypes(List<StarInfo> types, int total) {
        
        this.types.clear();
        // With no types the method returns before setting typesLoaded, so the next response gets
        // another try.
        if(types == null || types.isEmpty()) {
            return ;
        }
        
        this.types.addAll(types);
        Collections.sort(this.types, new CommentTypeComparator());
        
        typeContainer.removeAllViews();
        LinearLayout.LayoutParams params = null;
        
        LinearLayout typesLayout = createTypeRow();
        
        for(StarInfo type : this.types) {
            
            String titleStr = type.getName();
            if(!TextUtils.isEmpty(titleStr)) {
                TextView typeV = createTypeTextView();
                //title (评价人数)
                String title = titleStr + " ( " + type.getNumber() + " )";
                typeV.setText(title);            
                typeV.setTag(type);
                
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(itemMargin, 0, itemMargin, 0);
                // measure(0, 0) uses UNSPECIFIED specs, which gives each view its natural width
                // before layout. A new row starts when the current row plus this item and its two
                // margins would exceed appMode less two margins. For example, with itemMargin 10,
                // a 300 px row and a 120 px item need 440, so a new row starts unless appMode is
                // at least 460.
                typeV.measure(0, 0);
                typesLayout.measure(0, 0);
                if(typesLayout.getMeasuredWidth() + typeV.getMeasuredWidth() + itemMargin*2 > appMode - itemMargin*2) {
                    typesLayout = createTypeRow();
                }
                typesLayout.addView(typeV, params);
                typeV.setOnClickListener(new TypeClickListener(type));
                // The initial selectedTypeId of 0 marks a type with star 0 as selected on first
                // render.
                if(selectedTypeId == type.getStar()) {
                    typeV.setSelected(true);
                }
                else {
                    typeV.setSelected(false);
                }
            }
        }
        
        typesLoaded = true;
    }
    
    private void loadComments(int page) {

        this.requestPage = page;
        // Only a first-page request calls the base class's onSuccess(); load-more requests skip
        // it.
        if(page == FIRST_PAGE) {
            onSuccess();
        }
        // The comment filter sent to the server is the star value of the selected type.
        MallApi.queryDetail(this, 
                productCode, 
                selectedTypeId, page, PER_REQ_SIZE, commentCallback);
    }
    
    private void initTitleBar() {
        TitleBarView title_bar = (TitleBarView)findViewById(R.id.title_bar);
        title_bar.setTitle(getString(R.string.mall_product_comment));
        title_bar.setBackListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                NaviEngine.doJumpBack(MallProdCommentsActivity.this);
            }
        });
    }
    
    private void initViews() {
        itemMargin = getResources().getDimensionPixelSize(R.dimen.mall_prod_hot_search_space);
        
        typeContainer = (LinearLayout)findViewById(R.id.mall_prod_comments_type_v);
        
        listView = (XListView4Chat)findViewById(R.id.mall_prod_comment_listview);
        // Load-more stays off until showComments receives a full first page.
        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(false);
        listView.setXListViewListener(loadMoreListener);
        
        adapter = new CommentAdapter(this);
        listView.setAdapter(adapter);
    }
    
    private void initData() {
        currentPage = FIRST_PAGE;
        selectedTypeId = 0;
        
        // getStringExtra gives null when the caller did not set "extra_prod_code", and the value
        // is passed to MallApi.queryDetail as is.
        productCode  = getIntent().getStringExtra("extra_prod_code");
        
        typesLoaded = false;
        
        // This list must exist before the first response arrives, because renderTypes clears and
        // refills it.
        types = new ArrayList<StarInfo>();
    }
    
    private TextView createTypeTextView() {
        TextView tv = new TextView(this);
        
        // The color state list and the selector background let setSelected change how a type
        // looks.
        ColorStateList cl = this.getResources().getColorStateList(R.color.wincrm_selector_mall_prod_comment_type_text);
        tv.setTextColor(cl);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.mall_prod_att_selector_value_size));
        tv.setBackgroundResource(R.drawable.wincrm_selector_bg_mall_prod_comment_type);
        
        return tv;
    }
    
    private LinearLayout createTypeRow() {
        LinearLayout typesLayout = new LinearLayout(this);
        typesLayout.setOrientation(LinearLayout.HORIZONTAL);
        typesLayout.setGravity(Gravity.CENTER_VERTICAL);
        
        // Each row is appended after the existing ones, fills the container's width and sits
        // itemMargin below the row above.
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowParams.setMargins(0, itemMargin, 0, 0);
        typeContainer.addView(typesLayout, typeContainer.getChildCount(), rowParams);
        
        return typesLayout;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wincrm_acvt_mall_prod_comments_layout);
        
        initTitleBar();
        
        // initData and initViews must run before loadComments. loadComments reads productCode and
        // selectedTypeId, and its callback uses listView and adapter.
        initData();
        
        initViews();

        loadComments(currentPage);
        
        this.setPageInfoWithExtra("FC_PRODUCT_COMMENTS_LIST", null, null, this.getString(R.string.mall_product_comment));
    }
}
