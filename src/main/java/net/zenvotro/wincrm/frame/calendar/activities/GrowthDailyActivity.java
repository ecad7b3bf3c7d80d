/*
 * Screen with the child's days-since-birth text above two panels, a growth calendar and an event
 * list, each in its own container with only one shown at a time. The mode field tracks which panel
 * is visible. switchMode builds each panel the first time it is shown and afterwards only flips
 * visibility. The switch button records a stats event and toggles the mode, onResume reports a
 * page id that matches the current mode, and onDestroy unregisters whichever panels were built.
 */
package net.zenvotro.wincrm.frame.calendar.activities;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.zenvotro.component.FeedbackMessages;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.calendar.vaccine.GrowthRecordManager;

public class GrowthDailyActivity extends GrowthBaseActivity implements OnClickListener {
    /**
     * 0 means the calendar panel in childContainerOne is shown, 1 means the event panel in
     * childContainerTwo; the code sets no other value.
     */
    private int mode = 0;
    private ImageButton switchButton;
    private GrowthCalendarPanel treeView;
    private GrowthEventPanel listView;
    private LayoutParams childLayoutParams;
    private LinearLayout childContainerOne;
    private LinearLayout childContainerTwo;
    private TextView birthDateView;

    /**
     * Panels are built on first use: switching 0, then 1, then 0 creates each panel once, and the
     * second visit to 0 finds one child view and only changes visibility. Any value other than 0
     * or 1 changes nothing.
     */
    private void switchMode(int mode) {
        if (mode == 0) {
            if (childContainerOne.getChildCount() == 0) {
                treeView = new GrowthCalendarPanel(getParent(), this.userInfo, this.child);
                childContainerOne.addView(treeView.getView(), childLayoutParams);
            }
            this.mode = 0;
            childContainerOne.setVisibility(View.VISIBLE);
            childContainerTwo.setVisibility(View.GONE);
            // The button image is set opposite to the mode, so it shows what a tap will switch to.
            switchButton.setImageResource(R.drawable.wincrm_btn_cldr_2_event);
        } else if (mode == 1) {
            if (childContainerTwo.getChildCount() == 0) {
                listView = new GrowthEventPanel(getParent(), this.child);
                childContainerTwo.addView(listView.getView(), childLayoutParams);
            }
            this.mode = 1;
            childContainerOne.setVisibility(View.GONE);
            childContainerTwo.setVisibility(View.VISIBLE);
            switchButton.setImageResource(R.drawable.wincrm_btn_cldr_2_cldr);
        }
    }

    private void initViews() {
        birthDateView.setText(GrowthRecordManager.getInstance().getDaysOfBirthText(this, this.child));
        // Shared by both panels; it has to exist before switchMode adds the first view.
        childLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        switchMode(0);
    }
    
    /**
     * A null id makes the base class skip setPageInfo; onResume reports FC_B000 or FC_B100
     * instead.
     */
    @Override
    protected String getPageId() {
        return null;
    }
    
    @Override
    protected String getPageDescription() {
        return null;
    }
    
    /**
     * Runs from the base receiver after the child has been reloaded, and produces the same text
     * that initViews sets.
     */
    @Override
    protected void updateBirthDays() {
        birthDateView.setText(GrowthRecordManager.getInstance().getDaysOfBirthText(this, this.child));
    }
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.growth_daily_switch_btn) {
            // The event id names the switch being made: FC_B101 when leaving the calendar, FC_B103
            // when leaving the event list.
            if (mode == 0) {
                WinStatUtils.addEvent(this, "FC_B101", FeedbackMessages.getMessage("FC_B101"));
                switchMode(1);
            } else if (mode == 1) {
                WinStatUtils.addEvent(this, "FC_B103", FeedbackMessages.getMessage("FC_B103"));
                switchMode(0);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wincrm_acvt_cldr_growth_daily);
        switchButton = (ImageButton) findViewById(R.id.growth_daily_switch_btn);
        switchButton.setOnClickListener(this);
        childContainerOne = (LinearLayout) findViewById(R.id.growth_daily_switch_child1);
        childContainerTwo = (LinearLayout) findViewById(R.id.growth_daily_switch_child2);
        birthDateView = (TextView) findViewById(R.id.growth_birth_date);
        // A page that is leaving (no user or child, see GrowthBaseActivity) builds no panel.
        if (this.child == null) {
            // Without a child, switchMode never runs, mode stays 0 and neither panel is created.
            return;
        }
        // Runs this class's own initViews, after all views it uses have been found.
        initViews();
    }
    
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A panel is non-null only if its mode was shown at least once, so either panel, or both,
        // may be missing here.
        if (treeView != null) {
            treeView.unregister();
        }
        if (listView != null) {
            listView.unregister();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs again when the user comes back to this page, so the id reported always
        // matches the panel showing at that moment.
        if (mode == 0) {
            setPageInfoWithExtra("FC_B000", null, this.pfc, FeedbackMessages.getMessage("FC_B000"));
        } else {
            setPageInfoWithExtra("FC_B100", null, this.pfc, FeedbackMessages.getMessage("FC_B100"));
        }
    }
}
