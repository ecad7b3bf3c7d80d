/*
 * Shows a dialog built from web-page arguments. The Cordova path shows a one-button dialog whose
 * content is the first array element. The JS-bridge path parses a JSON string and shows a
 * two-button message dialog. Neither path reports anything back to the page.
 */
package net.zenvotro.winwebaction.webaction;

import net.zenvotro.component.libadapter.wincordova.WinCordovaCallback;
import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;
import net.zenvotro.component.libadapter.winwebaction.BaseWebAction;
import net.zenvotro.component.widget.dialog.DialogFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class alert extends BaseWebAction {

    private static final String TAG = alert.class.getSimpleName();

    @Override
    public boolean cordova(JSONArray args, WinCordovaCallback jsCallback) throws JSONException {
        DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
        options.content = args.get(0).toString();
        DialogFactory.createOneButtonDialog(this.mActivity, options);
        return true;
    }

    @Override
    public boolean jsbridge(String args, JsBridgeCallback jsCallback) throws JSONException {
        // Expected shape: {"getInterfaceInfo":[content, title, [positiveText, negativeText]]}. For
        // example, ["Saved","Info",["OK","Cancel"]] gives title "Info" and content "Saved". A
        // missing element makes this throw JSONException out of jsbridge before any dialog is
        // shown.
        JSONObject json = new JSONObject(args);
        JSONArray jsonArray = json.getJSONArray("getInterfaceInfo");
        JSONArray buttonTexts = jsonArray.getJSONArray(2);

        DialogFactory.MessageOptions options = new DialogFactory.MessageOptions();
        options.title = jsonArray.getString(1);
        options.content = jsonArray.getString(0);
        options.positiveButtonText = buttonTexts.getString(0);
        options.negativeButtonText = buttonTexts.getString(1);
        DialogFactory.createMessageDialog(this.mActivity, options);
        return true;
    }
}
