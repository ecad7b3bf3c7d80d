/*
 * Shows a single text-field question: a label and an EditText set up from the item's data type,
 * hint, initial value and read-only flag. Two optional checks guard input. A regex is tested when
 * the field loses focus and again in getValue. A maximum length is enforced while typing by
 * deleting the character just entered. getValue returns null for a required-but-empty or
 * regex-failing field and a JSON answer otherwise; setValue restores the text from "itemvalue".
 */
package net.zenvotro.wincrm.frame.document;

import android.app.Activity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.wincrm.R;

import org.json.JSONException;
import org.json.JSONObject;

public class EditTextItemView extends DocumentItemView<DocumentItem> {

    private static final String TAG = EditTextItemView.class.getSimpleName();

    private TextView questionLabel;
    private EditText editText;

    /**
     * Start offset of the latest edit, saved in beforeTextChanged so handleInputError(0) knows
     * which character to remove.
     */
    private int cursorPosition;
    private TextWatcher textWatcher;

    public EditTextItemView(Activity context, DocumentItem item) {
        super(context, item);
    }

    /**
     * Code 1 only shows the regex message. Code 0 also deletes the one character at
     * cursorPosition. For example, with maxLength 5 and text "abcde", typing "f" at the end gives
     * start 5, so delete(5, 6) restores "abcde".
     */
    private void handleInputError(int errorCode) {
        switch (errorCode) {
        case 1: // regex mismatch
            ToastHelper.showMessage(getContext(), getResources().getString(R.string.doc_input_err_regx));
            break;
        case 0: // input too long
            ToastHelper.showMessage(getContext(), getResources().getString(R.string.doc_input_too_long));
            editText.getEditableText().delete(cursorPosition, cursorPosition+1);
            break;
        }
    }

    @Override
    protected void buildView() {
        inflater = LayoutInflater.from(getContext());
        contentView = inflater.inflate(R.layout.component_wgt_dcmt_edit_layout, this);
        questionLabel = (TextView) contentView.findViewById(R.id.label_name);
        editText = (EditText) contentView.findViewById(R.id.edit);

        questionLabel.setText(item.getItemName());
        editText.setHint(item.getHint());

        // String (0) and any other data type keep the layout's own input type.
        switch (item.getDataType()) {
        case 1: // date
            editText.setInputType(InputType.TYPE_CLASS_DATETIME);
            break;
        case 2: // float
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            break;
        case 3: // integer
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            break;
        case 4: // email
            editText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            break;
        case 5: // phone
            editText.setInputType(InputType.TYPE_CLASS_PHONE);
            break;
        }

        // set value
        if (!TextUtils.isEmpty(item.getItemValue())) {
            editText.setText(item.getItemValue());
        }

        if (item.isReadonly()) {
            editText.setEnabled(false);
        }

        // The focus listener is added only when a pattern exists. The pattern is compiled on every
        // focus loss, and empty text is not tested.
        if (!TextUtils.isEmpty(item.getRegex())) {
            editText.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (!hasFocus) {
                        String input = editText.getText().toString();
                        if (!TextUtils.isEmpty(input)) {
                            Pattern pattern = Pattern.compile(item.getRegex());
                            Matcher matcher = pattern.matcher(input);
                            if (!matcher.matches()) {
                                handleInputError(1);
                            }
                        }
                    }
                }
            });
        }
        
		if (item.getMaxLength() != 0) {
			textWatcher = new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					// Records where the change begins, before it is applied.
					cursorPosition = start;
				}

				@Override
				public void afterTextChanged(Editable s) {
					final String text = s.toString();

					if (!TextUtils.isEmpty(text)) {
						// Length is measured after trimming, so leading and trailing spaces do not
						// count toward the limit.
						String input = text.trim();
						if (item.getMaxLength() != 0 && input.length() > item.getMaxLength()) {
							handleInputError(0);
						}
					}
				}
			};

			editText.addTextChangedListener(textWatcher);

			// one line per 30 characters of the allowed length
			int lines = Math.max(1, item.getMaxLength() / 30);
			editText.setLines(lines);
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
            String value = editText.getText().toString();
            // A required field left empty yields null instead of an answer.
            if (isRequired() && TextUtils.isEmpty(value)) {
                return null;
            }

            if (value == null) {
                value = "";
            }

            boolean shouldHandleRegex = false;
            // check regex
            if (!TextUtils.isEmpty(item.getRegex())) {
                Pattern pattern = Pattern.compile(item.getRegex());
                Matcher matcher = pattern.matcher(value);
                if (!matcher.matches()) {
                    shouldHandleRegex = true;
                    handleInputError(1);
                }
            }

            // A mismatch has already shown its toast; null tells the caller there is no valid
            // answer.
            if (shouldHandleRegex) {
                return null;
            }

            object.put("itemkey", item.getItemKey());
            object.put("itemvalue", value);
            object.put("itemname", item.getItemName());
            object.put("itemtype", item.getTypeCode(item.getItemType()));
            object.put("itemdatatype", item.getDataTypeCode(item.getDataType()));
        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }

        return object;
    }

    @Override
    protected void setValue(JSONObject object) {
        // A null object or a missing key leaves the text unchanged; optString converts non-string
        // values to text.
        if (object != null && object.has("itemvalue")) {
            editText.setText(object.optString("itemvalue"));
        }
    }

}
