/*
 * Shows a server-supplied document form, lets the user attach photos from the camera or gallery,
 * submits the form and reacts to the result with dialogs, sharing or a result image. onCreate sets
 * up views, message listeners and arguments. onViewReady registers the background and result image
 * URLs and asks DocumentManager for the form template. Both DocumentManager callbacks post to one
 * Handler: what 0 installs the loaded form and what 1 routes a submit result to
 * handleSubmitSuccess or handleSubmitFailure. The submitted and formLoaded flags, documentForm and
 * resourceUrls are shared across lifecycle methods and decide whether drafts are saved, forms are
 * re-requested or the result image is shown.
 */
package net.zenvotro.wincrm.frame.document;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.common.ResourcePageBase;
import net.zenvotro.component.libadapter.baidulocation.BaiduMapHelper;
import net.zenvotro.component.libadapter.winscanner.WinScannerHelper;
import net.zenvotro.component.libadapter.winshare.WinShareSDKHelper;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.naviengine.NaviTreecodeJump;
import net.zenvotro.component.protocol.datamodle.JobsLayer;
import net.zenvotro.component.protocol.datamodle.ProdDetail;
import net.zenvotro.component.resmgr.image.ResourcePaths.ResourceType;
import net.zenvotro.component.resmgr.tree.PageLayout;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.ResizeableImageView;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.component.widget.dialog.DialogFactory.MessageOptions;
import net.zenvotro.component.widget.dialog.DialogFactory.OneButtonOptions;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.TempData;
import net.zenvotro.winbase.store.ConfigProperties;
import net.zenvotro.winbase.constant.StoragePaths;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.event.MsgCenter;
import net.zenvotro.winbase.event.MsgListener;
import net.zenvotro.winbase.event.MsgType;
import net.zenvotro.winbase.libadapter.winsharesdk.ShareCallback;
import net.zenvotro.winbase.libadapter.winsharesdk.ShareContent;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.prefs.Preferences;
import net.zenvotro.winbase.util.BitmapUtils;
import net.zenvotro.winbase.util.CollectionUtils;
import net.zenvotro.winbase.util.ResourceIds;
import net.zenvotro.wincrm.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener of the container's apply button and as the PhotoPickListener the
 * container calls when a photo widget wants a new picture.
 */
public class DocumentFVView extends ResourcePageBase implements View.OnClickListener, PhotoWidget.PhotoPickListener {

    private static final String TAG = DocumentFVView.class.getSimpleName();

    /**
     * Edge length in pixels of the square crop output, and the bound the fallback scaler aims for
     * when cropping is unavailable.
     */
    private static final int CROP_SIZE = 320;

    /**
     * Request codes passed with each forward jump and matched in onActivityResult; the three must
     * stay distinct or results would go to the wrong step.
     */
    private static final int REQ_CODE_APPLY_BACKGROUND = 10002;

    private static final int REQ_CODE_TAKE_PHOTO = 10001;

    private static final int REQ_CODE_CROP = 10003;

    /**
     * Static, so shared by all instances; showSubmitResult clears it and stores only the single
     * address action it acts on, just before jumping.
     */
    public static final List<StringPair> actionItems = new ArrayList<StringPair>();

    /**
     * Once true, onPause and onDestroy stop saving draft values; set after a successful submit and
     * by the FC_9007 title button.
     */
    private boolean submitted = false;

    /**
     * Taken from the "resdesc" entry of the activity's "bundledata" extra and applied as the
     * form's object id each time a form loads.
     */
    private String resDesc;

    private DocumentContainer docContainer;

    private Button applyBtn;

    private View rootView;

    /**
     * Keyed by ResourceType ordinal; onViewReady fills only the ressub and show entries, and an
     * empty show entry means a submit never switches to the result image.
     */
    private SparseArray<String> resourceUrls = new SparseArray<String>();

    private ResizeableImageView resultImage;

    /**
     * Loaded from the show resource in onLoadFinished; null keeps the form visible after a submit.
     */
    private Bitmap resultBitmap;

    /**
     * Rebuilt on every chooser request, while photoDialog keeps its first item list; both lists
     * have the same order, so index lookups in photoChoiceListener still match.
     */
    private List<String> photoOptions;

    private Dialog photoDialog;

    /**
     * Read once from TempData in initViews; picks the "itemid" value put into TempData after a
     * share.
     */
    private boolean fromVideo = false;

    private DialogInterface.OnClickListener photoChoiceListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            // Maps the tapped index back to its label; the camera label starts a capture and any
            // other label opens the gallery.
            String choice = photoOptions.get(which);

            if (hostActivity.getString(R.string.doc_from_photo).equals(choice)) {
                startTakePhoto();
            } else {
                pickBackgroundImage();
            }
        }
    };

    /**
     * Registered in initReceivers for four message types and removed in onPause, so messages
     * arriving after a pause are not handled here.
     */
    private MsgListener shareEventListener = new MsgListener() {

        @Override
        public void onMessage(Object sender, MsgType msgType, Object... data) {
            switch (msgType) {
                case SINA_AUTH_NOTICE_MSG:
                    // A Sina authorization notice closes the share activity.
                    MsgCenter.post(MsgType.FINISH_SHARE_ACTIVITY, true);
                    break;
                case FINISH_QA_ACTIVITY:
                    NaviEngine.doJumpBack(hostActivity);
                    break;
                case SHARE_SUCCESS:
                    // 分享成功，通知积分
                    if (WinShareSDKHelper.getFlag()) {
                        MsgCenter.post(MsgType.FINISH_SHARE_ACTIVITY, true);
                        if (fromVideo) {
                            TempData.put("itemid", "7");
                        }
                        else{
                            TempData.put("itemid", "6");
                            // The file md5 stays in TempData under "mmbr.file.md5", where the
                            // content list put it when the file was opened.
                        }
                        MsgCenter.send(hostActivity, MsgType.ADD_POINT_AFTER_FINISH_QA, true);
                    }
                    break;
                case SHARE_FAILED:
                    // A failed share shows a one-button dialog whose button leaves this page.
                    OneButtonOptions options = new OneButtonOptions();
                    int tip = ResourceIds.getStringId("share_fail");
                    options.message = hostActivity.getString(tip);
                    options.buttonCallback = new Runnable() {

                        @Override
                        public void run() {
                            NaviEngine.doJumpBack(hostActivity);
                        }

                    };
                    DialogFactory.createOneButtonDialog(hostActivity, options);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * what 0 carries the template load result and what 1 the submit result; arg1 holds the
     * DocumentManager error code, where 0 means success.
     */
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    if (message.arg1 == 0) {
                        // Reads the form for the page's product code from the submitter after the
                        // template request reported success.
                        ActionData form = submitter.loadForm(pageItem.getConfig().getProdCode());
                        if (form != null) {
                            // The first form also reveals the apply button hidden in initViews; a
                            // reload removes the old item views first so fields are not
                            // duplicated.
                            if (documentForm == null) {
                                docContainer.setDocumentForm(form);
                                applyBtn.setVisibility(View.VISIBLE);
                            } else {
                                docContainer.removeItemViews();
                                docContainer.setDocumentForm(form);
                            }
                            documentForm = form;
                            // The reply value from the page config is attached as extra data on
                            // every newly installed form.
                            documentForm.setExtra(pageItem.getConfig().getReply());

                            if (resDesc != null) {
                                documentForm.setObjectId(resDesc);
                            }
                            // Marks the form as present so onStop stops re-requesting it.
                            formLoaded = true;
                        } else {
                            // Success code but no form available is treated like a server error.
                            OneButtonOptions options = new OneButtonOptions();
                            int error = ResourceIds.getStringId("error_with_server");
                            options.message = hostActivity.getString(error);
                            DialogFactory.createOneButtonDialog(hostActivity, options);
                        }
                    } else {
                        OneButtonOptions options = new OneButtonOptions();
                        int error = ResourceIds.getStringId("error_with_server");
                        options.message = hostActivity.getString(error);
                        DialogFactory.createOneButtonDialog(hostActivity, options);
                    }
                    break;

                case 1:
                    // Re-enables the button that onClick disabled, whatever the outcome, so the
                    // user can retry after a failure.
                    applyBtn.setEnabled(true);
                    if (message.arg1 == 0) {
                        handleSubmitSuccess(message);
                    } else {
                        handleSubmitFailure(message);
                    }
                    break;

                default:
                    break;
            }
            return true;
        }
    });

    /**
     * Obtained in initViews through getInstance with the "group_name" string; used for both
     * template requests and submissions.
     */
    private DocumentManager submitter;

    /**
     * The widget that last asked for a photo; onActivityResult and saveScaledPhoto add finished
     * image paths to it, so they rely on onAddClick having run first.
     */
    private PhotoWidget photoCallback;

    /**
     * Fixed camera output file "myphoto.jpg" in the images directory; each capture overwrites it
     * before being cropped into a new file.
     */
    private Uri photoUri;

    /**
     * Set to a freshly named file each time cropPhoto builds a crop intent; its path is what the
     * crop result adds to the widget.
     */
    private Uri croppedPhotoPath;

    private DocumentManager.ResultCallback submitCallback = new DocumentManager.ResultCallback() {

        @Override
        public void onResult(int errorCode, String message) {
            // Closes the waiting dialog, then hands the code and response text to the handler as
            // what 1 so result handling runs on the handler's thread.
            dismissLoading();
            Logger.debugObjects(TAG, "receive get document result: " + errorCode);
            handler.sendMessage(handler.obtainMessage(1, errorCode, 0, message));
        }

    };

    private DocumentManager.ResultCallback loadCallback = new DocumentManager.ResultCallback() {

        @Override
        public void onResult(int errorCode, String message) {
            // Same as the submit callback but posts what 0 with no response text, since the form
            // itself is read back through loadForm.
            dismissLoading();
            Logger.debugObjects(TAG, "receive get document result: " + errorCode);
            handler.sendMessage(handler.obtainMessage(0, errorCode, 0));
        }

    };

    /**
     * Share fields are filled from the submit response in handleSubmitSuccess; empty strings mean
     * the matching share parameter is left unset.
     */
    private String shareUrl = "";

    private String shareMessage = "";

    private String shareImageUrls = "";

    /**
     * Passed as the image and thumbnail path in buildShareParams when not empty.
     */
    private String shareTitle = "";

    private ShareCallback shareCallback = new ShareCallback() {

        @Override
        public void onShareResult(String shareChannel, MsgType msgType) {
            // A failure only toasts and keeps the page; success, a missing WeChat client and any
            // other result all leave the page.
            if (MsgType.SHARE_FAILED.equals(msgType)) {
                ToastHelper.showMessage(hostActivity, R.string.doc_share_failed);
            } else if (MsgType.SHARE_SUCCESS.equals(msgType)) {
                // Email and ShortMessage successes skip the completion toast; a null channel skips
                // it too.
                if (shareChannel != null && !"Email".equals(shareChannel)
                        && !"ShortMessage".equals(shareChannel)) {
                    ToastHelper.showMessage(hostActivity, R.string.doc_share_completed);
                }
                NaviEngine.doJumpBack(hostActivity);
            } else if (MsgType.WECHAT_UNINSTALL.equals(msgType)) {
                ToastHelper.showMessage(hostActivity, R.string.doc_wechat_client_is_not_installed_correctly);
                NaviEngine.doJumpBack(hostActivity);
            } else {
                ToastHelper.showMessage(hostActivity, hostActivity.getString(R.string.doc_share_failed));
                NaviEngine.doJumpBack(hostActivity);
            }
        }

    };

    /**
     * Null until the first template load; that null check decides between the first-load and
     * reload branches in the handler and in requestDocumentIfLoaded.
     */
    private ActionData documentForm;

    /**
     * Pairs of "to" and "share" values parsed from the page's mix configuration; only filled when
     * no JobsLayer was handed over.
     */
    private List<StringPair> addressActions;

    private String defaultTitle;

    /**
     * Handed over through TempData and removed right after reading, so it applies only to this
     * page instance.
     */
    private JobsLayer jobsLayer;

    private boolean fvQaFlag;

    private Bundle bundleData;

    /**
     * Read from the "acvt" argument; its code is sent as "actid" and it must be non-null for the
     * sales promotion scan jump.
     */
    private ProdDetail activityInfo;

    /**
     * Registered for local "FINISH_QA_ACTIVITY" broadcasts and unregistered in onPause.
     */
    private BroadcastReceiver finishReceiver;

    /**
     * Set once a form is installed; onStop keeps retrying the request until then.
     */
    private boolean formLoaded;

    private void showResultImage() {
        docContainer.setVisibility(View.GONE);
        resultImage.setVisibility(View.VISIBLE);
        resultImage.setImageBitmap(resultBitmap);
        // Scales the bitmap to the screen width and keeps its aspect ratio, multiplying before
        // dividing to limit integer truncation: a 640x960 bitmap on a 1080-wide screen gets height
        // 960*1080/640 = 1620.
        int height = resultBitmap.getHeight() * getScreenWidth() / resultBitmap.getWidth();
        resultImage.resize(getScreenWidth(), height);
    }

    private void pickBackgroundImage() {
        // The picked image comes back as a content Uri in the result data, which cropPhoto
        // receives directly.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        NaviEngine.doJumpForwardWithResult(hostActivity, intent, REQ_CODE_APPLY_BACKGROUND);
    }

    private void startTakePhoto() {
        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT the camera writes to photoUri, so the camera branch of
        // onActivityResult ignores the returned data and crops photoUri.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        NaviEngine.doJumpForwardWithResult(hostActivity, intent, REQ_CODE_TAKE_PHOTO);
    }

    private void jumpBackIfDone() {
        // Leaves the page only when the page config has a non-empty long description; otherwise
        // the page stays and handleSubmitSuccess reloads a fresh form.
        boolean isDetail = !TextUtils.isEmpty(pageItem.getConfig().getLongDesc());
        if (isDetail) {
            NaviEngine.doJumpBack(hostActivity);
        }
    }

    private void initReceivers() {
        // All four message types go to the same listener, which switches on the type.
        MsgCenter.addListener(MsgType.FINISH_QA_ACTIVITY, shareEventListener);
        MsgCenter.addListener(MsgType.SHARE_SUCCESS, shareEventListener);
        MsgCenter.addListener(MsgType.SHARE_FAILED, shareEventListener);
        MsgCenter.addListener(MsgType.SINA_AUTH_NOTICE_MSG, shareEventListener);

        // Cleared here so a SHARE_SUCCESS message only adds points after the share helper has set
        // the flag again.
        WinShareSDKHelper.setFlag(false);

        //获取fv_qa的标志
        fvQaFlag = getArguments().getBoolean("fv_qa", false);
        if (fvQaFlag) {
        }

        // Read then removed in the same step, so a later page does not pick up this JobsLayer.
        jobsLayer = (JobsLayer) TempData.get(JobsLayer.class.getSimpleName());
        TempData.remove(JobsLayer.class.getSimpleName());

        finishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    NaviEngine.doJumpBack(hostActivity);
                }
            }
        };

        // Through LocalBroadcastManager only in-process broadcasts with this exact action reach
        // the receiver, and any non-null intent leaves the page.
        LocalBroadcastManager.getInstance(hostActivity).registerReceiver(finishReceiver, new IntentFilter("FINISH_QA_ACTIVITY"));

    }

    private void loadArgs() {
        // Keeps the whole argument bundle so the sales promotion jumps can forward it as the
        // "bundledata" extra.
        bundleData = getArguments();
        activityInfo = (ProdDetail) bundleData.getSerializable("acvt");
    }

    /**
     * Picks one of three outcomes: a points dialog when a JobsLayer is present, an address-action
     * dialog when the mix config produced actions, otherwise a thank-you dialog that closes the
     * activity.
     */
    private void showSubmitResult() {
        int pointGained = 0;

        if (jobsLayer != null) {
            // Sharing is offered only when isShare is exactly "1".
            boolean shareQA = TextUtils.equals(jobsLayer.isShare, "1");

            try {
                // A non-numeric score logs the error and closes the activity without any dialog.
                pointGained = Integer.parseInt(jobsLayer.questionScore);
            } catch (NumberFormatException e) {
                Logger.timeTraceError(e);
                hostActivity.finish();
                return;
            }

            // Without sharing, the share activity is closed and the score is shown with negatives
            // clamped, so "-5" is displayed as 0.
            if (!shareQA) {

                MsgCenter.send(hostActivity, MsgType.FINISH_SHARE_ACTIVITY, true);

                String suppose =
                        String.format(hostActivity.getString(R.string.doc_submit_succ_without_share),
                                pointGained < 0 ? 0 : pointGained);
                OneButtonOptions options = new OneButtonOptions();
                options.message = suppose;
                options.buttonText = hostActivity.getString(R.string.ok);
                options.buttonCallback = new Runnable() {
                    @Override
                    public void run() {
                        hostActivity.finish();
                    }
                };
                DialogFactory.createOneButtonDialog(hostActivity, options);
            } else {
                // With sharing, the raw question and share score strings go into the message; the
                // positive button closes the activity and the negative one starts a share.
                String message =
                        String.format(hostActivity.getString(R.string.doc_submit_succ1), jobsLayer.questionScore,
                                jobsLayer.shareScore);

                MessageOptions options = new MessageOptions();
                options.message = message;

                // Callbacks are left null when the activity is already finishing, so the buttons
                // only dismiss the dialog.
                options.positiveCallback = hostActivity.isFinishing() ? null : new Runnable() {
                    @Override
                    public void run() {
                        hostActivity.finish();
                    }
                };

                options.negativeText = hostActivity.getString(R.string.share_title);
                options.negativeCallback = hostActivity.isFinishing() ? null : new Runnable() {
                    @Override
                    public void run() {
                        int shareTextId = ResourceIds.getStringId("answershare");
                        WinShareSDKHelper.startShare(hostActivity,
                                TextUtils.isEmpty(pageItem.getConfig().getGuide()) ?
                                        hostActivity.getString(shareTextId) :
                                        pageItem.getConfig().getGuide());
                    }
                };
                DialogFactory.createMessageDialog(hostActivity, options);

            }
        } else if (addressActions != null && addressActions.size() > 0) {
            OneButtonOptions options = new OneButtonOptions();
            options.message = hostActivity.getString(R.string.user_address_edit);
            options.buttonText = hostActivity.getString(R.string.ok);
            options.buttonCallback = new Runnable() {
                @Override
                public void run() {
                    // The break means only the first action is used: it becomes the single entry
                    // of actionItems before the jump and the activity finishes.
                    for (StringPair stringPair : addressActions) {
                        String navigation = stringPair.first;
                        actionItems.clear();
                        actionItems.add(stringPair);
                        // A "peisong" target additionally stores the "exchange" marker in TempData
                        // before jumping.
                        if (navigation.equalsIgnoreCase("peisong")) {//通过配置文件中的to，判断要去配送地址填写页
                            TempData.put("exchange", "exchange");
                        }
                        new NaviTreecodeJump(hostActivity).doJump(navigation);
                        hostActivity.finish();
                        break;
                    }
                }
            };
            DialogFactory.createOneButtonDialog(hostActivity, options);
        } else {
            OneButtonOptions options = new OneButtonOptions();
            options.message = hostActivity.getString(R.string.user_address_edit);
            options.buttonText = hostActivity.getString(R.string.doc_thank_for_partake);
            options.buttonCallback = new Runnable() {
                @Override
                public void run() {
                    hostActivity.finish();
                }
            };
            DialogFactory.createOneButtonDialog(hostActivity, options);
        }
    }

    /**
     * Builds share content from the submit response; the URL is the NAVI_ADDRESS prefix plus the
     * server path plus a userid parameter.
     */
    private ShareContent buildShareParams(String urlString, String message) {
        String customerId = "";

        ShareContent shareParams = new ShareContent();

        CustomerInfo userInfo = UserManager.getUserInfo(hostActivity);
        if (userInfo != null) {
            // Without user info the userid parameter is sent with an empty value.
            customerId = userInfo.getCustomerId();
        }

        String naviAddress = ConfigProperties.getInstance().getProperty("NAVI_ADDRESS");
        // Only the part before the first "/crma_" is kept; if NAVI_ADDRESS is A/crma_B and
        // urlString is p?x=1 with customer C, the URL becomes Ap?x=1&userid=C.
        String[] addressParts = naviAddress.split("/crma_");

        if (!TextUtils.isEmpty(urlString)) {
            StringBuilder sb = new StringBuilder();
            sb.append(addressParts[0]).append(urlString);
            if (urlString.contains("?")) {
                sb.append("&userid=");
            } else {
                // A path without "?" gets "?&userid=", so p becomes Ap?&userid=C.
                sb.append("?").append("&userid=");
            }
            sb.append(customerId);
            shareParams.setUrl(sb.toString());
        }

        int appNameId = ResourceIds.getStringId("app_name");
        if (!TextUtils.isEmpty(shareTitle)) {
            // The image path is the response's title when present, otherwise the app name; title
            // and description both use the message.
            shareParams.setImagePath(shareTitle);
            shareParams.setThumbPath(shareTitle);
        } else {
            shareParams.setImagePath(hostActivity.getString(appNameId));
        }
        if (!TextUtils.isEmpty(message)) {
            shareParams.setTitle(message);
            shareParams.setDescription(message);
        }
        if (!TextUtils.isEmpty(shareImageUrls)) {
            shareParams.setSummary(shareImageUrls);
        }

        return shareParams;
    }

    /**
     * Creates the fixed camera Uri, reads TempData, obtains the DocumentManager and inflates and
     * wires the layout before reading resdesc from the activity intent.
     */
    private void initViews(Activity activity) {
        String sdCard = StoragePaths.imagesDir;
        photoUri = Uri.fromFile(new File(sdCard, "myphoto.jpg"));

        // Removed right after reading so the marker only affects this page.
        fromVideo = TempData.getBooleanOrDefault("fromVideo",false);//看看是否从视频那里过来的
        TempData.remove("fromVideo");

        int groupName = ResourceIds.getStringId("group_name");
        submitter = DocumentManager.getInstance(hostActivity, hostActivity.getString(groupName));
        rootView = inflater.inflate(R.layout.wincrm_acvt_dcmt_fcx004_layout, null);
        titleBar = (TitleBarView) rootView.findViewById(R.id.title_bar);
        defaultTitle = activity.getString(R.string.doc_default_title);
        if (!TextUtils.isEmpty(defaultTitle)) {
            titleBar.setTitle(defaultTitle);
        }
        resultImage = (ResizeableImageView) rootView.findViewById(R.id.result_img);
        docContainer = (DocumentContainer) rootView.findViewById(R.id.doc_container);
        docContainer.setOwnerActivity(activity);
        docContainer.setTakePhotoListener(this);
        applyBtn = docContainer.getApplyBtn();
        // INVISIBLE keeps the button's space in the layout while hiding it until the first form is
        // installed by the handler.
        applyBtn.setVisibility(View.INVISIBLE);
        applyBtn.setOnClickListener(this);

        Bundle bundleInfo = hostActivity.getIntent().getBundleExtra("bundledata");

        if (bundleInfo != null) {
            resDesc = (String) bundleInfo.get("resdesc");
        }
    }

    /**
     * 裁切图像
     */
    private void cropPhoto(Uri imagePath){
        // Asks the system crop activity for a square CROP_SIZE x CROP_SIZE JPEG written to a new
        // file; any exception while building or launching the intent falls back to scaling the
        // image without cropping.
        try {
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(imagePath, "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", CROP_SIZE);
            intent.putExtra("outputY", CROP_SIZE);
            // 图像输出格式
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            // 输出路径
            croppedPhotoPath = Uri.fromFile(new File(StoragePaths.imagesDir, newPhotoFileName()));
            // The crop result is read from this file, which is why croppedPhotoPath is stored
            // before the jump.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, croppedPhotoPath);
            intent.putExtra("noFaceDetection", true);
            // Data is not returned in the intent; the REQ_CODE_CROP branch reads croppedPhotoPath
            // instead.
            intent.putExtra("return-data", false);
            NaviEngine.doJumpForwardWithResult(hostActivity, intent, REQ_CODE_CROP);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
            // 不支持图像裁切
            saveScaledPhoto(imagePath);
        }
    }

    private void saveScaledPhoto(Uri imagePath) {
        // For a file Uri the path is used as is; other schemes are resolved through the media
        // store's DATA column.
        String filePath = imagePath.getPath();

        if (!"file".equalsIgnoreCase(imagePath.getScheme())) {
            // 不是从相机拍摄直接获取，需要分析一下实际路径
            String[] proj = { MediaStore.Images.Media.DATA };
            Cursor cursor = hostActivity.getContentResolver().query(imagePath, proj, null, null, null);
            // When the query returns no rows, filePath keeps the Uri's own path.
            if (null != cursor && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // 最后根据索引值获取图片路径
                filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        // Processing image.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first decode only fills outWidth and outHeight, without allocating pixels, so the
        // sample size can be chosen before the real decode.
        opts.inJustDecodeBounds = true;
        opts.inSampleSize = 1;
        // Read the image bounds first so the sample size can be computed.
        BitmapFactory.decodeFile(filePath, opts);
        int height = opts.outHeight;
        int width = opts.outWidth;
        // The larger dimension sets the sample size: a 4000x3000 image gives 4000/320 = 12.5, so
        // inSampleSize becomes 13; the decoder may round this down to a power of two, giving 8 and
        // a 500x375 bitmap.
        if ((float) height / CROP_SIZE < (float) width / CROP_SIZE) {
            opts.inSampleSize = (int) Math.ceil((float) width / CROP_SIZE);
        } else {
            opts.inSampleSize = (int) Math.ceil((float) height / CROP_SIZE);
        }
        opts.inJustDecodeBounds = false;

        // Only a successful decode is saved and added; a null bitmap leaves the widget unchanged.
        Bitmap resizedBitmap = BitmapFactory.decodeFile(filePath, opts);
        if (resizedBitmap != null) {
            String fileName = newPhotoFileName();
            BitmapUtils.saveBitmapAsPng(
                    resizedBitmap, StoragePaths.imagesDir, fileName);
            // Recycled after saving because only the saved file path is kept.
            resizedBitmap.recycle();

            photoCallback.addPhoto(StoragePaths.imagesDir + fileName);
        }
    }

    /**
     * Parses the response text as JSON for the share message, URL, image URLs and title, then
     * chooses between a result dialog and the result image.
     */
    private void handleSubmitSuccess(Message message) {
        String title = hostActivity.getString(R.string.doc_submit_succ);
        if (message.obj != null) {
            String messageStr = (String) message.obj;
            try {
                JSONObject object = new JSONObject(messageStr);
                if (object.has("msg")) {
                    String tempTitle = object.getString("msg");
                    if (!TextUtils.isEmpty(tempTitle)) {
                        // The server sends escaped sequences, so the literal text "\r" and "\n"
                        // are turned into control characters; "a\nb" as text becomes two lines.
                        String msg = tempTitle.replace("\\r", "\r");
                        msg = msg.replace("\\n", "\n");
                        shareMessage = msg;
                    }
                }
                // optString yields "" for missing keys, which clears any share URL, image URLs or
                // title kept from an earlier submit.
                shareUrl = object.optString("url");
                shareImageUrls = object.optString("urls");
                shareTitle = object.optString("title");
            } catch (JSONException e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            }
        }

        // Without a show URL or a loaded result bitmap, a channel-specific dialog is shown and a
        // fresh form is requested; otherwise a flag is stored under the form's action code and the
        // result image replaces the form.
        if (TextUtils.isEmpty(resourceUrls.get(ResourceType.show.ordinal()))
                || resultBitmap == null) {
            if (ChannelChecks.isStudentUnion()) {
                showSubmitResult();
            } else if (ChannelChecks.isSalesPromotionChannel()) {
                OneButtonOptions options = new OneButtonOptions();
                options.message = shareMessage;
                options.dismissCallback = new Runnable() {
                    @Override
                    public void run() {
                        Class clazz = WinScannerHelper.getSalesPromotionScanAcvivity();
                        if (activityInfo != null && clazz != null) {
                            Intent intent = new Intent(hostActivity, clazz);
                            intent.putExtra("bundledata", bundleData);
                            NaviEngine.doJumpForwardFinish(hostActivity, intent);
                        }
                    }
                };
                DialogFactory.createOneButtonDialog(hostActivity, options);
            } else {
                OneButtonOptions options = new OneButtonOptions();
                options.title = title;
                options.message = shareMessage;
                // The button is labeled as a share only when the response carried a URL; otherwise
                // it keeps the dialog's default text.
                if (!TextUtils.isEmpty(shareUrl)) {
                    options.buttonText = hostActivity.getResources().getString(R.string.share);
                }
                options.buttonCallback = new Runnable() {
                    @Override
                    public void run() {
                        //去掉弹窗提示
                        Preferences.putBoolean(hostActivity, "rfshxl_show_question", false);

                        if (!TextUtils.isEmpty(shareUrl)) {
                            WinShareSDKHelper.startShare(hostActivity,
                                    buildShareParams(shareUrl, shareMessage), shareCallback);
                        }
                        // Both tapping the button and dismissing the dialog end in jumpBackIfDone.
                        jumpBackIfDone();
                    }
                };
                options.dismissCallback = new Runnable() {
                    @Override
                    public void run() {
                        jumpBackIfDone();
                    }
                };

                //长内容采用scrollable的样式
                options.style = DialogFactory.OneButtonStyle.SCROLLABLE_MSG;

                DialogFactory.createOneButtonDialog(hostActivity, options);
            }

            // Reloaded without a waiting dialog; the handler's reload branch swaps in the new
            // form's views.
            requestDocument(false);
        } else {
            Preferences.putBoolean(hostActivity, documentForm.getActionCode(), true);
            showResultImage();
        }

        // Saved values are cleared and submitted is set, so onPause and onDestroy no longer store
        // the submitted answers as a draft.
        docContainer.clearSavedValues();
        submitted = true;
    }

    /**
     * Only the first request shows a waiting dialog; loadCallback dismisses loading either way.
     */
    private void requestDocument(boolean isFirst) {
        String actionCode = pageItem.getConfig().getProdCode();
        if (isFirst) {
            showWaitingDialog();
        }
        submitter.requestTemplate(actionCode, loadCallback);
    }

    /**
     * Shows a failure dialog; sales promotion channels map the error code, other channels use the
     * server's "msg" text, both falling back to a generic failure string.
     */
    private void handleSubmitFailure(Message message) {

        if (ChannelChecks.isSalesPromotionChannel()) {
            OneButtonOptions options = new OneButtonOptions();
            String errorMsg = ErrorCodes.getErrorMessage(hostActivity, message.arg1);
            options.message = TextUtils.isEmpty(errorMsg) ? hostActivity.getString(R.string.doc_submit_fail) : errorMsg;
            options.buttonCallback = new Runnable() {
                @Override
                public void run() {
                    // Tapping the button goes to the scan activity only when activityInfo and the
                    // scan class are both available; otherwise the dialog just closes.
                    Class clazz = WinScannerHelper.getSalesPromotionScanAcvivity();
                    if (activityInfo != null && clazz != null) {
                        Intent intent = new Intent(hostActivity, clazz);
                        intent.putExtra("bundledata", bundleData);
                        NaviEngine.doJumpForwardFinish(hostActivity, intent);
                    }
                }
            };
            DialogFactory.createOneButtonDialog(hostActivity, options);
        } else {
            String errorMsg = null;
            if (message.obj != null) {
                // 尝试获取消息内容
                errorMsg = (String) message.obj;
                try {
                    // A JSON body without a non-empty "msg" yields the generic text; a body that
                    // is not JSON keeps the raw response text as the message, since the exception
                    // is swallowed.
                    JSONObject respContent = new JSONObject(errorMsg);
                    if (respContent.has("msg")) {
                        errorMsg = respContent.getString("msg");
                        if (TextUtils.isEmpty(errorMsg)) {
                            errorMsg = null;
                        }
                    } else {
                        errorMsg = null;
                    }
                } catch (JSONException e) {
                }
            }
            OneButtonOptions options = new OneButtonOptions();
            options.message = TextUtils.isEmpty(errorMsg) ? hostActivity.getString(R.string.doc_submit_fail) : errorMsg;
            DialogFactory.createOneButtonDialog(hostActivity, options);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK, such as a cancelled pick, capture or crop, are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQ_CODE_APPLY_BACKGROUND) {
                if (data != null) {
                    // Gallery picks and camera captures both go through cropPhoto; only the crop
                    // step adds a path to the widget.
                    cropPhoto(data.getData());

                }
            } else if (requestCode == REQ_CODE_TAKE_PHOTO) {       //拍照生成大图
                cropPhoto(photoUri);
            } else if (requestCode == REQ_CODE_CROP) {   //裁切大图生成小图
                if (croppedPhotoPath != null) {
                    photoCallback.addPhoto(croppedPhotoPath.getPath());
                }
            }
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        // Views are set up first, then the message listeners and TempData reads, then the fragment
        // arguments.
        super.onCreate(activity, savedInstanceState);

        initViews(activity);

        initReceivers();

        loadArgs();
    }

    @Override
    protected void updateTitleBar(PageLayout pageLayout) {
        // When any right node of the layout has fc "FC_9007", the right title button marks the
        // page submitted, so no draft is saved, and closes the activity.
        super.updateTitleBar(pageLayout);
        boolean isFC9007 = false;
        if (pageLayout != null) {
            ArrayList<TreeItem> treeItems = pageLayout.getRightNodes();
            if (treeItems != null) {
                if (treeItems.size() > 0) {
                    for (TreeItem treeItem : treeItems) {
                        if (treeItem.getFc().equals("FC_9007")) {
                            isFC9007 = true;
                            break;
                        }
                    }
                }
            }
            if (isFC9007) {
                titleBar.setRightBtnListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        submitted = true;
                        hostActivity.finish();
                    }

                });
            }
        }
    }

    @Override
    public void onAddClick(PhotoWidget widget) {
        // Remembers the requesting widget so later results reach it; photoFrom "1" opens the
        // gallery, "0" the camera, and any other value a chooser.
        photoCallback = widget;
        String photoFrom = widget.getPhotoFrom();
        if ("1".equals(photoFrom)) {
            pickBackgroundImage();
        } else if ("0".equals(photoFrom)) {
            startTakePhoto();
        } else {
            photoOptions = new ArrayList<String>();
            photoOptions.add(hostActivity.getString(R.string.doc_from_photo));
            photoOptions.add(hostActivity.getString(R.string.doc_from_gallery));
            // The chooser dialog is built once and reused on later requests.
            if (photoDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);

                builder.setItems(photoOptions.toArray(new String[photoOptions.size()]), photoChoiceListener);

                photoDialog = builder.create();
            }
            photoDialog.show();
        }
    }

    @Override
    public void onLoadFinished() {
        // Runs only when onViewReady registered at least one image URL; the ressub image becomes
        // the page background.
        if (resourceUrls.size() > 0) {
            Bitmap bitmap = loadActionImage(pageItem, ResourceType.ressub);
            if (bitmap != null) {
                BitmapDrawable bitmapDrawable = new BitmapDrawable(hostActivity.getResources(), bitmap);
                rootView.setBackgroundDrawable(bitmapDrawable);
            }
            resultBitmap = loadActionImage(pageItem, ResourceType.show);

            //这里加入标志位的逻辑
            boolean replyFlag = Preferences.getBoolean(hostActivity, pageItem.getConfig().getProdCode(), false);

            // A stored flag for the product code plus a loaded bitmap shows the result image
            // straight away; onViewReady skips the form request in the same case.
            if (replyFlag && resultBitmap != null) {
                showResultImage();
            }
        }
    }

    @Override
    public View getContentView() {
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drafts are kept until a submit succeeds; listeners and the finish receiver are released
        // here on every pause.
        if (!submitted) {
            docContainer.saveValues();
        }
        MsgCenter.removeListener(shareEventListener);
        if (finishReceiver != null) {
            LocalBroadcastManager.getInstance(hostActivity).unregisterReceiver(finishReceiver);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Requests the form again each time the page becomes visible, once the fetch state allows
        // it.
        requestDocumentIfLoaded();
    }

    private void requestDocumentIfLoaded() {
        int fetchState = getFetchState();
        // Acts only when getFetchState returns 2 and a page item exists; the first load shows a
        // waiting dialog, later loads are silent.
        if (fetchState == 2 && pageItem != null && documentForm == null) {
            requestDocument(true);
        }
        if (fetchState == 2 && pageItem != null && documentForm != null) {
            requestDocument(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Until a form has been installed, each stop retries the request and restores the default
        // title.
        if (!formLoaded) {
            requestDocumentIfLoaded();
            if (!TextUtils.isEmpty(defaultTitle)) {
                titleBar.setTitle(defaultTitle);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Saves the draft once more unless a submit succeeded.
        if (!submitted) {
            docContainer.saveValues();
        }
    }

    @Override
    protected void onViewReady() {
        // Registers image URLs by resource type and preloads them, requests the form unless a
        // result image should be shown, and parses address actions from the mix config.
        if (pageItem != null) {
            dismissLoading();

            ArrayList<String> urls = new ArrayList<String>();
            if (!TextUtils.isEmpty(pageItem.getConfig().getBackgroundUrl())) {
                resourceUrls.put(ResourceType.ressub.ordinal(), pageItem.getConfig().getBackgroundUrl());
                urls.add(pageItem.getConfig().getBackgroundUrl());
            }
            if (!TextUtils.isEmpty(pageItem.getConfig().getShow())) {
                resourceUrls.put(ResourceType.show.ordinal(), pageItem.getConfig().getShow());
                urls.add(pageItem.getConfig().getShow());
            }
            if (!CollectionUtils.isCollectionEmpty(urls)) {
                preloadUrls(urls);
            }

            String token = pageItem.getConfig().getProdCode();
            // The form is skipped only when a show URL exists and the flag for the product code is
            // set; with no show URL it is always requested.
            if (TextUtils.isEmpty(resourceUrls.get(ResourceType.show.ordinal()))
                    || !Preferences.getBoolean(hostActivity, token, false)) {
                requestDocument(true);
            }

            if (!TextUtils.isEmpty(defaultTitle)) {
                titleBar.setTitle(defaultTitle);
            }

            String configuration = pageItem.getConfig().getMix();
            if (jobsLayer == null && !TextUtils.isEmpty(configuration)) {
                // The config stores quotes as '^', so ^action^ becomes "action" before parsing;
                // each entry's "to" and "share" values, "" when absent, become a pair.
                configuration = configuration.replace("^", "\"");
                try {
                    JSONObject object = new JSONObject(configuration);
                    JSONArray actions = object.getJSONArray("action");

                    addressActions = new ArrayList<>();
                    for (int index = 0; index < actions.length(); index++) {
                        StringPair pair = new StringPair();
                        JSONObject jsonObject = actions.getJSONObject(index);
                        String nav = jsonObject.optString("to");
                        String fc = jsonObject.optString("share");
                        pair.first = nav;
                        pair.second = fc;
                        addressActions.add(pair);
                    }
                } catch (JSONException e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                }
            }
        }
    }

    @Override
    public void onClick(View v) {

        // The waiting dialog is closed here when collectValues returns null; otherwise
        // submitCallback closes it once the server answers.
        showWaitingDialog();
        //获得所有的数据
        JSONObject jsonData = docContainer.collectValues(true);
        if (jsonData == null) {
            dismissLoading();
        } else {
            byte[] zipBytes = docContainer.buildZipBytes(true);
            // Disabled until the handler's what 1 branch, preventing duplicate submissions while a
            // request is pending.
            applyBtn.setEnabled(false);

            // Tree code priority: the TempData value under the reply key, then under the search
            // key, then the page's own tree code.
            String treeCode = TempData.getString(pageItem.getConfig().getReply());
            if (TextUtils.isEmpty(treeCode)) {
                treeCode = TempData.getString(pageItem.getConfig().getSearch());
            }
            try {
                jsonData.put("treecode", TextUtils.isEmpty(treeCode) ? pageItem.getTreeCode() : treeCode);
            } catch (JSONException e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            }

            if (activityInfo != null) {
                try {
                    jsonData.put("actid", activityInfo.getCode());
                } catch (JSONException e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                }
            }

            //添加从定位服务得到的经纬度
            Location location = BaiduMapHelper.getLocation(hostActivity);
            if (location != null) {
                location.getExtras();
                String lng = "" + location.getLongitude();
                String lat = "" + location.getLatitude();

                try {
                    jsonData.put("lat", lat);
                    jsonData.put("lon", lng);
                } catch (JSONException e) {
                    Logger.timeTraceError(e);
                }
            }

            // The upload file name is included only when there are zipped attachment bytes.
            if (zipBytes != null && zipBytes.length > 0) {
                try {
                    jsonData.put("uploadFileName", docContainer.getFileName());
                } catch (JSONException e) {
                    Logger.timeTraceError(e);
                }
            }

            submitter.submitResult(jsonData, zipBytes, submitCallback);
        }
    }

    /**
     * Names are unique per millisecond only; two calls in the same millisecond return the same
     * name.
     */
    public String newPhotoFileName() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("photo");
        buffer.append(System.currentTimeMillis());
        buffer.append(".jpg");
        return buffer.toString();
    }
}
