/*
 * Shows the member's avatar, nickname, available and accumulated points, rank, a row of up to
 * three level icons, and a list of point records. onCreate binds the views and the adapter, then
 * loadScoreInfo sends a CustomerInfoRequest. On success, its listener parses a ScoreInfo and posts
 * a runnable that fills the texts and icons and replaces scoreItems before notifying the adapter.
 * ScoreAdapter reads scoreItems through getScores, so the list stays empty until that runnable has
 * run. Tapping a record flagged "1" opens its history, and both the back key and the title bar
 * back button navigate with NaviEngine.doJumpBack.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.frame.membermgr;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.drarevio.gskedp.net.zenvotro.wincrm.R;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.datamodle.ScoreInfo;
import net.zenvotro.component.protocol.datamodle.ScoreRecord;
import net.zenvotro.component.protocol.e.CustomerInfoRequest;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.util.BitmapUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FC_ScoreManagementActivity extends ResourceDownloaderBaseActivity
        implements android.widget.AdapterView.OnItemClickListener {
    private ImageView headImage;//头像
    private TextView nameView;//用户昵称
    private ImageView starIcon1, starIcon2, starIcon3;//星级图标
    /**
     * Filled in the order icon1, icon2, icon3, so level icons always fill from the left.
     */
    private List<ImageView> starIcons = new ArrayList<>();//放置图标的集合
    private TextView useScoresView;//可用积分
    private TextView totalScoresView;//累积积分
    private TextView rankView;//排名

    private ListView scoreListView;//积分记录列表视图
    private ScoreAdapter scoreAdapter;//积分记录配置器

    /**
     * Replaced as a whole, never appended to, by the score runnable. The adapter and onItemClick
     * both read whatever list this field holds at the time.
     */
    private List<ScoreRecord> scoreItems = new ArrayList<>();//积分记录


    @Override
    public void onSuccess() {

    }

    @Override
    protected void onContentReady() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acvt_score_management_layout);
        // initViews binds the views and the adapter, and initTitleBar binds the back button.
        // Both run before loadScoreInfo, whose callback writes to those views.
        initViews();
        initTitleBar();
        loadScoreInfo();
        setPageInfoWithExtra("FC_SCOREMANAGEMENT_ACTIVITY", null, null, getString(R.string.FC_SCOREMANAGEMENT_ACTIVITY));
    }

    private void initViews() {
        //头像对象
        headImage = (ImageView) findViewById(R.id.headImg);
        // The avatar is fetched only when the cached user has a non-empty head picture url.
        // loadImage binds it to no view, so headImageLoadListener sets it and crops it to a
        // circle.
        String headPhoto = UserManager.getInstance(this).getCurrentUser().getHeadPic();
        if (!TextUtils.isEmpty(headPhoto))
            ImageLoader.getInstance().loadImage(headPhoto, headImageLoadListener);
        //昵称
        nameView = (TextView) findViewById(R.id.name);
        // The label string and the nickname are joined directly, with no separator.
        nameView.setText(getString(R.string.mmbr_loreal_ba_name) + UserManager.getInstance(this).getCurrentUser().getNickName());
        //星级
        starIcon1 = (ImageView) findViewById(R.id.icon1);
        starIcon2 = (ImageView) findViewById(R.id.icon2);
        starIcon3 = (ImageView) findViewById(R.id.icon3);
        starIcons.add(starIcon1);
        starIcons.add(starIcon2);
        starIcons.add(starIcon3);

        //积分
        useScoresView = (TextView) findViewById(R.id.use_scores);
        totalScoresView = (TextView) findViewById(R.id.total_scores);
        rankView = (TextView) findViewById(R.id.rank_desc);
        scoreAdapter = new ScoreAdapter();
        scoreListView = (ListView) findViewById(R.id.flv_socre_list);
        scoreListView.setAdapter(scoreAdapter);
        scoreListView.setOnItemClickListener(this);
    }

    /**
     * Replaces titleBar with the one in this layout. Its back button does the same as the back key
     * in onKeyDown.
     */
    private void initTitleBar() {

        //返回按钮
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        titleBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NaviEngine.doJumpBack(activity);
            }
        });


    }

    /**
     * 加载网络头像
     */
    private com.nostra13.universalimageloader.core.listener.ImageLoadingListener headImageLoadListener = new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View loadingView) {

        }

        @Override
        public void onLoadingComplete(String imageUri, View loadingView, Bitmap loadedImage) {
            // A null bitmap leaves the layout's default head image.
            if (loadedImage != null) {
                headImage.setImageBitmap(BitmapUtils.toCircle(loadedImage));
            }
        }

        @Override
        public void onLoadingFailed(String imageUri, View loadingView, com.nostra13.universalimageloader.core.assist.FailReason failReason) {

        }

        @Override
        public void onLoadingCancelled(String imageUri, View loadingView) {

        }
    };

    private void loadScoreInfo() {
        //创建获取积分接口
        CustomerInfoRequest request = new CustomerInfoRequest(this, UserManager.getInstance(this).getCurrentUser().getCustomerId());
        //获取成功之后的监听，在这里实现回调 添加积分、星级和积分记录
        request.setListener(new BaseRequest.ProtocolListener() {
            @Override
            public void onProtocolResult(int i, ResponseParser responseParser, String s) {
                // A non-zero error is ignored, so the points, icons and list stay as the layout
                // defines them.
                if (responseParser.error == 0) {

                    try {
                        // If parsing fails, the JSONException is only logged and nothing on screen
                        // changes.
                        final ScoreInfo scoreInfo = ScoreInfo.parse(new JSONObject(responseParser.content));

                        Runnable runnable = new Runnable() {
                            public void run() {
                                useScoresView.setText(scoreInfo.getUseScore() + "分");
                                totalScoresView.setText(scoreInfo.getAllScore() + "分");
                                rankView.setText(getString(R.string.gsk_ration_rank, scoreInfo.getRation(), scoreInfo.getSurScore()));
                                // Level 0 shows one grey star. Levels 1 to 3 show that many stars,
                                // 4 to 6 show level minus 3 moons, and 7 to 9 show level minus 6
                                // suns. For example, level 5 gives moons on the first two icons.
                                // Other levels change no icon, and no icon is hidden here.
                                int level = Integer.parseInt(scoreInfo.getLevel());
                                if (level == 0) {
                                    starIcons.get(0).setImageResource(R.drawable.img_grey_star);
                                    starIcons.get(0).setVisibility(View.VISIBLE);
                                } else if (level <= 3) {
                                    for (int j = 0; j < level; j++) {
                                        starIcons.get(j).setImageResource(R.drawable.img_star);
                                        starIcons.get(j).setVisibility(View.VISIBLE);
                                    }
                                } else if (level <= 6) {
                                    for (int j = 0; j < level - 3; j++) {
                                        starIcons.get(j).setImageResource(R.drawable.img_moon);
                                        starIcons.get(j).setVisibility(View.VISIBLE);
                                    }
                                } else if (level <= 9) {
                                    for (int j = 0; j < level - 6; j++) {
                                        starIcons.get(j).setImageResource(R.drawable.img_sun);
                                        starIcons.get(j).setVisibility(View.VISIBLE);
                                    }
                                }
                                // The list is swapped before notifyDataSetChanged, so the
                                // adapter's next getCount and getView see the new records.
                                scoreItems = scoreInfo.getScoreList();
                                scoreAdapter.notifyDataSetChanged();

                            }
                        };

                        // handler is posted to rather than touching the views directly, so all
                        // view updates run on that handler's thread and not in the protocol
                        // callback.
                        handler.post(runnable);

                    } catch (JSONException e) {
                        Logger.timeTraceError(e);
                    }

                }
            }
        });
        request.send(true);
    }

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
     */
    public class ItemViewHolder {

        TextView scoreView;
        ImageView rightArrow;
    }


    public class ScoreAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public ScoreAdapter() {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Reads the activity's field on every call, so a replaced scoreItems list is picked up
         * without passing it to the adapter.
         */
        private List<ScoreRecord> getScores() {
            return scoreItems;
        }

        public ScoreRecord getScore(int position) {
            List<ScoreRecord> scores = getScores();

            // Returns null only when the list is null. An out-of-range position fails as List.get
            // does.
            return (scores == null ? null : scores.get(position));
        }

        @Override
        public int getCount() {
            List<ScoreRecord> scores = getScores();

            return (scores == null ? 0 : scores.size());
        }

        @Override
        public Object getItem(int position) {
            return getScore(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;

            // A new row is inflated only when ListView has none to recycle. Otherwise the holder
            // stored in the tag is reused.
            if (convertView == null) {
                holder = new ItemViewHolder();
                convertView = inflater.inflate(R.layout.item_score_layout, null);
                holder.rightArrow = (ImageView) convertView.findViewById(R.id.iv_right_arrow);
                holder.scoreView = (TextView) convertView.findViewById(R.id.tv_score);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }

            ScoreRecord score = getScore(position);

            // Shows text such as "type：score分". The arrow is visible only for flag "1", and it is
            // set INVISIBLE rather than GONE so every row keeps the same layout.
            holder.scoreView.setText(score.getType() + "：" + score.getScore() + "分");
            holder.rightArrow.setVisibility("1".equals(score.getFlag()) ? View.VISIBLE : View.INVISIBLE);
            return convertView;
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // No header views are added to this list, so the click position indexes scoreItems
        // directly.
        ScoreRecord record = scoreItems.get(position);
        if ("1".equals(record.getFlag())) {
            Intent nextIntent = new Intent(this, GskScoreHistoryActivity.class);
            // The record's sType is passed under the extra "type". Records with any other flag do
            // nothing.
            nextIntent.putExtra("type", record.getSType());
            NaviEngine.doJumpForward(this, nextIntent);
        }

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key so leaving goes through NaviEngine, the same as the title bar back
        // button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            NaviEngine.doJumpBack(activity);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
