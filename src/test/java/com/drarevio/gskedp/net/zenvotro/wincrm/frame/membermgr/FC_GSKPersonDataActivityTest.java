/*
 * Exercises the store-member profile pages against a StubServer: NaviEngine's member_person node
 * opens FC_GSKPersonDataActivity, and its profile row opens GSKPersonInfosActivity. The tests seed
 * or change the member's server profile, then check what the pages render. The checks cover the
 * brief name and role, the detail rows, a name refreshed after returning from
 * FC_ShopAdministration, and an avatar replaced through the gallery and crop results. Each test
 * clears the user and account singletons in setUp and logs in itself, so profile edits made before
 * login are in place when the pages load.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.frame.membermgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.wincrm.Jobs;
import com.drarevio.gskedp.net.zenvotro.wincrm.R;
import com.drarevio.gskedp.net.zenvotro.wincrm.frame.common.fcactivity.FC_ShopAdministration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Me &gt; My profile (the GSK store member) shows the member's name and role, and its
 * details page the member's store.
 */
@RunWith(RobolectricTestRunner.class)
public class FC_GSKPersonDataActivityTest {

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

    @Test
    public void profileShowsTheMemberAndTheStore() throws Exception {
        // Set before login and navigation, so the pages built below read a profile with identity 0
        // and these store fields.
        server.getData().findUser("13800000000").profile.put("identity", "0")
                .put("businessName", "Central Store").put("businessLicense", "BL-001");
        Jobs.login(app, "13800000000", "123456", 0);
        assertNotNull("not logged in", UserManager.getInstance(app).getCurrentUser());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Navigates from the member node to member_person from a bare host; the host's next
        // started Intent is the profile page.
        NaviEngine.doAction(Jobs.node(app, "member"), Jobs.node(app, "member_person"), host, null, null);
        Intent opened = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(FC_GSKPersonDataActivity.class.getName(), opened.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(FC_GSKPersonDataActivity.class, opened).setup().get();

        String brief = ((TextView) screen.findViewById(R.id.info_tv)).getText().toString();
        // With identity 0 the brief line holds the member's name together with the store_manager
        // role text.
        assertTrue(brief, brief.contains("Demo") && brief.contains(screen.getString(R.string.store_manager)));

        screen.findViewById(R.id.person_info_layout).performClick();
        Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(GSKPersonInfosActivity.class.getName(), next.getComponent().getClassName());
        Activity infos = Robolectric.buildActivity(GSKPersonInfosActivity.class, next).setup().get();
        // Only direct children are read, and each one is cast to TextView, so every row of
        // person_info_layout has to be a TextView for this loop to run.
        ViewGroup rows = (ViewGroup) infos.findViewById(R.id.person_info_layout);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            shown.append(((TextView) rows.getChildAt(i)).getText()).append('\n');
        }
        assertTrue(shown.toString(), shown.toString().contains("13800000000")
                && shown.toString().contains("Central Store") && shown.toString().contains("BL-001"));
    }

    @Test
    public void backFromTheStoreTheDetailsShowWhatTheServerNowKeeps() throws Exception {
        Jobs.login(app, "13800000000", "123456", 0);
        assertNotNull("not logged in", UserManager.getInstance(app).getCurrentUser());
        // The details page is built directly from an explicit Intent, without going through the
        // profile page.
        Intent intent = new Intent(app, GSKPersonInfosActivity.class);
        GSKPersonInfosActivity infos = Robolectric.buildActivity(GSKPersonInfosActivity.class, intent).setup().get();
        // The name is changed after the page has loaded, so the new name can only show once the
        // page asks the server again.
        server.getData().findUser("13800000000").profile.put("nickName", "Demo Li");

        infos.findViewById(R.id.rightbtn).performClick();
        Intent store = Shadows.shadowOf(infos).getNextStartedActivity();
        assertEquals(FC_ShopAdministration.class.getName(), store.getComponent().getClassName());
        // Delivers RESULT_OK for the store Intent with no data; the wait below expects the page's
        // result handling to bring in the server's current name.
        Shadows.shadowOf(infos).receiveResult(store, Activity.RESULT_OK, null);
        final TextView name = (TextView) infos.findViewById(R.id.name_tv);
        Jobs.until("new name not shown", new Jobs.Condition() {
            public boolean holds() {
                return "Demo Li".equals(name.getText().toString());
            }
        });
    }

    @Test
    public void aPictureFromTheGalleryBecomesTheAvatar() throws Exception {
        Jobs.login(app, "13800000000", "123456", 0);
        GSKPersonInfosActivity infos = Robolectric.buildActivity(GSKPersonInfosActivity.class,
                new Intent(app, GSKPersonInfosActivity.class)).setup().get();
        File picture = new File(app.getCacheDir(), "gallery.jpg");
        FileOutputStream out = new FileOutputStream(picture);
        // Writes a 400 x 400 JPEG to the cache directory, larger than the avatar's 200 pixels, so
        // the width check below can tell the scaled result from the source.
        Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();

        infos.findViewById(R.id.avatar_img).performClick();
        // Clicks item 1 of the avatar's choice dialog, which starts the gallery Intent read on the
        // next line.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent gallery = Shadows.shadowOf(infos).getNextStartedActivity();
        // Returns the saved file's Uri as the picked picture; the page answers by starting the
        // crop Intent read next.
        Shadows.shadowOf(infos).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = Shadows.shadowOf(infos).getNextStartedActivity();
        // Accepts the crop with RESULT_OK and no data Intent; the wait below covers what the page
        // does after this result.
        Shadows.shadowOf(infos).receiveResult(crop, Activity.RESULT_OK, null);
        // the upload succeeded: the avatar shows the picture, cut down to the avatar's 200 pixels
        final ImageView avatar = (ImageView) infos.findViewById(R.id.avatar_img);
        Jobs.until("the picture is not the avatar", new Jobs.Condition() {
            public boolean holds() {
                // Stays null until a BitmapDrawable is set, so the condition keeps waiting instead
                // of throwing while the avatar holds a drawable of another type.
                Bitmap shown = avatar.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) avatar.getDrawable()).getBitmap() : null;
                return shown != null && shown.getWidth() == 200;
            }
        });
    }
}
