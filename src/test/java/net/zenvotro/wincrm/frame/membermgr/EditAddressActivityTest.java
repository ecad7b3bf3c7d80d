/*
 * Opens the address form with Robolectric, fills its fields or leaves them empty, and presses
 * save. It then checks the member record the StubServer holds and the locally cached user. setUp
 * resets the UserManager and WinAccountManager singletons before logging in, so each test starts
 * from a fresh login against its own server. open() supplies the extras the screen reads its
 * current values from. savedAndClosed() presses save, waits until the screen is finishing, and
 * only then reads the member back from the server.
 */
package net.zenvotro.wincrm.frame.membermgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.stubserver.CrmData;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The member's address form: a filled form is saved to the member's record on the server and
 * the screen closes; a form without an address is refused on the spot.
 */
@RunWith(RobolectricTestRunner.class)
public class EditAddressActivityTest {

    /** The application and the login store, which the app finds by name only. */
    static final Class<?>[] LOADED_BY_NAME = {net.zenvotro.wincrm.WinCRMApp.class,
            net.zenvotro.config.WinConfig.class};

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // Clears the cached singletons so they are built again for this test's application instead
        // of keeping state from an earlier test.
        ReflectionHelpers.setStaticField(UserManager.class, "instance", null);
        ReflectionHelpers.setStaticField(WinAccountManager.class, "instance", null);
        Jobs.runningTask(app);
        Jobs.login(app, "13800000000", "123456", 0);
        assertNotNull("not logged in", UserManager.getInstance(app).getCurrentUser());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opened as the member screens open it, with the current values. */
    private EditAddressActivity open(String address) {
        // Leaves code and poi empty, as for a member with no stored values.
        return open(address, "", "");
    }

    private EditAddressActivity open(String address, String code, String poi) {
        Intent intent = new Intent(app, EditAddressActivity.class);
        intent.putExtra("name", "Demo");
        intent.putExtra("mobile", "13800000000");
        intent.putExtra("address", address);
        intent.putExtra("code", code);
        intent.putExtra("poi", poi);
        // setup() runs the lifecycle through resume, so the form's fields are filled from the
        // extras before the test touches them.
        return Robolectric.buildActivity(EditAddressActivity.class, intent).setup().get();
    }

    private static void save(EditAddressActivity screen) {
        // the title bar's right (save) button
        ((TitleBarView) screen.findViewById(R.id.title_bar)).getRightButton().getDefaultView().performClick();
    }

    /** Saves, waits for the screen to close, and gives the member's record on the server. */
    private CrmData.User savedAndClosed(final EditAddressActivity screen) throws Exception {
        save(screen);
        // Finishing is taken as the sign that the save went through; the message names the failure
        // if the wait gives up.
        Jobs.until("the screen stayed open", new Jobs.Condition() {
            public boolean holds() {
                return screen.isFinishing();
            }
        });
        // Read only after the screen finishes, so the record reflects the save.
        return server.getData().findUser("13800000000");
    }

    /**
     * Typed values land in the profile fields the assertions name: the code field in cardNo, the
     * poi field in firstName, and the name extra in lastName. The cached user's card number
     * changes as well.
     */
    @Test
    public void aFilledFormIsSavedToTheMembersRecord() throws Exception {
        EditAddressActivity screen = open("Shanghai Shanghai City");
        ((EditText) screen.findViewById(R.id.codeET)).setText("Room 1201");
        ((EditText) screen.findViewById(R.id.poiET)).setText("200001");
        CrmData.User member = savedAndClosed(screen);
        assertEquals("Room 1201", member.profile.optString("cardNo"));
        assertEquals("200001", member.profile.optString("firstName"));
        assertEquals("Demo", member.profile.optString("lastName"));
        assertEquals("Room 1201", UserManager.getInstance(app).getCurrentUser().getCardNo());
    }

    /**
     * With nothing typed, the values passed as extras are what gets saved, and the cached user's
     * nickname and mobile still match the values passed in.
     */
    @Test
    public void theStoredValuesAreSavedUnchangedAndKeepTheMembersName() throws Exception {
        EditAddressActivity screen = open("Shanghai Shanghai City", "Room 1201", "200001");
        CrmData.User member = savedAndClosed(screen);
        assertEquals("Room 1201", member.profile.optString("cardNo"));
        assertEquals("200001", member.profile.optString("firstName"));
        assertEquals("Demo", UserManager.getInstance(app).getCurrentUser().getNickName());
        assertEquals("13800000000", UserManager.getInstance(app).getCurrentUser().getMobile());
    }

    /**
     * An empty address is refused: a notice dialog appears, the screen stays open, and the
     * server's cardNo is still empty.
     */
    @Test
    public void aFormWithoutAnAddressIsRefused() throws Exception {
        EditAddressActivity screen = open("");
        ((EditText) screen.findViewById(R.id.codeET)).setText("Room 1201");
        save(screen);
        // Runs the main looper's pending tasks so the notice has been shown before the test looks
        // for it.
        ShadowLooper.idleMainLooper();

        assertNotNull("no notice", ShadowDialog.getLatestDialog());
        assertFalse(screen.isFinishing());
        assertEquals("", server.getData().findUser("13800000000").profile.optString("cardNo"));
    }
}
