/*
 * Screen that lets the user pick a photo from the gallery or take one with the camera. It then
 * forwards the photo's file path, plus a level derived from total memory, to MatchResultActivity
 * through TempData. Both choices start another activity for a result and end in onActivityResult,
 * which turns that result into a path and calls processPhoto. The camera's target path is held in
 * imagePath and kept across recreation through the saved instance state.
 */
package net.zenvotro.wincrm.frame.ams;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.io.File;

import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.TempData;
import net.zenvotro.winbase.constant.StoragePaths;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.AppUtils;
import net.zenvotro.wincrm.R;

public class FCX003Activity extends ResourceDownloaderBaseActivity {

    private static final String TAG = FCX003Activity.class.getSimpleName();

    /**
     * Request codes that tell onActivityResult whether a result came from the gallery or from the
     * camera.
     */
    private final int REQUEST_CODE_PICK = 101;

    private final int REQUEST_CODE_CAPTURE = 100;

    /**
     * Path of the picked or captured photo. For the camera it is set before launch and read when
     * the result arrives.
     */
    private String imagePath = null;

    private ViewGroup galleryView;
    private ViewGroup cameraView;
    private TitleBarView matchTitleBar;

    /**
     * Passes the photo on through TempData: its absolute path under 'ams.pic.my' and a level under
     * 'ams.pic.level'. The file itself is not read here.
     */
    private void processPhoto(File resizedFile) {

        TempData.put("ams.pic.my", (Object) resizedFile.getAbsolutePath());

        int totalMemory = AppUtils.getTotalMemory();

        // Level from total memory: below 800 gives 0, above 1250 gives 2, and 800 to 1250
        // inclusive gives 1, so 1024 gives 1.
        if (totalMemory < 800) {
            TempData.put("ams.pic.level", Integer.valueOf(0));
        } else if (totalMemory > 1250) {
            TempData.put("ams.pic.level", Integer.valueOf(2));
        } else {
            TempData.put("ams.pic.level", Integer.valueOf(1));
        }

        Intent intent = new Intent(FCX003Activity.this, MatchResultActivity.class);
        NaviEngine.doJumpForward(FCX003Activity.this, intent);
    }

    @Override
    public void onSuccess() {

    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (v == galleryView) {
                Intent i = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                NaviEngine.doJumpForwardWithResult(FCX003Activity.this, i, REQUEST_CODE_PICK);
            } else if(v == cameraView) {

                // Plain concatenation puts the file inside imagesDir only if that path ends with a
                // separator. Each capture is named by the current time in milliseconds.
                imagePath = StoragePaths.imagesDir + System.currentTimeMillis() + ".jpg";

                Intent i = new Intent();
                i.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                // EXTRA_OUTPUT asks the camera app to write the photo to this file, which the
                // capture branch then uses by path.
                i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(imagePath)));
                NaviEngine.doJumpForwardWithResult(FCX003Activity.this, i, REQUEST_CODE_CAPTURE);
            }

        }

    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        Cursor pick = null;

        // Cancelled or failed picks and captures are ignored. Errors inside either branch are
        // logged and the screen stays open.
        if (resultCode == Activity.RESULT_OK){
            if (requestCode == REQUEST_CODE_PICK && intent != null){
                try{
                    Uri uri = intent.getData();
                    // When there is no URI, the bitmap in the 'data' extra is inserted into the
                    // media store to obtain one.
                    if(uri == null) {
                        Bitmap bm = (Bitmap) intent.getExtras().get("data");
                        uri = Uri.parse(MediaStore.Images.Media.insertImage(this.getContentResolver(), bm, null, null));
                    }
                    String []proj={MediaStore.Images.Media.DATA};

                    // The file path is read from the DATA column of the first row. If the query
                    // returns null, imagePath keeps whatever value it had before.
                    pick = getContentResolver().query(uri,proj,null,null,null);
                    if(pick!=null){
                        pick.moveToFirst();
                        int columnIndex = pick.getColumnIndex(proj[0]);
                        imagePath = pick.getString(columnIndex);
                    }
                    File resized = new File(imagePath);
                    processPhoto(resized);
                } catch (Exception e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                } finally {
                    if(pick!=null) pick.close();
                }
            } else if(requestCode == REQUEST_CODE_CAPTURE) {

                try{
                    // Relies on imagePath as set when the camera was launched, or as restored in
                    // onCreate after recreation.
                    File file = new File(imagePath);
                    processPhoto(file);
                } catch (Exception e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                } finally {
                    if(pick!=null) pick.close();
                }
            }
        }
    }

    @Override
    protected void onContentReady() {

        dismissLoading();

    }

    private void setupTitleBar() {
        matchTitleBar.setTitle(getString(R.string.take_face_macth));
        matchTitleBar.setBackTitle("");
        matchTitleBar.setBackListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                NaviEngine.doJumpBack(FCX003Activity.this);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the pending camera target path after the activity is recreated.
        if (savedInstanceState != null) {
            imagePath = savedInstanceState.getString("imagePath");
        }

        // Must run before setContentView, because Android rejects window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wincrm_acvt_ams_pai_layout);
        this.galleryView = (ViewGroup) findViewById(R.id.fromGallery);
        this.cameraView = (ViewGroup) findViewById(R.id.fromCamera);
        matchTitleBar = (TitleBarView) findViewById(R.id.title_bar);
        galleryView.setOnClickListener(this.clickListener);
        cameraView.setOnClickListener(this.clickListener);

        setupTitleBar();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that a capture result arriving after recreation still finds its file path.
        outState.putString("imagePath", imagePath);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
