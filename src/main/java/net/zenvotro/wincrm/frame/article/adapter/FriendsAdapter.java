/*
 * Shows up to eight cells of voter avatars for one target and sends a vote from the first cell.
 * getView gives cell 0 a vote button whose look depends on the first voter's voted flag. Cell 7
 * shows the total voter count and opens ShowInfosListActivity, and the cells in between show
 * avatars through ArticleImageLoader. A click on the vote cell checks the login with LoginChecker,
 * fills the shared VoteRequest and sends it. onProtocolResult then reports success or failure to
 * the VoteCallback on the main thread.
 */
package net.zenvotro.wincrm.frame.article.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.award.VoteRequest;
import net.zenvotro.component.protocol.datamodle.Voter;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.RoundImageView;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.ScreenUtils;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.article.ArticleImageLoader;
import net.zenvotro.wincrm.frame.article.LoginChecker;
import net.zenvotro.wincrm.frame.article.ui.ShowInfosListActivity;

public class FriendsAdapter extends BaseAdapter implements BaseRequest.ProtocolListener
{
    private int screenWidth;

    /**
     * Cast to Activity for navigation and the login check, so it must be an Activity.
     */
    private Context context;

    private List<Voter> friends;

    private LayoutInflater inflater;

    /**
     * Created once per adapter, with this adapter as its listener, and reused for every vote
     * click.
     */
    private VoteRequest voteProtocol;

    private String contractId;

    private String sourceType;

    private VoteCallback listener;

    static class FriendViewHolder
    {
        RoundImageView avatar;

        TextView countView;

        RelativeLayout container;
    }

    /**
     * Shared setup for the public constructor; the screen width is read once and used to size each
     * avatar.
     */
    private FriendsAdapter(Context context, List<Voter> friends)
    {
        this.context = context;
        this.friends = friends;
        inflater = LayoutInflater.from(context);
        screenWidth = ScreenUtils.getScreenWidth(context);
    }

    public FriendsAdapter(Context context, List<Voter> friends, String contractId,
            String sourceType)
    {
        this(context, friends);
        this.contractId = contractId;
        this.sourceType = sourceType;
        voteProtocol = new VoteRequest(context);
        voteProtocol.setListener(this);
    }

    public Voter getFriend(int position)
    {
        return friends.get(position);
    }

    public void replaceFriends(List<Voter> friends)
    {
        // The held list is cleared before copying, so the argument must be a different list object
        // from the one the adapter holds.
        this.friends.clear();
        this.friends.addAll(friends);
        notifyDataSetChanged();
    }

    public void setListener(VoteCallback listener)
    {
        this.listener = listener;
    }

    /**
     * The grid is capped at 8 cells; for example, 12 voters give 8 cells and 3 voters give 3.
     */
    @Override
    public int getCount()
    {
        // 最多显示8个
        return friends.size() < 8 ? friends.size()
                : 8;
    }

    @Override
    public Object getItem(int position)
    {
        return getFriend(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        FriendViewHolder holder;

        if (convertView == null)
        {
            holder = new FriendViewHolder();

            convertView = inflater.inflate(
                    R.layout.component_item_fashion_health_contract_details_friends_layout,
                    null);

            // 一行显示8个
            int itemSize = (screenWidth - 102) / 8;

            holder.avatar = (RoundImageView)convertView.findViewById(R.id.friend_image);
            holder.container = (RelativeLayout)convertView.findViewById(R.id.rly);
            holder.countView = (TextView)convertView.findViewById(R.id.num);
            holder.avatar.setLayoutParams(new RelativeLayout.LayoutParams(itemSize, itemSize));
            holder.avatar.invalidate();

            convertView.setTag(holder);
        }
        else
        {
            holder = (FriendViewHolder)convertView.getTag();
        }

        // Cell 0 is always the vote control, and the state it shows comes from the voted flag of
        // friends.get(0).
        if (position == 0)
        {// 第一个用来提供点击投票
            if (this.friends.get(0).voted)
            {
                holder.avatar.setImageResource(R.drawable.component_img_empty_photo);
                holder.countView.setVisibility(View.VISIBLE);
                holder.countView.setText(context.getString(R.string.voted));
                // Disabling the container stops its clicks once the vote has been cast.
                holder.container.setEnabled(false);
            }
            else
            {
                holder.avatar.setImageResource(R.drawable.component_icon_heart_in_circle);
                holder.countView.setVisibility(View.GONE);
                holder.container.setEnabled(true);
            }

            holder.container.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    if (LoginChecker.checkLoginOrJump((Activity)context))
                    {
                        // The user id comes from the current user on channels that use it, and
                        // otherwise from the cached account.
                        voteProtocol.setUserId(ChannelChecks.isCurrentUserIdChannel() ? UserManager.getInstance(
                                context).getCurrentUser().getUserId() : UserManager.getInstance(context)
                                        .getCachedAccount().getAccountId());
                        voteProtocol.setTargetId(contractId);
                        voteProtocol.setTargetType(sourceType);
                        voteProtocol.setVoteType("1");
                        // The result arrives asynchronously in onProtocolResult.
                        voteProtocol.send(true);
                    }
                    // The statistics event is recorded on every click, whether or not the user is
                    // logged in.
                    WinStatUtils.addEvent(context, "FC_VOTE_EVENT", contractId);
                }
            });
        }
        else if (position == 7)
        {// 最后一个应该显示的总数,并提供查询投票列表
            holder.container.setEnabled(true);
            holder.countView.setVisibility(View.VISIBLE);
            holder.countView.setText(String.valueOf(friends.size()));
            holder.avatar.setImageResource(R.drawable.component_img_empty_photo);

            holder.container.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(context, ShowInfosListActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString(
                            "id",
                            contractId);
                    bundle.putString(
                            "targettype",
                            "0");
                    bundle.putString(
                            "votetype",
                            "1");

                    intent.putExtras(bundle);

                    NaviEngine.doJumpForward((Activity)context, intent);
                }
            });
        }
        else
        {// 显示给人图标
            // The other cells are disabled and show only the voter's avatar, or the default avatar
            // when the header URL is empty.
            holder.countView.setVisibility(View.GONE);
            holder.container.setEnabled(false);
            ArticleImageLoader.displayImage(friends.get(position).getHeader(), holder.avatar);
        }

        return convertView;
    }

    @Override
    public void onProtocolResult(int requestId, final ResponseParser response, String s)
    {
        // Posting to the main handler runs the callback on the UI thread, and the listener is read
        // when the Runnable runs.
        UtilsThread.getMainHandler().post(new Runnable()
        {

            @Override
            public void run()
            {
                // An error code of 0 counts as success, and any other value is reported as
                // failure.
                if (response.error == 0)
                {
                    if (listener != null)
                    {
                        listener.onVoteResult(contractId, true);
                    }
                }
                else
                {
                    if (listener != null)
                    {
                        listener.onVoteResult(contractId, false);
                    }
                }
            }
        });
    }

    /**
     * Receives the outcome of a vote together with the id of the target voted on.
     */
    public interface VoteCallback
    {
        void onVoteResult(String contractId, boolean success);
    }

}
