/*
 * Shows the current ticket offers in a swipeable ViewPager with a row of dot indicators, and a
 * placeholder view when there is nothing to show. updateTickets reads the ticket list from
 * ImageLoader.loadConfig, drops tickets whose status is END, hands the rest to TicketAdapter and
 * rebuilds one dot per ticket. Each page picks a countdown, notice or ended section from its
 * ticket's status. When a countdown finishes, TimerCountListener posts to the Handler, which
 * re-renders the current page on the main thread. The field currentPosition is the shared state
 * that ties the pager, dots, title bar and timer handling together. Buy taps go through a
 * confirmation dialog to SeckillHelper.grabTicket, and the back button opens city selection
 * instead of closing the screen.
 */
package net.zenvotro.wincrm.frame.ecommerce;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.naviengine.NaviTreecodeJump;
import net.zenvotro.component.resmgr.tree.PageLayout;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.winbase.callback2.ActionCallback;
import net.zenvotro.winbase.event.MsgCenter;
import net.zenvotro.winbase.event.MsgListener;
import net.zenvotro.winbase.event.MsgType;
import net.zenvotro.winbase.region.City;
import net.zenvotro.winbase.region.Province;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.winbase.util.ScreenUtils;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.ecommerce.seckkill.activity.FC_CitySelectActivity;
import net.zenvotro.wincrm.frame.ecommerce.seckkill.protol.ImageLoader;
import net.zenvotro.wincrm.frame.ecommerce.seckkill.protol.SeckillHelper;
import net.zenvotro.wincrm.frame.ecommerce.seckkill.protol.SeckillTimeInfo;
import net.zenvotro.wincrm.frame.ecommerce.seckkill.protol.TicketListResponse;
import net.zenvotro.wincrm.frame.ecommerce.seckkill.protol.TicketPagerAdapter;
import net.zenvotro.wincrm.frame.ecommerce.seckkill.timecount.TimerGroupView;

public class FC_SeckillActivity extends ResourceDownloaderBaseActivity implements ActionCallback {
    private TitleBarView titleBar;
    private ViewPager viewPager;
    private View noTicketsView;
    /**
     * Holds only the non-ended tickets, so its count can be zero even when the loaded list is not
     * empty.
     */
    private TicketAdapter ticketAdapter;
    private PageChangeListener pageChangeListener;
    /**
     * Index of the selected page, starting at 0; it is kept across refreshes, and the title, timer
     * finish and Handler all read it to find the page to update.
     */
    private int currentPosition;
    private LinearLayout dotContainer;
    /**
     * Parallel to the children of dotContainer: entry i is the dot for adapter item i, and its
     * enabled state marks whether it is the selected page.
     */
    private ArrayList<ImageView> dotViews;
    private LinearLayout.LayoutParams dotLayoutParams;
    // Bundled images used in place of known remote image names
    private int[] ticketImageResIds = {
            R.drawable.wincrm_img_prod_shenyang01,
            R.drawable.wincrm_img_prod_shenyang02,
    };

    /**
     * Matched by index against ticketImageResIds, so both arrays must keep the same length and
     * order.
     */
    private String[] ticketImageNames = {
            "c1_0_img1_shenyang",
            "c1_0_img2_shenyang",
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wincrm_acvt_seckill_layout);

        this.titleBar = (TitleBarView) this.findViewById(R.id.title_bar);
        this.viewPager = (ViewPager) this.findViewById(R.id.viewpager);
        this.noTicketsView = this.findViewById(R.id.no_tickets);
        this.ticketAdapter = new TicketAdapter();
        this.viewPager.setAdapter(ticketAdapter);
        this.pageChangeListener = new PageChangeListener();
        // The listener keeps the dot indicators, currentPosition and the title in step with
        // swipes.
        this.viewPager.setOnPageChangeListener(this.pageChangeListener);
        this.dotContainer = (LinearLayout) this.findViewById(R.id.dots);
        this.dotLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        this.dotLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        // dotViews and dotLayoutParams must exist before updateTickets runs, because it builds the
        // dots from them.
        this.dotViews = new ArrayList<ImageView>();
        // updateTickets fills the adapter first, because updateNoTicketsView then checks the
        // adapter count.
        this.updateTickets();
        updateNoTicketsView();

        // Only the updated event is registered here, though the listener also reacts to the notify
        // event if that is delivered to it.
        MsgCenter.addListenerForEvents(
                this.eventListener,
                MsgType.TICKET_FILM_UPDATED_652);
    }

    @Override
    public void onDestroy() {
        // Unregistered before the base teardown, so no refresh can reach this activity after it is
        // destroyed.
        MsgCenter.removeListener(eventListener);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the area name picked on the city selection screen shows on
        // return.
        this.updateAreaName();
        this.updateTitle();
    }

    protected void updateTickets() {
        TicketListResponse result = ImageLoader.loadConfig(null);
        // When loading fails, the adapter, dots and pager keep their previous content; only the
        // area name is refreshed below.
        if (result.success) {
            Logger.debugObjects("maybeUpdateViews  setViews tickets count:" + result.tickets.size());
            List<SeckillTimeInfo> list = new ArrayList<SeckillTimeInfo>();
            for (SeckillTimeInfo ticket : result.tickets) {
                // Tickets that have already ended get no page and no dot.
                if (ticket.getStatus() != SeckillTimeInfo.SeckillStatus.END) {
                    list.add(ticket);
                }
            }
            System.out.println("maybeUpdateViews SpecialTicketItems size:" +list.size());
            this.ticketAdapter.setItems(list);
            // The dots are rebuilt from scratch on each refresh, so their count always matches the
            // filtered list.
            dotViews.clear();
            dotContainer.removeAllViews();
            for (int i = 0;i < list.size();i ++) {
                SeckillTimeInfo ticket = list.get(i);
                if (this.dotViews.size() <= i) {
                    ImageView imageView = createDotView(i, ticket);
                    this.dotContainer.addView(imageView);
                    this.dotViews.add(imageView);
                }
            }
            // This restores the selection after a refresh. If the list shrank to currentPosition
            // or fewer items, no dot is enabled and the pager position is left unchanged.
            if (this.dotViews.size() > this.currentPosition) {
                this.dotViews.get(this.currentPosition).setEnabled(true);

                if (this.ticketAdapter.getCount() > this.currentPosition) {
                    this.viewPager.setCurrentItem(this.currentPosition);
                }
            }
            this.updateTitle();
        }
        // Runs whether or not loading succeeded.
        this.updateAreaName();

    }

    protected void updateNoTicketsView() {
        //no tickets
        if (this.noTicketsView != null) {
            TicketListResponse result = ImageLoader.loadConfig(null);
            // The config is loaded again here rather than reusing updateTickets' result; a null
            // ticket list hides the placeholder unless the adapter check below shows it.
            if (result.tickets != null && result.tickets.size() == 0) {
                this.noTicketsView.setVisibility(View.VISIBLE);
            } else {
                this.noTicketsView.setVisibility(View.GONE);
            }

            // An empty adapter shows the placeholder, even when the loaded list is non-empty but
            // every ticket has ended.
            if (this.ticketAdapter != null && 0 == this.ticketAdapter.getCount()){
                this.noTicketsView.setVisibility(View.VISIBLE);
            }
        }
    }

    private final MsgListener eventListener = new MsgListener() {
        @Override
        public void onMessage(final Object sender, MsgType event,
                              Object... parameters) {

            if (event == MsgType.TICKET_FILM_UPDATED_652 ||
                    event == MsgType.TICKET_FILM_NOTIFY_652) {
                updateTickets();
                updateNoTicketsView();
            }
        }
    };

    private final View.OnClickListener buyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The buy button carries its page index as an Integer tag, set in instantiateItem.
            if (v.getId() == R.id.ticket_buy) {
                Integer position = (Integer) v.getTag();
                if (position != null) {
                    FC_SeckillActivity.this.showBuyDialog(position);
                }
            }
        }
    };
    private final class PageChangeListener implements ViewPager.OnPageChangeListener {

    @Override
    public void onPageScrolled(int position,
            float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageSelected(int position) {
        // selectDot updates currentPosition first, so the title and item lookups below use the
        // newly selected page.
        selectDot(position);
        FC_SeckillActivity.this.updateTitle();
        // The page root and its buy button share the same Integer tag, but the root matches first
        // because a view checks itself before its children.
        View view = viewPager.findViewWithTag(currentPosition);
        if (null != view) {
            SeckillTimeInfo locationItem = ticketAdapter.getItem(currentPosition);

            if (null != locationItem) {
                ticketAdapter.updateItem(view, currentPosition);
            }
        }

    }
    
}

    private void setViewText(View parent, int viewId, String text) {
        if (parent != null) {
            TextView textView = (TextView) parent.findViewById(viewId);
            if (textView != null) {
                textView.setText(text);
            }
        }
    }

    /**
     * A bundled drawable is used when the file name matches a known entry, and a bitmap is drawn
     * when the loader returns one.
     */
    private void loadTicketImage(final ImageView imageView, String url) {
        if (imageView != null) {
            // When an asynchronous load completes, the callback refreshes the adapter so pages are
            // rebuilt with the loaded image.
            Bitmap bitmap = ImageLoader.loadImage(url, new ImageLoader.ImageCallback() {

                @Override
                public void onLoaded(boolean loaded, String url, File file, Bitmap bitmap) {
                    if (loaded) {
                        FC_SeckillActivity.this.ticketAdapter.notifyDataSetChanged();
                    }
                }

            });

            // The file name is the text between the last slash and the last dot, so
            // "a/b/c1_0_img1_shenyang.png" yields "c1_0_img1_shenyang", which matches index 0 and
            // shows the first bundled drawable.
            if (url != null && url.lastIndexOf("/") != -1 && url.lastIndexOf(".") != -1) {
                String fileName = url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf("."));
                for (int i = 0; i < this.ticketImageNames.length; i++) {
                    if (fileName != null && fileName.equals(this.ticketImageNames[i])) {
                        imageView.setImageResource(this.ticketImageResIds[i]);
                        break;
                    }
                }
            }

            // A bitmap is available here only when the loader returns one right away; otherwise
            // the callback above handles the later result.
            if (bitmap != null) {
                DisplayMetrics dm = new DisplayMetrics();
                this.getWindowManager().getDefaultDisplay().getMetrics(dm);
                int screenWidth = dm.widthPixels;

                int bmpHeight = bitmap.getHeight();
                int bmpWidth = bitmap.getWidth();

                // Worked example: if the screen is 1080 px wide and 30 dp is 90 px, dstWidth is
                // 990. A 495×300 bitmap gives a scale of 2.0 and dstHeight 600, and the bitmap is
                // then scaled to 1080×600.
                int dstWidth = screenWidth - ScreenUtils.dpToPx(this, 30.0F);
                double scale = (double) dstWidth / bmpWidth;
                int dstHeight = (int) (scale * bmpHeight);

                bitmap = Bitmap.createScaledBitmap(bitmap, screenWidth, dstHeight, true);
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    private class TicketAdapter extends TicketPagerAdapter<SeckillTimeInfo> {

        /**
         * One listener instance is shared by every page's timer, and its onFinish acts on the
         * current page, not on the page whose timer fired.
         */
        private final TimerCountListener timerListener = new TimerCountListener();

        public void updateTimer(long time, View view) {
            TimerGroupView timer = (TimerGroupView)view.findViewById(R.id.time_counter);
            if (timerListener != null) {
                // The cast applies to time before the arithmetic. For 3725 seconds: seconds = 5,
                // minutes = 62, hours = 1, then minutes becomes 2, giving 1:02:05.
                int seconds = (int)time % 60;
                int minutes = (int)time / 60;
                int hours = minutes / 60;
                minutes %= 60;
                // Any running countdown is stopped and reset before the new one starts, so
                // redrawing a page never leaves two countdowns on one timer view.
                timer.stopCountdown();
                timer.reset();
                timer.hideUnits();
                timer.startCountdown(
                        hours,
                        minutes,
                        seconds,
                        0);
            }
        }

        /**
         * Chooses one of three sections from the item's status, then starts a countdown where the
         * status needs one. A null item or view, or any missing sub-view, leaves the page
         * unchanged.
         */
        public void updateItem(View view, int position) {
            System.out.println("TicketAdapter->updateItem->position:" + position);
            SeckillTimeInfo item = getItem(position);

            if (item != null && view != null) {
                RelativeLayout countdownLayout = (RelativeLayout)view.findViewById(R.id.countdown_layout);
                RelativeLayout noticeLayout = (RelativeLayout)view.findViewById(R.id.notice_layout);
                RelativeLayout endingLayout = (RelativeLayout)view.findViewById(R.id.ending_layout);
                TimerGroupView timer = (TimerGroupView)view.findViewById(R.id.time_counter);
                TextView timeDesTv = (TextView) view.findViewById(R.id.ticket_time_left_des);
                if (countdownLayout != null && noticeLayout != null && endingLayout != null &&
                        timer != null && timeDesTv != null) {
                    timer.setTimecountListener(timerListener);
                    SeckillTimeInfo.SeckillStatus status = item.getStatus();
                    // WAITING counts down to the start, using timer type 0.
                    if (status == SeckillTimeInfo.SeckillStatus.WAITING) {
                        noticeLayout.setVisibility(View.INVISIBLE);
                        endingLayout.setVisibility(View.INVISIBLE);
                        countdownLayout.setVisibility(View.VISIBLE);
                        long seconds = item.getStartCountdownMillis()/1000;
                        timer.setType(0);
                        // Two seconds are added, so the countdown runs slightly past the computed
                        // remaining time before onFinish triggers a re-render.
                        this.updateTimer(seconds+2, view);
                    } else if (status == SeckillTimeInfo.SeckillStatus.START) {
                        noticeLayout.setVisibility(View.INVISIBLE);
                        endingLayout.setVisibility(View.INVISIBLE);
                        countdownLayout.setVisibility(View.VISIBLE);
                        timeDesTv.setText("抢票结束倒计时");
                        countdownLayout.setVisibility(View.VISIBLE);
                        long seconds = item.getMillisToEnd()/1000;
                        timer.setType(1);
                        this.updateTimer(seconds+2, view);
                    } else if (status == SeckillTimeInfo.SeckillStatus.END) {
                        noticeLayout.setVisibility(View.INVISIBLE);
                        countdownLayout.setVisibility(View.INVISIBLE);
                        endingLayout.setVisibility(View.VISIBLE);
                        ImageView buyView = (ImageView)view.findViewById(R.id.ticket_buy);
                        buyView.setImageResource(R.drawable.wincrm_btn_prod_ticket_buy_unstarted);
                        view.findViewById(R.id.ticket_left_layout).setVisibility(View.INVISIBLE);
                    } else {
                        countdownLayout.setVisibility(View.INVISIBLE);
                        endingLayout.setVisibility(View.INVISIBLE);
                        noticeLayout.setVisibility(View.VISIBLE);
                        ImageView buyView = (ImageView)view.findViewById(R.id.ticket_buy);
                        buyView.setImageResource(R.drawable.wincrm_btn_prod_ticket_buy_unstarted);
                        buyView.setEnabled(false);
                    }
                }
            }
        }

        @Override
        public Object instantiateItem(View container, final int position) {
            System.out.println("TicketAdapter->instantiateItem:" + container + "->" + position);

            // The layout is inflated with the parent activity as its context.
            final View view = LayoutInflater
					.from(FC_SeckillActivity.this.getParent())
					.inflate(R.layout.wincrm_item_seckill_layout, null);
            // The Integer position tag is what findViewWithTag uses elsewhere to locate this page.
            view.setTag(Integer.valueOf(position));

            final SeckillTimeInfo item = this.getItem(position);

            // A page with no item is still returned, but it is not added to the pager.
            if (item != null) {
                ImageView buyView = (ImageView)view.findViewById(R.id.ticket_buy);
                buyView.setOnClickListener(buyClickListener);
                buyView.setTag(Integer.valueOf(position));

                final String imageUrl = item.imageUrl;
                ImageView imageView = (ImageView)view.findViewById(R.id.film_info);
                final String filmId = item.filmId;
                final String treecode = item.treecode;
                imageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        FC_SeckillActivity.this.openTreecode(filmId, treecode);
                    }

                });
                FC_SeckillActivity.this.loadTicketImage(imageView, imageUrl);

                // Both texts are built by concatenation, so null fields appear as the text "null".
                FC_SeckillActivity.this.setViewText(view, R.id.ticket_left_des, item.apartment + " " + item.area +"");
                FC_SeckillActivity.this.setViewText(view, R.id.ticket_left, "" + item.quantity +"");
                this.updateItem(view, position);
                ViewPager viewPager = (ViewPager)container;
                // Pages are inserted at index 0; lookups use the tag rather than the child order.
                viewPager.addView(view, 0);
            }

            return view;
        }

    }

    protected void openTreecode(String filmId, String treecode) {
        // Stores the film id in preferences before jumping, so the target screen can read it.
        PreferenceStore.putString(FC_SeckillActivity.this, "", filmId);
		NaviTreecodeJump jump = new NaviTreecodeJump(FC_SeckillActivity.this);
		jump.doJump(treecode);
    }

    @Override
    public void onSuccess() {

    }

    @Override
    public void onSelect(Province province, City city) {

    }

    /**
     * Runs when a page's countdown ends. It sends the current page's view to the Handler rather
     * than updating it directly.
     */
    private class TimerCountListener implements TimerGroupView.TimecountListener {

        public TimerCountListener() {
        }

        @Override
        public void onFinish() {
            System.out.println("MyTimerCountListener->onFinish");
            // If the current page is not attached, no message is sent and the page keeps its old
            // section.
            View view = FC_SeckillActivity.this.viewPager.findViewWithTag(currentPosition);
            System.out.println("MyTimerCountListener->onFinish; view:" + view);
            if (view != null) {
                Message msg = Message.obtain();
                // The value 1 must match the case in the Handler's switch.
                msg.what = 1;
                msg.obj = view;
                FC_SeckillActivity.this.handler.sendMessage(msg);
            }
        }

        @Override
        public void onThreshold() {

        }

    };


    @Override
    protected void applyPage(PageLayout page) {
        super.applyPage(page);

        // The back button stays visible but opens city selection instead of finishing the
        // activity.
        this.titleBar.setBackBtnVisiable(View.VISIBLE);
        this.titleBar.setBackListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FC_SeckillActivity.this
                        , FC_CitySelectActivity.class);
                FC_SeckillActivity.this.startActivity(intent);
            }
        });

    }

    public void updateAreaName() {
        // The area name for the stored city code becomes the back button's text; when no name is
        // found, the text is cleared.
        String areaName = ImageLoader.loadItemConfig(null).findAreaName(PreferenceStore.getCityCode());
        if (!TextUtils.isEmpty(areaName)) {
            titleBar.setBackButtonDrawables(areaName, (Drawable) null, (Drawable) null);
        } else {
            titleBar.setBackButtonDrawables("", (Drawable) null, (Drawable) null);
        }
    }

    public void updateTitle() {
        // The title changes only when the current page is attached and has an item.
        View view = viewPager.findViewWithTag(this.currentPosition);
        if (null != view) {
            SeckillTimeInfo locationItem = ticketAdapter.getItem(this.currentPosition);

            if (null != locationItem && null != this.titleBar) {
                ticketAdapter.getItem(this.currentPosition);
                // The title uses the static houseName shared by all items, not a value from the
                // current item.
                this.titleBar.setTitle(SeckillTimeInfo.houseName);
            }
        }

    }

    @Override
    protected void onContentReady() {
        // The title is set again once content is ready, because page views may not have existed
        // during earlier calls.
        dismissLoading();
        this.updateTitle();
    }

    public ImageView createDotView(int index, SeckillTimeInfo ticket) {
        // Dots are created with the parent activity as their context.
        ImageView imageView = new ImageView(this.getParent());
        imageView.setPadding(10, 15, 10, 15);
        imageView.setLayoutParams(this.dotLayoutParams);
        imageView.setImageResource(R.drawable.wincrm_selector_seckill_dot);
        // Every dot starts disabled; only the selected one is enabled, which switches its state
        // drawable.
        imageView.setEnabled(false);
        imageView.setTag(index);
        return imageView;
    }

    private void showBuyDialog(final int position) {
        // The stat event is recorded each time the dialog opens, before the user confirms.
        WinStatUtils.addEvent(
                FC_SeckillActivity.this,
                "FCSECKILL_CLICK",
                SeckillTimeInfo.houseName);

        String message = null;
        String houseName = SeckillTimeInfo.houseName;
        // When houseName is empty, the message stays null.
        if (!TextUtils.isEmpty(houseName)) {
            message = this.getString(R.string.sun100ps_isseckillhouse)+houseName;
        }
        DialogFactory.MessageOptions options = new DialogFactory.MessageOptions();
        options.message = message;
        // The grab runs from the dialog's negative callback.
        options.negativeCallback = new Runnable() {

            @Override
            public void run() {
                // The page is looked up again when the callback runs, and the grab is skipped if
                // that page is no longer attached.
                View view = FC_SeckillActivity.this.viewPager.findViewWithTag(position);
                if (view != null) {
                    SeckillTimeInfo ticket = ticketAdapter.getItem(position);
                    SeckillHelper.grabTicket(FC_SeckillActivity.this, ticket.filmId);
                }
            }

        };
        DialogFactory.createMessageDialog(
                this,
                options);
    }

    private void selectDot(int position) {
        // Positions out of range, or equal to the current one, change nothing. For example, going
        // from 0 to 2 enables dot 2, disables dot 0 and sets currentPosition to 2.
        if (position >= 0 && position <= this.dotViews.size() - 1
                && this.currentPosition != position) {
            this.dotViews.get(position).setEnabled(true);
            // Guards against a currentPosition left beyond the dot list after a refresh shrank it.
            if (this.dotViews.size() > this.currentPosition) {
                this.dotViews.get(this.currentPosition).setEnabled(false);
            }
            currentPosition = position;
        }
    }

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1 :
                    View view = (View) msg.obj;
                    // Re-renders the sent view using currentPosition, so the page switches to the
                    // section for its new status.
                    FC_SeckillActivity.this.ticketAdapter.updateItem(view, currentPosition);
                    break;
            }
        }


    };
}
