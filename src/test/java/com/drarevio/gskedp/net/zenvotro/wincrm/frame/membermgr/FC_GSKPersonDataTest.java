/*
 * Tests the store profile page FC_GSKPersonData, reached through NaviEngine's member_store_profile
 * node, with a StubServer profile whose identity is 1. The first test checks the name and all
 * texts gathered recursively from the info section. It then checks the logout dialog, where Cancel
 * starts nothing and OK starts FC_2138_GskLoginActivity. The second test waits for the head
 * picture served by the stub server to replace the default icon. Each test clears the user and
 * account singletons and seeds the profile before logging in.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.frame.membermgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.wincrm.Jobs;
import com.drarevio.gskedp.net.zenvotro.wincrm.R;
import com.drarevio.gskedp.net.zenvotro.wincrm.frame.membermgr.sign.FC_2138_GskLoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Me &gt; Store profile shows the signed-in store member's own details, and logs out to
 * the store login.
 */
@RunWith(RobolectricTestRunner.class)
public class FC_GSKPersonDataTest {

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
    public void storeProfileShowsTheMembersOwnDetailsAndLogsOut() throws Exception {
        // With identity 1 the info section shows the shop_assistant role text, as asserted below.
        server.getData().findUser("13800000000").profile.put("identity", "1")
                .put("businessName", "Central Store").put("businessLicense", "BL-001");
        Jobs.login(app, "13800000000", "123456", 0);
        assertNotNull("not logged in", UserManager.getInstance(app).getCurrentUser());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NaviEngine.doAction(Jobs.node(app, "member"), Jobs.node(app, "member_store_profile"), host, null, null);
        Intent opened = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(FC_GSKPersonData.class.getName(), opened.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(FC_GSKPersonData.class, opened).setup().get();

        assertEquals("Demo", ((TextView) screen.findViewById(R.id.name_tv)).getText().toString());
        StringBuilder shown = new StringBuilder();
        // Gathers every TextView under the info layout at any depth, so the check does not depend
        // on how the rows are nested.
        texts(screen.findViewById(R.id.person_infomation_layout), shown);
        assertTrue(shown.toString(), shown.toString().contains(screen.getString(R.string.shop_assistant))
                && shown.toString().contains("13800000000") && shown.toString().contains("Central Store"));

        // The image_look_info view serves as the logout button here, as its label check confirms.
        Button logout = (Button) screen.findViewById(R.id.image_look_info);
        assertEquals(screen.getString(R.string.logout_label), logout.getText().toString());
        // the left button reads Cancel and does nothing; the right one reads OK and logs out
        logout.performClick();
        Button cancel = (Button) ShadowDialog.getLatestDialog().findViewById(R.id.win_dialog_left_btn);
        assertEquals("Cancel", cancel.getText().toString());
        cancel.performClick();
        // Null shows that the queue of started activities is empty after Cancel, so the Intent
        // read after OK can only come from OK.
        assertNull(Shadows.shadowOf(screen).getNextStartedActivity());
        // A second click opens a new dialog, and getLatestDialog then returns that one rather than
        // the dismissed one.
        logout.performClick();
        Button ok = (Button) ShadowDialog.getLatestDialog().findViewById(R.id.win_dialog_right_btn);
        assertEquals("OK", ok.getText().toString());
        ok.performClick();
        Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(FC_2138_GskLoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void storeProfileShowsTheMembersHeadPicture() throws Exception {
        server.getData().findUser("13800000000").profile.put("identity", "1")
                .put("headPic", "http://127.0.0.1:" + server.getPort() + "/image/ff0000.png");
        Jobs.login(app, "13800000000", "123456", 0);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NaviEngine.doAction(Jobs.node(app, "member"), Jobs.node(app, "member_store_profile"), host, null, null);
        Activity screen = Robolectric.buildActivity(FC_GSKPersonData.class, Shadows.shadowOf(host).getNextStartedActivity()).setup().get();
        // Kept in a final local so the Condition below can poll it.
        final ImageView icon = (ImageView) screen.findViewById(R.id.person_icon);
        // the member's own picture (the stand-in draws it 240 x 160) replaces the square default
        Jobs.until("the head picture not shown", new Jobs.Condition() {
            public boolean holds() {
                // The cast is unchecked, so the icon has to hold a BitmapDrawable, default
                // included, for the wait to keep polling instead of throwing.
                Bitmap shown = ((BitmapDrawable) icon.getDrawable()).getBitmap();
                return shown.getWidth() > shown.getHeight();
            }
        });
    }

    /**
     * Walks the views depth first: a TextView appends its text and a newline, a ViewGroup recurses
     * into each child in order, and other views add nothing. For example, a layout holding one
     * label and a nested group with two texts yields three lines, with the label first.
     */
    private static void texts(View view, StringBuilder shown) {
        if (view instanceof TextView) {
            shown.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }
}
