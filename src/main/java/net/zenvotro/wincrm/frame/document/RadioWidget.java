/*
 * Implements a single-choice document item: a label plus one RadioButton per item option, each
 * with id equal to its option index and tagged with its option key. Checking a button writes its
 * key into the item through setItemValue. getValue then reads that key back to report the matching
 * option, and setValue checks the saved option again, so the item value stays in step with the
 * buttons. Read-only items have the group and every button disabled.
 */
package net.zenvotro.wincrm.frame.document;

import android.app.Activity;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.List;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.CollectionUtils;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.document.DocumentItem.ItemOption;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  单选按钮Item控件类
 */
public class RadioWidget extends DocumentItemView<DocumentItem> {

    private static final String TAG = RadioWidget.class.getSimpleName();

    /** 标签 名称 */
    private TextView labelName;

    /** 标签 整个RadioGroup */
    private RadioGroup radioGroup;

    /** RadioButton 存放 */
    private SparseArray<RadioButton> buttons;

    public RadioWidget(Activity activity, DocumentItem item) {
        super(activity, item);
    }

    /* (non-Javadoc)
     * @see net.zenvotro.wincrm.frame.document.DocumentItemView#buildView()
     */
    @Override
    protected void buildView() {

        this.inflater = LayoutInflater.from(getContext());
        this.contentView = inflater.inflate(
                R.layout.component_wgt_dcmt_radio_layout, this);

        this.labelName = (TextView) this.contentView.findViewById(R.id.label_name);
        this.radioGroup = (RadioGroup) this.contentView.findViewById(R.id.radioGroup);

        this.labelName.setText(this.item.getItemName());
        String value = this.item.getItemValue();

        // With no options, no buttons are created and buttons stays null.
        List<ItemOption> optionList = this.item.getOptions();
        if (!CollectionUtils.isCollectionEmpty(optionList)) {

            this.buttons = new SparseArray<RadioButton>();

            for (int i = 0, pos = optionList.size(); i < pos; i++) {
                ItemOption option = optionList.get(i);

                RadioButton rb = (RadioButton) this.inflater.inflate(
                        R.layout.component_wgt_dcmt_radiobutton_layout, null);
                // Using the option index as the view id lets the change listener find the button
                // in buttons by checkedId.
                rb.setId(i);
                rb.setText(option.optionName);
                rb.setTag(option.optionKey);

                // optionKey must not be null. A null or unmatched item value leaves every button
                // unchecked.
                if (option.optionKey.equals(value)) {
                    rb.setChecked(true);
                } else {
                    rb.setChecked(false);
                }

                this.radioGroup.addView(rb);
                buttons.put(i, rb);
            }
        }

        // Attached after the buttons are added, so the initial checked state does not call it;
        // later checks, including those from setValue, copy the key into the item.
        this.radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton rb = buttons.get(checkedId);
                String key = (String) rb.getTag();
                item.setItemValue(key);
            }
        });

        if (this.item.isReadonly()) {
            // Disabling a ViewGroup does not disable its children, so each button is disabled as
            // well.
            this.radioGroup.setEnabled(false);
            for (int i = 0, count = this.radioGroup.getChildCount(); i < count; i++) {
                this.radioGroup.getChildAt(i).setEnabled(false);
            }
        }
    }

    /**
     * @see net.zenvotro.wincrm.frame.document.DocumentItemView#isRequired()
     */
    @Override
    protected boolean isRequired() {

        return this.item.isRequired();
    }

    @Override
    protected String getQuestionLable() {
        return this.labelName.getText().toString();
    }

    @SuppressWarnings("unused")
	@Override
    protected JSONObject getValue() {

        JSONObject radioJson = new JSONObject();

        try {
            String value = this.item.getItemValue();
            // A required item with no choice reports null. An optional one with no choice still
            // reports JSON, with an empty object in "itemoptions".
            if (isRequired() && TextUtils.isEmpty(value)) {
                return null;
            }

            JSONArray jsonInnerArray = new JSONArray();
            JSONObject jsonSub = new JSONObject();
            // The first option whose key equals the value fills jsonSub. With no match, jsonSub
            // stays empty.
            for (int i = 0; i < item.getOptions().size(); i++) {
                ItemOption option = item.getOptions().get(i);
                if (option.optionKey.equals(value)) {
                    jsonSub.put("itemkey", value);
                    jsonSub.put("itemname", option.optionName);
                    jsonSub.put("itemdesc", option.optionDesc);
                    jsonSub.put("itemvalue", value);
                    break;
                }
            }
            jsonInnerArray.put(jsonSub);

            radioJson.put("itemkey", this.item.getItemKey());
            radioJson.put("itemname", this.item.getItemName());
            radioJson.put("itemtype", this.item.getTypeCode(this.item.getItemType()));
            radioJson.put("itemdatatype", this.item.getDataTypeCode((this.item.getDataType())));
            radioJson.put("itemoptions", jsonInnerArray);

        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }

        return radioJson;
    }

    /**
     * 根据保存的值恢复选中项
     * 
     * @param item
     */
    @Override
    protected void setValue(JSONObject item) {

        // Only the first entry's "itemvalue" is read. For example, saved
        // {"itemoptions":[{"itemvalue":"B"}]} with options A and B checks button 1, and the
        // listener sets the item value to "B".
        if (item.has("itemoptions")) {

            JSONArray jsonInnerArray = item.optJSONArray("itemoptions");
            if (jsonInnerArray == null || jsonInnerArray.length() <= 0) {
                return;
            }

            try {
                JSONObject jsonSub = jsonInnerArray.getJSONObject(0);
                if (jsonSub == null)
                    return;

                // optString gives an empty string when the key is missing, which matches no
                // button.
                String itemValue = jsonSub.optString("itemvalue");
                RadioButton rb;
                for (int i = 0, pos = this.buttons.size(); i < pos; i++) {
                    rb = this.buttons.get(i);
                    if (((String) rb.getTag()).equals(itemValue)) {
                        rb.setChecked(true);
                        return;
                    }
                }

            } catch (JSONException e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            }
        }
    }
}
