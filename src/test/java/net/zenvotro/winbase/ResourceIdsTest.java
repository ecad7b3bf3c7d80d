/*
 * Inflates winbase layouts and resolves strings through the fixed numbers in ResourceIds. This
 * proves each number lands on the expected resource in the app's resource table. Each view id must
 * be found inside the layout it belongs to.
 */
package net.zenvotro.winbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

/** The hand-written winbase R numbers reach the app's resources (public.xml pins them). */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void toastLayoutInflatesWithItsViews() {
        Context context = RuntimeEnvironment.getApplication();
        // Inflating with no parent is enough to look up child views.
        View toast = LayoutInflater.from(context).inflate(ResourceIds.LayoutIds.getWinToastLayoutId(), null);
        assertTrue(toast.findViewById(ResourceIds.ViewIds.getToastIconId()) instanceof ImageView);
        assertTrue(toast.findViewById(ResourceIds.ViewIds.getToastTextId()) instanceof TextView);

        View progress = LayoutInflater.from(context).inflate(ResourceIds.LayoutIds.getDownloadProgressLayoutId(), null);
        assertTrue(progress.findViewById(ResourceIds.ViewIds.getProgressId()) instanceof ProgressBar);
        // Only its presence is checked, not its view type.
        assertNotNull(progress.findViewById(ResourceIds.ViewIds.getProgressTextId()));
    }

    @Test
    public void stringIdsResolveToTheirNames() {
        Context context = RuntimeEnvironment.getApplication();
        // The number must map back to the entry name "alert_title" and to a non-empty string.
        int id = ResourceIds.StringIds.getAlertTitleId();
        assertEquals("alert_title", context.getResources().getResourceEntryName(id));
        assertTrue(context.getString(id).length() > 0);
    }
}
