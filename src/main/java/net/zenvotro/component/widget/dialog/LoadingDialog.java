package net.zenvotro.component.widget.dialog;



public class LoadingDialog extends android.app.Dialog {
}
