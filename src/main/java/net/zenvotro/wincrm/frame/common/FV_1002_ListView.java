/*
 * Lists pageItem's children. When there are at least three, the last two become image buttons in a
 * bottom bar and only the rest appear as list rows. onCreate inflates the layout and reads the
 * screen width. onViewReady counts the children and starts loading the two button images with a
 * separate ImageLoader. It also preloads list thumbnails of the type chosen by ResItemViewBuilder,
 * then creates or refreshes ItemAdapter. The button loader's state callback sets each button's
 * pressed/normal image, and onClick runs NaviEngine on the matching child. dataCount and itemCount
 * are shared by the adapter, the listener and the click handler.
 */
package net.zenvotro.wincrm.frame.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

import net.zenvotro.component.common.ResItemViewBuilder;
import net.zenvotro.component.common.ResourceListAdapter;
import net.zenvotro.component.common.ResourcePageBase;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.image.ImageLoader;
import net.zenvotro.component.resmgr.image.ResourcePaths;
import net.zenvotro.component.resmgr.store.ContentDao.DaoException;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.ScreenUtils;
import net.zenvotro.wincrm.R;

import org.json.JSONException;

public class FV_1002_ListView extends ResourcePageBase implements
        View.OnClickListener {

    /**
     * Created in onViewReady and released in onPause.
     */
    private ResItemViewBuilder resourceHelper;
    private ListView listView;
    private ImageView imgLeft;
    private ImageView imgRight;
    private View bottomBar;
    /**
     * Used only for the two bottom buttons; stays null when there are fewer than three children.
     */
    private ImageLoader resDownloader;
    private View rootView;
    private ItemAdapter itemAdapter;

    private int screenWidth;
    /**
     * itemCount is the number of list rows: dataCount − 2 when the buttons are shown, otherwise
     * dataCount. For example, 5 children give 3 rows, and children 3 and 4 become the buttons.
     */
    private int itemCount;
    private int dataCount;

    class ItemAdapter extends ResourceListAdapter {
        Context context;
        public ItemAdapter(TreeItem itemData,
                ImageLoader loader, ResourcePaths.ResourceType type, Context context) {
            super(itemData, loader, type);
            this.context = context;
            // Sets the page's shared inflater from the host activity; getView passes it to the row
            // builder.
            FV_1002_ListView.this.inflater = (LayoutInflater) FV_1002_ListView.this.hostActivity.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Uses itemCount rather than the item data, so the children shown as buttons are left
            // out of the list.
            return itemCount;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // New rows are built by the builder, while recycled rows are rebound. Both get the
            // current thumbnail, which may still be null.
            if (convertView == null) {
                convertView = resourceHelper.createItemView(context, FV_1002_ListView.this.fvCode,
                        FV_1002_ListView.this.inflater, position,
                        getThumbnail(position));
            } else {
                resourceHelper.bindItemView(convertView, this,
                        position, getThumbnail(position));
            }

            return convertView;
        }
    }

    /**
     * Button height comes from the normal image, or from the pressed image when there is no normal
     * image URL. When neither URL exists, the height becomes 0.
     */
    private void loadButtonImage(ImageView imgButton, TreeItem item) {
        int width;
        int height;
        Bitmap normalBmp = null;
        Bitmap pressedBmp = null;

        String res = resDownloader.getResourceUrl(item,
                ResourcePaths.ResourceType.res);

        if (res != null) {
            normalBmp = resDownloader.getBitmap(res);
            width = normalBmp.getWidth();
            height = normalBmp.getHeight();
        } else {
            width = height = 0;
        }

        String resSub = resDownloader.getResourceUrl(item,
                ResourcePaths.ResourceType.ressub);

        if (resSub != null) {
            pressedBmp = resDownloader.getBitmap(resSub);
            if (width == 0) {
                width = pressedBmp.getWidth();
            }

            if (height == 0) {
                height = pressedBmp.getHeight();
            }
        }

        LinearLayout.LayoutParams params =
                (LinearLayout.LayoutParams) imgButton.getLayoutParams();

        // Only the height is changed; the width stays as the layout sets it.
        if (params != null) {
            params.height = height;
        }

        imgButton.setImageDrawable(createStateDrawable(normalBmp,
                pressedBmp));
    }

    /**
     * Ignores single-image callbacks and rebuilds both buttons on every state change, using
     * whatever bitmaps the loader has so far.
     */
    private ImageLoader.LoadListener imageListener = new ImageLoader.LoadListener() {

        @Override
        public void onStateChanged(int state) {
            // With fewer than three children there are no buttons, and without resDownloader there
            // are no images.
            if (dataCount < 3 || resDownloader == null) {
                return;
            }

            TreeItem child;

            try {
                // The left button is child dataCount − 2 and the right is dataCount − 1. Each is
                // loaded separately, so a failure on one still updates the other.
                child = TreeItem.getOrLoad(pageItem.getChildCode(dataCount - 2));
                loadButtonImage(imgLeft, child);
            } catch (DaoException e) {
                Logger.timeTraceError(e);
            } catch (JSONException e) {
                Logger.timeTraceError(e);
            }

            try {
                child = TreeItem.getOrLoad(pageItem.getChildCode(dataCount - 1));
                loadButtonImage(imgRight, child);
            } catch (DaoException e) {
                Logger.timeTraceError(e);
            } catch (JSONException e) {
                Logger.timeTraceError(e);
            }
        }

        @Override
        public void onImageLoaded(int state, String resId, Bitmap btmp) {

        }
    };

    /**
     * Per-button target width is the screen width minus the bar's horizontal padding and both
     * buttons' side margins, halved, with height 0. For example, 1080 − 40 padding − 20 − 20
     * margins = 1000, giving 500.
     */
    private com.nostra13.universalimageloader.core.assist.ImageSize getButtonImageSize() {
        int totalWidth;

        totalWidth = screenWidth - bottomBar.getPaddingLeft()
                - bottomBar.getPaddingRight();

        LinearLayout.LayoutParams params =
                (LinearLayout.LayoutParams) imgLeft.getLayoutParams();

        int imgWidth;
        if (params != null) {
            totalWidth -= (params.leftMargin + params.rightMargin);
        }

        imgWidth = totalWidth;
        LinearLayout.LayoutParams rightParams = (LinearLayout.LayoutParams) imgRight.getLayoutParams();
        if (params != null) {
            imgWidth = totalWidth - rightParams.leftMargin - rightParams.rightMargin;
        }
        imgWidth /= 2;

        return new com.nostra13.universalimageloader.core.assist.ImageSize(imgWidth, 0);
    }

    /**
     * Each state is added only when its bitmap exists, so with no bitmaps the drawable has no
     * states. With both, each state set matches exactly one press state.
     */
    public Drawable createStateDrawable(Bitmap normalBmp, Bitmap pressedBmp) {
        StateListDrawable drawable = new StateListDrawable();

        if (normalBmp != null) {
            drawable.addState(new int[] { -android.R.attr.state_pressed },
                    new BitmapDrawable(normalBmp));
        }

        if (pressedBmp != null) {
            drawable.addState(new int[] { android.R.attr.state_pressed },
                    new BitmapDrawable(pressedBmp));
        }

        return drawable;
    }

    @Override
    protected void onBitmapLoaded(int state, String resId, Bitmap btmp) {
        // Only state 150 refreshes the rows.
        if (state == 150 && itemAdapter != null) {
            itemAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Activity hostActivity, Bundle data) {
        super.onCreate(hostActivity, data);

        rootView = inflater.inflate(
                R.layout.wincrm_acvt_cmmn_fv_1002_list_layout, null);

        titleBar = (TitleBarView) rootView.findViewById(R.id.title_bar);
        listView = (ListView) rootView.findViewById(R.id.list);
        bottomBar = rootView.findViewById(R.id.fv_1002_btm);

        imgLeft = (ImageView) rootView.findViewById(R.id.fv_1002_img1);
        imgLeft.setOnClickListener(this);
        imgRight = (ImageView) rootView.findViewById(R.id.fv_1002_img2);
        imgRight.setOnClickListener(this);

        screenWidth = ScreenUtils.getScreenWidth(this.hostActivity);
        // Reset to 0 so the list shows no rows until onViewReady counts the children.
        itemCount = 0;
    }

    @Override
    public void onLoadFinished() {
        dismissLoading();
        if (itemAdapter != null) {
            itemAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns null until the adapter exists.
     */
    public Bitmap getThumbnail(int position) {
        return itemAdapter != null ? itemAdapter.loadBitmap(position) : null;
    }

    @Override
    public View getContentView() {
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (resourceHelper != null) {
            resourceHelper.release();
        }
    }

    @Override
    protected void onViewReady() {
        TreeItem item;

        if (pageItem != null ) {
             dataCount = pageItem.getChildCount();
            
             if (dataCount >= 3 ){
                 itemCount = dataCount - 2;
                 
                 bottomBar.setVisibility(View.VISIBLE);

                 resDownloader = new ImageLoader(hostActivity);
                 resDownloader.setListener(imageListener);
                 
                 ArrayList<String> urls = new ArrayList<String>();
                 // Only the last two children's images are requested, both normal and pressed, and
                 // empty URLs are skipped.
                 for(int j = dataCount - 2;j < dataCount; j++) {
                     try {
                         item = TreeItem.getOrLoad(pageItem.getChildCode(j));
                     if (!TextUtils.isEmpty((item.getConfig().getResUrl()))) {
                         urls.add(item.getConfig().getResUrl());
                     }
                     if (!TextUtils.isEmpty((item.getConfig().getResSubUrl()))) {
                         urls.add(item.getConfig().getResSubUrl());
                     }
                     } catch (DaoException e) {
                         Logger.timeTraceError(e);
                     } catch (JSONException e) {
                         Logger.timeTraceError(e);
                     }
                 }

                 // Loads at the width computed from the bar layout; completion arrives through
                 // imageListener.
                 resDownloader.loadImages(urls, getButtonImageSize(), null);
                 
             } else {
                 itemCount = dataCount;
                 
                 bottomBar.setVisibility(View.GONE);
             }

            resourceHelper = new ResItemViewBuilder(pageItem, screenWidth);
            // The builder decides the thumbnail type, which is also passed to the host. Only
            // children below itemCount are preloaded, so the button children are not.
            ResourcePaths.ResourceType type = resourceHelper.getResourceType();
            hostActivity.setResourceType(type);
            if (resourceHelper.getResourceType() != ResourcePaths.ResourceType.notype) {
                ArrayList<String> srcs = new ArrayList<String>();

                if (type == ResourcePaths.ResourceType.res) {
                    for (int k = 0; k < itemCount; k++) {
                        try {
                            item = TreeItem.getOrLoad(pageItem.getChildCode(k));
                            srcs.add(item.getConfig().getResUrl());
                        } catch (DaoException e) {
                            Logger.timeTraceError(e);
                        } catch (JSONException e) {
                            Logger.timeTraceError(e);
                        }
                    }
                } else if (type == ResourcePaths.ResourceType.ressub) {
                    for (int k = 0; k < itemCount; k++) {
                        try {
                            item = TreeItem.getOrLoad(pageItem.getChildCode(k));
                            srcs.add(item.getConfig().getResSubUrl());
                        } catch (DaoException e) {
                            Logger.timeTraceError(e);
                        } catch (JSONException e) {
                            Logger.timeTraceError(e);
                        }
                    }
                }
                preloadUrls(srcs);
            }
            // The first call creates the adapter; later calls only refresh it.
            dismissLoading();
            if (itemAdapter != null) {
                itemAdapter.notifyDataSetChanged();
            } else {
                itemAdapter = new ItemAdapter(pageItem,
                        getImageLoader(), type, hostActivity);
                
                listView.setAdapter(itemAdapter);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id=v.getId();
        
        TreeItem item;
        
        // Both buttons ignore clicks when there are fewer than three children. img1 runs child
        // dataCount − 2 and img2 runs dataCount − 1, matching their images.
        if (id==R.id.fv_1002_img1){
            if (dataCount<3) 
                return;
            
            try {
                item = TreeItem.getOrLoad(pageItem.getChildCode(dataCount-2));
                NaviEngine naviEngine = new NaviEngine(null, item, hostActivity);
                naviEngine.doAction();
            } catch (DaoException e) {
                Logger.timeTraceError(e);
            } catch (JSONException e) {
                Logger.timeTraceError(e);
            }
        }else if(id==R.id.fv_1002_img2) {
            if (dataCount<3) 
                return;
            
            try {
                item = TreeItem.getOrLoad(pageItem.getChildCode(dataCount-1));
                NaviEngine naviEngine = new NaviEngine(null, item, hostActivity);
                naviEngine.doAction();
            } catch (DaoException e) {
                Logger.timeTraceError(e);
            } catch (JSONException e) {
                Logger.timeTraceError(e);
            }
        }
    }

}
