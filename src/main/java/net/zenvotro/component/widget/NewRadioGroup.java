/*
 * Keeps a single checked button among all RadioButtons nested at any depth below the group, and
 * tracks its id in checkedId. Each child added through addView is searched for buttons, and every
 * button found gets the shared childListener. A button becoming checked calls setCheckedId, which
 * unchecks the previous button and tells the group's listener. check and clearCheck go through the
 * same path, so taps and calls from code behave alike.
 */
package net.zenvotro.component.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * A RadioGroup whose RadioButtons may sit at any depth inside it (in rows, frames...). Checking
 * one button unchecks the others, and the listener hears the new checked id.
 */
public class NewRadioGroup extends LinearLayout {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(NewRadioGroup group, int checkedId);
    }

    /**
     * NO_ID means nothing is checked.
     */
    private int checkedId = View.NO_ID;

    /**
     * Set while setCheckedId unchecks the previous button, so that button's change does not
     * re-enter setCheckedId.
     */
    private boolean protectFromCheckedChange = false;

    private OnCheckedChangeListener onCheckedChangeListener;

    private CompoundButton.OnCheckedChangeListener childListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Unchecking events are ignored; only a button becoming checked decides the new id.
            if (protectFromCheckedChange || !isChecked) {
                return;
            }
            setCheckedId(buttonView.getId());
        }
    };

    public NewRadioGroup(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public NewRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // The other addView overloads route through this one, so views from XML inflation are
        // hooked as well.
        super.addView(child, index, params);
        hookButtons(child);
    }

    /** Finds the radio buttons under view and follows their checked state. */
    private void hookButtons(View view) {
        if (view instanceof RadioButton) {
            if (view.getId() == View.NO_ID) {
                // A generated id lets findViewById find the button later and gives the listener a
                // distinct id to report.
                view.setId(View.generateViewId());
            }
            RadioButton button = (RadioButton) view;
            button.setOnCheckedChangeListener(childListener);
            if (button.isChecked()) {
                // A button that is already checked when added becomes the checked one and unchecks
                // any earlier one.
                setCheckedId(button.getId());
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                hookButtons(group.getChildAt(i));
            }
        }
    }

    public void check(int id) {
        // Checking the current id again does nothing and tells no one.
        if (id != View.NO_ID && id == checkedId) {
            return;
        }
        if (id == View.NO_ID) {
            setCheckedId(View.NO_ID);
            return;
        }
        View view = findViewById(id);
        // setChecked(true) goes through childListener, which updates checkedId and tells the
        // listener. An id that matches no RadioButton changes nothing.
        if (view instanceof RadioButton) {
            ((RadioButton) view).setChecked(true);
        }
    }

    public void clearCheck() {
        check(View.NO_ID);
    }

    public int getCheckedRadioButtonId() {
        return checkedId;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.onCheckedChangeListener = listener;
    }

    private void setCheckedId(int id) {
        int old = checkedId;
        checkedId = id;
        // Example: with button 1 checked, tapping button 2 sets checkedId to 2, unchecks button 1
        // under the guard flag and reports 2 once.
        if (old != View.NO_ID && old != id) {
            View view = findViewById(old);
            if (view instanceof RadioButton) {
                protectFromCheckedChange = true;
                ((RadioButton) view).setChecked(false);
                protectFromCheckedChange = false;
            }
        }
        // The listener hears only real changes, including the change to NO_ID from clearCheck.
        if (old != id && onCheckedChangeListener != null) {
            onCheckedChangeListener.onCheckedChanged(this, id);
        }
    }
}
