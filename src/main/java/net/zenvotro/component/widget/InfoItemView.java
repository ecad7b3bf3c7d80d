/*
 * A labelled single-line input row is built by inflating a layout into this RelativeLayout. It
 * gives access to the label and the EditText: setting text, reading it, changing the background,
 * handling clicks and turning editing on or off.
 */
package net.zenvotro.component.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class InfoItemView extends RelativeLayout {

    private TextView labelView;

    private EditText contentEdit;

    private LayoutInflater inflater;

    private View rootView;

    public InfoItemView(Context context) {

        super(context);

        initViews(context);
    };

    private void initViews(Context context) {

        inflater = LayoutInflater.from(context);
        // Passing this as the root attaches the inflated layout to this view, and inflate returns
        // that same root.
        rootView = inflater.inflate(R.layout.component_bg_cmmn_info_item, this);

        labelView = (TextView) rootView.findViewById(R.id.item_lable_tv);

        contentEdit = (EditText) rootView.findViewById(R.id.item_content_et);
        contentEdit.setSingleLine();

        labelView.setTextColor(Color.GRAY);
        contentEdit.setTextColor(Color.GRAY);

    }

    public void setLabelAndContent(String label, String content) {

        // Empty or null values are skipped, so the text set before stays in place.
        if (!TextUtils.isEmpty(label)) {
            labelView.setText(label);
        }
        if (!TextUtils.isEmpty(content)) {
            contentEdit.setText(content);
        }
    }

    public String getEditString() {

        return contentEdit.getText().toString();
    }

    /**
     * @return the contentEdit
     */
    public EditText getEditWidget() {

        return contentEdit;
    }

    public void setEditBackground(int resId) {
        contentEdit.setBackgroundResource(resId);
    }

    public void setEditOnClickListener(OnClickListener listener) {
        contentEdit.setOnClickListener(listener);
    }

    public void setEditString(int resId) {
        contentEdit.setText(resId);

    }

    public void setEditable(boolean status) {
        // Enabling makes the field focusable, even in touch mode, and moves focus to it. Disabling
        // only clears focusable.
        if (status) {
            contentEdit.setFocusableInTouchMode(true);
            contentEdit.setFocusable(true);
            contentEdit.requestFocus();
        } else {
            contentEdit.setFocusable(false);
        }
    }

}
