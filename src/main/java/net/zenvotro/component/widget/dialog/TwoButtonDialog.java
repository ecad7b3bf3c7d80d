/*
 * A dialog that shows either an OK/cancel pair or a single confirm button, and closes only through
 * those buttons or code. The constructor inflates a fixed layout, looks up its views and starts in
 * two-button mode with both buttons dismissing the dialog. setButtons then swaps in the caller's
 * listeners.
 */
package net.zenvotro.component.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.zenvotro.component.widget.R;

public class TwoButtonDialog extends Dialog {
    private TextView titleView;
    private TextView messageView;

    private Button okButton;
    private Button cancelButton;
    private Button confirmButton;
    private TextView splitLine;
    private ViewGroup twoButtonContainer;

    public Context context;
    public LayoutInflater inflater;

    private LinearLayout container;

    /**
     * Default click action for both buttons until setButtons replaces it.
     */
    View.OnClickListener dismissListener =new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TwoButtonDialog.this.dismiss();
        }
    };

	public TwoButtonDialog(Context context) {
		super(context, R.style.dialog);
		this.setContentView(R.layout.component_dlg_cmmn_special_dialog_layout);

		this.context = context;
        inflater = this.getLayoutInflater();

        container = (LinearLayout) findViewById(R.id.dialog_linearlayout);
        twoButtonContainer = (ViewGroup)findViewById(R.id.two_button_container);

        titleView = (TextView)findViewById(R.id.title);
        messageView = (TextView)findViewById(R.id.message);

        okButton = (Button)findViewById(R.id.gdialog_btn_ok);
        cancelButton = (Button)findViewById(R.id.gdialog_btn_cancel);
        confirmButton = (Button)findViewById(R.id.btn_confirm);

        splitLine = (TextView)findViewById(R.id.split_line);

        setButtons(dismissListener, dismissListener);

        this.setCanceledOnTouchOutside(false);
	}

	/**
	 * Together with the constructor's setCanceledOnTouchOutside(false), this leaves the buttons or
	 * code as the only ways to close the dialog.
	 */
	@Override
	public void onBackPressed() {
        // The back key does not close this dialog
    }

	/**
	 * A null cancelListener selects single-button mode: the pair's container is hidden and
	 * okListener goes to the confirm button. The given listeners replace the dismissing defaults,
	 * so a listener that should close the dialog must call dismiss() itself.
	 */
	public void setButtons(View.OnClickListener okListener, View.OnClickListener cancelListener) {
        if (cancelListener == null) {
            twoButtonContainer.setVisibility(View.GONE);
            confirmButton.setVisibility(View.VISIBLE);
            confirmButton.setOnClickListener(okListener);
        } else {
            twoButtonContainer.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.GONE);
            okButton.setOnClickListener(okListener);
            cancelButton.setOnClickListener(cancelListener);
        }
    }
	
}
