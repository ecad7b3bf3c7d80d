/*
 * Shows a ranking screen for the signed-in user: a header with the user's avatar, name, rank and
 * points, and a list of ranked customers. onCreate binds the views, creates a bitmap cache sized
 * from the heap, attaches the adapter and starts the header avatar load. onContentReady sends a
 * "getRank" request. Its callback posts the response text to a handler as message 0, and
 * handleRankResponse fills the header texts and appends rows. Avatars load through ImageLoader,
 * and one shared listener caches each bitmap under ApkInfoUtils.toKey(url). That listener then
 * updates whichever row icon carries that key as its tag, and the header when the key matches
 * avatarUrl.
 */
package net.zenvotro.wincrm.frame.ams;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.protocol.award.ChallengeRecord;
import net.zenvotro.component.resmgr.BaseListAdapter;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.util.BitmapUtils;
import net.zenvotro.winbase.util.SpanUtils;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.common.fcactivity.model.RankInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FV_2271_ListRanking extends ResourceDownloaderBaseActivity
{
    private static final String TAG = FV_2271_ListRanking.class.getSimpleName();

    /**
     * Caches one row's views on the row's tag, so recycled rows skip the findViewById calls.
     */
    static class RankViewHolder
    {
        private TextView  centerOneText;
        private TextView  centerTwoText;
        private ImageView leftIcon;
        private TextView  rightText;
    }

    private FV_2271_ListRanking.RankHandler rankHandler;
    private CustomerInfo                   userInfo;
    private List<RankInfo> rankItems;

    //图片缓存
    private LruCache<String, Bitmap>              avatarCache;
    private ListView                         rankListView;
    private TextView                         leftText;
    private TextView                         rightText;
    private ImageView                        headImage;
    private TextView                         scoreText;
    private Activity                         hostActivity;
    private ImageLoader                            imageLoader;
    private FV_2271_ListRanking.RankAdapter rankAdapter;
    /**
     * A circle-cropped placeholder that every row shows before its own avatar is available.
     */
    private Bitmap                           defaultAvatar;

    /**
     * The header avatar URL. The image listener compares against it to decide whether a finished
     * load also belongs in the header.
     */
    private String avatarUrl;

    /**
     * Only completed loads are handled. A failed or cancelled load leaves the placeholder or the
     * previous image in place.
     */
    private com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageListener = new com.nostra13.universalimageloader.core.listener.ImageLoadingListener()
    {
        @Override
        public void onLoadingStarted(String uri, View view)
        {

        }

        @Override
        public void onLoadingFailed(String uri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason)
        {

        }

        @Override
        public void onLoadingComplete(String uri, View view, Bitmap loadedImage)
        {
            if (loadedImage != null && !TextUtils.isEmpty(uri))
            {
                String flag = ApkInfoUtils.toKey(uri);
                // getView tags each row icon with the same key, so only a row currently bound to
                // this URL is found. Rows that scrolled away or were rebound to another URL are
                // not touched.
                View tempView = rankListView.findViewWithTag(flag);
                avatarCache.put(flag, loadedImage);
                if (tempView != null)
                {
                	((ImageView) tempView).setImageBitmap(BitmapUtils.toCircle(loadedImage));
                }
                // avatarUrl is set in showAvatar, so the header can only match after that
                // method has run.
                if (flag.equals(ApkInfoUtils.toKey(avatarUrl))) {
                    headImage.setImageBitmap(BitmapUtils.toCircle(loadedImage));
                }
            }
        }

        @Override
        public void onLoadingCancelled(String uri, View view)
        {

        }
    };

    /**
     * Holds the activity only through a weak reference, so a queued message does not keep it
     * reachable. Messages are dropped once it has been collected.
     */
    private static class RankHandler extends Handler
    {
        private Context context;
        private final WeakReference<FV_2271_ListRanking > activityWeakReference;

        public RankHandler(Context context , FV_2271_ListRanking  activity)
        {
            this.context = context;
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
        	FV_2271_ListRanking  rankingActivity = activityWeakReference.get();
            if (rankingActivity == null)
                return;
            switch (msg.what)
            {
                // The request callback sends only code 0, and other codes are ignored.
                case 0:

                    handleRankResponse(context , activityWeakReference , msg);

                    break;
            }
        }
    }

    /**
     * msg.obj is the response content as text. The keys "selfRank", "selfPoint" and "rankList" are
     * each optional and handled independently. The activity is fetched again before each view
     * update.
     */
    private static void handleRankResponse(Context context, WeakReference<FV_2271_ListRanking> activityWeakReference, Message msg)
    {
        try
        {
            JSONObject json = new JSONObject(msg.obj.toString());
            String name;
            if (json.has("selfRank"))
            {
                name = context.getString(R.string.ranking);
                name += ":";
                String number = json.getString("selfRank");

                // A rank of "-1" leaves nothing after the colon, while rank "12" gives the ranking
                // label, a colon and 12.
                if ("-1".equals(number))
                {
                    number = "";
                }
                name += number;
                FV_2271_ListRanking  rankingActivity = activityWeakReference.get();
                if (rankingActivity != null)
                {
                	rankingActivity.rightText.setText(name);
                }
            }
            if (json.has("selfPoint"))
            {
                String score = json.getString("selfPoint");

                // Points of "-1" are shown as 0.
                if ("-1".equals(score))
                {
                    score = "0";
                }
                String scoreStr = context.getString(R.string.member_score_count);
                String key = scoreStr + ":" + " ";
                // Both spans cover only the score, because scoreStr.length() + 2 equals
                // key.length(). With a 4-character label the key is 6 characters long, so score
                // "150" is colored and enlarged to 20 dp across positions 6 to 9.
                SpannableStringBuilder ss = SpanUtils.foregroundColored(key + score, 0xFF33CCCC, key.length(), key.length() + score.length());
                ss.setSpan(new AbsoluteSizeSpan(20, true), scoreStr.length() + 2, scoreStr.length() + 2 + score.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                FV_2271_ListRanking  rankingActivity = activityWeakReference.get();
                if (rankingActivity != null)
                {
                	rankingActivity.scoreText.setText(ss);
                }
            }
            if (json.has("rankList"))
            {
            	FV_2271_ListRanking  rankingActivity = activityWeakReference.get();
                // The list is read as a string and parsed again. Each element becomes a RankInfo
                // added through the adapter, so a second response appends rather than replaces.
                JSONArray arr = new JSONArray(json.getString("rankList"));
                for (int i = 0; i < arr.length(); i++)
                {
                	RankInfo rankInfo = new RankInfo();
                    rankInfo.parseJson(arr.get(i).toString());
                    if (rankingActivity != null)
                    {
                    	rankingActivity.rankAdapter.add(rankInfo);
                    }
                }

                if (rankingActivity != null)
                {
                    rankingActivity.rankAdapter.notifyDataSetChanged();
                }
            }
        }
        catch (JSONException ex)
        {
            Logger.timeTraceArgs(TAG, ex.getMessage());
        }
    }

    private class RankAdapter extends BaseListAdapter<RankInfo> {
        /**
         * Reassigned on every getView call and used only within that call.
         */
        private FV_2271_ListRanking.RankViewHolder holder;

        public RankAdapter(List<RankInfo> dataSets) {
            super(dataSets);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            holder = null;
            if (convertView != null)
            {
                holder = (FV_2271_ListRanking.RankViewHolder) convertView.getTag();
            }
            else
            {
                holder = new RankViewHolder();
                convertView = layoutInflater.inflate(R.layout.wincrm_item_cmmn_fc_2271_layout, null);

                holder.centerOneText = (TextView) convertView.findViewById(R.id.center_one_tv);
                holder.centerTwoText = (TextView) convertView.findViewById(R.id.center_two_tv);
                holder.leftIcon = (ImageView) convertView.findViewById(R.id.left_icon);
                holder.rightText = (TextView) convertView.findViewById(R.id.right_tv);
                convertView.setTag(holder);
            }

            // 排名
            String ranking = "排名:";

            ranking += items.get(position).getRank();
            holder.centerTwoText.setText(ranking);

            // 积分
            String mStrScore = items.get(position).getPoint();
            mStrScore += hostActivity.getString(R.string.fen);
            holder.rightText.setText(mStrScore);

            // 填入图片
            String url = items.get(position).getCustImg();

            // The key tag lets imageListener find this icon when its bitmap arrives.
            holder.leftIcon.setTag(ApkInfoUtils.toKey(url));

            android.view.ViewGroup.LayoutParams para;
            para = holder.leftIcon.getLayoutParams();
            // The row icon is square at a fifth of the screen width.
            para.width = getScreenWidth() / 5;
            para.height = getScreenWidth() / 5;
            holder.leftIcon.setLayoutParams(para);

            Bitmap bitmap = avatarCache.get(ApkInfoUtils.toKey(url));
            // Setting the placeholder first stops a recycled row from showing the previous
            // customer's avatar while this one loads.
            holder.leftIcon.setImageBitmap(defaultAvatar);
            if (bitmap == null)
            {
                // On a cache miss, asks for an image one fifth of the screen wide. The listener
                // later caches it and fills the matching row.
                imageLoader.loadImage(url, new com.nostra13.universalimageloader.core.assist.ImageSize(getScreenWidth() / 5, 0), imageListener);
            }
            else
            {
                holder.leftIcon.setImageBitmap(BitmapUtils.toCircle(bitmap));
            }
            // 姓名
            if (!TextUtils.isEmpty(items.get(position).getCustName()))
            {
                holder.centerOneText.setText(items.get(position).getCustName());
            }
            else if (!TextUtils.isEmpty(items.get(position).getCustMobile()))
            {
                String tmpMobile = items.get(position).getCustMobile();
                // Keeps the first 3 and last 4 digits, so "12345678901" becomes "123****8901".
                tmpMobile = tmpMobile.substring(0, 3) + "****" +
                        tmpMobile.substring(tmpMobile.length() - 4, tmpMobile.length());
                holder.centerOneText.setText(tmpMobile);
            }
            else
            {
                holder.centerOneText.setText("");
            }
            return convertView;
        }
    }

    /**
     * Records avatarUrl before loading, so the listener can recognize the header image. The header
     * gets the cached bitmap, or null on a miss, and the listener fills it in once the
     * quarter-width load completes.
     */
    private void showAvatar()
    {

        avatarUrl = userInfo.getHeadPic();

        Bitmap bitmap = avatarCache.get(ApkInfoUtils.toKey(avatarUrl));
        if (bitmap == null)
        {
            imageLoader.loadImage(avatarUrl, new com.nostra13.universalimageloader.core.assist.ImageSize(getScreenWidth() / 4, 0), imageListener);
        }

        headImage.setImageBitmap(bitmap);
    }

    /**
     * Must run after setContentView, because it looks up views in that layout. It also creates the
     * handler, the empty row list, the loader and the current user.
     */
    private void bindViews()
    {
        hostActivity = FV_2271_ListRanking.this;

        rankHandler = new FV_2271_ListRanking.RankHandler(hostActivity, this);
        rankItems = new ArrayList<>();
        imageLoader = ImageLoader.getInstance();
        userInfo = UserManager.getInstance(hostActivity).getCurrentUser();
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        rankListView = (ListView) findViewById(R.id.list);
        leftText = (TextView) findViewById(R.id.left_tv);
        rightText = (TextView) findViewById(R.id.right_tv);
        headImage = (ImageView) findViewById(R.id.head_iv);
        scoreText = (TextView) findViewById(R.id.score_count_tv);
        // 调整头像大小
        ViewGroup.LayoutParams para;
        para = headImage.getLayoutParams();
        para.height = getScreenWidth() / 4;
        para.width = getScreenWidth() / 4;
        headImage.setLayoutParams(para);
    }

    /**
     * Requests the current customer's ranking and shows a waiting dialog. The result callback
     * dismisses it.
     */
    private void requestRank()
    {
        String customerId = UserManager.getInstance(hostActivity).getCurrentUser().getCustomerId();

        ChallengeRecord request = new ChallengeRecord(hostActivity, "getRank", customerId, null);
        request.setListener(new FV_2271_ListRanking.RankResultCallback());
        request.send(true);
        showWaitingDialog();
    }

    @Override
    protected void onContentReady()
    {
        requestRank();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wincrm_acvt_ecommerce_fv_2271_ranking);

        bindViews();

        // The cache gets an eighth of the maximum heap in kilobytes. For example, a 256 MB heap is
        // 262144 KB, which gives 32768.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;
        avatarCache = BitmapUtils.kilobyteCache(cacheSize);

        rankAdapter = new FV_2271_ListRanking.RankAdapter(rankItems);

        rankListView.setAdapter(rankAdapter);

        // Runs after the cache is created, because it reads from it.
        showAvatar();

        // Shows the last name, else the mobile number, else whatever the layout holds.
        if (!TextUtils.isEmpty(userInfo.getLastName()))
        {
            leftText.setText(userInfo.getLastName());
        }
        else if (!TextUtils.isEmpty(userInfo.getMobile()))
        {
            leftText.setText(userInfo.getMobile());
        }

        defaultAvatar = BitmapUtils.toCircle(BitmapFactory.decodeResource(getResources(),
                R.drawable.component_img_mmbr_avatar_user));
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The placeholder belongs to this activity and is recycled when it is destroyed.
        defaultAvatar.recycle();
    }

    @Override
    public void onSuccess()
    {

    }

    private class RankResultCallback implements BaseRequest.ProtocolListener
    {
        @Override
        public void onProtocolResult(int method, ResponseParser parser, String key)
        {
            // Loading is dismissed for every result. Only error 0 and the listed code pass content
            // on, and any other error shows nothing more.
            dismissLoading();
            // 481020: 列表为空
            if (parser.error == 0 || parser.error == 481020)
            {
                // Handing the content to the handler moves parsing and view updates onto the
                // thread where the handler was created in onCreate.
                rankHandler.sendMessage(rankHandler.obtainMessage(0 , parser.content));
            }
        }
    }
}
