/*
 * Shows saved items in a list whose rows come from either an ArticleDetail list or a Post list,
 * chosen by listType. The host calls setListType, which stores the type and, after a short
 * main-thread delay, sends the list request. The listener branch for protocol 193 replaces the
 * matching backing list and refreshes the adapter. A row's delete control stores the row position
 * and item id in deletePosition and selectedId, then sends the delete request, and the 194 branch
 * removes that position on success. Tapping a row opens a detail activity with the item as an
 * extra.
 */
package net.zenvotro.wincrm.frame.article.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.libadapter.wincordova.WinCordovaHelper;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.business.UserGroupRequest;
import net.zenvotro.component.protocol.business.UserTargetDetailRequest;
import net.zenvotro.component.protocol.datamodle.ArticleDetail;
import net.zenvotro.component.protocol.datamodle.ArticleList;
import net.zenvotro.component.protocol.datamodle.ArticleList2;
import net.zenvotro.component.protocol.datamodle.Post;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.ScaleImageView;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.article.ArticleImageLoader;
import net.zenvotro.wincrm.frame.article.LoginChecker;

/**
 * 收藏列表Fragment
 */
public class CollectionListFragment extends Fragment implements AdapterView.OnItemClickListener, BaseRequest.ProtocolListener {

    /**
     * The type value also goes to both requests as its decimal string, so LIST_TYPE_ARTICLE is
     * sent as "0" and LIST_TYPE_MY_UGC as "2". Both UGC types share ugcGoodsList and the same row
     * binding.
     */
    public static final int LIST_TYPE_ARTICLE = 0;
    public static final int LIST_TYPE_UGC = 1;
    public static final int LIST_TYPE_MY_UGC = 2;

    /**
     * 收藏列表适配器，用于显示收藏内容
     */
    class CollectionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The count comes from whichever backing list listType selects, and any other type
            // value yields zero rows.
            if (listType == LIST_TYPE_ARTICLE) {
                return articleList.size();
            } else if (listType == LIST_TYPE_UGC || listType == LIST_TYPE_MY_UGC) {
                return ugcGoodsList.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // Rows are recycled. A new row inflates the layout once and caches its child views in
            // a ViewHolder tag, while a recycled row reuses that holder, so every view below must
            // be set on each bind or it keeps the previous item's data.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.wincrm_item_mmbr_collection_layout, null);
                holder.headView = (ImageView) convertView.findViewById(R.id.collet_head);
                holder.nameView = (TextView) convertView.findViewById(R.id.collet_name);
                holder.descView = (TextView) convertView.findViewById(R.id.collet_desc);
                holder.timeView = (TextView) convertView.findViewById(R.id.collet_time);
                holder.coverView = (ScaleImageView) convertView.findViewById(R.id.collet_img);
                holder.deleteView = convertView.findViewById(R.id.collet_del);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            switch (listType) {
                // 头像名字 发布时间 图片
                case LIST_TYPE_ARTICLE:
                    ArticleDetail detail = articleList.get(position);
                    ArticleImageLoader.displayImage(detail.getHeader(), holder.headView);
                    // An empty or null user name is shown as "---" rather than left blank.
                    holder.nameView.setText(!TextUtils.isEmpty(detail.getUsername()) ? detail.getUsername() : "---");
                    holder.descView.setText(detail.getSummary());
                    holder.timeView.setText(detail.getTime());
                    ArticleImageLoader.displayGridImage(detail.getLargeIcon(), holder.coverView);
                    break;
                case LIST_TYPE_UGC:
                case LIST_TYPE_MY_UGC:
                    Post ugc = ugcGoodsList.get(position);
                    ArticleImageLoader.displayImage(ugc.getHeader(), holder.headView);
                    holder.nameView.setText(!TextUtils.isEmpty(ugc.getUsername()) ? ugc.getUsername() : "---");
                    holder.descView.setText(ugc.getContent());
                    holder.timeView.setText(ugc.getTime());
                    ArticleImageLoader.displayGridImage(ugc.getLargeIcon(), holder.coverView);
                    break;

                default:
                    holder.headView.setImageResource(R.drawable.component_img_mmbr_avatar_user);
                    holder.nameView.setText("---");
                    holder.descView.setText("---");
                    holder.timeView.setText("---");
                    holder.coverView.setImageResource(R.drawable.wincrm_bg_cont_gridview_bg_sample);
                    break;
            }
            // The listener is replaced on every bind so that its captured position always matches
            // the item the row currently shows.
            holder.deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both values are kept in fields: selectedId feeds requestDelete, and the
                    // success branch of onProtocolResult reads deletePosition to remove the row
                    // locally.
                    deletePosition = position;
                    switch (listType) {
                        case LIST_TYPE_ARTICLE:
                            selectedId = articleList.get(position).getId();
                            break;
                        case LIST_TYPE_UGC:
                        case LIST_TYPE_MY_UGC:
                            selectedId = ugcGoodsList.get(position).getId();
                            break;
                        default:
                            break;
                    }
                    // requestDelete sends only when its login check passes, while the statistics
                    // event below is added in either case, tagged with selectedId.
                    requestDelete();
                    // 为用户【取消收藏】添加统计埋点
                    WinStatUtils.addEvent(context, "FC_DECOLLECTION_EVENT", selectedId);
                }
            });
            return convertView;
        }

        class ViewHolder {
            /** 用户头像 */
            ImageView headView;
            /** 用户昵称 */
            TextView nameView;
            /** 内容摘要 */
            TextView descView;
            /** 更新时间 */
            TextView timeView;
            /** 显示图片 */
            ScaleImageView coverView;
            /** 删除收藏view */
            View deleteView;
        }
    }

    /** 当前页面上下文 */
    private Context context;

    /** 填充器 */
    private LayoutInflater inflater;

    /** 列表容器 */
    private ListView listView;

    /** 列表适配器 */
    private CollectionAdapter adapter;

    /** 资讯列表 */
    private List<ArticleDetail> articleList;

    /** UGC列表 */
    private List<Post> ugcGoodsList;

    /** 通过列表，详情，UGC情况判断 */
    private int listType;

    /** 删除列表时用来确定要删除的项 */
    private String selectedId;

    /** 删除列表时用来确定要删除的项 */
    private int deletePosition;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater passed in is kept so the adapter can inflate rows with it later.
        this.inflater = inflater;
        View view = this.inflater.inflate(R.layout.wincrm_acvt_mmbr_loreal_collection_layout, container, false);
        initListView(view);
        return view;
    }

    /** 收藏列表请求 */
    private UserGroupRequest listRequest;

    /** 取消收藏请求 */
    private UserTargetDetailRequest deleteRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate assigns context, both backing lists and both requests, and requestList,
        // requestDelete and the adapter all depend on them.
        context = this.getActivity();
        articleList = new ArrayList<ArticleDetail>();
        ugcGoodsList = new ArrayList<Post>();
        // Both requests report to this fragment, so onProtocolResult tells their results apart
        // only by protocolId.
        listRequest = new UserGroupRequest(context);
        listRequest.setListener(this);
        deleteRequest = new UserTargetDetailRequest(context);
        deleteRequest.setListener(this);
    }

    /**
     * 做一个延时处理，先将View显示出来，然后再请求
     * 
     * @param type
     */
    public void setListType(int type) {
        listType = type;
        // requestList reads context and listRequest, which exist only after onCreate. The 200 ms
        // post on the main handler runs after a just-committed fragment transaction has been
        // executed, so the request is built on a created fragment.
        UtilsThread.getMainHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
                requestList();
            }
        }, 200);
    }

    /**
     * ListView初始化
     * 
     * @param view
     */
    private void initListView(View view) {
        listView = (ListView) view.findViewById(R.id.collection_lv);
        adapter = new CollectionAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    /**
     * 请求[收藏]列表
     */
    private void requestList() {
        // The user id here comes from WinAccountManager's getBaid, whereas requestDelete takes it
        // from UserManager's current user. When the user is logged out no request is sent: the UGC
        // list shows nothing, and the other types show a no-data toast.
        if (LoginChecker.isLoggedIn((Activity) context)) {
            listRequest.setUserId(WinAccountManager.getInstance(context).getBaid(null));
            listRequest.setTargetType(String.valueOf(listType));
            listRequest.send(true);
        } else if (listType != LIST_TYPE_UGC) {
            ToastHelper.showMessage(context, R.string.no_login_no_data);
        }
    }

    /** 请求取消收藏 */
    private void requestDelete() {
        // Unlike requestList, this uses checkLoginOrJump; when it returns false nothing is sent
        // and the row stays in the list.
        if (LoginChecker.checkLoginOrJump((Activity) context)) {
            UserManager user = UserManager.getInstance(context);
            deleteRequest.setUserId(user.getCurrentUser().getUserId());
            deleteRequest.setTargetType(String.valueOf(listType));
            deleteRequest.setTargetId(selectedId);
            deleteRequest.send(true);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // When no detail activity class is available, the tap does nothing. Articles go under
        // "article" with targettype "0", and both UGC types go under "ugcgoods" with "1"; an
        // unknown type starts the activity with no item extra.
        Class cls = WinCordovaHelper.getWebActionArticleDetailsActivity();
        if (cls != null) {
            Intent intent = new Intent(context, cls);
            switch (listType) {
                case LIST_TYPE_ARTICLE:
                    intent.putExtra("targettype", "0");
                    intent.putExtra("article", articleList.get(position));
                    break;
                case LIST_TYPE_UGC:
                case LIST_TYPE_MY_UGC:
                    intent.putExtra("targettype", "1");
                    intent.putExtra("ugcgoods", ugcGoodsList.get(position));
                    break;
                default:
                    break;
            }
            NaviEngine.doJumpForward((Activity) context, intent);
        }
    }

    @Override
    public void onProtocolResult(int protocolId, final ResponseParser parser, String errorMsg) {
        switch (protocolId) {
            // The list is changed only inside a main-handler Runnable, which keeps the list
            // mutation and notifyDataSetChanged on the UI thread. A nonzero parser.error leaves
            // the list unchanged and shows no message.
            case 193:
                if (parser.error == 0) {
                    UtilsThread.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            switch (listType) {
                                case LIST_TYPE_ARTICLE:
                                    ArticleList2 articles = new ArticleList2(parser.content);
                                    // The list is cleared before adding, so each response replaces
                                    // the contents rather than appending. Articles are parsed with
                                    // ArticleList2 and UGC posts with ArticleList.
                                    articleList.clear();
                                    articleList.addAll(articles.getArticles());
                                    break;
                                case LIST_TYPE_UGC:
                                case LIST_TYPE_MY_UGC:
                                    ArticleList ugcList = new ArticleList(parser.content);
                                    ugcGoodsList.clear();
                                    ugcGoodsList.addAll(ugcList.getArticles());
                                    break;
                                default:
                                    break;
                            }
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
                break;
            case 194:
                UtilsThread.getMainHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        // Here the error check runs inside the Runnable, so both outcomes can show
                        // a toast built from the del string plus the success or fail string.
                        if (parser.error == 0) {
                            ToastHelper.showMessage(context, getString(R.string.del) + getString(R.string.success));
                            switch (listType) {
                                case LIST_TYPE_ARTICLE:
                                    // Removal is by index, not by selectedId. For example, with
                                    // five rows and deletePosition 2, the third row is removed and
                                    // the count becomes four.
                                    articleList.remove(deletePosition);
                                    break;
                                case LIST_TYPE_UGC:
                                case LIST_TYPE_MY_UGC:
                                    ugcGoodsList.remove(deletePosition);
                                    break;
                                default:
                                    break;
                            }
                            adapter.notifyDataSetChanged();
                        } else {
                            ToastHelper.showMessage(context, getString(R.string.del) + getString(R.string.fail));
                        }
                    }
                });
                break;
            default:
                break;
        }
    }
}
