/*
 * Shows a QR code for the current member once content is ready, and offers a dialer shortcut. The
 * encoded text depends on the channel. Brand BA channels encode the BA id and show a help icon in
 * place of the call icon. Brand channels encode the customer id. Others encode a MECARD built from
 * the customer's phone, email, name and title. Without a logged-in user, or with a null id on a
 * brand channel, it shows a toast and goes back. The bitmap is kept in a field so that onDestroy
 * can recycle it.
 */
package net.zenvotro.wincrm.frame.membermgr.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.libadapter.winscanner.WinScannerHelper;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.wincrm.R;

/**
 * Shows the QR code of the current member.
 */
public class FC_2203_MyQRCode extends ResourceDownloaderBaseActivity {
    private static final String TAG = FC_2203_MyQRCode.class.getSimpleName();
    private ImageView           qrImage;
    private UserManager         userManager;
    private Bitmap              qrBitmap;
    private ImageView questionImage;
    private Context appContext;
    private ImageView callImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wincrm_acvt_mmbr_fc_2203_layout);
        qrImage = (ImageView)findViewById(R.id.act_mmbr_fc_2202_qr);
        questionImage = (ImageView) findViewById(R.id.question_dec_iv);
        callImage = (ImageView) findViewById(R.id.call_iv);
        callImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The call icon opens the dialer with a fixed number filled in; ACTION_DIAL only
				// prepares the call and does not place it.
				Uri number = Uri.parse("tel:4000000000");
				Intent dial = new Intent(Intent.ACTION_DIAL, number);
				startActivity(dial);
			}
		});
        userManager = UserManager.getInstance(this);
        
        appContext = this;
    }

    /**
     * Fields are appended in order with ';' after each one. A null getter result becomes the text
     * "null" through StringBuffer.
     */
    private String buildMeCard(CustomerInfo customerInfo) {
        StringBuffer meCard = new StringBuffer();
        meCard.append("MECARD:");
        meCard.append("TEL:").append(customerInfo.getPhone()).append(";");
        meCard.append("EMAIL:").append(customerInfo.getEmail()).append(";");
        meCard.append("N:").append(customerInfo.getName()).append(";");
        meCard.append("TIL:").append(customerInfo.getTitle()).append(";");
        
        return meCard.toString();
    }

    @Override
    protected void onContentReady() {
        String strQR = "";

        // The BA branch needs no logged-in customer; only the other branches check getCurrentUser.
        if (ChannelChecks.isBrandBaChannel()) {
            strQR = WinAccountManager.getInstance(appContext).getBaid(null);
            questionImage.setVisibility(View.VISIBLE);
            callImage.setVisibility(View.GONE);
        } else {
            CustomerInfo customerInfo = userManager.getCurrentUser();

            if (customerInfo == null) {
                ToastHelper.showMessage(this, R.string.err_get_my_info_not_login);
                NaviEngine.doJumpBack(this);
                return;
            }

            if (ChannelChecks.isBrandChannel()) {
                strQR = customerInfo.getCustomerId();
                
                if (strQR == null) {
                    ToastHelper.showMessage(this, R.string.err_get_my_info);
                    NaviEngine.doJumpBack(this);
                    return;
                }
            } else {
                strQR = buildMeCard(customerInfo);
            }
        }
        
        // Rendered at 400 by 400 pixels, black on white. If creation returns null, the image view
        // is left as it was.
        qrBitmap = WinScannerHelper.createQrCodeBitmap( strQR, 400, 400,
                                                        Color.BLACK, Color.WHITE );
        if (qrBitmap != null) {
            qrImage.setImageBitmap(qrBitmap);
        }
    }

    @Override
    public void onSuccess() {
        // do nothing.
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Recycles the bitmap only if it exists and has not been recycled yet.
        if (qrBitmap != null && !qrBitmap.isRecycled()) {
            qrBitmap.recycle();
        }
    }

}
