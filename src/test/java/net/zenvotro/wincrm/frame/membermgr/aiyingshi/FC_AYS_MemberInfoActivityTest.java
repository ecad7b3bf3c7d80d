/*
 * Checks the member info page against StubServer data after a login. The page shows the member's
 * name and number, adds and edits babies through FC_AYS_AddChildActivity, edits the nickname and
 * city through their own screens, and logs out. addBaby drives the add form from the page's add
 * button and returns the form without waiting, so each caller decides whether to wait for it to
 * close or for a refusal toast. The babies listed on the page and the children stored on the
 * server are compared after each change, so a duplicate name must leave both at one. Setup clears
 * the user and account singletons and tearDown stops the server.
 */
package net.zenvotro.wincrm.frame.membermgr.aiyingshi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.ResourceIds;
import net.zenvotro.winbase.region.City;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.frame.CityManager;
import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.wincrm.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Me &gt; Me and my babies shows the member, and a baby added or changed there is kept by
 * the server and listed; a second baby of the same name is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class FC_AYS_MemberInfoActivityTest {

    /** The application and the login store, which the app finds by name only. */
    static final Class<?>[] LOADED_BY_NAME = {net.zenvotro.wincrm.WinCRMApp.class,
            net.zenvotro.config.WinConfig.class};

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(UserManager.class, "instance", null);
        ReflectionHelpers.setStaticField(WinAccountManager.class, "instance", null);
        Jobs.runningTask(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Taps Add baby on the page, fills the form and taps OK: the form. */
    private Activity addBaby(Activity page, String name) throws Exception {
        // The page starts the form itself, and the form is built from that intent so any extras
        // the page sets reach it.
        page.findViewById(R.id.ays_memberinfo_childs_add_view).performClick();
        Intent add = Shadows.shadowOf(page).getNextStartedActivity();
        assertEquals(FC_AYS_AddChildActivity.class.getName(), add.getComponent().getClassName());
        Activity form = Robolectric.buildActivity(FC_AYS_AddChildActivity.class, add).setup().get();
        ((EditText) form.findViewById(R.id.acvt_ays_addchild_name_v)).setText(name);
        ((RadioButton) form.findViewById(R.id.acvt_ays_addchild_gender_f_v)).setChecked(true);
        form.findViewById(R.id.acvt_ays_addchild_brith_v).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, so 2024, 2, 5 is the fifth of March, which the edit
        // form later shows as 2024-03-05.
        picker.updateDate(2024, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the chosen date reach the form's birth field before OK is tapped.
        ShadowLooper.idleMainLooper();
        // OK is tapped without waiting, which leaves the outcome of the request to the caller.
        form.findViewById(R.id.acvt_ays_addchild_ok_v).performClick();
        return form;
    }

    @Test
    public void aBabyAddedIsKeptAndListed() throws Exception {
        Jobs.login(app, "13800000000", "123456", 0);
        assertNotNull("not logged in", UserManager.getInstance(app).getCurrentUser());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NaviEngine.doAction(Jobs.node(app, "member"), Jobs.node(app, "member_ays_info"), host, null, null);
        Intent opened = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(FC_AYS_MemberInfoActivity.class.getName(), opened.getComponent().getClassName());
        Activity page = Robolectric.buildActivity(FC_AYS_MemberInfoActivity.class, opened).setup().get();
        assertEquals("Demo", ((TextView) page.findViewById(R.id.ays_memberinfo_name_view)).getText().toString());
        assertEquals("13800000000", ((TextView) page.findViewById(R.id.ays_memberinfo_phone_view)).getText().toString());

        Activity form = addBaby(page, "Lily");
        long end = System.currentTimeMillis() + 20000;
        // The form closes only after the server accepts the child, so waiting for it ensures the
        // request has completed before the server list and the page's rows are counted.
        while (!form.isFinishing() && System.currentTimeMillis() < end) {
            Jobs.idle(0);
        }
        assertEquals(1, server.getData().list("children").size());
        LinearLayout babies = (LinearLayout) page.findViewById(R.id.ays_memberinfo_childs_layout);
        // The page lists one row per child, and each row carries its own name view and edit
        // button.
        assertEquals(1, babies.getChildCount());
        assertEquals("Lily", ((TextView) babies.getChildAt(0).findViewById(R.id.item_ays_child_name_v)).getText().toString());

        // a second Lily is refused and the form stays
        form = addBaby(page, "Lily");
        // The refusal is shown as a toast with mmbr_baby_same_name. toastText reads it from the
        // latest toast's text view.
        final String refused = form.getString(R.string.mmbr_baby_same_name);
        Jobs.until("same name not refused", new Jobs.Condition() {
            public boolean holds() {
                return refused.equals(toastText());
            }
        });
        // The refused form is still open, and the server still holds exactly one child.
        assertFalse(form.isFinishing());
        assertEquals(1, server.getData().list("children").size());

        // Lily renamed from her row: the same child, changed
        babies.getChildAt(0).findViewById(R.id.item_ays_child_edit_btn).performClick();
        // The row's edit button opens the same form class, prefilled. Its birth field shows the
        // date chosen when Lily was added.
        Intent edit = Shadows.shadowOf(page).getNextStartedActivity();
        form = Robolectric.buildActivity(FC_AYS_AddChildActivity.class, edit).setup().get();
        assertEquals("2024-03-05", ((TextView) form.findViewById(R.id.acvt_ays_addchild_brith_v)).getText().toString());
        ((EditText) form.findViewById(R.id.acvt_ays_addchild_name_v)).setText("Lily Rose");
        form.findViewById(R.id.acvt_ays_addchild_ok_v).performClick();
        end = System.currentTimeMillis() + 20000;
        while (!form.isFinishing() && System.currentTimeMillis() < end) {
            Jobs.idle(0);
        }
        // The server still holds one child after the rename, so the edit changed the existing
        // record instead of adding a new one.
        assertEquals(1, server.getData().list("children").size());
        assertEquals("Lily Rose", ((TextView) babies.getChildAt(0).findViewById(R.id.item_ays_child_name_v)).getText().toString());
    }

    @Test
    public void aNewNicknameAndCityAreKeptByTheServer() throws Exception {
        Jobs.login(app, "13800000000", "123456", 0);
        assertNotNull("not logged in", UserManager.getInstance(app).getCurrentUser());
        // the cities, as the app's city choice has them
        long end = System.currentTimeMillis() + 20000;
        // The city list is awaited before the page opens, so the change-city screen opened later
        // has rows to search.
        List<City> known = CityManager.getInstance().getCityList();
        while ((known == null || known.isEmpty()) && System.currentTimeMillis() < end) {
            Jobs.idle(0);
            known = CityManager.getInstance().getCityList();
        }
        Activity page = Robolectric.buildActivity(FC_AYS_MemberInfoActivity.class, new Intent()).setup().get();

        page.findViewById(R.id.ays_memberinfo_name_view).performClick();
        Intent edit = Shadows.shadowOf(page).getNextStartedActivity();
        Activity form = Robolectric.buildActivity(FC_AYS_EditInfoActivity.class, edit).setup().get();
        ((EditText) form.findViewById(R.id.ays_editinfo_nickname_v)).setText("Lily's mum");
        form.findViewById(R.id.ays_editinfo_ok_v).performClick();
        final TextView name = (TextView) page.findViewById(R.id.ays_memberinfo_name_view);
        // The page shows the new nickname once the edit is done. The server profile's nickName is
        // then checked as well.
        Jobs.until("nickname not shown", new Jobs.Condition() {
            public boolean holds() {
                return "Lily's mum".equals(name.getText().toString());
            }
        });
        assertEquals("Lily's mum", server.getData().findUser("13800000000").profile.getString("nickName"));

        page.findViewById(R.id.ays_memberinfo_city_view).performClick();
        Intent choose = Shadows.shadowOf(page).getNextStartedActivity();
        Activity cities = Robolectric.buildActivity(FC_AYS_ChangeCityActivity.class, choose).setup().get();
        ListView list = (ListView) cities.findViewById(R.id.acvt_ays_changecity_listview);
        int row = 0;
        // Finds the Guangzhou row by name, so the test does not depend on the order of the list.
        while (!"Guangzhou".equals(((City) list.getAdapter().getItem(row)).getName())) {
            row++;
        }
        list.performItemClick(null, row, row);
        // The city screen's result code and intent are delivered to the page by hand, as its
        // onActivityResult would receive them.
        Shadows.shadowOf(page).receiveResult(choose, Shadows.shadowOf(cities).getResultCode(),
                Shadows.shadowOf(cities).getResultIntent());
        assertEquals("Guangzhou", ((TextView) page.findViewById(R.id.ays_memberinfo_city_view)).getText().toString());
        // The page updates as soon as it gets the result, but the server's cityId changes only
        // after its request completes, so it is polled. 020 is the id the server keeps for
        // Guangzhou.
        Jobs.until("city not kept by the server", new Jobs.Condition() {
            public boolean holds() {
                return "020".equals(server.getData().findUser("13800000000").profile.optString("cityId"));
            }
        });
    }

    @Test
    public void loggingOutClosesThePage() throws Exception {
        Jobs.login(app, "13800000000", "123456", 0);
        assertNotNull("not logged in", UserManager.getInstance(app).getCurrentUser());
        Activity page = Robolectric.buildActivity(FC_AYS_MemberInfoActivity.class, new Intent()).setup().get();
        page.findViewById(R.id.ays_memberinfo_logout).performClick();
        // The right button of the confirmation dialog confirms logout. Idling runs the logout,
        // after which there is no current user and the page is finishing.
        ShadowDialog.getLatestDialog().findViewById(R.id.win_dialog_right_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(UserManager.getInstance(app).getCurrentUser());
        assertTrue(page.isFinishing());
    }

    @Test
    public void aClosedPageIsNoLongerToldOfCityChanges() throws Exception {
        Jobs.login(app, "13800000000", "123456", 0);
        ActivityController<FC_AYS_MemberInfoActivity> page = Robolectric.buildActivity(
                FC_AYS_MemberInfoActivity.class, new Intent()).setup();
        // The lifecycle is run through to destroy so the page gets the chance to unregister itself
        // from CityManager.
        page.pause().stop().destroy();
        // listeners is read by reflection. The destroyed page must not remain in it, or later city
        // changes would still be delivered to it.
        List<?> listeners = ReflectionHelpers.getField(CityManager.getInstance(), "listeners");
        assertFalse(listeners.contains(page.get()));
    }

    /**
     * Returns null when no toast has been shown. Otherwise returns the text of the view that
     * ResourceIds names as the toast's text view.
     */
    private static String toastText() {
        return ShadowToast.getLatestToast() == null ? null : ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(ResourceIds.ViewIds.getToastTextId())).getText().toString();
    }
}
