/*
 * Shows the current resource's child actions as a tappable menu, then carries out the chosen one
 * according to its exec type and the caller's source type. onCreate reads the key and source type
 * from the intent's "bundledata" bundle and jumps back if either is missing or the type is neither
 * 393 nor 398. onContentReady applies colors from the resource config and installs MenuAdapter,
 * which loads each child TreeItem by its code and draws its name and a pressed/normal icon.
 * onItemClick routes the choice to a tree-code jump, contact intents, a NaviJumpManager result or
 * a NaviEngine action, then finishes unless the tapped item fails to load. onDestroy clears the
 * NaviJumpManager callback.
 */
package net.zenvotro.wincrm.frame.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import net.zenvotro.component.common.NaviJumpManager;
import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.libadapter.wincontact.ContactEntry;
import net.zenvotro.component.libadapter.wincontact.ContactInfo;
import net.zenvotro.component.libadapter.wincontact.ContactType;
import net.zenvotro.component.libadapter.wincontact.WinContactHelper;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.naviengine.NaviTreecodeJump;
import net.zenvotro.component.resmgr.image.ResourcePaths;
import net.zenvotro.component.resmgr.store.ContentDao.DaoException;
import net.zenvotro.component.resmgr.tree.MenuItem2;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.wincrm.R;

import org.json.JSONException;

public class FC_9003Menu extends ResourceDownloaderBaseActivity implements
        AdapterView.OnItemClickListener {
    private static final String TAG = FC_9003Menu.class.getSimpleName();
    private ListView listView;
    private String itemKey;
    private int fromType;
    private MenuAdapter menuAdapter;
    /**
     * Read only when a row is first inflated. It is set in onContentReady before the adapter is
     * created, so no row ever gets this transparent default.
     */
    private int textColor = Color.TRANSPARENT;

    /**
     * Holds a row's icon and label views in the row's tag, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        public ImageView imageView;
        public TextView textView;
    }

    /**
     * StateListDrawable uses the first state set that matches. Pressed is added first, and the
     * second entry matches every non-pressed state.
     */
    private Drawable createStateDrawable(Drawable drawableNormal,
            Drawable drawablePressed) {
        StateListDrawable drawable = new StateListDrawable();

        drawable.addState(new int[] { android.R.attr.state_pressed }, drawablePressed);
        drawable.addState(new int[] { -android.R.attr.state_pressed }, drawableNormal);

        return drawable;
    }

    @Override
    public void onSuccess() {
    }

    /**
     * Redraws the rows when the download state changes, so icons that arrive later appear. Before
     * onContentReady the adapter is null and nothing happens.
     */
    @Override
    protected void onStateChanged(int state) {
        if (menuAdapter != null) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onContentReady() {
        dismissLoading();

        // Defaults come from app resources, and each non-empty config value overrides its default.
        // If a color string fails to parse, the exception is logged and later values are skipped.
        // For example, if the title color is "xyz", the text stays black and the divider keeps its
        // default even when its own config value is valid.
        textColor = Color.BLACK;
        int listBackColor = getResources().getColor(R.color.fc_9003_list_bg);
        int listDividerColor = getResources().getColor(
                R.color.fc_9003_list_divider);

        try {
            String backColor = currentResource.getConfig().getBackgroundColor();
            listBackColor = (TextUtils.isEmpty(backColor)) ? listBackColor : Color
                    .parseColor(backColor);

            String txtColor = currentResource.getConfig().getTitleColor();
            if (!TextUtils.isEmpty(txtColor)) {
                textColor = Color.parseColor(txtColor);
            }

            String divColor = currentResource.getConfig().getBnameRgb();
            if (!TextUtils.isEmpty(divColor)) {
                listDividerColor = Color.parseColor(divColor);
            }
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        // The list is styled before the child check, so it is styled even when the screen then
        // jumps back.
        listView.setBackgroundColor(listBackColor);
        Drawable divider = new ColorDrawable(listDividerColor);
        listView.setDivider(divider);
        listView.setDividerHeight(1);

        // With no children there is nothing to choose, so the screen jumps back without an
        // adapter. Otherwise the resource images are requested with no explicit size or display
        // options.
        if (currentResource == null || currentResource.getChildCount() == 0) {
            NaviEngine.doJumpBack(FC_9003Menu.this);
            return;
        } else {
            getMainRenderer().loadResourceImage(currentResource, (com.nostra13.universalimageloader.core.assist.ImageSize) null, (DisplayImageOptions) null);
        }

        // The adapter is created last, so getCount only runs once currentResource is known to have
        // children.
        menuAdapter = new MenuAdapter();
        listView.setAdapter(menuAdapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wincrm_acvt_cmmn_fc_9003_layout);
        listView = (ListView) findViewById(R.id.acvt_fc_9003_listview);
        listView.setOnItemClickListener(this);

        // Each failed check jumps back and returns, leaving the rest of the intent unread.
        Bundle bundle = getIntent().getBundleExtra("bundledata");
        if (bundle == null) {
            NaviEngine.doJumpBack(this);
            return;
        }

        itemKey = bundle.getString("intent_key_key");
        if (TextUtils.isEmpty(itemKey)) {
            NaviEngine.doJumpBack(this);
            return;
        }

        // A missing type defaults to -1, which then fails the check below.
        fromType = bundle.getInt("intent_key_key_type", -1);
        if (fromType != 393 && fromType != 398) {
            NaviEngine.doJumpBack(this);
            return;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the callback held by the shared NaviJumpManager instance when this screen is
        // destroyed.
        NaviJumpManager.getInstance().clearCallback();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions map directly to child codes because the adapter lists the children in the same
        // order. If the tapped item cannot be loaded, the error is logged and the menu stays open.
        String action = currentResource.getChildCode(position);
        TreeItem targetItem;
        try {
            targetItem = TreeItem.getOrLoad(action);
        } catch (DaoException e) {
            Logger.timeTraceError(e);
            return;
        } catch (JSONException e) {
            Logger.timeTraceError(e);
            return;
        }

        // Only execute-type actions are routed by exec type. Every other type goes to the
        // NaviEngine branch at the end.
        if (targetItem.getAction().getType() == MenuItem2.ItemType.execute) {
            MenuItem2.ExecType type = targetItem.getAction().getExecType();
            switch (type) {
            case open:
                // For "open", source type 393 jumps by tree code to itemKey and finishes that
                // screen. Type 398 reports "open" back through NaviJumpManager instead.
                if (fromType == 393) {
                    NaviTreecodeJump naviTreecodeJump = new NaviTreecodeJump(
                            this);
                    naviTreecodeJump.doJumpAndFinish(this, itemKey);

                } else {
                    performItemAction(type);
                }
                break;

            case dial:
            case sendMessage:
            case saveContact:
                // Contact actions run only for source type 393 and only when the tapped item's fc
                // is "FC_CONTACT". Any other combination does nothing, but the menu still closes.
                if (fromType == 393 && "FC_CONTACT".equals(targetItem.getFc())) {
                    handleContactAction(type);
                }
                break;

            // save, delete and deleteFile are reported only for source type 398; saveCalendar is
            // reported only for 393.
            case save:
            case delete:
                if (fromType == 398) {
                    performItemAction(type);
                }
                break;

            case saveCalendar:
                if (fromType == 393) {
                    NaviJumpManager.getInstance().onJumpResult(itemKey, type);
                }
                break;

            case deleteFile:
                if (fromType == 398) {
                    performItemAction(type);
                }
                break;

            // Runs NaviEngine on the item loaded from itemKey, not on the tapped child. Load
            // errors are only logged.
            default:
                try {
                    NaviEngine naviEngine = new NaviEngine (null, TreeItem
                            .getOrLoad(itemKey), FC_9003Menu.this);
                    naviEngine.doAction();
                } catch (JSONException e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                } catch (DaoException e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                }
                break;
            }
        } else {
            try {
                NaviEngine naviEngine = new NaviEngine (null, TreeItem
                        .getOrLoad(itemKey), FC_9003Menu.this);
                naviEngine.doAction();
            } catch (JSONException e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            } catch (DaoException e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            }
        }

        // The menu closes after every choice that got past loading, including choices that did
        // nothing for the current source type.
        finish();
    }

    /**
     * Passes the key and exec type back through NaviJumpManager to the registered callback, which
     * acts on them.
     */
    private void performItemAction(MenuItem2.ExecType type) {
        NaviJumpManager.getInstance().onJumpResult(itemKey, type);
    }

    /**
     * The phone number and name come from the item under itemKey, not from the tapped menu entry.
     * If that item fails to load, the error is logged and no action is taken.
     */
    private void handleContactAction(MenuItem2.ExecType type) {
        TreeItem orLoad = null;
        try {
            orLoad = TreeItem.getOrLoad(itemKey);
        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
            return;
        } catch (DaoException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
            return;
        }

        String phoneNumber = orLoad.getConfig().getPhone();
        Uri uri = null;
        switch (type) {
        case dial:
            // ACTION_CALL places the call directly instead of opening the dialer, and Android
            // requires the CALL_PHONE permission for it.
            uri = Uri.parse("tel:" + phoneNumber);
            NaviEngine.doJumpForward(this, new Intent(Intent.ACTION_CALL, uri));
            break;
        case sendMessage:
            // The smsto: scheme opens a message composer addressed to the number.
            uri = Uri.parse("smsto:" + phoneNumber);
            NaviEngine.doJumpForward(this, new Intent(Intent.ACTION_SENDTO, uri));
            break;

        case saveContact:
            // Saves a contact with the configured name and one phone entry of the mobile type.
            ContactInfo contactInfo = new ContactInfo();
            contactInfo.setName(orLoad.getConfig().getName());
            ContactEntry entry = new ContactEntry();
            entry.setType(ContactType.PHONE);
            entry.setIndex(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            entry.setValue(phoneNumber);
            contactInfo.addEntry(entry);

            WinContactHelper.saveContact(this, contactInfo);
            break;

        default:
            break;
        }
    }

    /**
     * Mirrors currentResource's children in order, loading each child's TreeItem when its row is
     * drawn.
     */
    class MenuAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return currentResource.getChildCount();
        }

        @Override
        public Object getItem(int position) {
            return getTreeItem(position);
        }

        /**
         * Returns null when the item cannot be loaded. getView then skips binding, so a recycled
         * row keeps whatever it showed before.
         */
        public TreeItem getTreeItem(int position) {
            String action = currentResource.getChildCode(position);
            try {
                return TreeItem.getOrLoad(action);
            } catch (DaoException e) {
                Logger.timeTraceError(e);
            } catch (JSONException e) {
                Logger.timeTraceError(e);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;

            // Text color is set only when a row is inflated, since it does not change after
            // onContentReady.
            if (convertView == null) {
                convertView = layoutInflater.inflate(
                        R.layout.wincrm_item_cmmn_fc_9003, null);
                viewHolder = new ViewHolder();

                viewHolder.imageView = (ImageView) convertView
                        .findViewById(R.id.item_fc_9003_imageview);
                viewHolder.textView = (TextView) convertView
                        .findViewById(R.id.item_fc_9003_textview);
                viewHolder.textView.setTextColor(textColor);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            TreeItem treeItem = getTreeItem(position);
            if (treeItem != null) {
                viewHolder.textView.setText(treeItem.getAction()
                        .getName());

                BitmapDrawable drawableNormal = null;
                Bitmap bitmapNormal = getActionBitmap(treeItem,
                        ResourcePaths.ResourceType.action_normal);

                if (bitmapNormal != null) {
                    // Tags the bitmap as high density (240 dpi) so BitmapDrawable scales it to the
                    // screen. On a 480 dpi display, for example, it is drawn at twice its pixel
                    // size.
                    bitmapNormal.setDensity(DisplayMetrics.DENSITY_HIGH);
                    drawableNormal = new BitmapDrawable(getResources(),
                            bitmapNormal);
                }

                BitmapDrawable drawablePressed = null;
                Bitmap bitmapPressed = getActionBitmap(treeItem,
                        ResourcePaths.ResourceType.action_pressed);
                if (bitmapPressed != null) {
                    bitmapPressed.setDensity(DisplayMetrics.DENSITY_HIGH);
                    drawablePressed = new BitmapDrawable(getResources(),
                            bitmapPressed);
                }

                // The icon is shown only when both state images exist and is hidden otherwise.
                // Visibility is set both ways because rows are recycled.
                if (drawableNormal == null || drawablePressed == null) {
                    viewHolder.imageView.setVisibility(View.GONE);
                } else {
                    Drawable stateDrawable = createStateDrawable(
                            drawableNormal, drawablePressed);
                    viewHolder.imageView.setImageDrawable(stateDrawable);
                    viewHolder.imageView.setVisibility(View.VISIBLE);
                }
            }

            return convertView;
        }
    }
}
