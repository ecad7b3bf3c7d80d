/*
 * Renders a multi-select question: a label with the item name and one inflated CheckBox per
 * option, each tagged with its option key. Check changes keep selectedKeys in step through the
 * shared listener logic. getValue turns that list into a JSON answer with one entry per selected
 * key. setValue ticks boxes whose tag equals an incoming "itemvalue", which fires the listener and
 * so refills selectedKeys. The list and the widgets are created in buildView, so getValue and
 * setValue depend on it having run.
 */
package net.zenvotro.wincrm.frame.document;

import android.app.Activity;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.CollectionUtils;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.document.DocumentItem.ItemOption;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckboxItemView extends DocumentItemView<DocumentItem> {

    private static final String TAG = CheckboxItemView.class.getSimpleName();

    private TextView questionLabel;
    private LinearLayout optionPanel;
    /**
     * Keyed by option index 0..n-1 in the same order as item.getOptions(); stays null when the
     * item has no options.
     */
    private SparseArray<CheckBox> checkBoxes;
    /**
     * Keys of the currently checked boxes in the order they were checked, kept free of duplicates
     * by addSelectedKey.
     */
    private ArrayList<String> selectedKeys;

    public CheckboxItemView(Activity context, DocumentItem item) {
        super(context, item);
    }

    /**
     * Adds only when absent, so a repeated check event for the same key cannot produce a second
     * entry in the answer.
     */
    private void addSelectedKey(String key) {
        if (!selectedKeys.contains(key)) {
            selectedKeys.add(key);
        }
    }

    /**
     * Unchecking a key that was never recorded is a no-op.
     */
    private void removeSelectedKey(String key) {
        if (selectedKeys.contains(key)) {
            selectedKeys.remove(key);
        }
    }

    @Override
    protected void buildView() {
        inflater = LayoutInflater.from(getContext());
        contentView = inflater.inflate(R.layout.component_wgt_dcmt_check_layout, this);
        questionLabel = (TextView) contentView.findViewById(R.id.label_name);
        optionPanel = (LinearLayout) contentView.findViewById(R.id.checkpanel);

        questionLabel.setText(item.getItemName());

        // A fresh list on each build, so contains() is false for every key below and every box
        // starts unchecked.
        selectedKeys = new ArrayList<String>();
        List<ItemOption> options = item.getOptions();
        if (!CollectionUtils.isCollectionEmpty(options)) {
            int length = options.size();
            checkBoxes = new SparseArray<CheckBox>();
            for (int i = 0; i < length; i++) {
                ItemOption option = options.get(i);
                // Inflated with a null parent and attached later through optionPanel.addView.
                CheckBox checkBox = (CheckBox) inflater.inflate(R.layout.component_wgt_dcmt_checkbox_layout, null);
                checkBox.setText(option.optionName);
                // The tag carries the option key; both the listener and setValue read it back to
                // identify the option.
                checkBox.setTag(option.optionKey);
                checkBox.setChecked(selectedKeys.contains(option.optionKey));
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Logger.debugObjects(TAG, "the cb is checked: " + isChecked);
                        // The key comes from the tag of the button that changed, not from the loop
                        // variable.
                        String key = (String) buttonView.getTag();
                        if (isChecked) {
                            addSelectedKey(key);
                        } else {
                            removeSelectedKey(key);
                        }
                    }
                });
                // Each box is disabled on its own, because setEnabled on a parent LinearLayout
                // does not reach its children.
                if (item.isReadonly()) {
                    checkBox.setEnabled(false);
                }
                optionPanel.addView(checkBox);
                checkBoxes.put(i, checkBox);
            }
        }
        if (item.isReadonly()) {
            optionPanel.setEnabled(false);
        }
    }

    @Override
    protected boolean isRequired() {
        return item.isRequired();
    }

    @Override
    protected String getQuestionLable() {
        return questionLabel.getText().toString();
    }

    @Override
    protected JSONObject getValue() {
        JSONObject object = new JSONObject();

        try {
            // A required item with nothing checked yields null instead of an answer object.
            if (isRequired() && selectedKeys.size() == 0) {
                return null;
            }
            
            // With this channel check on, blank keys do not count as a selection. For example,
            // selectedKeys ["", null] leaves keys empty and the answer is null even for an
            // optional item. The local list is used only for this count; the array below still
            // walks selectedKeys.
            if (ChannelChecks.isEmptySelectionRejected()) {
            	//防止重复已选中的key值
            	List<String> keys = new ArrayList<String>();
            
            	for (String key : selectedKeys) {
            		if (!TextUtils.isEmpty(key)) {
            			if (!keys.contains(key))
            				keys.add(key);
            		}
            	}
            	
            	if (keys.size() <= 0) {
            		keys.clear();
            		
            		return null;
            	}
            }
            
            JSONArray itemOptions = new JSONArray();
            // One JSON object per selected key, in check order. Its fields come from the option
            // whose key matches; a key with no matching option still adds an empty object.
            for (String key : selectedKeys) {
            	JSONObject ob = new JSONObject();
            	
            	if (!CollectionUtils.isCollectionEmpty(item.getOptions())) {
            		for (int i = 0; i < item.getOptions().size(); i++) {
            			ItemOption option = item.getOptions().get(i);
            			if (option.optionKey.equals(key)) {
            				ob.put("itemkey", key);
            				ob.put("itemname", option.optionName);
            				ob.put("itemdesc", option.optionDesc);
            				ob.put("itemvalue", key);
            			}
            		}
            	}
            	itemOptions.put(ob);
            }

            object.put("itemkey", item.getItemKey());
            object.put("itemname", item.getItemName());
            // Type codes are turned back into the letters DocumentItem parsed them from; for
            // example, 3 becomes "C".
            object.put("itemtype", item.getTypeCode(item.getItemType()));
            object.put("itemdatatype", item.getDataTypeCode(item.getDataType()));
            object.put("itemoptions", itemOptions);
        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }

        return object;
    }

    @Override
    protected void setValue(JSONObject object) {
        // A missing, null or empty "itemoptions" leaves every box as it is. setValue only checks
        // boxes and never unchecks them.
        if (object.has("itemoptions")) {
            JSONArray array = object.optJSONArray("itemoptions");
            if (array == null || array.length() <= 0) {
                return;
            }

            try {
                int length = array.length();
                for (int i = 0; i < length; i++) {
                    JSONObject itemObject = array.getJSONObject(i);
                    if (itemObject == null) {
                        continue;
                    }
                    // Matching compares the entry's "itemvalue" with each box's tag. getValue
                    // writes the key into both "itemkey" and "itemvalue", so its own output
                    // round-trips.
                    String itemValue = itemObject.optString("itemvalue");
                    if (CollectionUtils.isSparseArrayEmpty(checkBoxes)) {
                        return;
                    }
                    int size = checkBoxes.size();
                    for (int j = 0; j < size; j++) {
                        // get(j) works because the keys are the 0..n-1 indices put in buildView.
                        // Checking a box also adds its key to selectedKeys through the listener.
                        CheckBox checkBox = checkBoxes.get(j);
                        String key = (String) checkBox.getTag();
                        if (key.equals(itemValue)) {
                            checkBox.setChecked(true);
                            break;
                        }
                    }

                }
            } catch (JSONException e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            }
        }
    }

}
