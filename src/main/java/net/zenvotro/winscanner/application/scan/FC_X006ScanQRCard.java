/*
 * Scans a QR business card in MECARD form, shows its name, phone, title and email, and saves them
 * as a phone contact on request. onCreate binds the views and calls startScan, which clears the
 * previous card and launches the scanner with request code 100600. onActivityResult either parses
 * the text into the contact fields, shows an error tip, or leaves the screen when the scan is
 * cancelled. The contact fields are written by parseMecard and read by saveData. errorState
 * decides whether tapping the tip starts a new scan.
 */
package net.zenvotro.winscanner.application.scan;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.libadapter.wincontact.ContactEntry;
import net.zenvotro.component.libadapter.wincontact.ContactInfo;
import net.zenvotro.component.libadapter.wincontact.ContactType;
import net.zenvotro.component.libadapter.wincontact.WinContactHelper;
import net.zenvotro.component.libadapter.winscanner.WinScannerHelper;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.libadapter.settings.AdapterSettings;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winscanner.R;

/**
 *
 * 【MECARD】
 * 【N:姓名】
 * 【TEL:电话】
 * TIL:职务
 * EMAIL:电子邮箱;;
 *
 */

public class FC_X006ScanQRCard extends ResourceDownloaderBaseActivity
        implements View.OnClickListener {
    private static final String TAG = FC_X006ScanQRCard.class.getSimpleName();

    /**
     * Container for the parsed card views; it is shown only after a successful parse and hidden by
     * startScan and showError.
     */
    private View contactLayout;
    private TextView nameView;
    private TextView phoneView;
    private TextView titleView;
    private TextView emailView;
    private TextView errorTipsView;

    /**
     * Parsed card values. They stay null for keys the card lacks and are reset by
     * clearContactFields on each new scan.
     */
    private String contactName;
    private String contactTitle;
    private String contactPhone;
    private String contactEmail;

    /**
     * 0 while the tip shows an information message, 1 after showError; only in state 1 does
     * tapping the tip rescan.
     */
    private int errorState = 0;

    /**
     * The prefix check is case-sensitive, so text starting with "mecard:" is reported as an
     * unknown code.
     */
    private void parseScanResult(String result) {
        if (result.startsWith("MECARD:")) {
            errorTipsView.setText(R.string.scan_qrcard_get_info);
            errorTipsView.setVisibility(View.VISIBLE);
            // Resets the state so a tap on the "getting info" tip does not start another scan.
            errorState = 0;
            parseMecard(result);
        } else {
            showError(2);
        }
    }

    private void parseMecard(String result) {
        String content = result.substring("MECARD:".length());
        String[] info = content.split(";");

        if (info.length < 1) {
            showError(2);
            return;
        }

        for (String item : info) {
            if (item.startsWith("N:")) {
                contactName =
                        item.substring("N:".length());

            } else if (item.startsWith("TIL:")) {
                contactTitle =
                        item.substring("TIL:".length());

            } else if (item.startsWith("EMAIL:")) {
                contactEmail =
                        item.substring("EMAIL:".length());


            } else if (item.startsWith("TEL:")) {
                contactPhone =
                        item.substring("TEL:".length());
            }
        }

        // Keys missing from the card show as empty text instead of null.
        nameView.setText(contactName == null ? "" : contactName);
        phoneView.setText(contactPhone == null ? "" : contactPhone);
        titleView.setText(contactTitle == null ? "" : contactTitle);
        emailView.setText(contactEmail == null ? "" : contactEmail);

        contactLayout.setVisibility(View.VISIBLE);
        errorTipsView.setVisibility(View.GONE);
    }

    /**
     * Binds the four field views and the save button; the error tip's listener is set in onCreate.
     */
    private void initContactViews() {
        nameView = (TextView) findViewById(
                R.id.acvt_scan_x006_contact_name);
        phoneView = (TextView) findViewById(
                R.id.acvt_scan_x006_contact_phone);
        titleView = (TextView) findViewById(
                R.id.acvt_scan_x006_contact_title);
        emailView = (TextView) findViewById(
                R.id.acvt_scan_x006_contact_email);
        findViewById(R.id.acvt_scan_x006_contact_save).setOnClickListener(this);
    }

    /**
     * Hides both panels and clears the fields so a rescan never shows or saves values from the
     * previous card.
     */
    private void startScan() {
        errorTipsView.setVisibility(View.GONE);
        contactLayout.setVisibility(View.GONE);

        clearContactFields();

        WinStatUtils.addEvent(FC_X006ScanQRCard.this, "FC_X006-Scan", getString(R.string.scan_qrcard));

        // The settings match the product scan screen, so only QR code types are requested. The
        // distinct request code 100600 is checked in onActivityResult.
        AdapterSettings settings = new AdapterSettings();
        settings.enabled = true;
        settings.debug = false;
        settings.appName = "";
        settings.logEnabled = false;
        String appId = titleBar.getCenterTitle();
        settings.appId = appId;
        settings.sandbox = true;
        settings.channels = new ArrayList<>();

        if (settings.debug) {
            if (ChannelChecks.isFenviTra() || ChannelChecks.isWinRetailDealer() || ChannelChecks.isAiyingshi()) {
                settings.channels.addAll(WinScannerHelper.ONE_D_CODE_TYPES_SIMPLE);
            } else {
                settings.channels.addAll(WinScannerHelper.ONE_D_CODE_TYPES);
            }
        }

        if (settings.enabled) {
            settings.channels.addAll(WinScannerHelper.QR_CODE_TYPES);
        }

        Intent intent = WinScannerHelper.getIntent(this, settings, 2);
        if (null != intent) {
            NaviEngine.doJumpForwardWithResult(FC_X006ScanQRCard.this, intent, 100600);
        }
    }

    private void clearContactFields() {
        contactName = null;
        contactPhone = null;
        contactTitle = null;
        contactEmail = null;
    }

    /**
     * Code 1 is an empty scan result and code 2 is text that is not a MECARD; both enable
     * tap-to-rescan. Any other code shows the tip with its current text and leaves errorState
     * unchanged.
     */
    private void showError(int error) {

        switch (error) {
            case 1:
                errorTipsView.setText(R.string.scan_qrcard_err);
                errorState = 1;
                break;
            case 2:
                errorTipsView.setText(R.string.scan_qrcard_err_unknow_code);
                errorState = 1;
                break;

            default:
                break;
        }

        errorTipsView.setVisibility(View.VISIBLE);
        contactLayout.setVisibility(View.GONE);
    }

    /**
     * True only when all four values are null or empty.
     */
    private boolean isContactEmpty() {
        return TextUtils.isEmpty(contactName)
                && TextUtils.isEmpty(contactEmail)
                && TextUtils.isEmpty(contactPhone)
                && TextUtils.isEmpty(contactTitle);
    }

    /**
     * A card with no values returns silently, with no loading UI and no toast.
     */
    private void saveData() {
        if (isContactEmpty()) {
            return;
        }

        // onPreExecute shows the loading UI on the main thread, doInBackground builds the contact
        // and saves it, and onPostExecute closes the loading UI and reports the result. The
        // contact fields are read when the background step runs, not when the save button is
        // tapped.
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                showLoading(FC_X006ScanQRCard.this, "");
            }

            protected Boolean doInBackground(Void... params) {
                ContactInfo info = new ContactInfo();

                info.setPhone(contactTitle);
                info.setName(contactName);

                // Phone and email become entries only when non-empty, so a card with only a name
                // saves no entries.
                if (!TextUtils.isEmpty(contactPhone)) {
                    ContactEntry entry = new ContactEntry();
                    entry.setType(ContactType.PHONE);
                    entry.setValue(contactPhone);
                    info.addEntry(entry);
                }

                if (!TextUtils.isEmpty(contactEmail)) {
                    ContactEntry entry = new ContactEntry();
                    entry.setType(ContactType.EMAIL);
                    entry.setValue(contactEmail);
                    info.addEntry(entry);
                }

                return WinContactHelper.saveContact(FC_X006ScanQRCard.this, info);
            }

            protected void onPostExecute(Boolean result) {
                onResultReady(result);
            }

            protected void onResultReady(Boolean result) {
                FC_X006ScanQRCard.this.dismissLoading();
                if (result) {
                    ToastHelper.showMessage(FC_X006ScanQRCard.this, R.string.save_contact_succ);
                } else {
                    ToastHelper.showMessage(FC_X006ScanQRCard.this, R.string.save_contact_fail);
                }
            }
        }.execute();
    }

    @Override
    public void onSuccess() {
    }

    @Override
    protected void onContentReady() {
        dismissLoading();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Unlike the product scan screen, the base class is called before this screen's own
        // handling.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 100600) {
            if (resultCode == Activity.RESULT_OK) {
                String result = WinScannerHelper.getScanResult(data);
                if (TextUtils.isEmpty(result)) {
                    showError(1);
                } else {
                    parseScanResult(result);
                }
            } else {
                // Cancelling or backing out of the scanner also leaves this screen, since there is
                // nothing to show.
                NaviEngine.doJumpBack(this);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Taps on the tip are ignored while it shows the "getting info" message.
        if (id == R.id.acvt_scan_x006_err_tips) {
            if (errorState == 1) {
                startScan();
            }
        } else if (id == R.id.acvt_scan_x006_contact_save) {
            saveData();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.winscanner_acvt_scan_fc_x006_layout);

        // errorTipsView and contactLayout must be assigned before startScan, because it hides
        // both.
        errorTipsView = (TextView) findViewById(
                R.id.acvt_scan_x006_err_tips);
        errorTipsView.setOnClickListener(this);

        contactLayout = findViewById(R.id.acvt_scan_x006_contact);

        initContactViews();
        // Scanning starts straight away; later scans come only from tapping the error tip.
        startScan();
    }
}
