/*
 * Lets the user create or edit one growth log entry (text, weight, height, an optional photo and a
 * record date) and save it through GrowthRecordManager. onCreate calls initViews, which calls
 * initData to fill the fields from a ProductSpec passed in the intent. Taps then route through
 * onClick to the photo chooser, the date picker or saveGrowthLog. Camera and gallery results come
 * back in onActivityResult and pass through loadImage, which keeps imagePath and tempImagePath on
 * the newest file. A successful save opens the share screen and finishes, and onDestroy then
 * deletes the image file the final state no longer uses.
 */
package net.zenvotro.wincrm.frame.calendar.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.FeedbackMessages;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.datamodle.ProductSpec;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.constant.StorageHelper;
import net.zenvotro.winbase.constant.StoragePaths;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.BitmapUtils;
import net.zenvotro.winbase.util.FileUtil;
import net.zenvotro.winbase.util.TimeUtils;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.calendar.vaccine.GrowthRecordManager;
import net.zenvotro.wincrm.frame.contentshare.webcontent.ShareListActivity;

public class NewGrowthDailyActivity extends GrowthBaseActivity implements View.OnClickListener {

    private static final String TAG = NewGrowthDailyActivity.class.getSimpleName();

    /**
     * Request codes passed to NaviEngine.doJumpForwardWithResult and matched again in
     * onActivityResult to tell a gallery pick from a camera capture.
     */
    private final int pickRequestCode = 101;
    private final int captureRequestCode = 100;

    private EditText contentEdit;

    private EditText weightEdit;

    private EditText heightEdit;

    private TextView recordDateText;

    /**
     * Date of the record being edited, or now for a new entry, with minutes and smaller units
     * cleared; the date picker refuses any chosen day later than it.
     */
    private Calendar calendar;

    /**
     * Record being edited, read from the intent extra; it is null for a new entry until
     * saveGrowthLog creates one. Weight is kept through setPrice/getPrice, height through
     * setWeight/getWeight, the text through sizeName and the date string through colorCode.
     */
    private ProductSpec growthRecord;

    /**
     * Bitmap currently shown in imageView; loadImage replaces and recycles it, and onDestroy
     * recycles it again.
     */
    private Bitmap bitmap;

    /**
     * Path of the image to save. showPickDialog sets it to the camera target before the capture
     * starts, so it can briefly point to a file that does not exist yet.
     */
    private String imagePath;

    private Dialog pickDialog;

    private Dialog dateDialog;

    private GrowthRecordManager growthLogManager;

    /**
     * Time of the last onDateSet call, used to drop a second callback that arrives within 30 ms.
     */
    private long lastDateSetTime;

    private ImageView imageView;

    /**
     * Image path the edited record had on entry. loadImage never deletes a file at this path, and
     * onDestroy deletes it only after a save that replaced it.
     */
    private String originalImagePath;

    /**
     * Date string from TimeUtils.formatDate, written into the record as its colorCode on save.
     */
    private String recordDate = "";

    private TitleBarView titleBarView;

    /**
     * Set after a successful save; onDestroy uses it to choose whether the new image or
     * originalImagePath is deleted.
     */
    private boolean saved = false;

    /**
     * Path of the last image actually loaded; onActivityResult restores imagePath to it when the
     * camera or gallery returns without RESULT_OK.
     */
    private String tempImagePath;


    /**
     * Fills the field only for positive values, so a stored 0 leaves it blank, and saveGrowthLog
     * reads a blank field back as 0.
     */
    private void showHeight(float weight) {

        if (weight > 0) {
            heightEdit.setText("" + weight);
        }
    }

    private void showWeight(float weight) {

        if (weight > 0) {
            weightEdit.setText("" + weight);
        }
    }

    /**
     * Decodes f down-sampled to imageView's measured size and shows it, recycling the old bitmap
     * only after the view holds the new one. The previous temporary file is deleted unless it is
     * originalImagePath. Example: choosing two gallery photos in a row deletes the first copy,
     * while the image the edited record started with survives.
     */
    private void loadImage(File f) {

        Bitmap bitmapOld = bitmap;
        bitmap = BitmapUtils.decodeSampledFile(
            f, 
            imageView.getMeasuredWidth(), 
            imageView.getMeasuredHeight());
        imageView.setImageBitmap(bitmap);

        if (null != bitmapOld ) {
            bitmapOld.recycle();
        }
        
        if (!TextUtils.isEmpty(tempImagePath) &&
            !tempImagePath.equals(originalImagePath)) {
            new File(tempImagePath).delete();
        }

        // Both paths now point at the loaded file, so a later cancelled result falls back to this
        // one.
        tempImagePath = imagePath = f.getAbsolutePath();
    }

    private void initViews() {

        imageView = (ImageView) findViewById(R.id.calendar_new_event_img);
        imageView.setOnClickListener(this);

        contentEdit = (EditText) findViewById(R.id.calendar_new_event_content);

        heightEdit = (EditText) findViewById(R.id.calendar_new_event_height);
        weightEdit = (EditText) findViewById(R.id.calendar_new_event_weight);

        recordDateText = (TextView) findViewById(R.id.calendar_new_event_recordDate);
        recordDateText.setOnClickListener(this);

        findViewById(R.id.calendar_new_event_save_btn).setOnClickListener(this);
        
        // initData must run after the fields above are bound, because it writes into them.
        initData();
        initTitleBar();
    }
    
    private void initTitleBar() {
        titleBarView = (TitleBarView)findViewById(R.id.title_bar);
        titleBarView.setBackColor(Color.WHITE);
        titleBarView.setTitle(getPageDescription());
        titleBarView.setTitleColor(Color.WHITE);
        titleBarView.setBackTitle("");
        titleBarView.setRightBtnVisiable(View.GONE);
        titleBarView.setBackListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                NaviEngine.doJumpBack(NewGrowthDailyActivity.this);
            }
        });
    }

    /**
     * For an existing record, the calendar is set from its colorCode parsed as yyyy-MM-dd, and the
     * fields and image are filled from the record; otherwise the current time is used.
     */
    private void initData() {

        calendar = Calendar.getInstance();

        growthRecord = (ProductSpec) getIntent()
            .getSerializableExtra("intent_key_growth");
        
        if (growthRecord != null) {

            calendar.setTime(
                TimeUtils.parseDate(growthRecord.getColorCode(), "yyyy-MM-dd"));

            contentEdit.setText(growthRecord.getSizeName());

            showWeight(growthRecord.getPrice());
            showHeight(growthRecord.getWeight());

            originalImagePath = growthRecord.getImageUrl();
            if (originalImagePath != null) {

                loadImage(new File(originalImagePath));
            }
        }

        // Only minute, second and millisecond are cleared. The hour stays.
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // recordDate holds the string saved with the record; the label shows the formatted Date of
        // the same instant.
        recordDate = TimeUtils.formatDate(calendar.getTimeInMillis());
        recordDateText.setText(TimeUtils.formatDate(calendar.getTime()));
    }

    /**
     * Reads the fields and stops on an unparseable number or on an entry with no text, no weight,
     * no height and no image; otherwise it writes them into growthRecord and saves it for the
     * current user and child. Example: blank text, weight "3.5", blank height and no photo is
     * saved because weight is 3.5, while all four empty shows the empty-log message.
     */
    private void saveGrowthLog() {

        String content = contentEdit.getText().toString();
        float weight = 0;
        float height = 0;

        try {
            String weightStr = weightEdit.getText().toString().trim();
            // A blank field stays 0, which is also how a missing value is stored.
            if (!"".equals(weightStr)) {
                weight = Float.parseFloat(weightStr);
            }

            String heightStr = heightEdit.getText().toString().trim();
            if (!"".equals(heightStr)) {
                height = Float.parseFloat(heightStr);

            }

        } catch (NumberFormatException e) {

            // A field that is not a number, such as "3,5", stops the save before growthRecord is
            // touched.
            ToastHelper.showMessage(this, R.string.calendar_err_weight_height);
            return;
        }

        // Whitespace-only text counts as empty; an image alone is enough to save.
        if (((content == null) || (content.trim().length() == 0)) &&
            weight == 0 && height == 0 && imagePath == null) {

            ToastHelper.showMessage(this, R.string.calendar_empty_growthlog);

            return;
        }

        // Only a new entry gets a fresh ProductSpec; an edit overwrites the record loaded in
        // initData.
        if (growthRecord == null) {

            growthRecord = new ProductSpec();
        }

        growthRecord.setSizeName(content);
        growthRecord.setPrice(weight);
        growthRecord.setWeight(height);
        growthRecord.setImageUrl(imagePath);
        growthRecord.setColorCode(recordDate);

        boolean result = growthLogManager.saveRecord(
            growthRecord, userInfo, child);

        // On success the activity finishes into the share screen with the text from
        // buildShareContent and the image path, and saved tells onDestroy to delete a replaced
        // originalImagePath.
        if (result) {

            ToastHelper.showMessage(this, R.string.calendar_save_growthlog_succ);
            saved = true;
            Intent intent = new Intent(this, ShareListActivity.class);
            intent.putExtra("isRequest392", false);
            intent.putExtra("sharecontent",
                buildShareContent());
            intent.putExtra("imgPath", imagePath);
            NaviEngine.doJumpForwardFinish(this, intent);
        } else {
            ToastHelper.showMessage(this, R.string.calendar_save_growthlog_fail);
        }
    }

    /**
     * Builds the share text: the entry text plus a newline when present, then the date, the day
     * string formatted with getStock, and height and weight with units only when positive.
     * Example: text "first steps", height 75.0 and weight 0 give "first steps\n", the date, the
     * day string, then the height label, "75.0" and its unit. The result is wrapped in the
     * template chosen by ChannelChecks.isCsChannel.
     */
    private String buildShareContent() {

        StringBuffer buffer = new StringBuffer();

        if (!TextUtils.isEmpty(growthRecord.getSizeName())) {
            buffer.append(growthRecord.getSizeName());
        }

        if (buffer.length() > 0) {
            buffer.append("\n");
        }

        buffer.append(growthRecord.getColorCode())
            .append(" ")
            .append(getString(R.string.calendar_days_of2,
                growthRecord.getStock()))
            .append(" ");

        if (growthRecord.getWeight() > 0) {

            buffer
                .append(getString(R.string.calendar_height))
                .append(growthRecord.getWeight())
                .append(getString(R.string.calendar_height_unit));
        }

        if (growthRecord.getPrice() > 0) {

            buffer
                .append(getString(R.string.calendar_weight))
                .append(growthRecord.getPrice())
                .append(getString(R.string.calendar_weight_unit));
        }

        return ChannelChecks.isCsChannel() ? 
                getString(R.string.calendar_growth_log_share_txt_cs,buffer.toString())
                : getString(R.string.calendar_growth_log_share_txt, buffer.toString());

    }

    /**
     * Builds the chooser once and reuses it. Item 0 starts the camera writing to a new timestamped
     * .jpg in the growth log directory, and item 1 opens the gallery; both return through
     * onActivityResult with their request code.
     */
    private void showPickDialog() {

        if (pickDialog == null) {

            pickDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.pic_get_ways_title)
                .setItems(getResources().getStringArray(R.array.pic_get_ways),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            switch (which) {

                            case 0:
                            
                                // imagePath is set before the camera runs so the capture result
                                // can load the same file; a cancelled capture restores it from
                                // tempImagePath.
                                imagePath = StoragePaths.growthLogDir +
                                    System.currentTimeMillis() + ".jpg";
                                
                                Intent intent = new Intent();
                                intent.setAction(
                                    MediaStore.ACTION_IMAGE_CAPTURE);
                                intent.putExtra(
                                    MediaStore.EXTRA_OUTPUT, 
                                    Uri.fromFile(
                                        new File(imagePath)));

                                NaviEngine.doJumpForwardWithResult(
                                    NewGrowthDailyActivity.this,
                                    intent,
                                    captureRequestCode);

                                break;
                                
                            case 1:
                            
                                Intent pickIntent = new Intent(
                                    Intent.ACTION_PICK, 
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                                NaviEngine.doJumpForwardWithResult(
                                    NewGrowthDailyActivity.this, 
                                    pickIntent, 
                                    pickRequestCode);

                                break;
                            }
                        }

                    }).create();
        }

        pickDialog.show();
    }

    private void showDatePicker() {

        if (dateDialog == null) {

            dateDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int year,
                                      int month, int day) {

                    // remove duplicate callbacks
                    long curTime = System.currentTimeMillis();
                    // Callbacks closer than 30 ms to the previous one are ignored, but
                    // lastDateSetTime is updated in every case.
                    if ((curTime - lastDateSetTime) > 30) {

                        // cal starts at now and keeps the current hour, as calendar does in
                        // initData; with minutes and smaller units cleared on both, picking the
                        // starting day of a new entry within the same hour compares equal rather
                        // than later.
                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.YEAR, year);
                        cal.set(Calendar.MONTH, month);
                        cal.set(Calendar.DAY_OF_MONTH, day);
                        cal.set(Calendar.MINUTE, 0);
                        cal.set(Calendar.SECOND, 0);
                        cal.set(Calendar.MILLISECOND, 0);

                        // A day after the record's date is refused.
                        if (cal.getTimeInMillis() > calendar.getTimeInMillis()) {

                            ToastHelper.showMessage(NewGrowthDailyActivity.this, R.string.calendar_err_date);

                        } else {

                            String dateStr = TimeUtils.formatDate(cal.getTimeInMillis());

                            // getDayOf gets the child's birthday and the chosen day; a result of
                            // zero or less is refused, and only an accepted day updates recordDate
                            // and the label.
                            int dayOfTimeStr = growthLogManager.getDayOf(child.getBirthday(), dateStr);
                            if (dayOfTimeStr <= 0) {

                                ToastHelper.showMessage(NewGrowthDailyActivity.this, R.string.calendar_err_date);
                            
                            } else {

                                recordDate = dateStr;
                                recordDateText.setText(TimeUtils.formatDate(cal.getTime()));
                            }
                        }
                    }

                    lastDateSetTime = curTime;
                }

            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));

        }

        dateDialog.show();
    }

    // ----------------------------------------------------------------
    //
    // Callbacks of super class
    //
    // ----------------------------------------------------------------

    @Override
    protected String getPageId() {
        return "FC_B110";
    }

    /**
     * A gallery pick is copied into the growth log directory under a timestamped name that keeps
     * the source suffix, after a free-space check, and the copy is loaded; a capture loads the
     * file the camera wrote to imagePath. Any exception is only logged, and the cursor and stream
     * are closed in finally.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    
        Cursor cursor = null;
        InputStream is = null;
        File fSrc = null;
        File fTgt = null;
        try {
    
            // A cancelled or failed result restores imagePath to the image last loaded, so a
            // capture path set before the camera started is not saved.
            if (resultCode != Activity.RESULT_OK) {
    
                imagePath = tempImagePath;
                return;
            }

            if (requestCode == pickRequestCode) {

                // A RESULT_OK pick without data leaves imagePath unchanged.
                if (null == data) {
                    return;
                }

                Uri uri = data.getData();
                String[] columns = new String[] { MediaStore.Images.Media.DATA };
                cursor = getContentResolver().query(uri,
                    columns, null, null, null);
                String srcPath = imagePath;
                if (null != cursor) {

                    cursor.moveToFirst();
                    // The DATA column gives the file system path of the picked image.
                    srcPath = cursor.getString(
                        cursor.getColumnIndex(columns[0]));
                }

                // If the cursor is null, the file at the earlier imagePath is copied.
                fSrc = new File(srcPath);
                String fileName = fSrc.getName();
                // Example: "IMG_01.png" gives ".png" and a target of growthLogDir + millis +
                // ".png". A name without a dot throws here and lands in the catch below, leaving
                // the image unchanged.
                String suffix = fileName.substring(fileName.lastIndexOf("."));
                fTgt = new File(StoragePaths.growthLogDir 
                                + System.currentTimeMillis() + suffix);
                is = new FileInputStream(fSrc);
                // available() on the file stream serves as the byte count for the free-space
                // check.
                long fileSize = is.available();

                if (StorageHelper.hasEnoughSpace(
                        fTgt.getParent(),
                        fileSize)) {

                    FileUtil.copyFile(fSrc, fTgt);

                    loadImage(fTgt);

                } else {

                    ToastHelper.showMessage(
                        this, R.string.calendar_no_space_available);
                }

            } else if (requestCode == captureRequestCode) {

                // The camera wrote to the path set in showPickDialog.
                loadImage(new File(imagePath));
            }

        } catch (Exception e) {

            Logger.timeTraceArgs(TAG, e.getMessage());

        } finally {
    
            if (null != cursor) {
                cursor.close();
            }
    
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                }
            }
        }
    }
    
    /**
     * Taps on the image and on save also log a statistics event before acting.
     */
    @Override
    public void onClick(View v) {

        int id = v.getId();

        if (id == R.id.calendar_new_event_img) {

            WinStatUtils.addEvent(this, "FC_B111",
                FeedbackMessages.getMessage("FC_B111"));
            showPickDialog();

        } else if (id == R.id.calendar_new_event_recordDate) {

            showDatePicker();

        } else if (id == R.id.calendar_new_event_save_btn) {

            WinStatUtils.addEvent(this, "FC_B112",
                FeedbackMessages.getMessage("FC_B112"));

            saveGrowthLog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.wincrm_acvt_cldr_new_event_layout);

        growthLogManager = GrowthRecordManager.getInstance();

        initViews();
    }

    /**
     * Deletes the image that the final state does not use. Without a save that is a new image
     * other than originalImagePath; after a save it is an originalImagePath that was replaced.
     * Example: editing a record holding a.jpg and choosing b.jpg deletes a.jpg when saved and
     * b.jpg when left unsaved.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        if (bitmap != null) {
            bitmap.recycle();
        }

        // delete files
        if (!saved) {
            if (imagePath != null &&
                !imagePath.equals(originalImagePath)) {
                new File(imagePath).delete();
            }
        } else {
            if (originalImagePath != null && 
                !originalImagePath.equals(imagePath)) {
                new File (originalImagePath).delete();
            }
        }
    }

    @Override
    protected void updateBirthDays() {
    }

    @Override
    protected String getPageDescription() {
        return getString(R.string.calendar_add_growth_daily);
    }
    
    /**
     * The back key is consumed and handled like the title bar back button.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            NaviEngine.doJumpBack(NewGrowthDailyActivity.this);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
