/*
 * Drives the member profile screen FC_2206_MemberInfo_PerfectInfo from the city choice to the
 * save. It signs in, opens the screen and waits for CityManager's table to fill. Then it turns the
 * province and city wheels in the popup, checks the shown text and fills the other required
 * fields. Finally it saves and waits for the request to finish. The result is read back from the
 * StubServer's stored profile, so the test covers the whole path from wheel to server.
 */
package net.zenvotro.component.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.dialog.BaseDialog;
import net.zenvotro.component.widget.dialog.ProgressDialog2;
import net.zenvotro.component.widget.wheel.WheelView;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.winbase.city.CityManager;
import net.zenvotro.winbase.region.Province;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.membermgr.activity.FC_2206_MemberInfo_PerfectInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The city choice of the member's profile (FC_2206 perfect info): the province and city wheels
 * read the province/city table; the chosen city is shown and saved to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class CitySelectorTest {

    /** The manifest's application and WinConfig, which the app finds by name only. */
    static final Class<?>[] LOADED_BY_NAME = {net.zenvotro.wincrm.WinCRMApp.class,
            net.zenvotro.config.WinConfig.class};

    /**
     * Holds the data the save is checked against.
     */
    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // Clears the manager singletons so the login below starts with no stored user.
        ReflectionHelpers.setStaticField(UserManager.class, "instance", null);
        ReflectionHelpers.setStaticField(WinAccountManager.class, "instance", null);
        // Done before the login and the activity build, as the shared Jobs helpers require.
        Jobs.runningTask(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theChosenCityIsShownAndSaved() throws Exception {
        // Signs in first, because the screen edits the current user's profile.
        Jobs.login(app, "13800000000", "123456", 0);
        FC_2206_MemberInfo_PerfectInfo screen = Robolectric.buildActivity(FC_2206_MemberInfo_PerfectInfo.class,
                new Intent()).setup().get();
        // Reuses the table instance already set up elsewhere in the app, so null is passed as the
        // key.
        CityManager table = CityManager.getInstance(null);
        // Waits up to 20 seconds for the city list to fill. Idling the main looper on each turn
        // lets callbacks posted by the loader run.
        for (long end = System.currentTimeMillis() + 20000; table.getCities().isEmpty() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }

        screen.findViewById(R.id.user_loc_layout).performClick();
        // Clicking the layout is expected to open a PopupWindow; Robolectric keeps the latest one
        // shown.
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no city choice shown", popup);
        View wheels = popup.getContentView();
        // the user turns the province wheel to Guangdong: the city wheel shows its cities
        List<Province> provinces = table.getProvinces();
        // Linear search for the province with the test's name. If it is absent, provinces.get
        // throws and the test fails there.
        int guangdong = 0;
        while (!"广东省".equals(provinces.get(guangdong).getName())) {
            guangdong++;
        }
        ((WheelView) wheels.findViewById(R.id.wheel_province)).setCurrentItem(guangdong);
        ((WheelView) wheels.findViewById(R.id.wheel_city)).setCurrentItem(0);
        // OK closes the popup and writes "province city", separated by one space, into the
        // location field checked next.
        wheels.findViewById(R.id.city_select_ok).performClick();
        assertEquals("广东省 广州市", ((TextView) screen.findViewById(R.id.user_loc)).getText().toString());

        // the other required fields, then save
        ((EditText) screen.findViewById(R.id.user_name)).setText("Lin");
        ((EditText) screen.findViewById(R.id.user_university)).setText("Fudan");
        ((EditText) screen.findViewById(R.id.user_college)).setText("Science");
        ((EditText) screen.findViewById(R.id.user_major)).setText("Maths");
        // Save is pressed only after all required fields are set.
        screen.findViewById(R.id.user_infos_save).performClick();
        // Waits up to 20 seconds until the latest dialog is a BaseDialog other than
        // ProgressDialog2, that is, until the progress dialog of the save has given way to the
        // next dialog.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && (!(ShadowDialog.getLatestDialog() instanceof BaseDialog)
                || ShadowDialog.getLatestDialog() instanceof ProgressDialog2); ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // The stored profile keeps codes, not names; both codes are expected exactly as the server
        // recorded them.
        assertEquals("440000", server.getData().findUser("13800000000").profile.optString("provinceId"));
        assertEquals("440100", server.getData().findUser("13800000000").profile.optString("cityId"));
    }
}
