/*
 * Shows one member's details, lets the user edit the member's remark and tag list, and opens
 * follow-up screens for liked products and return visits. The member arrives either as a
 * serialized CustomerInfo2 extra or only as an id; in the id case the customer list is requested,
 * and reloadCustomer fills the screen after ProtocolDataManager reports event 135. Remark edits
 * and tag edits both go through requestAssignCustomers, and the tagsChanged flag records which
 * kind was sent last so the event 137 reply can update CartCache and the views to match. onDestroy
 * unregisters the data listener, releases the image loader and drops queued Handler callbacks.
 */
package net.zenvotro.wincrm.frame.membermgr.ba.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.common.BaseWinstatActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.datamodle.CartCache;
import net.zenvotro.component.protocol.datamodle.CustomerInfo2;
import net.zenvotro.component.protocol.datamodle.ProtocolDataManager;
import net.zenvotro.component.resmgr.image.ImageLoader;
import net.zenvotro.component.widget.RoundImageView;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.task.ForegroundTask;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.membermgr.ba.view.TagSelectPopup;

/**
 *
 * Member details.
 *
 */
public class FC_BA_2500Activity extends BaseWinstatActivity implements
       OnClickListener{


    private final static String TAG = FC_BA_2500Activity.class.getSimpleName();

    private TitleBarView titleBar;
    private RoundImageView avatarImage;
    private GridView tagsGrid;

    private TagAdapter tagAdapter;
    private LayoutInflater layoutInflater;
    private TextView sexText;
    private TextView nameText;
    private TextView pointsText;
    private TextView cardNoText;
    private TextView joinTimeText;
    private TextView birthdayText;
    private TextView phoneText;
    private TextView storeFrequencyText;
    private TextView buyCapacityText;
    private TextView lbProductText;
    private TextView likesText;
    private EditText remarkEdit;

    private ProtocolDataManager customerManager;
    /**
     * Tags shown in the grid. TagAdapter reads this field on every call, so when initData or
     * reloadCustomer replaces the reference, the next notifyDataSetChanged picks up the new list.
     */
    private List<String> tags;
    private TagSelectPopup tagEditView;
    /**
     * Tags submitted from the popup that are waiting for the server reply; they are copied into
     * tags only when that reply succeeds.
     */
    private List<String> pendingTags;

    private CustomerInfo2 customer;
    private String customerId;
    /**
     * Set to true after a tag edit is sent and to false after a remark-only edit, so the shared
     * event 137 handler knows which request it is answering.
     */
    private boolean tagsChanged = false;
    /**
     * Created on the main thread, so runnables posted to it run there; onDestroy removes anything
     * still queued.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wincrm_acvt_mmbr_ba_fc_2500_layout);
        initViews();
        initData();
        setListeners();
        showCustomer();
        setPageId("FC_BA_2500");
        updateStatAccount();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops ProtocolDataManager from calling back into a destroyed screen.
        if (customerListener != null) {
            customerManager.removeListener(customerListener);
        }
        if (avatarLoader != null) {
            avatarLoader.release();
        }
        // Recycles the avatar bitmap held by the view after the loader that supplied it has been
        // released.
        Drawable d = avatarImage.getDrawable();
        if (d != null && (d instanceof BitmapDrawable)) {
            Bitmap bm = ((BitmapDrawable) d).getBitmap();
            if (bm != null && !bm.isRecycled()) bm.recycle();
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Holds the activity weakly so a reload still queued in the Handler does not keep a finished
     * activity alive; if the activity has been collected, run does nothing.
     */
    static class ReloadRunnable implements Runnable {
        private WeakReference<FC_BA_2500Activity> activityRef;

        public ReloadRunnable(FC_BA_2500Activity activity) {
            activityRef = new WeakReference<FC_BA_2500Activity>(activity);
        }

        @Override
        public void run() {
            FC_BA_2500Activity activity = activityRef.get();
            if (activity != null) {
                activity.reloadCustomer();
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        default:
            break;
        // Only the liked-products view registers this listener, and it does so in showCustomer; a
        // click opens the product screen with the current customerId.
        case R.id.member_lbproduct:
            Intent intent = new Intent(this, FC_BA_2503Activity.class);
            intent.putExtra("customerid", customerId);
            NaviEngine.doJumpForward(this, intent);
            break;
        }
    }

    private void initViews(){
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        avatarImage =(RoundImageView) findViewById(R.id.member_avator);
        sexText = (TextView) findViewById(R.id.member_sex);
        nameText = (TextView) findViewById(R.id.member_name);
        pointsText = (TextView) findViewById(R.id.member_points);
        remarkEdit = (EditText) findViewById(R.id.member_remark_edt);
        cardNoText = (TextView) findViewById(R.id.member_card_no);
        joinTimeText = (TextView) findViewById(R.id.member_join_time);
        birthdayText = (TextView) findViewById(R.id.member_birthday);
        phoneText = (TextView) findViewById(R.id.member_phone);
        storeFrequencyText = (TextView) findViewById(R.id.member_store_frequency);
        buyCapacityText = (TextView) findViewById(R.id.member_buycapacity);
        lbProductText = (TextView) findViewById(R.id.member_lbproduct);
        likesText = (TextView) findViewById(R.id.member_Talikes);
        tagsGrid = (GridView) findViewById(R.id.member_defined_tags);
    };

    private ImageLoader avatarLoader;
    private void initData(){
        customerManager = ProtocolDataManager.getInstance();
        layoutInflater = getLayoutInflater();
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // With a full CustomerInfo2 extra, the id is taken from it. Otherwise only the contact_id
        // string is known, and the list request is made so reloadCustomer can later find the
        // customer by that id. With no extras, both stay null and showCustomer draws nothing.
        if (bundle != null) {
            customer = (CustomerInfo2) bundle.get("customer");
            if (customer == null) {
                customerId = bundle.getString("contact_id");
                customerManager.requestCustomerList();
            } else {
                customerId = customer.getCustomerId();
            }
        }
        avatarLoader = new ImageLoader(this);
        remarkEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        tags = new ArrayList<String>();
        tagAdapter = new TagAdapter();
        tagsGrid.setAdapter(tagAdapter);
        // The cached tag list, when there is one, replaces the empty list; the adapter already set
        // on the grid picks it up because it reads the field on each call.
        if((CartCache.getInstance().getTags(customerId)!=null)){
            tags = CartCache.getInstance().getTags(customerId);
        }
        // The popup gets the current tags reference; later replacements of the field are passed to
        // it through updateSelectedTags.
        tagEditView = new TagSelectPopup(this, tags);

        titleBar.setTitle(getString(R.string.mmbr_loreal_ba_fc2500_title));
    }

    private void setListeners(){
        customerManager.addListener(customerListener);

        remarkEdit.setOnEditorActionListener(editorActionListener);

        titleBar.setBackListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NaviEngine.doJumpBack(FC_BA_2500Activity.this);

            }
        });
        titleBar.setRightBtnVisiable(View.VISIBLE);
        titleBar.setRightBtnTitle(getString(R.string.mmbr_loreal_ba_fc2501_title));
        // Opens the return-visit screen and passes the customer object as it stands now,
        // serialized into the extras.
        titleBar.setRightBtnListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("customer", customer);

                Intent intent = new Intent(FC_BA_2500Activity.this, FC_BA_2501Activity.class);
                intent.putExtras(bundle);
                NaviEngine.doJumpForward(FC_BA_2500Activity.this, intent);
            }
        });

        tagEditView.bindCallback(new TagSelectPopup.TagsCallback() {
            @Override
            public void onResult(boolean changed, List<String> tags) {
                // A request is sent only when the selection changed, a customer is loaded and at
                // least one tag remains. The current remark goes with it, trimmed and stripped of
                // every space, so " a b " becomes "ab".
                if (changed && customer != null && tags.size() > 0) {
                    customerManager.requestAssignCustomers(customer.getCustomerId(), remarkEdit.getText().toString().trim().replace(" ", ""), tags);
                    pendingTags = tags;
                    tagsChanged = true;
                }
            }
        });

        tagsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The grid has one extra cell after the tags: with 3 tags, positions 0 to 2 are
                // tags and position 3 is the add cell that opens the popup.
                if(position==tags.size()){
                    tagEditView.show();
                }
            }
        });
        avatarLoader.setListener(avatarLoadListener);
    }

    /**
     * Does nothing until customer is set. Empty fields show " --- " for sex, name and points and
     * the no-data string for the rest; join time always shows the no-data string. The remark is
     * read from CartCache, not from the customer object.
     */
    private void showCustomer(){
        if(customer!=null){
            ArrayList<String> list=new ArrayList<String>();
            list.add(customer.getAvatar());
            avatarLoader.loadImages(list, (com.nostra13.universalimageloader.core.assist.ImageSize)null, (DisplayImageOptions)null);
            sexText.setText(!TextUtils.isEmpty(customer.getGender()) ? customer.getGender() : " --- ");
            nameText.setText(!TextUtils.isEmpty(customer.getName())?customer.getName():" --- ");
            pointsText.setText(!TextUtils.isEmpty(customer.getPoints())?customer.getPoints() :" --- ");
            remarkEdit.setText(CartCache.getInstance().getRemark(customer.getCustomerId())!=null?CartCache.getInstance().getRemark(customer.getCustomerId()):"");
            cardNoText.setText(!TextUtils.isEmpty(customer.getCardNo())?customer.getCardNo():getString(R.string.mmbr_loreal_ba_nodatas));
            joinTimeText.setText(getString(R.string.mmbr_loreal_ba_nodatas));
            birthdayText.setText(!TextUtils.isEmpty(customer.getBirthday())?customer.getBirthday():getString(R.string.mmbr_loreal_ba_nodatas));
            phoneText.setText(!TextUtils.isEmpty(customer.getMobile())?customer.getMobile():getString(R.string.mmbr_loreal_ba_nodatas));
            storeFrequencyText.setText(!TextUtils.isEmpty(customer.getStoreFrequency())?customer.getStoreFrequency():getString(R.string.mmbr_loreal_ba_nodatas));
            buyCapacityText.setText(!TextUtils.isEmpty(customer.getAveragePrice())?customer.getAveragePrice():getString(R.string.mmbr_loreal_ba_nodatas));
            lbProductText.setOnClickListener(this);
            if (customer.getLikedProducts() != null && customer.getLikedProducts().size() > 0){
                StringBuilder builder = new StringBuilder();
                // Each product is followed by " 、", so ["A", "B"] gives "A 、B 、".
                for (String item : customer.getLikedProducts())
                    builder.append(item + " 、");
                likesText.setText(builder.toString());
            }else{
                likesText.setText(getString(R.string.mmbr_loreal_ba_nodatas));
            }
            if (tags!= null){
                tagAdapter.notifyDataSetChanged();
            }
        }
    }

    ImageLoader.LoadListener avatarLoadListener = new ImageLoader.LoadListener() {
            @Override
            public void onStateChanged(int state) {
                // Every state change posts to the foreground thread, where the bitmap cached under
                // the customer's avatar URL is set on the view; onImageLoaded does nothing.
                new ForegroundTask(){

                    @Override
                    public void onForeground() {
                        avatarImage.setImageBitmap(avatarLoader.getBitmap(customer.getAvatar()));
                    }
                }.start();
            }

            @Override
            public void onImageLoaded(int loadState, String url, Bitmap image) {

            }
        };

    ProtocolDataManager.DataListener customerListener = new ProtocolDataManager.DataListener() {
        @Override
        public void onDataChanged(int type, Object data) {
            switch (type) {
                // Instead of reloading inside this callback, the reload is deferred 100 ms through
                // the Handler using a weakly held runnable.
                case 135:
                    if (data != null) {
                        ReloadRunnable reloadRunnable = new ReloadRunnable(FC_BA_2500Activity.this);
                        handler.postDelayed(reloadRunnable, 100L);
                    }
                    break;
                case 137:
                    // On success with a pending tag edit, CartCache receives the new tags and the
                    // remark, the visible list is refilled in place, and the grid refreshes on the
                    // foreground thread.
                    if (((ResponseParser) data).error == 0) {
                        showToast(getString(R.string.mmbr_loreal_ba_oper_alert_sucess));
                        if (tagsChanged) {
                            if (pendingTags != null) {
                                CartCache.getInstance().putTags(customer.getCustomerId(), pendingTags);
                                CartCache.getInstance().putRemark(customer.getCustomerId(),
                                        remarkEdit.getText().toString().trim().replace(" ", ""));
                                tags.clear();
                                tags.addAll(pendingTags);
                                new ForegroundTask() {
                                    @Override
                                    public void onForeground() {
                                        if (tagsChanged) {
                                            tagAdapter.notifyDataSetChanged();
                                        }
                                    }
                                }.start();
                            }
                            break;
                        }
                        // Reached only when the successful request was a remark-only edit, so only
                        // the remark is cached.
                        CartCache.getInstance().putRemark(customer.getCustomerId(),
                                remarkEdit.getText().toString().trim().replace(" ", ""));
                        break;
                    }
                    // Request failed: restore the previous remark and tag selection
                    new ForegroundTask() {
                        @Override
                        public void onForeground() {
                            // After a failed remark edit, the field reverts to the customer's
                            // stored remark. After a failed tag edit, the remark is kept and only
                            // the popup selection is reset to the current tags.
                            if (!tagsChanged) {
                                remarkEdit.setText(customer.getRemark() != null ? customer.getRemark() : "");
                            }
                            tagEditView.updateSelectedTags(tags);
                        }
                    }.start();
                    showToast(getString(R.string.mmbr_loreal_ba_oper_alert_fail));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Looks the customer up again by customerId, reloads its tags (an empty list if none are
     * cached), syncs the popup and redraws. Any exception, for example a null result from
     * findCustomerById, is logged and the views are left as they were.
     */
    private void reloadCustomer() {
        try {
            customer = CartCache.getInstance().findCustomerById(customerId);
            tags = CartCache.getInstance().getTags(customer.getCustomerId());
            if (tags == null) {
                tags = new ArrayList<String>();
            }
            tagEditView.updateSelectedTags(tags);
            showCustomer();
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG,e.getMessage());
        }
    }

    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Done hides the keyboard and sends the remark together with the tags already in
            // CartCache, marking the pending request as remark-only.
            if(actionId==EditorInfo.IME_ACTION_DONE){
                InputMethodManager keyboard = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.hideSoftInputFromWindow(v.getWindowToken(), 0);
                if (customer != null && remarkEdit.getText() != null){
                    customerManager.requestAssignCustomers(customer.getCustomerId(), remarkEdit.getText().toString().trim().replace(" ", ""), CartCache.getInstance().getTags(customer.getCustomerId()));
                    tagsChanged = false;
                }
                return true;
            }
            return false;
        }
    };

    class TagAdapter extends BaseAdapter {
        public String getTagAt(int position) {
            return tags.get(position);
        }

        @Override
        public int getCount() {
            // One more than the tag count, to make room for the trailing add cell.
            return tags.size()+1;
        }

        @Override
        public Object getItem(int position) {
            return getTagAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TagViewHolder holder = null;
            // Inflates a cell only when there is no recycled view and reuses the holder stored in
            // the view's tag otherwise.
            if (convertView == null) {
                holder = new TagViewHolder();
                convertView = layoutInflater.inflate(R.layout.wincrm_item_mmbr_ba_fc2500_tag_layout, null);
                holder.tagText=(TextView) convertView.findViewById(R.id.tag_content);
                convertView.setTag(holder);
            } else {
                holder = (TagViewHolder) convertView.getTag();
            }
            // The last position shows "+" instead of a tag.
            if(position==tags.size()){
                holder.tagText.setText("+");
            }else{
                holder.tagText.setText(tags.get(position)!=null?tags.get(position):"");
            }
            return convertView;
        }

        class TagViewHolder {
            TextView tagText;
        }
    }
}
