/*
 * Lets the user pick one coupon from the list passed in the intent, or type a code, and returns
 * the choice to the caller. mPosition (a list index, or -1 for none) and mChecked hold the
 * selection and are shared by the radio listener, the text watcher and the click listener.
 * refreshCoupons rebuilds every radio button from that state after each change. The result holds
 * the position, the checked flag and the code, plus the coupon parcel when one is checked.
 */
package net.zenvotro.wincrm.frame.mall.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.datamodle.Coupon;
import net.zenvotro.component.widget.NewRadioGroup;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.mall.MallBaseActivity;

public class MallCouponsActivity extends MallBaseActivity {
    private NewRadioGroup mCouponGroup;

    private TitleBarView mTitleBarView;

    private List<Coupon> mCoupons;

    private boolean mChecked = false;

    private int mPosition;

    private TextView mUseCode;

    private EditText mCodeEditText;

    private Activity mActivity;

    private String mCode;

    // clicking the already checked coupon clears the selection
    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Only the checked button has this listener, set in refreshCoupons. setText("") also
            // fires the TextWatcher, which resets and rebuilds too, so the rebuild runs twice.
            if (mChecked) {
                mCodeEditText.setText("");
                mPosition = -1;
                mChecked = false;
                refreshCoupons();
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wincrm_acvt_mall_coupons_layout);
        mActivity = this;

        Intent intent = getIntent();
        if (intent != null) {
            // With no extras the screen starts with nothing checked and position -1.
            mChecked = intent.getBooleanExtra("mall_coupon_checked", false);
            mPosition = intent.getIntExtra("mall_coupon_position", -1);
        }
        // This list may be null. refreshCoupons guards against that, and initViews reads its size
        // only when mPosition is at least 0.
        mCoupons = getIntent().getParcelableArrayListExtra("mall_coupon");

        initViews();
        refreshCoupons();

        setPageInfoWithExtra("FC_ORDER_COUPONLIST", null, null,
                getString(R.string.mall_compon_ok));
    }

    private void initViews() {

        mTitleBarView = (TitleBarView)findViewById(R.id.title_bar);
        mCouponGroup = (NewRadioGroup)findViewById(R.id.coupons_rg);
        mCouponGroup.setOnCheckedChangeListener(checkListener);
        mCodeEditText = (EditText)findViewById(R.id.coupon_code);
        if (mPosition >= 0 && mPosition < mCoupons.size()) {
            // Filled in before the TextWatcher is added, so setting the preselected code does not
            // wipe the selection.
            mCodeEditText.setText(mCoupons.get(mPosition).getCouponCode().toString().trim());
        }
        mUseCode = (TextView)findViewById(R.id.use_coupon_code);
        mUseCode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                mCode = mCodeEditText.getText().toString().trim();
                // An empty code does nothing. The coupon parcel is sent only when a coupon is
                // checked, which keeps mPosition a valid index there.
                if (!TextUtils.isEmpty(mCode)) {
                    Intent intent = new Intent();
                    intent.putExtra("mall_coupon_position", mPosition);
                    intent.putExtra("mall_coupon_checked", mChecked);
                    intent.putExtra("mall_coupon_code", mCode);
                    if (mChecked) {
                        intent.putExtra("mall_coupon", mCoupons.get(mPosition));
                    }
                    setResult(RESULT_OK, intent);
                    NaviEngine.doJumpBack(mActivity);
                }

            }
        });

        // typing a code by hand drops the selected coupon
        mCodeEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on any edit, including the setText calls in checkListener, which restore
                // mPosition and mChecked right after this runs.
                mPosition = -1;
                mChecked = false;
                refreshCoupons();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });
        initTitleBar();
    }

    private void initTitleBar() {
        mTitleBarView.setTitle(getString(R.string.mall_compon_ok));
        mTitleBarView.setBackListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NaviEngine.doJumpBack(mActivity);
            }
        });
    }

    private void refreshCoupons() {
        // Rebuilds all rows from mCoupons and mPosition instead of patching the checked state.
        mCouponGroup.removeAllViews();
        if (mCoupons != null) {
            for (int i = 0; i < mCoupons.size(); i++) {

                View couponView = inflater.inflate(R.layout.wincrm_item_coupons_radio_layout, null);
                couponView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                RadioButton rb = (RadioButton)couponView.findViewById(R.id.coupons_rb);
                rb.setText(mCoupons.get(i).getName());
                // The button id is the list index, so checkListener can use checkedId directly as
                // an mCoupons index.
                rb.setId(i);
                if (i == mPosition) {
                    rb.setChecked(true);
                    rb.setOnClickListener(mClickListener);
                }

                mCouponGroup.addView(couponView);
            }

        }
    }

    private NewRadioGroup.OnCheckedChangeListener checkListener =
            new NewRadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(NewRadioGroup group, int checkedId) {
                    // Re-checking the current coupon is ignored. Picking index 2 from -1 sets the
                    // code text; the watcher then resets to -1, and the next lines set mPosition 2
                    // and mChecked true before the rebuild.
                    if (checkedId != mPosition) {
                        mCodeEditText.setText(mCoupons.get(checkedId).getCouponCode().toString()
                                .trim());
                        mPosition = checkedId;
                        mChecked = true;
                        refreshCoupons();
                    }

                }

            };

}
