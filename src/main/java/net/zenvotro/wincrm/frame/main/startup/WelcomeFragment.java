/*
 * Shows the welcome screens. Bitmaps loaded from welcome through ApkInfoUtils.loadBitmaps each
 * become one full-screen page view, held in pageViews, and the last page shows a goto_app button
 * that calls start3 with this class. AppConfig's welcome view type picks the container: a
 * horizontal ViewPager with a CirclePageIndicator by default, a WinVerticalViewPager with a bottom
 * image, or a ListView. Both adapters hand out the same pre-built views rather than creating them,
 * and onDestroy recycles the bitmaps.
 */
package net.zenvotro.wincrm.frame.main.startup;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.widget.CirclePageIndicator;
import net.zenvotro.component.widget.WinVerticalViewPager;
import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.AppConfig;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.main.support.ActivityStarter;
import net.zenvotro.wincrm.frame.main.support.CallbackFragment;

public class WelcomeFragment extends CallbackFragment {

    public static final String TAG = WelcomeFragment.class.getSimpleName();

    private List<View> pageViews;

    /**
     * Starts as an empty list, so a failed load leaves zero pages.
     */
    public List<Bitmap> bitmaps = new ArrayList<Bitmap>();

    private ViewPager viewPager;

    private WinVerticalViewPager verticalPager;

    private WelcomePagerAdapter pagerAdapter;

    private CirclePageIndicator indicator;

    private ListView listView;

    /**
     * Set in onCreateView; WelcomePagerAdapter reads it to decide which container type to cast to.
     */
    private WelcomeStyle style;

    enum WelcomeStyle {
        ViewPager,
        VerticalViewPager,
        ListView,
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        final View view;

        try{
            // valueOf needs the exact, case-sensitive constant name, such as VerticalViewPager; an
            // empty value or any other name falls back to ViewPager.
            String welcomeViewType = AppConfig.getWelcomeViewType();
            if (!TextUtils.isEmpty(welcomeViewType)){
                this.style = WelcomeStyle.valueOf(welcomeViewType);
            } else {
                this.style = WelcomeStyle.ViewPager;
            }
        } catch (IllegalArgumentException e) {
            this.style = WelcomeStyle.ViewPager;
        }

        pageViews = new ArrayList<>();
        try {
            this.bitmaps = ApkInfoUtils.loadBitmaps(getActivity(), "welcome");
        } catch (IOException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }

        final DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Each page takes the full display size, for example 1080 by 1920 pixels.
        int imgHeight = dm.heightPixels;
        int imgWidth = dm.widthPixels;

        for (int i = 0; i < bitmaps.size(); i++) {
            View pageView = LayoutInflater.from(getActivity())
                    .inflate(R.layout.wincrm_item_cmmn_welcome_page_layout, null);

            // AbsListView.LayoutParams are the type ListView rows use, and they still carry the
            // width and height for the pager styles.
            AbsListView.LayoutParams pageParams = new AbsListView.LayoutParams(imgWidth, imgHeight);
            pageView.setLayoutParams(pageParams);

            ImageView imageView = (ImageView) pageView.findViewById(R.id.image);
            imageView.setImageBitmap(bitmaps.get(i));
            // Only the last page gets the button; with a single bitmap, the first page is also the
            // last.
            if (i == (bitmaps.size() - 1)){
                final Button button = (Button) pageView.findViewById(R.id.goto_app);
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ActivityStarter) (getActivity())).start3(WelcomeFragment.class);
                    }
                });

            }

            pageViews.add(pageView);
        }


        switch(this.style){
            case VerticalViewPager:
            final ImageView bottomImg;
                view = inflater.inflate(R.layout.wincrm_acvt_cmmn_start_fragment_welcomelayout_v, container, false);
                this.verticalPager = (WinVerticalViewPager) view.findViewById(R.id.viewPagerv);
                bottomImg = (ImageView) view.findViewById(R.id.bottomimg);

                    pagerAdapter = new WelcomePagerAdapter();
                    verticalPager.setAdapter(pagerAdapter);
                    pagerAdapter.notifyDataSetChanged();
                    verticalPager.setOnPageChangeListener(new WinVerticalViewPager.OnPageChangeListener() {

                        // Last position reported by onPageScrolled, read when the scroll state
                        // changes.
                        private int scrollPosition;

                        @Override
                    public void onPageSelected(int arg0) {
                    }
                    @Override
                    public void onPageScrolled(int arg0, float arg1, int arg2) {
                        scrollPosition = arg0;
                    }

                    @Override
                    public void onPageScrollStateChanged(int arg0) {
                            // the bottom image is hidden while dragging and on the last page
                            if (arg0 == 1){
                                bottomImg.setVisibility(View.GONE);
                            } else if(arg0 == 0){
                                // With three bitmaps, positions 0 and 1 show the bottom image and
                                // position 2, the last page, hides it.
                                if (scrollPosition < WelcomeFragment.this.bitmaps.size() - 1){
                                    bottomImg.setVisibility(View.VISIBLE);
                                } else {
                                    bottomImg.setVisibility(View.GONE);
                                }
                            }
                    }
                });
                break;
            case ListView:
                view = inflater.inflate(R.layout.wincrm_acvt_cmmn_start_fragment_welcomelayout_l, container, false);
                this.listView = (ListView) view.findViewById(R.id.listview);
                // This style uses WelcomeListAdapter, so WelcomePagerAdapter is never built for
                // it.
                WelcomeListAdapter adapter = new WelcomeListAdapter();
                this.listView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                break;
            default:
                view = inflater.inflate(R.layout.wincrm_acvt_cmmn_start_fragment_welcomelayout, container, false);
                indicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
                indicator.setBottomViewVisiable(true);
                // In this style the indicator's last-page callback also calls start3, in addition
                // to the button on the last page.
                indicator.setViewPageScrollView(new CirclePageIndicator.OnLastPageListener() {
                    @Override
                    public void onLastPageReached() {
                        ((ActivityStarter) (getActivity())).start3(WelcomeFragment.class);
                    }
                });
                viewPager = (ViewPager) view.findViewById(R.id.viewPager);
                pagerAdapter = new WelcomePagerAdapter();
                viewPager.setAdapter(pagerAdapter);
                indicator.setSelectedType(1);
                indicator.setViewPager(viewPager);
                pagerAdapter.notifyDataSetChanged();
                indicator.redraw();
                break;

        }

        return view;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        if (this.bitmaps != null){
            for (Bitmap bitmap : this.bitmaps){
                bitmap.recycle();
            }
        }
    }

    /**
     * Serves the views already built in pageViews to both pager styles, using the view itself as
     * the key, through the older callbacks that take the container as a View.
     */
    class WelcomePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public void startUpdate(View arg0) {

        }

        /**
         * Adds the prepared view for the position to the container, cast to the type that style
         * names, and returns that same view as the key that isViewFromObject compares by identity.
         */
        @Override
        public Object instantiateItem(View view, int position) {
            switch(style){
                case ViewPager:
                    ((ViewPager) view).addView(pageViews.get(position));
                    break;
                case VerticalViewPager:
                    ((WinVerticalViewPager) view).addView(pageViews.get(position));
                    break;
            }

            return pageViews.get(position);
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {

        }

        @Override
        public Parcelable saveState() {

            return null;
        }

        @Override
        public void finishUpdate(View arg0) {

        }

        @Override
        public boolean isViewFromObject(View arg01, Object arg1) {

            return arg01 == arg1;
        }

        /**
         * Removes the view added for that position; pageViews keeps it, so a later instantiateItem
         * can add it again.
         */
        @Override
        public void destroyItem(View view, int position, Object object) {
            switch(style){
                case ViewPager:
                    ((ViewPager) view).removeView(pageViews.get(position));
                    break;
                case VerticalViewPager:
                    ((WinVerticalViewPager) view).removeView(pageViews.get(position));
                    break;
            }

        }


    }

    /**
     * Returns the pre-built page views as rows and ignores convertView, so each position always
     * gets its own view; getItem and getItemId both return the position.
     */
    class WelcomeListAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            return pageViews.get(position);
        }
    }
}
