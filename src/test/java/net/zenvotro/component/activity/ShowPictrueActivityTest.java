/*
 * Follows a web page's preview action to the picture viewer under Robolectric. The test writes a
 * 40x30 PNG at the download path that ResourcePaths gives for the picture's URL. It runs preview
 * with a JSON argument naming that URL and "pictrue" and checks the one intent started. It then
 * builds ShowPictrueActivity from that intent and polls for up to ten seconds until the image view
 * holds a drawable.
 */
package net.zenvotro.component.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import net.zenvotro.component.R;
import net.zenvotro.component.resmgr.image.ResourcePaths;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.winwebaction.webaction.preview;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Content: a web page's "preview" action of a picture opens the picture view, which shows
 * the picture once it is at hand.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowPictrueActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Jobs.runningTask(app);
    }

    @Test
    public void previewOfAPictureShowsIt() throws Exception {
        String url = "http://127.0.0.1/img/poster.png";
        // the picture was downloaded before
        File file = new File(ResourcePaths.getDownloadPath(url));
        // The parent directories are created so that the FileOutputStream can open the file.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        // The argument is an object whose "getInterfaceInfo" array holds the URL and "pictrue"; no
        // callback is passed.
        new preview().execute(page, "preview", "{\"getInterfaceInfo\":[\"" + url + "\",\"pictrue\"]}", null);
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(ShowPictrueActivity.class.getName(), intent.getComponent().getClassName());
        // The extra carries the URL itself, not the local file path.
        assertEquals(url, intent.getStringExtra("filePath"));
        // the picture view is the only screen it opens
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());

        ShowPictrueActivity viewer = Robolectric.buildActivity(ShowPictrueActivity.class, intent).setup().get();
        ImageView image = (ImageView) viewer.findViewById(R.id.imageView);
        // A wall-clock deadline of 10000 ms, checked between 20 ms idle passes, ends the wait
        // whether or not a picture has appeared.
        long end = System.currentTimeMillis() + 10000;
        while (image.getDrawable() == null && System.currentTimeMillis() < end) {
            Jobs.idle(20);
        }
        assertNotNull("no picture shown", image.getDrawable());
        // A width of 40 shows that the viewer displays the file written at the start of the test.
        assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }
}
