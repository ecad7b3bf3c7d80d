/*
 * Builds a list header that shows fuel prices as digit images above a ViewPager, whose first page
 * is a weather widget and whose later pages are tappable banner images. The constructor inflates
 * the views, warns if location is off, then asks the shared NearbyInfoLoader for data and shows a
 * cached or bundled price set at once. Loader callbacks arrive as Messages on uiHandler and are
 * handled in dispatchMessage, which redraws prices, caches them, shows an error dialog or
 * schedules a retry on a Timer. setData adds banner pages and starts auto-scrolling, whose delayed
 * runnable is posted on mainHandler; pause, resume and release stop or restart it, and release
 * also unregisters the listener and recycles banner bitmaps.
 */
package net.zenvotro.wincrm.frame.common.weather;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.image.ImageLoader;
import net.zenvotro.component.resmgr.image.ResourcePaths;
import net.zenvotro.component.resmgr.image.ResourcePaths.ResourceType;
import net.zenvotro.component.resmgr.store.ContentDao.DaoException;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.widget.CirclePageIndicator;
import net.zenvotro.component.widget.ResizeableImageView;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.component.widget.dialog.DialogFactory.MessageOptions;
import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.IoUtils;
import net.zenvotro.winbase.util.NetworkUtils;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.winbase.util.ScreenUtils;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.common.nearby.NearbyInfoLoader;
import net.zenvotro.wincrm.frame.common.nearby.NearbyInfoLoader.InfoListener;
import net.zenvotro.wincrm.frame.common.nearby.data.FuelPrice;

import org.json.JSONException;

public class OilPriceHeader
{
    private final static String TAG = OilPriceHeader.class.getSimpleName();
    /**
     * Message codes sent by stateListener and read by dispatchMessage.
     */
    private final int MSG_DATA = 3;
    private final int MSG_ERROR = 4;
    private final int MSG_TIMER = 5;
    private LinearLayout gasoline98Layout;
    private LinearLayout gasoline92Layout;
    private LinearLayout gasoline95Layout;
    private LinearLayout dieselLayout;
    private WeatherWidget bannerView;
    private ViewPager topPager;
    /**
     * Starts at -1 so the first adjustHeight call, even with 0, always applies; after that the
     * header only grows.
     */
    private int currentHeight = -1;
    private BannerPagerAdapter pagerAdapter;
    private CirclePageIndicator pageIndicator;
    /**
     * Index 0 always holds the weather view and every later entry is a ResizeableImageView banner;
     * the adapter, image listener and release all rely on this layout.
     */
    private List<View> pageViews;
    private Handler uiHandler;
    private LayoutInflater inflater;
    private View headView;
    private TreeItem resourceInfo;
    private int itemCount;
    private Activity activity;
    /**
     * Compared with the number passed to onLocationUnavailable; only a matching value schedules a
     * new data request.
     */
    private static int autoScrollToken = 1;
    private ResourceType bannerType;
    /**
     * Delay in milliseconds between automatic page turns; 0 keeps auto-scroll off until
     * loadResources reads a positive value from the config.
     */
    private long autoScrollDelay = 0l;
    /**
     * Turns loader callbacks into Messages so they are handled through uiHandler rather than on
     * the calling thread.
     */
    private InfoListener stateListener = new InfoListener()
    {
        @Override
        public void onLocationUnavailable(int sn)
        {
            // The callback's number is kept in obj so dispatchMessage can compare it with
            // autoScrollToken.
            Message msg = Message.obtain();
            msg.obj = sn;
            msg.what = MSG_TIMER;
            uiHandler.sendMessage(msg);
        }

        @Override
        public void onWeatherEmpty(int sn)
        {
            Message msg = Message.obtain();
            msg.what = MSG_ERROR;
            uiHandler.sendMessage(msg);
        }

        @Override
        public void onWeatherLoaded(int sn, Object data)
        {
            Message msg = Message.obtain();
            msg.obj = data;
            msg.what = MSG_DATA;
            uiHandler.sendMessage(msg);
        }

        // Fuel callbacks are left empty; price data reaches this class through onWeatherLoaded.
        @Override
        public void onFuelLoaded(int sn, Object data)
        {

        }

        @Override
        public void onFuelEmpty(int sn)
        {

        }
    };

    private Timer timer;
    private NearbyInfoLoader oilPriceManager;
    private int screenWidth;
    private ImageLoader imageLoader;

    /**
     * Advances one page, wrapping from the last to the first: with 3 pages and page 2 showing it
     * goes to 0. It does not post itself again; the next turn is scheduled by onPageSelected
     * calling startAutoScroll.
     */
    private Runnable autoScrollRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            int token = topPager.getCurrentItem();
            if (token == pageViews.size() - 1)
            {
                token = 0;
            }
            else
            {
                token++;
            }
            topPager.setCurrentItem(token, true);
        }
    };
    private Handler mainHandler;
    /**
     * Receives banner bitmaps from imageLoader and puts them into the matching page views.
     */
    private ImageLoader.LoadListener imageLoadListener = new ImageLoader.LoadListener()
    {
        @Override
        public void onStateChanged(int token)
        {
            imageLoader.clear();
        }

        @Override
        public void onImageLoaded(int token, String uri, Bitmap bitmap)
        {
            if (null != bitmap)
            {
                // Lets the header grow to the tallest banner loaded so far.
                adjustHeight(bitmap.getHeight());
                pagerAdapter.notifyDataSetChanged();
                //处理需要替换图片的View
                String hash = ApkInfoUtils.toKey(uri);
                // Starts at 1 to skip the weather view; pages are matched by comparing keys of the
                // loaded URI and each view's tag URI, so every page sharing that URI gets the
                // bitmap.
                for (int ix = 1; ix < pageViews.size(); ix++)
                {
                    ResizeableImageView imageView = (ResizeableImageView) pageViews.get(ix);
                    if (ApkInfoUtils.toKey(imageView.getTag().toString()).equals(hash))
                    {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }
        }
    };

    /**
     * Order matters: initViews must run first because checkGps and loadInitialData show dialogs
     * and fill the price layouts it creates.
     */
    public OilPriceHeader(Activity activity)
    {
        this.activity = activity;
        inflater = LayoutInflater.from(this.activity);
        oilPriceManager = NearbyInfoLoader.getInstance();
        oilPriceManager.addListener(this.stateListener);
        // The handler is bound to the Looper of the thread running the constructor, so listener
        // callbacks are handled on that thread.
        uiHandler = new WeakMessageHandler(this);
        screenWidth = ScreenUtils.getScreenWidth(this.activity);
        mainHandler = new Handler(Looper.getMainLooper());
        initViews();
        checkGps();
        loadInitialData();
    }


    /**
     * 创建加载推荐商品用的View
     */
    private ResizeableImageView createItemView(String iconUri, TreeItem rec, int position)
    {
        // The URI tag is read back by the adapter to display the image and by imageLoadListener to
        // match loaded bitmaps.
        ResizeableImageView imageView = new ResizeableImageView(activity);
        //设置uri作为tag，在ImageLoader中显示用
        imageView.setTag(iconUri);
        //设置点击事件
        imageView.setOnClickListener(new PriceItemClickListener(position, rec));
        return imageView;
    }

    /**
     * 调整高度
     */
    private void adjustHeight(int height)
    {
        // Only a larger height is applied: with currentHeight 300, a 200 px bitmap changes nothing
        // while a 400 px one resizes both containers to 400.
        if (height > currentHeight)
        {
            // The pager's parent is resized instead of the pager itself; new params are created
            // only when the parent has none.
            ViewParent parent = topPager.getParent();
            if (parent != null)
            {
                View pagerParent = (View) parent;
                LayoutParams layoutParams = pagerParent.getLayoutParams();
                if (layoutParams == null)
                {
                    layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, height);
                }
                else
                {
                    layoutParams.height = height;
                }
                pagerParent.setLayoutParams(layoutParams);
            }
            currentHeight = height;
            // The top layout gets the same height so the header and the pager area stay in step.
            ViewGroup topLayout = (ViewGroup) headView.findViewById(R.id.topLinearLayout);
            LayoutParams topLayoutParams = topLayout.getLayoutParams();
            if (topLayoutParams == null)
            {
                topLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, height);
            }
            else
            {
                topLayoutParams.height = height;
            }
            topLayout.setLayoutParams(topLayoutParams);
        }
    }

    /**
     * Runs on uiHandler's thread through WeakMessageHandler.
     */
    private void dispatchMessage(Message msg)
    {
        if (msg.what == MSG_DATA)
        {
            FuelPrice fuel = (FuelPrice) msg.obj;
            //刷新显示
            showPrices(fuel);
            try
            {
                String jsonData = fuel.toJson().toString();
                // The JSON saved here is what loadInitialData reads back on the next start, before
                // fresh data arrives.
                PreferenceStore.putString(activity, "", jsonData);
            }
            catch (JSONException e)
            {
                Logger.timeTraceArgs(TAG, e.getMessage());
            }
        }
        else if (msg.what == MSG_ERROR)
        {
            //加载错误后弹出就提示框提示用户
            MessageOptions options = new MessageOptions();
            options.message = activity.getString(R.string.server_err_failed_getoilprice);
            DialogFactory.createMessageDialog(activity,options);
        }
        else if (msg.what == MSG_TIMER)
        {
            // A retry is scheduled only when the callback's number equals autoScrollToken; the
            // Timer is created once and reused for later retries.
            int token = (Integer) msg.obj;
            if (token == OilPriceHeader.autoScrollToken)
            {
                if (timer == null)
                {
                    timer = new Timer();
                }
                // The task fires once after 1000 ms and runs requestData on the Timer's own
                // thread, not on the UI thread.
                timer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        requestData();
                    }
                }, 1000);
            }
        }
    }

    /**
     * 显示一个价格
     */
    private void showPrice(LinearLayout layout, String price)
    {
        addDigit(layout, price.substring(0, 1));
        addDigit(layout, price.substring(1, 2));
        addDigit(layout, price.substring(2, 3));
        addDigit(layout, price.substring(3, 4));
    }

    /**
     * A field that is null or empty leaves its layout as it is, so an earlier price stays visible;
     * a non-empty one clears the layout before adding new digits.
     */
    private void showPrices(FuelPrice price)
    {
        //98号 价格
        String gasoline98 = price.getGasoline90();
        if (!TextUtils.isEmpty(gasoline98))
        {
            gasoline98Layout.removeAllViews();
            showPrice(gasoline98Layout, gasoline98);
        }
        //92号 价格
        String gasoline92 = price.getGasoline93();
        if (!TextUtils.isEmpty(gasoline92))
        {
            gasoline92Layout.removeAllViews();
            showPrice(gasoline92Layout, gasoline92);
        }
        //95号 价格
        String gasoline95 = price.getGasoline95();
        if (!TextUtils.isEmpty(gasoline95))
        {
            gasoline95Layout.removeAllViews();
            showPrice(gasoline95Layout, gasoline95);
        }
        //柴油 价格
        String diesel = price.getDieselOil();
        if (!TextUtils.isEmpty(diesel))
        {
            dieselLayout.removeAllViews();
            showPrice(dieselLayout, diesel);
        }
    }

    /**
     * 检测 GPS 是否打开
     *
     * @return 打开返回 true, 否则 false
     */
    private boolean isLocationEnabled(Context context)
    {
        // Returns true when either the GPS or the network provider is enabled, so a network-only
        // location setting passes the check.
        LocationManager locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean isGpsProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetWorkProvider = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        return isGpsProvider || isNetWorkProvider;
    }

    /**
     * 显示图片
     */
    private void addDigit(LinearLayout layout, String digit)
    {
        Bitmap priceNumBm = null;
        boolean isSplit = false;
        if (digit.equals("0"))
        {
            priceNumBm =
                    BitmapFactory.decodeResource(activity.getResources(),
                            R.drawable.wincrm_bg_prod_clock_time_number_black0);
        }
        else if (digit.equals("1"))
        {
            priceNumBm =
                    BitmapFactory.decodeResource(activity.getResources(),
                            R.drawable.wincrm_bg_prod_clock_time_number_black1);
        }
        else if (digit.equals("2"))
        {
            priceNumBm =
                    BitmapFactory.decodeResource(activity.getResources(),
                            R.drawable.wincrm_bg_prod_clock_time_number_black2);
        }
        else if (digit.equals("3"))
        {
            priceNumBm =
                    BitmapFactory.decodeResource(activity.getResources(),
                            R.drawable.wincrm_bg_prod_clock_time_number_black3);
        }
        else if (digit.equals("4"))
        {
            priceNumBm =
                    BitmapFactory.decodeResource(activity.getResources(),
                            R.drawable.wincrm_bg_prod_clock_time_number_black4);
        }
        else if (digit.equals("5"))
        {
            priceNumBm =
                    BitmapFactory.decodeResource(activity.getResources(),
                            R.drawable.wincrm_bg_prod_clock_time_number_black5);
        }
        else if (digit.equals("6"))
        {
            priceNumBm =
                    BitmapFactory.decodeResource(activity.getResources(),
                            R.drawable.wincrm_bg_prod_clock_time_number_black6);
        }
        else if (digit.equals("7"))
        {
            priceNumBm =
                    BitmapFactory.decodeResource(activity.getResources(),
                            R.drawable.wincrm_bg_prod_clock_time_number_black7);
        }
        else if (digit.equals("8"))
        {
            priceNumBm =
                    BitmapFactory.decodeResource(activity.getResources(),
                            R.drawable.wincrm_bg_prod_clock_time_number_black8);
        }
        else if (digit.equals("9"))
        {
            priceNumBm =
                    BitmapFactory.decodeResource(activity.getResources(),
                            R.drawable.wincrm_bg_prod_clock_time_number_black9);
        }
        else if (digit.equals("."))
        {
            priceNumBm =
                    BitmapFactory.decodeResource(activity.getResources(),
                            R.drawable.wincrm_bg_prod_clock_time_number_blackdot);
            isSplit = true;
        }
        else
        {
            //转换格式错误或为空,初始背景
            priceNumBm =
                    BitmapFactory.decodeResource(activity.getResources(),
                            R.drawable.wincrm_bg_prod_clock_time_number_white0);
        }

        LayoutParams numberParam = null;
        ImageView priceNumIv = new ImageView(activity);
        priceNumIv.setImageBitmap(priceNumBm);
        priceNumIv.setPadding(5, 0, 0, 0);
        // The view is added before its params are read because LinearLayout assigns default layout
        // params on addView; reading them earlier would give null.
        layout.addView(priceNumIv);
        if (isSplit)
        {
            numberParam = priceNumIv.getLayoutParams();
            // Width is a share of the screen: on a 720 px screen a dot gets 720/20 = 36 px and a
            // digit 720/11 = 65 px with integer division.
            numberParam.width = screenWidth / 20; //分割点宽度
        }
        else
        {
            numberParam = priceNumIv.getLayoutParams();
            numberParam.width = screenWidth / 11; //单个数字宽度
        }
        priceNumIv.setLayoutParams(numberParam);
    }

    private void initViews()
    {
        // Inflated with no parent; the caller obtains headView through getHeadView and attaches
        // it.
        headView = inflater.inflate(R.layout.wincrm_item_cmmn_fv_1w00_list_head, null);
        gasoline98Layout = (LinearLayout) headView.findViewById(R.id.gasoline98Price);
        gasoline92Layout = (LinearLayout) headView.findViewById(R.id.gasoline92Price);
        gasoline95Layout = (LinearLayout) headView.findViewById(R.id.gasoline95Price);
        dieselLayout = (LinearLayout) headView.findViewById(R.id.dieseloilPrice);

        pageViews = new ArrayList<View>();
        bannerView = new WeatherWidget(activity);
        // The weather view is added first so it stays at page index 0.
        pageViews.add(bannerView.getView());

        topPager = (ViewPager) headView.findViewById(R.id.wgt_cmmn_top_vp);
        // Sets the pager area to height 0 until a banner bitmap makes it grow.
        adjustHeight(0);
        pagerAdapter = new BannerPagerAdapter();
        topPager.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();

        pageIndicator = (CirclePageIndicator) headView.findViewById(R.id.wgt_cmmn_top_indicator);
        pageIndicator.setIndicatorColor(activity.getResources().getColor(R.color.indicator_color));
        pageIndicator.setSelectedColor(activity.getResources().getColor(R.color.indicator_selector_color));
        // Hidden while only the weather page exists; loadResources shows it once banners are
        // added.
        pageIndicator.setVisibility(View.GONE);
        pageIndicator.setBottomViewVisiable(true);
        pageIndicator.setViewPager(topPager);
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrollStateChanged(int state)
            {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageSelected(int position)
            {
                // Each page change, manual or automatic, cancels and reposts the delayed turn,
                // which keeps auto-scroll going and restarts the delay after a swipe.
                startAutoScroll();
            }
        });
    }

    private void checkGps()
    {
        if (!isLocationEnabled(activity))
        {
            MessageOptions options = new MessageOptions();
            options.message = activity.getString(R.string.tip_openGps);
            options.positiveText = activity.getString(R.string.cancel);
            options.negativeText = activity.getString(R.string.ok);
            options.negativeCallback = new Runnable()
            {
                @Override
                public void run()
                {
                    // Opens the system location settings screen.
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    activity.startActivity(intent);
                }
            };

            DialogFactory.createMessageDialog(activity,options);
        }
    }

    /**
     * Sends a request when a network is available, otherwise shows an error dialog; either way it
     * then shows a price set straight away, taken from the stored JSON or, when none is stored,
     * from the asset file.
     */
    private void loadInitialData()
    {
        if (NetworkUtils.isNetworkAvailable(activity))
        {
            // 拉取油价信息
            requestData();
        }
        else
        {
            MessageOptions options = new MessageOptions();
            options.message = activity.getString(R.string.server_err_nw_failed_desc);
            DialogFactory.createMessageDialog(activity,options);
        }

        // Showing an empty FuelPrice first leaves the layouts as they are when its getters return
        // empty strings.
        showPrices(new FuelPrice("", "", "", "", "", ""));
        String priceStr = PreferenceStore.getString(activity, "");
        if (TextUtils.isEmpty(priceStr))
        {
            priceStr = readDefaultData();
        }
        if (!TextUtils.isEmpty(priceStr))
        {
            // The stored or asset text is parsed by FuelPrice; if both sources are empty nothing
            // more is drawn.
            FuelPrice fuel = new FuelPrice(priceStr, activity);
            showPrices(fuel);
        }
    }

    /**
     * 从文件读取数据
     */
    private String readDefaultData()
    {
        // Reads the whole asset as UTF-8 in 128-character chunks; returns null after logging if
        // opening or reading fails.
        BufferedReader reader = null;
        try
        {
            char[] content = new char[128];
            int iLen = 0;
            StringBuilder builder = new StringBuilder();
            InputStream is = activity.getAssets().open("bizres/319.txt");
            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            while ((iLen = reader.read(content, 0, content.length)) > 0)
            {
                builder.append(content, 0, iLen);
            }
            return builder.toString();
        }
        catch (Exception e)
        {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        finally
        {
            // Runs on success and on failure; reader is null only if the open step failed before
            // it was created.
            IoUtils.closeReader(reader);
        }
        return null;
    }

    /**
     * 加载油价数据
     */
    private void requestData()
    {
        // The result returns asynchronously through stateListener; this is also called from the
        // Timer thread on retries.
        oilPriceManager.loadWeather(activity);
    }

    /**
     * Does nothing if the resource has no child codes or its image type is not res or ressub;
     * otherwise it creates one banner page per child, starts loading their images and sets up
     * auto-scroll.
     */
    private void loadResources()
    {
        if (resourceInfo.copyChildCodes().isEmpty())
        {
            return;
        }
        if (resourceInfo.getParam() != null)
        {
            bannerType = resourceInfo.getParam().getImageResourceType();
        }
        if (bannerType == ResourceType.res || bannerType == ResourceType.ressub)
        {
            imageLoader = new ImageLoader(activity);
            imageLoader.setListener(imageLoadListener);
            ArrayList<String> uris = new ArrayList<String>();
            TreeItem rec;
            // An item that throws DaoException or JSONException is logged and skipped, so fewer
            // pages than itemCount can be added.
            for (int i = 0; i < itemCount; i++)
            {
                try
                {
                    rec = TreeItem.getOrLoad(resourceInfo.getChildCode(i));
                    String imageUri = ResourcePaths.getUrlByType(rec, bannerType);
                    uris.add(imageUri);
                    pageViews.add(createItemView(imageUri, rec, i));
                }
                catch (DaoException e)
                {
                    Logger.timeTraceError(e);
                }
                catch (JSONException e)
                {
                    Logger.timeTraceError(e);
                }
            }
            com.nostra13.universalimageloader.core.assist.ImageSize size = new com.nostra13.universalimageloader.core.assist.ImageSize(screenWidth, 0);
            imageLoader.loadImages(uris, size, null);
            // Called after all pages are added so the adapter's count includes the banners.
            pagerAdapter.notifyDataSetChanged();

            if (pageViews.size() > 1)
            {
                pageIndicator.setVisibility(View.VISIBLE);
            }
            // The config value is read as seconds: 2.5 gives a delay of 2500 ms; zero or negative
            // keeps the current delay.
            float config = resourceInfo.getConfig().getPrice();
            if (config > 0)
            {
                autoScrollDelay = (long) (config * 1000);
            }
            startAutoScroll();
        }
    }

    /**
     * Removing the pending runnable first keeps at most one turn queued; nothing is posted with a
     * single page or a zero delay.
     */
    private void startAutoScroll()
    {
        if (autoScrollDelay > 0 && pageViews.size() > 1)
        {
            mainHandler.removeCallbacks(autoScrollRunnable);
            mainHandler.postDelayed(autoScrollRunnable, autoScrollDelay);
        }
    }

    private void stopAutoScroll()
    {
        // Nothing is ever posted while the delay is 0, so there is nothing to remove then.
        if (autoScrollDelay > 0)
        {
            mainHandler.removeCallbacks(autoScrollRunnable);
        }
    }

    public View getHeadView()
    {
        return headView;
    }

    /**
     * Clamps count to the number of children: asking for 5 with 3 children loads 3. Each call
     * appends pages to pageViews without removing earlier banners.
     */
    public void setData(TreeItem resInfo, int count)
    {
        resourceInfo = resInfo;
        itemCount = count;
        if (itemCount > resourceInfo.getChildCount())
        {
            itemCount = resourceInfo.getChildCount();
        }
        loadResources();
    }

    /**
     * Holds the header weakly so queued messages do not keep it alive; messages that arrive after
     * it has been collected are dropped.
     */
    private static class WeakMessageHandler extends Handler
    {
        private final WeakReference<OilPriceHeader> activityRef;

        public WeakMessageHandler(OilPriceHeader headPager)
        {
            activityRef = new WeakReference<OilPriceHeader>(headPager);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            OilPriceHeader headPager = activityRef.get();
            if (headPager != null)
            {
                headPager.dispatchMessage(msg);
            }
        }

    }

    /**
     * The view's bitmap is cleared before the old one is recycled, so the view never draws a
     * recycled bitmap; drawables that are not BitmapDrawable are only detached.
     */
    protected void recycleImage(ResizeableImageView imageView)
    {
        Drawable suspect = imageView.getDrawable();
        imageView.setImageBitmap(null);
        if (suspect != null && suspect instanceof BitmapDrawable)
        {
            Bitmap suspectBm = ((BitmapDrawable) suspect).getBitmap();
            if (suspectBm != null && !suspectBm.isRecycled())
            {
                suspectBm.recycle();
            }
        }
    }

    /**
     * Stops loader callbacks, the retry Timer and auto-scroll, recycles every banner bitmap and
     * empties pageViews; the adapter reports 0 pages afterwards.
     */
    public void release()
    {
        if (bannerView != null)
        {
            bannerView.release();
        }
        if (oilPriceManager != null)
        {
            oilPriceManager.removeListener(stateListener);
        }

        if (timer != null)
        {
            timer.cancel();
        }

        stopAutoScroll();

        if (pageViews.size() > 1)
        {
            //从1开始,0是天气
            for (int i = 1; i < pageViews.size(); i++)
            {
                ResizeableImageView imageView = (ResizeableImageView) pageViews.get(i);
                recycleImage(imageView);
            }
        }
        pageViews.clear();

        if (mainHandler != null)
        {
            // A null token removes every pending callback and message on the main handler,
            // including any auto-scroll runnable.
            mainHandler.removeCallbacksAndMessages(null);
        }
    }

    public void pause()
    {
        stopAutoScroll();
    }

    public void resume()
    {
        startAutoScroll();
    }


    /**
     * Starts navigation for one banner item, passing its child index as a string extra.
     */
    class PriceItemClickListener implements View.OnClickListener
    {
        private int position;
        private TreeItem item;

        public PriceItemClickListener(int i, TreeItem item)
        {
            position = i;
            this.item = item;
        }

        @Override
        public void onClick(View v)
        {
            NaviEngine engine = new NaviEngine(resourceInfo, item, activity);
            engine.setExtraParams(String.valueOf(position));
            engine.doAction();
        }
    }

    class BannerPagerAdapter extends PagerAdapter
    {

        @Override
        public int getCount()
        {
            return pageViews == null ? 0 : pageViews.size();
        }

        /**
         * Banner pages, which are every position above 0, ask imageLoader to show their tagged URI
         * each time they are created; the weather view is added as it is.
         */
        @Override
        public Object instantiateItem(View container, int position)
        {
            View view = pageViews.get(position);
            if (position > 0)
            {
                ResizeableImageView imageView = (ResizeableImageView) view;
                String url = imageView.getTag().toString();
                imageLoader.displayImage(url, imageView.getImageView(), null);
            }
            ((ViewPager) container).addView(view);
            return view;
        }

        /**
         * Banner bitmaps are recycled when a page leaves the pager and are loaded again by
         * instantiateItem; the weather page is only removed.
         */
        @Override
        public void destroyItem(View view, int pos, Object data)
        {
            View pageView = pageViews.get(pos);
            if (pos > 0)
            {
                ResizeableImageView imageView = (ResizeableImageView) pageView;
                recycleImage(imageView);
            }
            ((ViewPager) view).removeView(pageView);
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // Pages are keyed by the view itself, since instantiateItem returns the page view.
            return view == object;
        }

        @Override
        public Parcelable saveState()
        {
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader)
        {
        }

        @Override
        public void finishUpdate(View container)
        {
        }

        @Override
        public void startUpdate(View container)
        {
        }
    }
}
