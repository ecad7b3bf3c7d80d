/*
 * Opens the debug catalog and clicks its six entries one by one, checking that each click starts
 * the matching debug screen. Two parallel arrays pair each entry's view id with the expected
 * activity class by index.
 */
package net.zenvotro.wincrm.frame.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;

import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The debug catalog: each entry opens its debug screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugCatalogActivityTest {

    /** The manifest's application, named to be built. */
    static final Class<?> APP = net.zenvotro.wincrm.WinCRMApp.class;

    @Test
    public void eachEntryOpensItsScreen() {
        Application app = RuntimeEnvironment.getApplication();
        Jobs.runningTask(app);
        DebugCatalogActivity catalog = Robolectric.buildActivity(DebugCatalogActivity.class, new Intent())
                .setup().get();

        // entries[i] must line up with screens[i], and both arrays must keep the same length. The
        // loop runs over entries.length and indexes screens with the same i.
        int[] entries = {R.id.debug_appinfo, R.id.debug_boxinfo, R.id.debug_hardware_info,
                R.id.debug_download_manager, R.id.debug_cache_manager, R.id.debug_diagnose_manager};
        Class<?>[] screens = {DebugAppInfoActivity.class, DebugBoxInfoActivity.class,
                DebugDeviceInfoActivity.class, DebugAppDownloadActivity.class, DebugAppCacheActivity.class,
                DebugDiagnoseActivity.class};
        for (int i = 0; i < entries.length; i++) {
            catalog.findViewById(entries[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // intent its own click started. A null result means the click started nothing.
            Intent next = Shadows.shadowOf(catalog).getNextStartedActivity();
            assertNotNull("entry " + i + " opened nothing", next);
            // The started intent's component names the target class, so comparing class names
            // identifies the screen without building it.
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
    }
}
