/*
 * Shows the current customer's round avatar and display name in an inflated header, and opens
 * member pages on tap. refreshUserInfo resets the default avatar, then either sets the name and
 * starts loading the avatar or shows the not-logged-in text. The loaded bitmap comes back through
 * onHeadBitmapLoaded and is cropped to a circle. Both tap targets use loginLabel as the request
 * code, so a successful result with that code refreshes the header.
 */
package net.zenvotro.wincrm.frame.membermgr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.ComponentConstants;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.winbase.util.BitmapUtils;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.membermgr.activity.FC_2206_MemberInfo_Show;

/**
 * Shows the user's round avatar and display name; tapping it opens the
 * profile, or the login page when nobody is logged in.
 */
public class UserAvatarView extends UserAvatarViewBase implements View.OnClickListener {
    private ImageView headImage;
    private TextView nicknameText;
    private View headView;

    @Override
    public View getView() {
        return headView;
    }

    @Override
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that are not RESULT_OK are ignored, so a cancelled login leaves the header
        // unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == ComponentConstants.loginLabel) {
            refreshUserInfo();
        }
    }

    @Override
    protected void onHeadBitmapLoaded(Bitmap bitmap) {
        if (bitmap != null) {
            headImage.setImageBitmap(BitmapUtils.toCircle(bitmap));
        }
    }

    @Override
    public void refreshUserInfo() {
        // The default avatar is set first so a previous user's picture does not stay when nobody
        // is logged in or no avatar URL exists.
        headImage.setImageResource(getDefaultAvatarRes());
        UserManager userManager = UserManager.getInstance(activity);
        CustomerInfo info = userManager.getCurrentUser();
        if (info != null) {
            nicknameText.setText(getDisplayName(info));
            loadAvatar(info);
        } else {
            nicknameText.setText(R.string.mmbr_unlogin);
        }

    }

    public UserAvatarView(Activity activity) {
        super(activity);
        // The constructor only binds views. A caller must call refreshUserInfo to fill them,
        // although the base class will also do so when a user-info-changed message arrives.
        headView = LayoutInflater.from(activity).inflate(R.layout.wincrm_acvt_mmbr_headpic_layout, null);
        headView.findViewById(R.id.profile_layout).setOnClickListener(this);
        headImage = (ImageView)headView.findViewById(R.id.headImg);
        nicknameText = (TextView)headView.findViewById(R.id.nickname);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.profile_layout) {
            Intent intent;
            // The login check is passed true on the EDP or consumer channel. A logged-in user goes
            // to the member info page; anyone else goes to login.
            if (UserManager.getInstance(activity).isLoggedIn(ChannelChecks.isEdpChannel() || ChannelChecks.isConsumerChannel())) {
                intent = new Intent(activity, FC_2206_MemberInfo_Show.class);
                NaviEngine.doJumpForwardWithResult(activity, intent, ComponentConstants.loginLabel);
            } else {
                NaviEngine.doJumpToLogin(activity, ComponentConstants.loginLabel);
            }
        }
    }
}
