/*
 * Builds the member centre host with only onCreate run and checks that a page code with no class
 * in the registry sends it to FCNotFoundActivity and makes it finish.
 */
package net.zenvotro.wincrm.frame.membermgr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import net.zenvotro.component.activity.FCNotFoundActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * Member centre: the page host (FC_2000_MemberCenterActivity) opened for a page code that the
 * registry names no class for.
 */
@RunWith(RobolectricTestRunner.class)
public class FC_2000_MemberCenterActivityTest {

    @Test
    public void anUnknownPageCodeShowsTheNotFoundScreenAndCloses() {
        Bundle data = new Bundle();
        // The page code travels inside a Bundle under "bundledata", the key the host reads it
        // from.
        data.putString("fccode", "FC_2999");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FC_2000_MemberCenterActivity.class)
                .putExtra("bundledata", data);
        // Only create() is called, because the host finishes during onCreate and the later
        // lifecycle steps do not apply.
        ActivityController<FC_2000_MemberCenterActivity> host = Robolectric.buildActivity(
                FC_2000_MemberCenterActivity.class, intent).create();
        assertEquals(FCNotFoundActivity.class.getName(),
                Shadows.shadowOf(host.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(host.get().isFinishing());
        // Destroys the half-started host so it is not left behind after the test.
        host.destroy();
    }
}
