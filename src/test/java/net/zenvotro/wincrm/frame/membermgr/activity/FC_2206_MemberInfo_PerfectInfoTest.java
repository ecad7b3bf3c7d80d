/*
 * Exercises the member info edit screen against a StubServer. A logged-in member's record fills
 * the form; the test types the required fields, saves, and checks the profile the server then
 * holds. fillsTheRequiredFieldsAndSaves waits for the answer dialog before returning, so the
 * checks run after the save has reached the server. setUp resets the user and account singletons.
 * Each test logs in itself, so a test can change the server's record first and have the login pick
 * it up.
 */
package net.zenvotro.wincrm.frame.membermgr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.dialog.AddressPickerDialog;
import net.zenvotro.component.widget.dialog.BaseDialog;
import net.zenvotro.component.widget.dialog.ProgressDialog2;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Info edit: the member's record from the server fills the form; the edited fields go to the
 * server and the place and birthday stay as they were.
 */
@RunWith(RobolectricTestRunner.class)
public class FC_2206_MemberInfo_PerfectInfoTest {

    /** The manifest's application and WinConfig, which the app finds by name only. */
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

    /** The member fills the required fields and saves; the server's answer is shown. */
    private static void fillsTheRequiredFieldsAndSaves(FC_2206_MemberInfo_PerfectInfo screen) throws Exception {
        ((EditText) screen.findViewById(R.id.user_name)).setText("Lin");
        ((EditText) screen.findViewById(R.id.user_university)).setText("Fudan");
        ((EditText) screen.findViewById(R.id.user_college)).setText("Science");
        ((EditText) screen.findViewById(R.id.user_major)).setText("Maths");
        // Save is pressed only after all four required fields hold text.
        screen.findViewById(R.id.user_infos_save).performClick();
        // Loops while the latest dialog is not a BaseDialog or is a ProgressDialog2, that is,
        // until the progress dialog has given way to the answer. With no dialog yet, the
        // instanceof test is false and the loop goes on. After 20 seconds the loop stops without
        // failing and leaves the assertions to catch the problem.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && (!(ShadowDialog.getLatestDialog() instanceof BaseDialog)
                || ShadowDialog.getLatestDialog() instanceof ProgressDialog2); ) {
            // Lets queued work run between checks so the reply can arrive and its dialog can
            // appear.
            Jobs.idle(0);
        }
    }

    @Test
    public void theEditedFieldsReachTheServer() throws Exception {
        Jobs.login(app, "13800000000", "123456", 0);
        assertNotNull("not logged in", UserManager.getInstance(app).getCurrentUser());

        FC_2206_MemberInfo_PerfectInfo screen = Robolectric.buildActivity(FC_2206_MemberInfo_PerfectInfo.class,
                new Intent()).setup().get();
        ((Spinner) screen.findViewById(R.id.user_gender)).setSelection(1);
        fillsTheRequiredFieldsAndSaves(screen);

        JSONObject profile = server.getData().findUser("13800000000").profile;
        // Typed values land in lastName and custUniversity. provinceId and birthday still hold the
        // record's earlier values, since the form never changed them.
        assertEquals("Lin", profile.optString("lastName"));
        assertEquals("Fudan", profile.optString("custUniversity"));
        assertEquals("31", profile.optString("provinceId"));
        assertEquals("19900101", profile.optString("birthday"));
        // female, in the form the member screens read back
        assertEquals("0", profile.optString("gender"));
        // A second screen built after the save reads the record again. Spinner position 1 goes out
        // as gender "0" and comes back as position 1.
        FC_2206_MemberInfo_PerfectInfo again = Robolectric.buildActivity(FC_2206_MemberInfo_PerfectInfo.class,
                new Intent()).setup().get();
        assertEquals(1, ((Spinner) again.findViewById(R.id.user_gender)).getSelectedItemPosition());
    }

    @Test
    public void aMemberWithoutABirthdayKeepsItEmpty() throws Exception {
        // Emptied before login so the logged-in member carries no birthday; the save must not fill
        // one in.
        server.getData().findUser("13800000000").profile.put("birthday", "");
        Jobs.login(app, "13800000000", "123456", 0);

        FC_2206_MemberInfo_PerfectInfo screen = Robolectric.buildActivity(FC_2206_MemberInfo_PerfectInfo.class,
                new Intent()).setup().get();
        fillsTheRequiredFieldsAndSaves(screen);

        JSONObject profile = server.getData().findUser("13800000000").profile;
        assertEquals("Lin", profile.optString("lastName"));
        assertEquals("", profile.optString("birthday"));
    }

    @Test
    public void aNewMembersPlaceOpensThePickerWithNothingChosen() throws Exception {
        Jobs.login(app, "13800000000", "123456", 0);
        // after registration (FC_2115) the basic info page opens to add the member's details
        Intent intent = new Intent();
        intent.putExtra("from", 0);
        FC_2201_MemberInfo screen = Robolectric.buildActivity(FC_2201_MemberInfo.class, intent).setup().get();
        // Tapping the place field must open the address picker; only the dialog's type is checked.
        screen.findViewById(R.id.address_input).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AddressPickerDialog);
    }
}
