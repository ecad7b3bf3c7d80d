/*
 * Builds, configures and shows dialogs from plain option holders. A caller fills a MessageOptions,
 * OneButtonOptions or NoButtonOptions object and passes it to a create or build method. That
 * method folds alias fields into the main ones with resolve() where it has one, picks a layout by
 * the options' style, copies each set value onto a ConfirmDialog, OneButtonDialog or
 * NoButtonDialog, calls show() and returns the dialog. In the options, zero and null mean the
 * dialog keeps its own default. resolve() writes into the options object, so the caller's instance
 * is changed by the call.
 */
package net.zenvotro.component.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import net.zenvotro.component.widget.R;
import net.zenvotro.winbase.util.ScreenUtils;

/**
 * Holds only static methods and nested option types; no state is kept between calls.
 */
public class DialogFactory {

    /**
     * Settings for a two-button confirm dialog; a new instance gives a cancelable dialog in NORMAL
     * style with no callbacks set.
     */
    public static class MessageOptions {

        public String title;

        /**
         * A non-zero value is loaded as an image through setImageResource, not set as title text;
         * 0 skips it.
         */
        public int titleResId;

        public String message;

        /**
         * Non-zero drawable id for the dialog's left icon view; 0 leaves the layout's icon.
         */
        public int iconResId;

        /**
         * positiveText labels the left button and negativeText the right one; a null or empty
         * value keeps the layout's own label.
         */
        public String positiveText;

        public String negativeText;

        public boolean cancelable = true;

        /**
         * Handed to the left button through setLeftAction; negativeCallback goes to the right
         * button the same way.
         */
        public Runnable positiveCallback;

        public Runnable negativeCallback;

        /**
         * Applied with Window.setType only when non-zero; 0 keeps the dialog's default window
         * type.
         */
        public int windowType;

        /**
         * DialogCallback objects for the left (positiveButton) and right (negativeButton) buttons,
         * passed on only when non-null and after the Runnable actions.
         */
        public BaseDialog.DialogCallback positiveButton;

        public BaseDialog.DialogCallback negativeButton;

        /**
         * Replaces the dialog's main content when non-null.
         */
        public View contentView;

        /**
         * Run from the dialog's dismiss listener, so it fires whichever way the dialog closes.
         */
        public Runnable dismissCallback;

        /**
         * Read only in the CANCEL_BTN_PLACED_ON_RIGHTTOP branch.
         */
        public int gravity = 0;

        /**
         * Selects the layout in buildMessageDialog; must not be null, because a switch on a null
         * enum throws NullPointerException.
         */
        public MessageStyle style = MessageStyle.NORMAL;

        /*
         * Other names some screens use for the settings above. resolve() folds each into its
         * field when that field is unset.
         */
        public Runnable onConfirm;

        public Runnable onPositive;

        public Runnable confirmAction;

        public Runnable positiveAction;

        public Runnable okAction;

        public Runnable onNegative;

        public Runnable cancelAction;

        public String confirmText;

        public String positiveButtonText;

        public String okText;

        public String cancelText;

        public String negativeButtonText;

        public String content;

        /**
         * Fills each unset main field from its aliases in order of precedence and never overwrites
         * a field that is already set, so a second call changes nothing. Example: with only
         * onConfirm and confirmText = "Yes" set, negativeCallback becomes onConfirm and
         * negativeText becomes "Yes", while positiveCallback and positiveText stay null.
         */
        void resolve() {
            // The confirm action and its text go to the right (negative) button, which the layouts
            // label OK; cancel goes to the left (positive) one, as the callers that set only
            // negativeCallback or label both buttons pair them.
            if (negativeCallback == null) negativeCallback = first(onConfirm, onNegative, confirmAction, positiveAction);
            // okAction is used only when onConfirm, onNegative, confirmAction and positiveAction
            // are all null.
            if (negativeCallback == null) negativeCallback = okAction;
            // onPositive wins over cancelAction; the two trailing nulls only fill the four
            // parameters of first().
            if (positiveCallback == null) positiveCallback = first(onPositive, cancelAction, null, null);
            // confirmText wins, then negativeButtonText, then okText on the next line.
            if (negativeText == null) negativeText = confirmText != null ? confirmText : negativeButtonText;
            if (negativeText == null) negativeText = okText;
            // cancelText wins over positiveButtonText; this field has no third alias.
            if (positiveText == null) positiveText = cancelText != null ? cancelText : positiveButtonText;
            // content is used only when message is null, so an empty message string still takes
            // priority.
            if (message == null) message = content;
        }

	}

    /**
     * The same options as MessageOptions, under the name the BA screens use.
     */
    public static class ConfirmOptions extends MessageOptions {
    }

    /**
     * Returns the first non-null argument in order, or null when all four are null; for example,
     * first(null, b, c, null) returns b.
     */
    private static Runnable first(Runnable a, Runnable b, Runnable c, Runnable d) {
        return a != null ? a : (b != null ? b : (c != null ? c : d));
    }

    /**
     * Layout choice for buildMessageDialog. NORMAL passes layout id 0 to ConfirmDialog,
     * CANCEL_BTN_PLACED_ON_RIGHTTOP uses the right-top-button layout at near full width, and
     * SCROLLABLE_MSG uses the scrollable-message layout through the switch's default branch.
     */
    public enum MessageStyle {
        NORMAL,
        CANCEL_BTN_PLACED_ON_RIGHTTOP,
        SCROLLABLE_MSG
    }

    /**
     * Each value has its own branch in buildOneButtonDialog.
     */
    public enum OneButtonStyle {
        NORMAL,
        SCROLLABLE_MSG
    }

    /**
     * buildNoButtonDialog builds a dialog only for NORMAL.
     */
    public enum NoButtonStyle {
        NORMAL
    }

    /**
     * Settings for a single-button dialog; by default neither outside touches nor the back key
     * close it, because cancelOnTouchOutside starts false.
     */
    public static class OneButtonOptions {

        public String title;

        public String message;

        public View contentView;

        /**
         * Replaces the button label only when non-empty.
         */
        public String buttonText;

        public int iconResId;

        /**
         * Run when the button is clicked, before the dialog dismisses itself.
         */
        public Runnable buttonCallback;

        public Runnable dismissCallback;

        /**
         * Fed to setCancelable in both styles, and in NORMAL style also to
         * setCanceledOnTouchOutside after show().
         */
        public boolean cancelOnTouchOutside;

        public int windowType;

        public OneButtonStyle style = OneButtonStyle.NORMAL;

        /*
         * Other names some screens use for the settings above. resolve() folds each into its
         * field when that field is unset; cancelable true also allows the back key and
         * outside touches.
         */
        public Runnable onConfirm;

        public Runnable confirmAction;

        public Runnable onButtonClick;

        public Runnable cancelAction;

        public boolean cancelable;

        public String content;

        void resolve() {
            // Precedence is onConfirm, then confirmAction, then onButtonClick, then cancelAction;
            // a buttonCallback that is already set is kept.
            if (buttonCallback == null) buttonCallback = first(onConfirm, confirmAction, onButtonClick, cancelAction);
            // cancelable can only switch cancelOnTouchOutside on; false leaves the value the
            // caller set.
            if (cancelable) cancelOnTouchOutside = true;
            if (message == null) message = content;
        }

    }

    /**
     * Has no alias fields and no resolve(); buildNoButtonDialog reads these fields as they are
     * given.
     */
    public static class NoButtonOptions {

        public String title;

        public String message;

        public View contentView;

        public int iconResId;

        /**
         * Passed straight to setCancelable; false also stops the back key from closing the dialog.
         */
        public boolean cancelable;

        public Runnable dismissCallback;

        public int windowType;

        public NoButtonStyle style = NoButtonStyle.NORMAL;

    }

	/**
	 * 创建提示对话框
     */
	public static BaseDialog createMessageDialog(Context context, MessageOptions options) {
		// The returned dialog is already showing, because buildMessageDialog calls show().
		BaseDialog dialog = buildMessageDialog(context, options);
		return dialog;
	}

    public static BaseDialog createNoButtonDialog(Context context, NoButtonOptions options, int resourceId) {
        // resourceId is a background drawable for the dialog's root view, not a layout id; the
        // dialog comes back already shown.
        BaseDialog dialog = buildNoButtonDialog(context, options, resourceId);
        return dialog;
    }

	public static BaseDialog createOneButtonDialog(Context context, OneButtonOptions options) {
		// Already shown on return; null only when the style has no branch in buildOneButtonDialog.
		BaseDialog dialog = buildOneButtonDialog(context, options);
		return dialog;
	}

	/**
	 * Shows view in a plain AlertDialog and, when idView is given, makes a click on idView dismiss
	 * it. Nothing is returned, so from here the dialog closes only through idView or the builder's
	 * default cancelable behaviour.
	 */
	public static void showViewDialog(final Context context, View view, View idView) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        final AlertDialog alertDialog = builder.create();
        // Puts the window in the system alert layer instead of the default application layer.
        alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        if (idView != null) {
            idView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });
        }
        alertDialog.show();
    }

    /**
     * Resolves aliases, builds a ConfirmDialog for options.style, copies the options onto it and
     * shows it. The three branches run the same steps; they differ only in the layout id, and
     * CANCEL_BTN_PLACED_ON_RIGHTTOP also sets the width and the right button's visibility. Calling
     * it twice with one options object shows two dialogs.
     */
    public static BaseDialog buildMessageDialog(Context context, final MessageOptions options) {

		BaseDialog dialog = null;
        // Must run before any field is read; otherwise options set only through alias names would
        // give a dialog with no actions or texts.
        options.resolve();
        switch (options.style) {
            case NORMAL:
                // Passes 0 as the layout id, while the other two branches name a layout.
                ConfirmDialog confirmDialog = new ConfirmDialog(
                        context,
                        0);
                confirmDialog.setCancelable(options.cancelable);
                confirmDialog.setTitleText(options.title);
                if (options.titleResId != 0) confirmDialog.setImageResource(options.titleResId);
                confirmDialog.setMessage(options.message);
                if (options.windowType != 0) confirmDialog.getWindow().setType(options.windowType);
                // Blank texts are skipped so the layout's own button labels stay.
                if (!TextUtils.isEmpty(options.positiveText)) confirmDialog.setLeftButtonText(options.positiveText);
                if (!TextUtils.isEmpty(options.negativeText)) confirmDialog.setRightButtonText(options.negativeText);
                if (options.iconResId != 0) confirmDialog.getLeftIcon().setImageResource(options.iconResId);
                confirmDialog.setLeftAction(options.positiveCallback);
                confirmDialog.setRightAction(options.negativeCallback);
                // Registered only when set; Dialog keeps one dismiss listener, so this replaces
                // any earlier one.
                if (options.dismissCallback != null) {
                    confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            options.dismissCallback.run();
                        }
                    });
                }
                if (options.contentView != null) {confirmDialog.setMainContent(options.contentView);}
                // Called after the Runnable actions, so these DialogCallback setters are the last
                // ones applied to each button.
                if (options.negativeButton != null) {confirmDialog.setRightCallback(options.negativeButton);}
                if (options.positiveButton != null) {confirmDialog.setLeftCallback(options.positiveButton);}
                // The factory calls show() itself, so callers receive a dialog that is already
                // visible.
                confirmDialog.show();
                dialog = confirmDialog;
                break;
            case CANCEL_BTN_PLACED_ON_RIGHTTOP:
                ConfirmDialog confirmDialog2 = new ConfirmDialog(
                        context,
                        R.layout.component_dlg_cmmn_confirmdialog_leftbtnonrighttop_layout);
                confirmDialog2.setCancelable(options.cancelable);
                confirmDialog2.setTitleText(options.title);
                if (options.titleResId != 0) confirmDialog2.setImageResource(options.titleResId);
                confirmDialog2.setMessage(options.message);
                if (options.windowType != 0) confirmDialog2.getWindow().setType(options.windowType);
                if (!TextUtils.isEmpty(options.positiveText)) confirmDialog2.setLeftButtonText(options.positiveText);
                if (!TextUtils.isEmpty(options.negativeText)) confirmDialog2.setRightButtonText(options.negativeText);
                if (options.iconResId != 0) confirmDialog2.getLeftIcon().setImageResource(options.iconResId);
                confirmDialog2.setLeftAction(options.positiveCallback);
                confirmDialog2.setRightAction(options.negativeCallback);
                if (options.dismissCallback != null) {
                    confirmDialog2.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            options.dismissCallback.run();
                        }
                    });
                }
                if (options.contentView != null) {confirmDialog2.setMainContent(options.contentView);}
                if (options.negativeButton != null) {confirmDialog2.setRightCallback(options.negativeButton);}
                if (options.positiveButton != null) {confirmDialog2.setLeftCallback(options.positiveButton);}

                // Nearly full screen width for this layout
                Window window = confirmDialog2.getWindow();
                WindowManager.LayoutParams params = window.getAttributes();
                // Screen width minus 60 pixels; for example, a 1080-pixel-wide screen gives 1020.
                params.width = ScreenUtils.getScreenWidth(context) - 60;
                window.setAttributes(params);
                // options.gravity is passed as the right button's visibility value; its default 0
                // equals View.VISIBLE.
                confirmDialog2.setRightButtonVisibility(options.gravity);
                confirmDialog2.show();

                dialog = confirmDialog2;
                break;
            // Reached only by SCROLLABLE_MSG, the remaining MessageStyle value; runs the same
            // steps as NORMAL with the scrollable-message layout.
            default:
                ConfirmDialog confirmDialog3 = new ConfirmDialog(
                        context,
                        R.layout.component_dlg_cmmn_confirmdialog_scrollablemsg_layout);
                confirmDialog3.setCancelable(options.cancelable);
                confirmDialog3.setTitleText(options.title);
                if (options.titleResId != 0) confirmDialog3.setImageResource(options.titleResId);
                confirmDialog3.setMessage(options.message);
                if (options.windowType != 0) confirmDialog3.getWindow().setType(options.windowType);
                if (!TextUtils.isEmpty(options.positiveText)) confirmDialog3.setLeftButtonText(options.positiveText);
                if (!TextUtils.isEmpty(options.negativeText)) confirmDialog3.setRightButtonText(options.negativeText);
                if (options.iconResId != 0) confirmDialog3.getLeftIcon().setImageResource(options.iconResId);
                confirmDialog3.setLeftAction(options.positiveCallback);
                confirmDialog3.setRightAction(options.negativeCallback);
                if (options.dismissCallback != null) {
                    confirmDialog3.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            options.dismissCallback.run();
                        }
                    });
                }
                if (options.contentView != null) {confirmDialog3.setMainContent(options.contentView);}
                if (options.negativeButton != null) {confirmDialog3.setRightCallback(options.negativeButton);}
                if (options.positiveButton != null) {confirmDialog3.setLeftCallback(options.positiveButton);}
                confirmDialog3.show();
                dialog = confirmDialog3;
                break;
        }


		return dialog;
	}

    /**
     * Builds and shows a NoButtonDialog with its default layout, then sets resourceId as the
     * background of that layout's root. Returns null for a style without a branch.
     */
    public static BaseDialog buildNoButtonDialog(Context context, final NoButtonOptions options, int resourceId) {

        BaseDialog dialog = null;
        switch (options.style) {

            case NORMAL:
                final NoButtonDialog noButtonDialog = new NoButtonDialog (context, 0);
                noButtonDialog.setTitleText(options.title);
                // A resourceId of 0 removes the root's background, since
                // View.setBackgroundResource(0) clears it.
                noButtonDialog.setBackgroundResource2(resourceId);
                if (options.iconResId != 0) {noButtonDialog.getTitleIcon().setImageResource(options.iconResId);}
                noButtonDialog.setMessageText(options.message);
                // With cancelable false and no buttons, only code that calls dismiss() can close
                // the dialog, because the constructor also turns off outside touches.
                noButtonDialog.setCancelable(options.cancelable);
                if (options.windowType != 0) {noButtonDialog.getWindow().setType(options.windowType);}
                if (options.dismissCallback != null) {
                    noButtonDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            options.dismissCallback.run();
                        }
                    });
                }
                // Replaces everything in the dialog's content container.
                if (options.contentView != null) {noButtonDialog.setContent(options.contentView);}
                noButtonDialog.show();
                dialog = noButtonDialog;
                break;
            // No other NoButtonStyle value exists, so a non-null style never gets here; dialog
            // stays null.
            default:
                break;
        }

        return dialog;
    }
	
	/**
	 * Resolves aliases, builds a OneButtonDialog with the normal or the scrollable-message layout,
	 * copies the options onto it and shows it. cancelOnTouchOutside drives setCancelable in both
	 * styles, and only the NORMAL branch also calls setCanceledOnTouchOutside(true) after show().
	 */
	public static BaseDialog buildOneButtonDialog(Context context, final OneButtonOptions options) {
		
		BaseDialog dialog = null;
        options.resolve();
        switch (options.style) {
            case NORMAL:
                final OneButtonDialog oneButtonDialog = new OneButtonDialog(context, 0);
                oneButtonDialog.setTitleText(options.title);
                if (options.iconResId != 0) oneButtonDialog.getTitleIcon().setImageResource(options.iconResId);
                oneButtonDialog.setMessageText(options.message);
                // false blocks the back key as well; the constructor has already turned off
                // outside touches.
                oneButtonDialog.setCancelable(options.cancelOnTouchOutside);
                if (options.windowType != 0) oneButtonDialog.getWindow().setType(options.windowType);
                if (!TextUtils.isEmpty(options.buttonText)) {oneButtonDialog.setButtonText(options.buttonText);}
                // The dialog runs this on click and then dismisses itself.
                if (options.buttonCallback != null) {oneButtonDialog.setButtonCallback(options.buttonCallback);}
                if (options.dismissCallback != null) {
                    oneButtonDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            options.dismissCallback.run();
                        }
                    });
                }
                if (options.contentView != null) oneButtonDialog.setContent(options.contentView);
                oneButtonDialog.show();
                if (options.cancelOnTouchOutside) oneButtonDialog.setCanceledOnTouchOutside(true);
                dialog = oneButtonDialog;
                break;
            case SCROLLABLE_MSG:
                final OneButtonDialog oneButtonDialog2 = new OneButtonDialog(context,
                        R.layout.component_dlg_cmmn_messagedialog_scrollablemsg_layout);
                oneButtonDialog2.setTitleText(options.title);
                if (options.iconResId != 0) oneButtonDialog2.getTitleIcon().setImageResource(options.iconResId);
                oneButtonDialog2.setMessageText(options.message);
                oneButtonDialog2.setCancelable(options.cancelOnTouchOutside);
                if (options.windowType != 0) oneButtonDialog2.getWindow().setType(options.windowType);
                if (!TextUtils.isEmpty(options.buttonText)) {oneButtonDialog2.setButtonText(options.buttonText);}
                if (options.buttonCallback != null) {oneButtonDialog2.setButtonCallback(options.buttonCallback);}
                if (options.dismissCallback != null) {
                    oneButtonDialog2.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            options.dismissCallback.run();
                        }
                    });
                }
                if (options.contentView != null) oneButtonDialog2.setContent(options.contentView);
                oneButtonDialog2.show();
                dialog = oneButtonDialog2;
                break;
            // OneButtonStyle has only the two values above, so a non-null style never gets here;
            // dialog stays null.
            default:
                break;
        }

		return dialog;
	}

}
