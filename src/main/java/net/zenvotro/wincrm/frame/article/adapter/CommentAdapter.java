/*
 * Adapts a list of NewsItem comments to list rows that show an avatar, a name, a relative time and
 * the text. getView reuses rows through a CommentViewHolder stored in the row tag, loads the
 * avatar through ArticleImageLoader, and formats the time with TimeAgoFormatter. Empty fields show
 * "---".
 */
package net.zenvotro.wincrm.frame.article.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.ParseException;
import java.util.List;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.protocol.datamodle.NewsItem;
import net.zenvotro.component.widget.RoundImageView;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.article.ArticleImageLoader;
import net.zenvotro.wincrm.frame.article.TimeAgoFormatter;
import net.zenvotro.winbase.log.Logger;

public class CommentAdapter extends BaseAdapter
{
    private LayoutInflater inflater;

    /**
     * The adapter keeps the caller's list, so a change to it shows only after
     * notifyDataSetChanged.
     */
    private List<NewsItem> comments;

    /**
     * Caches the row's child views so a recycled row skips the findViewById lookups.
     */
    static class CommentViewHolder
    {
        RoundImageView avatar;

        TextView name;

        TextView time;

        TextView content;
    }

    public CommentAdapter(Context context, List<NewsItem> comments)
    {
        this.inflater = LayoutInflater.from(context);
        this.comments = comments;
    }

    public NewsItem getComment(int position)
    {
        return comments.get(position);
    }

    @Override
    public int getCount()
    {
        return comments.size();
    }

    @Override
    public Object getItem(int position)
    {
        return getComment(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        CommentViewHolder holder;
        if (convertView == null)
        {
            holder = new CommentViewHolder();
            // Inflating with a null parent means the root's layout parameters from the XML are not
            // applied.
            convertView = inflater.inflate(
                    R.layout.wincrm_item_mmbr_goddess_comment_layout,
                    null);
            holder.avatar
                    = (RoundImageView)convertView.findViewById(R.id.comment_img);
            holder.name
                    = (TextView)convertView.findViewById(R.id.comment_name);
            holder.time
                    = (TextView)convertView.findViewById(R.id.comment_time);
            holder.content = (TextView)convertView
                    .findViewById(R.id.comment_content);
            convertView.setTag(holder);
        }
        else
        {
            // A recycled row always carries the holder set at creation, because only this adapter
            // tags these rows.
            holder = (CommentViewHolder)convertView.getTag();
        }

        NewsItem item = comments.get(position);
        if (item == null)
        {
            // A null entry returns the row unchanged, so a recycled row still shows the previous
            // comment's content.
            return convertView;
        }

        // An empty header URL gives the default avatar placeholder without a network load.
        ArticleImageLoader.displayImage(item.getHeader(), holder.avatar);

        // Retail-saler channels hide the name; elsewhere the name, or "---" when empty, is set.
        if (ChannelChecks.isRetailSaler())
        {
            holder.name.setVisibility(View.GONE);
        }
        else
        {
            holder.name.setText(TextUtils.isEmpty(item
                    .getName()) ? "---" : item
                            .getName());
        }

        if (!TextUtils.isEmpty(item.getTime()))
        {
            try
            {
                // The stored time must match "yyyy-MM-dd HH:m:s"; on a parse failure the raw
                // string is shown and the message is logged.
                String dateString = TimeAgoFormatter
                        .describeTimeAgo(item
                                .getTime());
                holder.time.setText(dateString);
            }
            catch (ParseException e)
            {
                holder.time.setText(item.getTime());
                Logger.timeTraceArgs(e.getMessage());
            }
        }
        else
        {
            holder.time.setText("---");
        }

        holder.content.setText(TextUtils.isEmpty(item
                .getContent()) ? "---" : item
                        .getContent());
        return convertView;
    }

}
