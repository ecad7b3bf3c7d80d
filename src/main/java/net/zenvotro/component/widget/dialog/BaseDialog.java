/*
 * Dialog base taking an explicit theme, plus the callback type buttons pass themselves to.
 */
package net.zenvotro.component.widget.dialog;

import android.app.Dialog;
import android.content.Context;

public class BaseDialog extends Dialog {

	public BaseDialog(Context context, int theme) {
		super(context, theme);
	}
	
    public interface DialogCallback {
        void onAction(BaseDialog dialog);
    }

}
