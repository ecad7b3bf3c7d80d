/*
 * Checks that the debug cache screen's clear-cache button deletes both a file in the app's cache
 * directory and one under a "res" folder in its files directory. The test writes both files, opens
 * the screen through Robolectric, clicks the button and drains the main looper before checking
 * that neither file still exists.
 */
package net.zenvotro.wincrm.frame.debug;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;

import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The debug cache screen: "clear cache" removes what the app keeps in its cache and files.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugAppCacheActivityTest {

    /** The manifest's application, named to be built. */
    static final Class<?> APP = net.zenvotro.wincrm.WinCRMApp.class;

    /**
     * Creates the directory when it is missing, writes a short non-empty UTF-8 payload and returns
     * the file, so the test can later check that exact path.
     */
    private static File write(File dir, String name) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write("cached".getBytes("UTF-8"));
        out.close();
        return file;
    }

    @Test
    public void clearCacheRemovesTheCachedFiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Jobs.runningTask(app);
        File cached = write(app.getCacheDir(), "page.json");
        File kept = write(new File(app.getFilesDir(), "res"), "image.png");
        // Both files must exist before the click; otherwise the two closing assertFalse checks
        // could pass on a write that never happened.
        assertTrue(cached.exists() && kept.exists());

        DebugAppCacheActivity screen = Robolectric.buildActivity(DebugAppCacheActivity.class, new Intent())
                .setup().get();
        screen.findViewById(R.id.debug_clear_cache).performClick();
        // Any work the click posts to the main looper runs here, so the deletion is finished
        // before the files are checked.
        ShadowLooper.idleMainLooper();

        assertFalse(cached.exists());
        assertFalse(kept.exists());
    }
}
