/*
 * Feeds a prize list view from ResourceTask entries; each row shows the resource config's
 * description texts, and its background depends on the row's position and the task's progress. Row
 * 0 is the headline prize, whose background comes from the config's image URL loaded through
 * ImageLoader. The onImageLoaded callback stores that bitmap and refreshes the list so getView can
 * draw it. Rows after dimFromPosition get a dim text colour, and row heights scale with the
 * screenWidth passed in.
 */
package net.zenvotro.wincrm.frame.ams;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.common.ResourceTask;
import net.zenvotro.component.resmgr.image.ImageLoader;
import net.zenvotro.component.resmgr.tree.ResourceNode;
import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.wincrm.R;

public class PrizeListAdapter extends BaseAdapter implements ImageLoader.LoadListener {

    private List<ResourceTask> prizes;
    private ImageLoader imageLoader;
    private int screenWidth;
    /**
     * Rows with a position greater than this get the dim text colour. setDimFromPosition changes
     * it without refreshing the list, so a new value only shows on the next getView.
     */
    private int dimFromPosition;
    /**
     * Holds the headline background once it has loaded; while it is null, each getView of row 0
     * asks the loader for imageUrl again.
     */
    private Bitmap bgBitmap = null;
    /**
     * Holds the URL last requested for row 0; onImageLoaded compares against it to drop bitmaps
     * for other URLs.
     */
    private String imageUrl;

    private LayoutInflater inflater;
    private Context context;
    private Typeface typeface;

    public PrizeListAdapter(Context context, List<ResourceTask> prizes, int screenWidth, int dimFromPosition) {
        this.prizes = prizes;
        this.screenWidth = screenWidth;
        this.dimFromPosition = dimFromPosition;
        inflater = LayoutInflater.from(context);
        this.context = context;
        // Loaded from the app's assets on each construction and applied to every row's time text.
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/AovelSans.ttf");

        imageLoader = new ImageLoader(context);
        imageLoader.setListener(this);
    }

    private View inflateItemView() {
        // Also stores the new holder in the shared holder field, which getView uses right after
        // this returns.
        holder = new PrizeViewHolder();
        View view = inflater.inflate(R.layout.wincrm_wgt_ams_prize_list_layout, null);

        holder.timeView = (TextView) view.findViewById(R.id.time_textview);
        holder.timeView.setTypeface(typeface);
        holder.timeView.getPaint().setFakeBoldText(true);
        holder.contentView = (TextView) view.findViewById(R.id.content_textview);
        holder.warnIcon = (ImageView) view.findViewById(R.id.warn_tip);
        holder.prizeBg = (RelativeLayout) view.findViewById(R.id.prize_bg);

        view.setTag(holder);
        return view;
    }

    @Override
    public void onStateChanged(int state) {
    }

    @Override
    public void onImageLoaded(int loadSize, String url, Bitmap bitmap) {
        // Both URLs pass through ApkInfoUtils.toKey before they are compared; a null bitmap leaves
        // bgBitmap and the list unchanged.
        if (ApkInfoUtils.toKey(url).equals(ApkInfoUtils.toKey(imageUrl))) {
            if (bitmap != null) {
                bgBitmap = bitmap;
                this.notifyDataSetChanged();
            }
        }
    }

    static class PrizeViewHolder {
        private TextView timeView;
        private TextView contentView;
        private ImageView warnIcon;
        private RelativeLayout prizeBg;
    }

    public void setPrizes(List<ResourceTask> prizes) {
        this.prizes = prizes;
        this.notifyDataSetChanged();
    }
    /**
     * Reassigned on every getView, either by inflateItemView or from the recycled view's tag, so
     * it only ever refers to the row being built.
     */
    private PrizeViewHolder holder;

    public void setDimFromPosition(int dimFromPosition) {
        this.dimFromPosition = dimFromPosition;
    }

    @Override
    public int getCount() {
        return prizes != null ? prizes.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for a null or empty list; otherwise the position goes straight to List.get.
        return prizes != null ? prizes.size() != 0 ? prizes.get(position) : null : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;
        holder = null;
        // A recycled view without time_textview did not come from this layout, so a fresh row is
        // inflated instead of reading its tag.
        if (convertView == null || convertView.findViewById(R.id.time_textview) == null) {
            view = inflateItemView();
        } else {
            view = convertView;
            holder = (PrizeViewHolder) view.getTag();
        }
        // 配置item的高
        ViewGroup.LayoutParams params = holder.prizeBg.getLayoutParams();
        // Heights are proportional to screenWidth. With screenWidth 1080, row 0 is 1080*153/640 =
        // 258 px and every other row is 1080*167/640 = 281 px after integer division.
        if (position == 0) {
            params.height = screenWidth * 153 / 640;
        } else {
            params.height = screenWidth * 167 / 640;
        }
        holder.prizeBg.setLayoutParams(params);

        if (position > dimFromPosition) {
            holder.timeView.setTextColor(0xff707475);
            holder.contentView.setTextColor(0xff707475);
        } else {
            holder.timeView.setTextColor(Color.WHITE);
            holder.contentView.setTextColor(Color.WHITE);
        }

        ResourceNode res = prizes.get(position).getResource().getConfig();
        holder.timeView.setText(res.getResDesc());
        holder.contentView.setText(res.getLongDesc());

        holder.timeView.setVisibility(View.VISIBLE);
        // Progress values 0 to 3 pick the background, and only progress 2 shows the warning icon.
        // Any other progress value leaves a recycled row's previous background and icon in place.
        if (position != 0) {
            if (prizes.get(position).getProgress() == 0) {
                holder.prizeBg.setBackgroundResource(R.drawable.wincrm_bg_ams_prize_state_over);
                holder.warnIcon.setVisibility(View.GONE);
            } else if (prizes.get(position).getProgress() == 1) {
                holder.prizeBg.setBackgroundResource(R.drawable.wincrm_bg_ams_prize_state_ing);
                holder.warnIcon.setVisibility(View.GONE);
            } else if (prizes.get(position).getProgress() == 2) {
                holder.prizeBg.setBackgroundResource(R.drawable.wincrm_bg_ams_prize_state_not_start);
                holder.warnIcon.setVisibility(View.VISIBLE);
            } else if (prizes.get(position).getProgress() == 3) {
                holder.prizeBg.setBackgroundResource(R.drawable.wincrm_bg_ams_prize_state_not_start);
                holder.warnIcon.setVisibility(View.GONE);
            }
        }

        // Row 0 ignores progress. It uses the loaded bitmap if there is one; otherwise it starts a
        // load sized to the display width and keeps its current background until onImageLoaded
        // refreshes the list.
        if (position == 0) {
            if (bgBitmap != null) {
                BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bgBitmap);
                holder.prizeBg.setBackgroundDrawable(drawable);
            } else {
                imageUrl = res.getResUrl();
                if (!TextUtils.isEmpty(imageUrl) && bgBitmap == null) {
                    ArrayList<String> l = new ArrayList<String>();
                    l.add(imageUrl);
                    ImageSize loadSize = new ImageSize(context.getResources().getDisplayMetrics().widthPixels, 0);
                    imageLoader.loadImages(l, loadSize, null);
                }
            }
            holder.warnIcon.setVisibility(View.GONE);
            // 大奖Item不显示time
            holder.timeView.setVisibility(View.GONE);
        }

        return view;
    }
}
