/*
 * Builds a result screen from the user's photo, a model image and a car image taken from assets,
 * plus a caption line from R.array.ams_haiku. onCreate reads the photo path and a level from
 * TempData, fills and sizes the views in showRandomResult(), and sets up the title bar. It then
 * saves a screenshot to match_result.png in StoragePaths.imagesDir. The share button passes that
 * same file to ShareListActivity, so getResultImageFile() links the two steps. The caption and the
 * images are chosen from the current time, not from a random generator.
 */
package net.zenvotro.wincrm.frame.ams;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.TempData;
import net.zenvotro.winbase.constant.StoragePaths;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.util.BitmapUtils;
import net.zenvotro.winbase.util.LayoutUtils;
import net.zenvotro.winbase.util.ScreenUtils;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.contentshare.webcontent.ShareListActivity;

public class MatchResultActivity extends WinStatBaseActivity {

    private static final String TAG = MatchResultActivity.class.getSimpleName();

    private ImageView modelPic;
    private ImageView myPicView;
    private ImageView carPic;
    private TitleBarView titleBar;
    private String picPath;
    private int level = 0;
    private String[] haikuLines = null;

    /**
     * Maps the EXIF orientation to 90, 180 or 270 degrees. A missing tag, any other orientation
     * value, or a file that ExifInterface fails to open gives 0.
     */
    private static int readExifRotation(String path) {
        int angle = 0;
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(path);
        } catch (IOException e) {
            Logger.timeTraceError(e);
        }
        if (exif == null) {
            return 0;
        }
        int attr = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
        if (attr != -1) {
            switch (attr) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    angle = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    angle = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    angle = 270;
                    break;
                default:
                    break;
            }
        }
        return angle;
    }

    private void initTitleBar() {
        titleBar.setTitle(getString(R.string.take_face_macth));
        titleBar.setBackTitle("");
        titleBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NaviEngine.doJumpBack(MatchResultActivity.this);
            }
        });
        titleBar.setRightBtnVisiable(View.VISIBLE);
        titleBar.setRightBtnTitle(getString(R.string.share_title));
        titleBar.setRightBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareResult();
            }
        });
    }

    /**
     * Decodes with 800 by 800 passed to decodeSampledFile, then rotates by the EXIF angle. It
     * returns null when decoding gives null, and the unrotated bitmap when the angle is 0.
     */
    private static Bitmap loadRotatedBitmap(String picPath) {
        Bitmap bm = BitmapUtils.decodeSampledFile(
                new File(picPath), 800, 800);
        if (bm != null) {
            int degree = readExifRotation(picPath);
            if (degree != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(degree);
                bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
            }
        }
        return bm;
    }

    private void shareResult() {

        Intent intent = new Intent(this, ShareListActivity.class);
        intent.putExtra("isRequest392", false);
        intent.putExtra("sharecontent", "@example车评");
        intent.putExtra("imgPath", getResultImageFile().getAbsolutePath());
        NaviEngine.doJumpForward(this, intent);
    }

    /**
     * Also the file that onCreate writes the screenshot to.
     */
    private File getResultImageFile() {
        return new File(StoragePaths.imagesDir, "match_result.png");
    }

    private void showRandomResult() {
        long now = System.currentTimeMillis();
        int haikuIndex = (int) (now % haikuLines.length);
        setTextById(R.id.reasonText, haikuLines[haikuIndex]);
        // now % 4 gives 0 to 3, shifted by level: level 1 gives 5 to 8, level 2 gives 9 to 12,
        // anything else 1 to 4. For example, now ending in 03 with level 2 gives 3 + 9 = 12, which
        // loads ams/car/12.png and ams/model/12.png.
        int randomImg = (int) (now % 4);
        if (level == 1) {
            randomImg += 5;
        }
        else if (level == 2) {
            randomImg += 9;
        }
        else {
            randomImg++;
        }
        String carPath = "ams/car/" + randomImg + ".png";
        String modelPath = "ams/model/" + randomImg + ".png";

        // An IOException while opening either asset skips every step after it, including the
        // sizing.
        try {
            int screenWidth = ScreenUtils.getScreenWidth(this);
            if (!TextUtils.isEmpty(picPath)) {
                Logger.debugObjects(new Object[] {picPath});
                Bitmap myPicBitmap = loadRotatedBitmap(picPath);
                Logger.debugObjectsIf(myPicBitmap == null, new Object[] {"load my pic failed "});
                myPicView.setImageBitmap(myPicBitmap);
            }
            InputStream modelStream = getAssets().open(modelPath);
            Bitmap modelBitmap = BitmapUtils.decodeSampledStream(modelStream, 800, 800);
            modelPic.setImageBitmap(modelBitmap);
            InputStream carStream = getAssets().open(carPath);
            Bitmap carBitmap = BitmapUtils.decodeSampledStream(carStream, 0, 0);
            carPic.setImageBitmap(carBitmap);
            // Sizes follow the screen width. With 1080 px and a 25 dp margin of 75 px, both square
            // views are 465 px and the car is 1005 px wide. A 600 by 300 car bitmap then gives a
            // height of 300*1005/600 = 502 after integer division.
            int margin = ScreenUtils.dpToPx(this, 25f);
            int modelW = screenWidth / 2 - margin;
            LayoutUtils.setSize(modelPic, modelW, modelW);
            LayoutUtils.setSize(myPicView, modelW, modelW);

            int carW = screenWidth - margin;
            // WRAP_CONTENT is kept when the car bitmap fails to decode.
            int carH = ViewGroup.LayoutParams.WRAP_CONTENT;
            if (carBitmap != null) {
                Logger.debugObjects(
                        new Object[] {"car image2:", carBitmap.getWidth(), carBitmap.getHeight()});
                carH = (carBitmap.getHeight() * carW) / carBitmap.getWidth();
            }
            Logger.debugObjects(new Object[] {"car image2:", carW, carH});
            LayoutUtils.setSize(carPic, carW, carH);
        } catch (IOException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wincrm_acvt_ams_pai_result_layout);

        haikuLines = getResources().getStringArray(R.array.ams_haiku);

        carPic = (ImageView) findViewById(R.id.carPic);
        modelPic = (ImageView) findViewById(R.id.modelPic);
        myPicView = (ImageView) findViewById(R.id.myPic);

        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        picPath = TempData.getString("ams.pic.my");
        Logger.debugObjects(new Object[] {"pic:", picPath});
        // Level 1 and level 2 pick other image ranges in showRandomResult(), and any other value
        // uses the first range.
        level = TempData.getInteger("ams.pic.level");

        showRandomResult();

        // The title bar and the screenshot below come after the images are set. The screenshot
        // goes to getResultImageFile(), the same file shareResult() sends.
        initTitleBar();

        // save screenshot
        TitleBarView.saveScreenshot(this, titleBar, getResultImageFile());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
