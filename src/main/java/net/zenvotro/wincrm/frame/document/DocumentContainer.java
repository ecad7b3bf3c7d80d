/*
 * Scrollable form screen built from an ActionData. setDocumentForm restores a draft saved in
 * Preferences under the key prefix plus action code, creates one item view per DocumentItem by
 * type, and pre-fills each from the draft by item name. collectValues turns the answered items
 * into a submission JSON, and buildZipBytes packs the files of the photo items into one zip and
 * returns its bytes. saveValues stores the current answers as the draft; clearSavedValues deletes
 * the zipped photos and the draft. setOwnerActivity and setTakePhotoListener must come before
 * setDocumentForm, because the item views are built with their values, and collectValues must come
 * before buildZipBytes, which names the zip from fileName.
 */
package net.zenvotro.wincrm.frame.document;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.winbase.constant.StoragePaths;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.prefs.Preferences;
import net.zenvotro.winbase.util.CollectionUtils;
import net.zenvotro.winbase.util.FileUtil;
import net.zenvotro.winbase.util.StreamUtils;
import net.zenvotro.winbase.util.ZipUtils;
import net.zenvotro.wincrm.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 动态数据视图容器。
 */
public class DocumentContainer extends ScrollView {

    private static final String TAG = DocumentContainer.class.getSimpleName();
    private LayoutInflater inflater;
    private View rootView;
    private LinearLayout itemContainer;
    private Button applyButton;
    private TextView numberText;
    /**
     * Zip name of the form millis plus ".zip", set by collectValues and reused by zipFiles and
     * getFileName; null until collectValues meets an answered photo item.
     */
    private String fileName;
    private Context context;
    private Activity ownerActivity;

    /**
     * Holds only the item views that setDocumentForm added, so removeItemViews removes those and
     * no other children of itemContainer.
     */
    private List<View> itemViews;
    private ActionData documentForm;
    /**
     * Draft answers keyed by item name; null until a non-empty draft has been loaded.
     */
    private HashMap<String, JSONObject> savedValues;
    private PhotoWidget.PhotoPickListener takePhotoListener;
    /**
     * Photo paths gathered by the last buildZipBytes; clearSavedValues deletes these files.
     */
    private ArrayList<String> pendingFiles;

    /**
     * Each constructor keeps the context and inflates the layout, so the child views exist before
     * any setter runs.
     */
    public DocumentContainer(Context context) {
        super(context, null);
        this.context = context;
        initViews();
    }

    public DocumentContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public DocumentContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initViews();
    }

    /**
     * Writes IMAGES_DIR/fileName, so fileName must already be set by collectValues. On a zip
     * failure the partial zip is removed and null is returned.
     */
    private String zipFiles(String[] textArray) {
        File zip = new File(StoragePaths.imagesDir, fileName);
        File[] files = new File[textArray.length];

        for (int i = 0; i < textArray.length; i++) {
            files[i] = new File(textArray[i]);
        }
        try {
            ZipUtils.zipFiles(zip, null, files);
        } catch (Exception e) {
            Logger.timeTraceError(e);
            zip.delete();
            return null;
        }
        return fileName;
    }

    /**
     * Removes a file from the images directory if it is present; a missing file is ignored.
     */
    private void deleteFile(String name) {
        File file = new File(StoragePaths.imagesDir, name);
        if (file != null) {
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Description:初始化
     */
    private void initViews() {
        inflater = LayoutInflater.from(getContext());
        // Inflated with this view as root, so the layout's views become children of this
        // ScrollView.
        rootView = inflater.inflate(R.layout.component_wgt_dcmt_container_layout, this);
        itemViews = new ArrayList<>();
        itemContainer = (LinearLayout) rootView.findViewById(R.id.document_container);
        applyButton = (Button) rootView.findViewById(R.id.applybtn);
        numberText = (TextView) rootView.findViewById(R.id.numtxt);
    }

    private void loadSavedValues() {
        final Context context = this.context;
        // saveValues and clearSavedValues build the same key, so each action code has its own
        // draft.
        String key = AppContext.getKeyPrefix() + documentForm.getActionCode();
        String recordText = Preferences.getString(context, key);
        // With no draft, savedValues is left as it was, which is null on the first load.
        if (TextUtils.isEmpty(recordText)) {
            return;
        }
        // The map is replaced before parsing; if the JSON fails partway, the items read so far
        // stay in the map.
        savedValues = new HashMap<>();

        try {
            JSONObject root = new JSONObject(recordText);
            JSONArray array = root.optJSONArray("data");
            if (array != null && array.length() > 0) {
                int count = array.length();
                for (int i = 0; i < count; i++) {
                    JSONObject item = array.getJSONObject(i);
                    // An item without "itemname" is stored under the empty string; for duplicate
                    // names the last record wins.
                    String name = item.optString("itemname");
                    savedValues.put(name, item);
                }
            }
        } catch (JSONException e) {
            String exceptionString = e.getMessage();
            Logger.timeTraceArgs(new String[]{TAG, exceptionString});
        }
    }

    /**
     * Builds an object with acvtcode, acvtmode, data, userId, treecode and objId. Items whose
     * value is null are left out, unless they are required and checkRequired is set; then a toast
     * names the first such item and null is returned.
     */
    public JSONObject collectValues(boolean checkRequired) {
        JSONObject retObj = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            retObj.put("acvtcode", documentForm.getActionCode());
            retObj.put("acvtmode", documentForm.getActionMode());

            int count = itemContainer.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = itemContainer.getChildAt(i);
                if (child instanceof DocumentItemView) {
                    DocumentItemView itemView = (DocumentItemView) child;
                    if (itemView.getValue() != null) {
                        // For photo items the path list under "data" is replaced by the zip name.
                        // Each answered photo item gets a new timestamp name, and the last one
                        // stays in fileName for zipFiles.
                        if (itemView.getDocumentType() == 6) {
                            fileName = System.currentTimeMillis() + ".zip";
                            JSONObject jsonObject = itemView.getValue();
                            if (jsonObject.has("data")) {
                                jsonObject.put("itemvalue", fileName);
                                jsonObject.remove("data");
                            }
                            array.put(jsonObject);
                        } else {
                            array.put(itemView.getValue());
                        }
                    } else if (itemView.isRequired() && checkRequired) {
                        // Setting retObj to null skips the fields added below, and the break stops
                        // at the first missing item, so only one toast shows.
                        retObj = null;
                        String lable = itemView.getQuestionLable();
                        String message = context.getString(R.string.doc_no_required);
                        // item types: 0 text input, 2 radio, 3 checkbox, 5 rating, 6 photo
                        switch (itemView.getDocumentType()) {
                            // Types without a case keep the generic doc_no_required text; the
                            // photo message carries no label.
                            case 0:
                                message = String.format(context.getString(R.string.doc_no_edit), lable);
                                break;
                            case 2:
                                message = String.format(context.getString(R.string.doc_no_choice), lable);
                                break;
                            case 3:
                                message = String.format(context.getString(R.string.doc_no_choice), lable);
                                break;
                            case 5:
                                message = String.format(context.getString(R.string.doc_no_evaluate), lable);
                                break;

                            case 6:
                                message = context.getString(R.string.doc_upload_photo);
                                break;
                        }
                        ToastHelper.showMessage(ownerActivity, message);
                        break;
                    }
                }
            }
            if (retObj != null) {
                retObj.put("data", array);
                // Stays "unknown" outside the brand BA channel when UserManager returns no
                // customer info.
                String baid = "unknown";
                if (ChannelChecks.isBrandBaChannel()) {
                    baid = WinAccountManager.getInstance(context)
                            .getBaid(null);
                } else {
                    CustomerInfo ci = UserManager.getUserInfo(context);
                    if (ci != null) {
                        baid = ci.getCustomerId();
                    }
                }
                retObj.put("userId", baid);
                retObj.put("treecode", documentForm.getExtra());
                retObj.put("objId", documentForm.getObjectId());
            }
        } catch (JSONException e) {
            String exceptionString = e.getMessage();
            Logger.timeTraceArgs(new String[]{TAG, exceptionString});
        }
        return retObj;
    }

    /**
     * Needs setDocumentForm first, since the key is built from documentForm. It deletes the photo
     * files of the last buildZipBytes, then clears the draft by writing null.
     */
    public void clearSavedValues() {
        if (pendingFiles != null && !pendingFiles.isEmpty()) {
            for (String s : pendingFiles) {
                FileUtil.deleteFile(s);
            }
        }
        final Context context = this.context;
        String key = AppContext.getKeyPrefix() + documentForm.getActionCode();
        Preferences.putString(context, key, null);
    }

    public void saveValues() {
        if (documentForm == null) {
            return;
        }
        // With checkRequired false, collectValues never takes its null branch, so recordObj is
        // non-null here. The draft keeps the zip name for photo items, not the photo paths, and
        // this call also renews fileName.
        JSONObject recordObj = this.collectValues(false);
        String recordString = recordObj.toString();
        final Context context = this.context;
        String key = AppContext.getKeyPrefix() + documentForm.getActionCode();
        Preferences.putString(context, key, recordString);
    }

    public byte[] buildZipBytes(boolean checkRequired) {
        // A new list on each call, so clearSavedValues sees only the latest attempt.
        pendingFiles = new ArrayList<>();

        int count = itemContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = itemContainer.getChildAt(i);
            if (child instanceof DocumentItemView) {
                DocumentItemView itemView = (DocumentItemView) child;
                // only photo items (type 6) carry files
                if (itemView.getDocumentType() != 6) {
                    continue;
                }

                if (itemView.getValue() != null) {
                    JSONObject jsonObject = itemView.getValue();
                    if (jsonObject.has("data")) {
                        // Example: two photo items whose "data" arrays hold two paths and one path
                        // put three files into one zip.
                        JSONArray jsonArray = jsonObject.optJSONArray("data");
                        for (int k = 0; k < jsonArray.length(); k++) {
                            pendingFiles.add(jsonArray.optString(k));
                        }
                    }
                } else if (itemView.isRequired() && checkRequired) {
                    // With the list emptied, no zip is written and the method returns null.
                    pendingFiles.clear();
                    String lable = itemView.getQuestionLable();
                    String message = context.getString(R.string.doc_no_required);
                    switch (itemView.getDocumentType()) {
                        case 6:
                            message = String.format(context.getString(R.string.doc_upload_photo), lable);
                            break;
                    }
                    ToastHelper.showMessage(ownerActivity, message);
                    break;
                }
            }
        }
        // null is returned when no photos were answered, when a required photo is missing, and
        // when zipping fails.
        byte[] contents = null;
        if (pendingFiles != null && !pendingFiles.isEmpty()) {
            String[] fileNames = pendingFiles.toArray(new String[pendingFiles.size()]);
            String zipFile = zipFiles(fileNames);
            if (zipFile == null) {
                // Emptied so clearSavedValues keeps the photos for another attempt.
                pendingFiles.clear();
                return null;
            }
            File file = new File(StoragePaths.imagesDir, zipFile);
            contents = StreamUtils.readFile(file);
            // The zip is read fully into memory and then deleted, so only the returned bytes
            // remain.
            deleteFile(zipFile);
        }
        return contents;
    }

    public void removeItemViews() {
        if (itemViews == null || itemViews.size() == 0) {
            return;
        }
        for (int i = 0; i < itemViews.size(); i++) {
            itemContainer.removeView(itemViews.get(i));
        }
    }

    public Button getApplyBtn() {
        return applyButton;
    }

    /**
     * Description:获取压缩包文件名
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Description:设置文档项
     */
    public void setDocumentForm(ActionData documentForm) {
        // The draft is loaded first so each new view can be pre-filled before it is added.
        this.documentForm = documentForm;
        loadSavedValues();

        ArrayList<DocumentItem> items = documentForm.getParams();

        if (!CollectionUtils.isCollectionEmpty(items)) {
            for (int i = 0; i < items.size(); i++) {
                DocumentItem item = items.get(i);
                DocumentItemView<DocumentItem> itemView;
                // Types 0 to 6 map to their widgets; any other type falls back to a label.
                switch (item.getItemType()) {
                    case 0:
                        itemView = new EditTextItemView(ownerActivity, item);
                        break;
                    case 1:
                        itemView = new LabelWidget(ownerActivity, item);
                        break;
                    case 2:
                        itemView = new RadioWidget(ownerActivity, item);
                        break;
                    case 3:
                        itemView = new CheckboxItemView(ownerActivity, item);
                        break;
                    case 4:
                        itemView = new ImageItemView(ownerActivity, item);
                        break;
                    case 5:
                        itemView = new RatingWidget(ownerActivity, item);
                        break;
                    case 6:
                        // The listener is passed at construction, so setting it after this call
                        // does not reach photo widgets that already exist.
                        itemView = new PhotoWidget(ownerActivity, item, takePhotoListener);
                        break;
                    default:
                        itemView = new LabelWidget(ownerActivity, item);
                        break;
                }

                if (savedValues != null) {
                    JSONObject record = savedValues.get(item.getItemName());
                    if (record != null) {
                        itemView.setValue(record);
                    }
                }

                // Inserted at index i, ahead of anything already at that position in
                // itemContainer.
                itemContainer.addView(itemView, i);
                itemViews.add(itemView);
            }
        }
        setNumberString(documentForm.getCount());
        invalidate();
    }

    public void setNumberString(String numberString) {
        // On other channels the count view is left as it is.
        if (ChannelChecks.isBrandChannel() || ChannelChecks.isBpmChannel()) {
            numberText.setVisibility(View.VISIBLE);

            String numDoc = getResources().getString(R.string.doc_num_result, numberString);

            SpannableStringBuilder builder = new SpannableStringBuilder(numDoc);

            // The spans cover the first occurrence of numberString in the formatted text, so "12"
            // in "Found 12" spans 6 to 8; the size span is 40 dp because its second argument is
            // true.
            int start = numDoc.indexOf(numberString);
            int end = start + numberString.length();
            builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.doc_num_color)),
                    start, end,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            //设置字体样式-粗体
            builder.setSpan(new StyleSpan(Typeface.BOLD),
                    start, end,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            //设置字体大小
            builder.setSpan(new AbsoluteSizeSpan(40, true),
                    start, end,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            numberText.setText(builder);
        }
    }

    /**
     * Must be set before setDocumentForm, because item views are built with this activity and
     * toasts are shown on it.
     */
    public void setOwnerActivity(Activity activity) {
        ownerActivity = activity;
    }

    public void setTakePhotoListener(PhotoWidget.PhotoPickListener listener) {
        takePhotoListener = listener;
    }
}
