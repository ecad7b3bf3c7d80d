/*
 * Lets a page pick an existing image or take a new photo, then returns a file path through
 * mCallBackFunction. Both entries read the first array element: "1" opens the system image picker,
 * and any other value starts the camera writing to a fixed file under images/screenshots on
 * external storage. onActivityResult resolves a picked image's path through MediaStore. A capture
 * is decoded, rotated by EXIF, scaled and saved again, and the saved path is returned. The camera
 * launch and its result both rely on the same fixed file name, so each capture overwrites the
 * previous one.
 */
package net.zenvotro.winwebaction.webaction;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

import net.zenvotro.component.common.ImageUtils;
import net.zenvotro.component.libadapter.wincordova.WinCordovaCallback;
import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;
import net.zenvotro.component.libadapter.winwebaction.BaseWebAction;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.winbase.util.FileUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拍照
 */
public class takePhoto extends BaseWebAction {
    // 照片
    public static final String IMAGE_PATH = "zenvotro";
    // SD卡的根目录
    public static final File FILE_SDCARD = Environment.getExternalStorageDirectory();
    // 应用程序的路径
    public static final File FILE_LOCAL = new File(FILE_SDCARD, IMAGE_PATH);
    // 保存图片的路径
    public static final File FILE_PIC_SCREENSHOT = new File(FILE_LOCAL, "images/screenshots");

    private static final String TAG = takePhoto.class.getSimpleName();
    // 标识拍照
    private static final int FLAG_CHOOSE_PHONE = 31;
    /**
     * Path of the last saved camera image, set in onActivityResult just before it is sent to the
     * page.
     */
    private String picturePath;
    private Bitmap smallBitmap;
    private final String IMAGE_TYPE = "image/*";
    /**
     * Fixed capture file name: doTakePhoto hands it to the camera, and onActivityResult reads it
     * back from FILE_PIC_SCREENSHOT.
     */
    private static String localTempImageFileName = "album.png";
    /**
     * Request code for the image picker, matched together with RESULT_OK and non-null data in
     * onActivityResult.
     */
    private final int IMAGE_CODE = 0;

    @Override
    public boolean cordova(JSONArray array,
                           WinCordovaCallback callback) throws JSONException {
        dotakePhoto(array, callback);
        return true;
    }

    @Override
    public boolean jsbridge(String interfaceInfo,
                            JsBridgeCallback bridgeCallback) throws JSONException {
        dotakePhoto(interfaceInfo, bridgeCallback);
        return true;

    }

    private void dotakePhoto(String message,
                             JsBridgeCallback bridgeCallback) throws JSONException {
        JSONObject jsonRoot = new JSONObject(message);
        JSONArray array = jsonRoot.getJSONArray("getInterfaceInfo");
        // Any value other than "1", including "2", opens the camera; an empty array throws
        // JSONException first.
        String choicePic = array.getString(0);//区分调用拍照 还是上传图片1：上传  2：拍照
        if (choicePic.equals("1")) {
//            上传照片
            setImage();
        } else {
//            如果选择相机
            doTakePhoto();
        }
    }

    private void dotakePhoto(JSONArray array,
                             WinCordovaCallback callback) throws JSONException {

        // Same choice as the jsbridge variant; results from either path come back only through
        // mCallBackFunction in onActivityResult.
        String choicePic = array.getString(0);//区分调用拍照 还是上传图片1：上传  2：拍照
        if (choicePic.equals("1")) {
//            上传照片
            setImage();
        } else {
//            如果选择相机
            doTakePhoto();
        }

    }

    //    上传照片的方法
    private void setImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(IMAGE_TYPE);
        NaviEngine.doJumpForwardWithResult(mActivity, intent, IMAGE_CODE);
    }

//    拍照

    public void doTakePhoto() {
        // Without mounted external storage, the camera is not started and nothing is reported.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            try {
                File path = FILE_PIC_SCREENSHOT;
                // mkdirs creates the whole zenvotro/images/screenshots chain when it is missing.
                if (!path.exists()) {
                    path.mkdirs();
                }
                Intent intent = new Intent(
                        MediaStore.ACTION_IMAGE_CAPTURE);
                Uri photoUri = Uri.fromFile(new File(
                        path, localTempImageFileName));
                intent.putExtra("orientation", 0);
                // EXTRA_OUTPUT makes the camera write the full image to the fixed file, which
                // onActivityResult reads back instead of the intent's data.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                NaviEngine.doJumpForwardWithResult(mActivity,
                        intent, FLAG_CHOOSE_PHONE);
            } catch (ActivityNotFoundException e) {
                // If no camera app handles the intent, the stack trace is printed and the page
                // gets nothing.
                e.printStackTrace();
            }
        }
    }

    /**
     * 处理回调结果
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // A picked image is resolved to a file path by querying the DATA column for its URI. A
        // null cursor, an empty cursor or a missing column returns false.
        if (requestCode == IMAGE_CODE && resultCode == Activity.RESULT_OK && null != data) {
            Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            Cursor cursor = mActivity.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            if (cursor == null) {
                return false;
            }
            String selectedPath = null;
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                if (columnIndex >= 0) {
                    selectedPath = cursor.getString(columnIndex);
                }
            }
            cursor.close();
            if (selectedPath == null) {
                return false;
            }
            // Without mCallBackFunction the code falls through; the camera check below cannot
            // match the picker code, so false is returned.
            if (mCallBackFunction != null) {
                mCallBackFunction.onResult(selectedPath);
                return true;
            }

        }
        // The captured file is decoded, rotated to its EXIF orientation and given to scaleBitmap
        // with its own width and height. It is then saved under a name taken from
        // System.currentTimeMillis().
        if (requestCode == FLAG_CHOOSE_PHONE && resultCode == Activity.RESULT_OK) {
            String filePath = "";
            // 得到图片的全路径
            File photoFile = new File(FILE_PIC_SCREENSHOT, localTempImageFileName);
            filePath = photoFile.getAbsolutePath();
            Bitmap addbmp = FileUtil.rotateBitmap(FileUtil.getExifRotation(photoFile.getAbsolutePath()),
                    FileUtil.decodeSampledBitmap(filePath));

            // A decode failure returns false before anything is saved.
            if (addbmp == null) {
                return false;
            }
            smallBitmap = ImageUtils
                    .scaleBitmap(addbmp, addbmp.getWidth(), addbmp.getHeight());


            picturePath = FileUtil.saveBitmap(
                    mActivity, smallBitmap, String.valueOf(System.currentTimeMillis()));

            // Returns true only when the path was delivered; otherwise false, even though the
            // image was already saved.
            if (mCallBackFunction != null) {
                mCallBackFunction.onResult(picturePath);
                return true;
            }

        }
        return false;
    }
}
