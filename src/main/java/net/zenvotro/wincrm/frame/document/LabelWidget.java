package net.zenvotro.wincrm.frame.document;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import net.zenvotro.wincrm.R;

import org.json.JSONObject;

/**
 * 标签界面Item控件类
 */
public class LabelWidget extends DocumentItemView<DocumentItem> {
    /** 标签 名称 */
    private TextView labelName;

    /** 标签 值 */
    @SuppressWarnings("unused")
	private TextView labelValue;

    /**
     * Read-only label item: it shows the item name and contributes nothing to the submitted
     * document.
     */
    public LabelWidget(Activity context, DocumentItem item) {
        super(context, item);
    }

    @Override
    protected void buildView() {

        this.inflater = LayoutInflater.from(getContext());
        this.contentView = inflater.inflate(
                R.layout.component_wgt_dcmt_label_layout, this);

        this.labelName = (TextView) this.contentView.findViewById(R.id.label_name);
        this.labelValue = (TextView) this.contentView.findViewById(R.id.label_value);

        this.labelName.setText(this.item.getItemName());
        this.labelValue.setText(this.item.getItemValue());
        // The value text is filled in but hidden, so only the item name is visible.
        this.labelValue.setVisibility(View.GONE);

        // A boolean resource turns on a line limit on the name; when it is false, the name has
        // no limit.
        if(getContext().getResources().getBoolean(R.bool.default_doc_label_vertival_length)){
        	this.labelName.setMaxLines(getContext().getResources().getInteger(R.integer.default_doc_label_vertival_length));
        }
    }

    /* (non-Javadoc)
     * @see net.zenvotro.wincrm.frame.document.DocumentItemView#isRequired()
     */
    @Override
    protected boolean isRequired() {
        // Always false, because a label has no input to check.
        return false;
    }

    /* (non-Javadoc)
     * @see net.zenvotro.wincrm.frame.document.DocumentItemView#setValue(org.json.JSONObject)
     */
    @Override
    protected void setValue(JSONObject item) {
        // THIS IS A DUMMY.
    }

    /* (non-Javadoc)
     * @see net.zenvotro.wincrm.frame.document.DocumentItemView#getQuestionLable()
     */
    @Override
    protected String getQuestionLable() {
        return this.labelName.getText().toString();
    }

    /* (non-Javadoc)
     * @see net.zenvotro.wincrm.frame.document.DocumentItemView#getValue()
     */
    @Override
    protected JSONObject getValue() {
        // Always null, because a label has no answer to submit.
        return null;
    }
}
