/*
 * Walks the sign-in-with-mobile flow, starting from the member node's member_ays_login action.
 * next(mobile) opens FC_AYS_Before_LoginActivity, types the number, taps Next, and returns
 * whichever screen the server's answer leads to. A known member reaches FC_AYS_LoginActivity, logs
 * in and, having no baby, is asked for a due date that the server stores. A store member with a
 * city chosen reaches the activation screen and is activated with that city. An unknown number
 * goes to the baby screen with isRegiste set, then to registration with an SMS code read from the
 * server's data.
 */
package net.zenvotro.wincrm.frame.membermgr.aiyingshi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.winbase.region.City;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.frame.CityManager;
import net.zenvotro.wincrm.R;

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
 * Me &gt; Sign in with mobile: a member's number goes on to the password and logs in, a
 * new number registers with the code sent to it.
 */
@RunWith(RobolectricTestRunner.class)
public class FC_AYS_Before_LoginActivityTest {

    /** The application and the login store, which the app finds by name only. */
    static final Class<?>[] LOADED_BY_NAME = {net.zenvotro.wincrm.WinCRMApp.class,
            net.zenvotro.config.WinConfig.class};

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // Clearing these singletons makes each test begin logged out. Without it, a login from a
        // previous test would still be current.
        ReflectionHelpers.setStaticField(UserManager.class, "instance", null);
        ReflectionHelpers.setStaticField(WinAccountManager.class, "instance", null);
        Jobs.runningTask(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Taps Me &gt; Sign in with mobile, types the number and taps Next: the screen it goes on to. */
    private Intent next(String mobile) throws Exception {
        // A bare Activity is the host that gives NaviEngine a context to start from. Its first
        // started intent is the one the member_ays_login node produces.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NaviEngine.doAction(Jobs.node(app, "member"), Jobs.node(app, "member_ays_login"), host, null, null);
        Intent opened = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(FC_AYS_Before_LoginActivity.class.getName(), opened.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(FC_AYS_Before_LoginActivity.class, opened).setup().get();
        ((EditText) screen.findViewById(R.id.ays_before_login_phone_v)).setText(mobile);
        screen.findViewById(R.id.ays_before_login_next_v).performClick();
        // The next screen is chosen only after the server answers. The loop therefore idles the
        // app and checks the start queue for up to 20 seconds, and a null after that fails with
        // "nowhere to go".
        Intent next = null;
        long end = System.currentTimeMillis() + 20000;
        while (next == null && System.currentTimeMillis() < end) {
            Jobs.idle(0);
            next = Shadows.shadowOf(screen).getNextStartedActivity();
        }
        assertNotNull("nowhere to go", next);
        return next;
    }

    @Test
    public void aMembersNumberGoesOnToThePasswordAndLogsIn() throws Exception {
        Intent next = next("13800000000");
        assertEquals(FC_AYS_LoginActivity.class.getName(), next.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(FC_AYS_LoginActivity.class, next).setup().get();
        // The number typed on the first screen is carried into the login screen's phone field.
        assertEquals("13800000000", ((EditText) login.findViewById(R.id.ays_login_phone_v)).getText().toString());

        ((EditText) login.findViewById(R.id.ays_login_pwd_v)).setText("123456");
        login.findViewById(R.id.ays_login_v).performClick();
        long end = System.currentTimeMillis() + 20000;
        // Login success shows as the screen finishing with RESULT_OK. Polling on isFinishing gives
        // the login request time to come back.
        while (!login.isFinishing() && System.currentTimeMillis() < end) {
            Jobs.idle(0);
        }
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(login).getResultCode());
        assertEquals("13800000000", UserManager.getInstance(app).getCurrentUser().getMobile());

        // no baby yet: the member is asked for the baby's due date, which the server keeps
        Intent next2 = Shadows.shadowOf(login).getNextStartedActivity();
        assertEquals(FC_AYS_SetBabyInfoActivity.class.getName(), next2.getComponent().getClassName());
        Activity baby = Robolectric.buildActivity(FC_AYS_SetBabyInfoActivity.class, next2).setup().get();
        baby.findViewById(R.id.ays_set_baby_birth_v).performClick();
        // Calendar.MONTH and DatePickerDialog both count months from zero, so the due date's
        // fields pass to updateDate without adjustment.
        Calendar due = Calendar.getInstance();
        due.add(Calendar.MONTH, 3);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the picker's OK click deliver the date to the screen before
        // Next is tapped.
        ShadowLooper.idleMainLooper();
        baby.findViewById(R.id.ays_set_babay_info_next_v).performClick();
        end = System.currentTimeMillis() + 20000;
        while (!baby.isFinishing() && System.currentTimeMillis() < end) {
            Jobs.idle(0);
        }
        // The server's first child record and the current user's pre-birth field must both hold
        // the date in yyyy-MM-dd form.
        String date = new SimpleDateFormat("yyyy-MM-dd").format(due.getTime());
        assertEquals(date, server.getData().list("children").get(0).getString("birthday"));
        assertEquals(date, UserManager.getInstance(app).getCurrentUser().getPreBirth());
    }

    @Test
    public void aStoreMemberSignsInAndIsActivated() throws Exception {
        // the store member set a password (Forgot password) and chose a city in the app
        server.getData().findUser("13500000000").password = "135246";
        // One 20-second budget, measured from this end, covers every wait in this test, so a slow
        // step leaves less time for the later ones.
        long end = System.currentTimeMillis() + 20000;
        // The city list loads asynchronously. selectCity is called only once the list is non-empty
        // or the budget has run out.
        List<City> cities = CityManager.getInstance().getCityList();
        while ((cities == null || cities.isEmpty()) && System.currentTimeMillis() < end) {
            Jobs.idle(0);
            cities = CityManager.getInstance().getCityList();
        }
        // City 021 is made the app's current city. Activation later stores it in the server
        // profile.
        CityManager.getInstance().selectCity(new City("021", null), true);

        // The server knows this number, so next leads to the password screen, which is built
        // straight from that intent.
        Activity login = Robolectric.buildActivity(FC_AYS_LoginActivity.class, next("13500000000")).setup().get();
        ((EditText) login.findViewById(R.id.ays_login_pwd_v)).setText("135246");
        login.findViewById(R.id.ays_login_v).performClick();
        while (!login.isFinishing() && System.currentTimeMillis() < end) {
            Jobs.idle(0);
        }
        // not activated yet: the activation screen, which activates the member with the city
        Intent next = Shadows.shadowOf(login).getNextStartedActivity();
        assertEquals(FC_AYS_Activite_Activity.class.getName(), next.getComponent().getClassName());
        Activity activate = Robolectric.buildActivity(FC_AYS_Activite_Activity.class, next).setup().get();
        activate.findViewById(R.id.ays_active_btn).performClick();
        while (!activate.isFinishing() && System.currentTimeMillis() < end) {
            Jobs.idle(0);
        }
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activate).getResultCode());
        // Activation is checked on the server side: the activated flag is set, and cityId equals
        // the city selected before login.
        assertTrue(server.getData().findUser("13500000000").activated);
        assertEquals("021", server.getData().findUser("13500000000").profile.getString("cityId"));
    }

    @Test
    public void aNewNumberRegistersWithTheCodeSentToIt() throws Exception {
        // the city the user chose in the app
        long end = System.currentTimeMillis() + 20000;
        // Same wait as in the store-member test: the city list must be loaded before 020 is
        // selected. This end also bounds the later waits for the SMS code and the registration.
        List<City> cities = CityManager.getInstance().getCityList();
        while ((cities == null || cities.isEmpty()) && System.currentTimeMillis() < end) {
            Jobs.idle(0);
            cities = CityManager.getInstance().getCityList();
        }
        CityManager.getInstance().selectCity(new City("020", null), true);

        // A number the server does not know leads straight to the baby screen with the isRegiste
        // extra set, not to the password screen.
        Intent next = next("13600000000");
        assertEquals(FC_AYS_SetBabyInfoActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isRegiste", false));
        // no baby yet: skip, and confirm
        Activity baby = Robolectric.buildActivity(FC_AYS_SetBabyInfoActivity.class, next).setup().get();
        // Skipping asks for confirmation. Tapping the dialog's right button confirms, and the baby
        // screen then opens the registration form.
        baby.findViewById(R.id.ays_set_babay_info_jump_v).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.win_dialog_right_btn).performClick();
        Intent form = Shadows.shadowOf(baby).getNextStartedActivity();
        assertEquals(FC_AYS_RegisterActivity.class.getName(), form.getComponent().getClassName());

        Activity register = Robolectric.buildActivity(FC_AYS_RegisterActivity.class, form).setup().get();
        assertEquals("13600000000", ((EditText) register.findViewById(R.id.ays_reg_mobile_v)).getText().toString());
        register.findViewById(R.id.ays_reg_get_vcode_v).performClick();
        // smsCodes is read from the server data by reflection. The loop below checks it until a
        // code for this number appears, and that code is typed into the form.
        Map<String, String> codes = ReflectionHelpers.getField(server.getData(), "smsCodes");
        while (codes.get("13600000000") == null && System.currentTimeMillis() < end) {
            Jobs.idle(0);
        }
        ((EditText) register.findViewById(R.id.ays_reg_vcode_v)).setText(codes.get("13600000000"));
        ((EditText) register.findViewById(R.id.ays_reg_pwd_v)).setText("654321");
        ((EditText) register.findViewById(R.id.ays_reg_chk_pwd_v)).setText("654321");
        register.findViewById(R.id.ays_reg_btn).performClick();
        // Registration is done when the form finishes with RESULT_OK. The server profile then
        // carries city 020, the city chosen before the flow began.
        while (!register.isFinishing() && System.currentTimeMillis() < end) {
            Jobs.idle(0);
        }
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(register).getResultCode());
        assertEquals("020", server.getData().findUser("13600000000").profile.getString("cityId"));
    }
}
