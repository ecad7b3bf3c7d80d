/*
 * Launches the camera from onCreate, writing a timestamped PNG under the photo wall directory. On
 * a good result it decodes a downsampled bitmap and shows it; on a cancelled capture or a decode
 * failure it leaves the screen. Tapping release uploads the image as PNG bytes together with the
 * typed text and the logged-in user's customer id and nickname through ContentUploadRequest. The
 * upload result only shows a toast.
 */
package net.zenvotro.wincrm.frame.article.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import net.zenvotro.component.ComponentConstants;
import net.zenvotro.component.common.BaseWinstatActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.award.ContentUploadRequest;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.ScaleImageView;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.constant.StoragePaths;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.util.BitmapUtils;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.article.LoginChecker;
import net.zenvotro.toast.ToastHelper;

public class TakePhotoActivity extends BaseWinstatActivity implements BaseRequest.ProtocolListener{

    private static final String TAG = TakePhotoActivity.class.getSimpleName();

    private TitleBarView  titleBarView;
    private EditText   contentEdit;
    private Button     releaseButton;
    /**
     * Set only after a successful capture and decode; publish encodes it.
     */
    private Bitmap     bitmap;
    private ScaleImageView photoView;
    private ContentUploadRequest publishRequest;
    /**
     * Set in takePhoto before the camera starts and read in onActivityResult to find the captured
     * file.
     */
    private String photoPath = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wincrm_acvt_article_take_and_edit_photo_layout);

        // The capture result arrives after onCreate returns, so initViews has found photoView by
        // then.
        takePhoto();

        initViews();

        initListeners();

        initTitleBar();

        // stat
        setPageId("FC_PUBLISH_FEED");
    }

    private void initViews() {
        titleBarView   = (TitleBarView)  findViewById(R.id.title_bar);
        contentEdit    = (EditText)   findViewById(R.id.edt);
        releaseButton  = (Button)     findViewById(R.id.release);
        photoView      = (ScaleImageView) findViewById(R.id.photo);
    }

    /**
     * First decodes only the bounds, then finds the smallest power of two that brings both sides
     * to 1000 or less. For 4000x3000: scale 1 gives 2000, scale 2 gives 1000x750 and stops, so
     * inSampleSize is 4. The file is opened again because the first decode consumed the stream; a
     * missing file throws IOException.
     */
    private Bitmap decodeSampledBitmap(String filePath) throws IOException{
        int scale = 0;
        BufferedInputStream bis  = new BufferedInputStream(new FileInputStream(new File(filePath)));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(bis, null, options);
        bis.close();
        while (options.outWidth >> scale > 1000
                || options.outHeight >> scale > 1000) {
            scale++;
        }

        bis = new BufferedInputStream(new FileInputStream(new File(filePath)));

        options.inSampleSize = (int) Math.pow(2.0, scale);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeStream(bis,
                null, options);
    
        return bitmap;
    }
    
    private void initListeners() {        
        publishRequest = new ContentUploadRequest(this);
        publishRequest.setListener(this);
        releaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                publish();
            }
        });

    }

    private void initTitleBar() {
        titleBarView.setTitle(this.getString(R.string.ugc_takephoto_title));

        titleBarView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NaviEngine.doJumpBack(TakePhotoActivity.this);
            }
        });
    }

    private void publish() {
        if (LoginChecker.checkLoginOrJump(this)) {
            CustomerInfo mmbr = UserManager.getInstance(this).getCurrentUser();
            publishRequest.setUserId(mmbr.getCustomerId());
            publishRequest.setUsername(mmbr.getNickName());
            // Only space characters are removed; other whitespace stays.
            publishRequest.setContent(contentEdit.getText().toString().replace(" ", ""));
            // The whole displayed bitmap is sent as PNG bytes.
            publishRequest.setFileData(BitmapUtils.toPngBytes(bitmap));
            publishRequest.send(true);
            showWaitingDialog();
        }
    }

    private void takePhoto() {
        // When photowallDir is missing, imagesDir + "photowall" is created with its parents.
        if (!new File(ComponentConstants.photowallDir).exists()) {
            new File(StoragePaths.imagesDir
                    + "photowall").mkdirs();
        }
        Intent intent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        String filename = System.currentTimeMillis() + ".png";
        File file = new File(ComponentConstants.photowallDir, filename);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(file));
        // The camera writes to EXTRA_OUTPUT, so this saved path is how the result handler finds
        // the image.
        photoPath = file.getPath();
        NaviEngine.doJumpForwardWithResult(this,
                intent, 8213);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code or result, cancel included, closes the screen.
        if (requestCode == 8213
                && resultCode == RESULT_OK) {
            try {
                bitmap = decodeSampledBitmap(photoPath);
            
                photoView.setImageWidth(bitmap.getWidth());
                photoView.setImageHeight(bitmap.getHeight());
                photoView.setImageBitmap(bitmap);
            } catch (Exception e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
                NaviEngine.doJumpBack(TakePhotoActivity.this);
            }
        } else {
            NaviEngine.doJumpBack(TakePhotoActivity.this);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onProtocolResult(int id, ResponseParser response, String errorInfo) {
        UtilsThread.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Pairs with showWaitingDialog in publish. Every response is handled the same way and
                // only shows a toast, without leaving the screen.
                dismissLoading();
                if (response.error == 0) {
                    ToastHelper.showMessage(TakePhotoActivity.this, R.string.mmbr_loreal_ba_oper_alert_sucess);
                } else {
                    ToastHelper.showMessage(TakePhotoActivity.this, R.string.mmbr_loreal_ba_oper_alert_fail);
                }
            }
        });
    }

}
