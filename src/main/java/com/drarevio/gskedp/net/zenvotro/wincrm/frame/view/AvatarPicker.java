/*
 * Offers a two-item chooser dialog and starts the camera or the gallery for the host activity,
 * each with its own request code. The host's onActivityResult receives the result and can then
 * call cropImage and decodeBitmap. The camera image and the cropped avatar are written to two
 * fixed files under StoragePaths.imagesDir, so each new pick overwrites the previous one. The
 * chooser dialog is built on first use and then reused.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.frame.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.drarevio.gskedp.net.zenvotro.wincrm.R;

import java.io.File;
import java.io.InputStream;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.winbase.constant.StoragePaths;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.BitmapUtils;

/**
 * 头像选择：拍照(8213)、相册(8214)、裁剪(8215)，结果由宿主Activity的onActivityResult处理
 */
public class AvatarPicker implements DialogInterface.OnClickListener {

    /**
     * Three distinct request codes for startActivityForResult, so the camera, gallery and crop
     * results can be told apart when they come back to the host.
     */
    private static final int REQUEST_CAMERA = 8213;
    private static final int REQUEST_PICK_PHOTO = 8214;
    private static final int REQUEST_CROP = 8215;
    /** 头像边长 */
    private static final int AVATAR_SIZE = 200;

    /**
     * Used to build the dialog, to launch every intent and to reach the content resolver in
     * decodeBitmap.
     */
    private Activity activity;
    private AlertDialog pickDialog;

    /**
     * @param parentView 宿主页面的根View；选择框是依附于activity的对话框
     */
    public AvatarPicker(Activity activity, View parentView) {
        this.activity = activity;
    }

    /**
     * 弹出拍照/相册选择框
     */
    public void show() {
        // The dialog is created once, and its click indexes follow the order of
        // R.array.pic_get_ways (0 is camera, 1 is album).
        if (pickDialog == null) {
            pickDialog = new AlertDialog.Builder(activity)
                    .setItems(R.array.pic_get_ways, this)
                    .create();
        }
        // Skips a second show while the dialog is already up, and skips showing a window for an
        // activity that is going away.
        if (!pickDialog.isShowing() && !activity.isFinishing()) {
            pickDialog.show();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent;
        // which is the tapped index in pic_get_ways, and any other index does nothing.
        switch (which) {
            case 0: //从相机获取照片
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // With EXTRA_OUTPUT set, the camera writes the full image to the getCameraPath
                // file, so the host reads that file rather than the result intent.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getCameraPath())));
                NaviEngine.doJumpForwardWithResult(activity, intent, REQUEST_CAMERA);
                break;
            case 1: //从相册获取照片
                // The gallery returns the picked image's content URI as the data of the result
                // intent, which can be handed to cropImage or decodeBitmap.
                intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                NaviEngine.doJumpForwardWithResult(activity, intent, REQUEST_PICK_PHOTO);
                break;
            default:
                break;
        }
    }

    /**
     * 裁剪图片，结果写入getImagePath()
     */
    public void cropImage(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        // The extras ask for a 1:1 crop scaled to 200 by 200 JPEG, and return-data false makes the
        // cropper write to the EXTRA_OUTPUT file instead of returning a bitmap in the result.
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", AVATAR_SIZE);
        intent.putExtra("outputY", AVATAR_SIZE);
        intent.putExtra("outputFormat", "JPEG");
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getImagePath())));
        NaviEngine.doJumpForwardWithResult(activity, intent, REQUEST_CROP);
    }

    /**
     * 读取图片，按头像尺寸缩小，失败时返回null
     */
    public Bitmap decodeBitmap(Uri uri) {
        // Declared outside the try block so that finally can close it on both the success path and
        // the failure path.
        InputStream stream = null;
        try {
            stream = activity.getContentResolver().openInputStream(uri);
            return BitmapUtils.decodeSampledStream(stream, AVATAR_SIZE, AVATAR_SIZE);
        } catch (Exception e) {
            Logger.timeTraceError(e);
            return null;
        } finally {
            // stream stays null when openInputStream itself threw, and then there is nothing to
            // close.
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    Logger.timeTraceError(e);
                }
            }
        }
    }

    /**
     * 拍照图片路径
     */
    public String getCameraPath() {
        // The directory is created on every call, before the path is handed to the camera; the
        // file name is appended without a separator, so the result depends on imagesDir ending
        // with one.
        new File(StoragePaths.imagesDir).mkdirs();
        return StoragePaths.imagesDir + "gsk_avatar_camera.jpg";
    }

    /**
     * 裁剪后(上传)的头像路径
     */
    public String getImagePath() {
        // This is the same fixed file on every call, so each crop replaces the earlier avatar
        // file.
        new File(StoragePaths.imagesDir).mkdirs();
        return StoragePaths.imagesDir + "gsk_avatar.jpg";
    }
}
