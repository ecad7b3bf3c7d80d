/*
 * Writes a 200 by 4000 PNG into the app's files directory and opens ImageViewActivity on its path
 * with a content name. It then checks the title, the size of the decoded bitmap and the layout
 * size the screen gives the image. setUp initialises AppContext itself, since the test config uses
 * a plain Application.
 */
package net.zenvotro.wincrm.frame.contentmgr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Content: a downloaded picture of the content manager opens in the image view, titled
 * with the content's name and stretched to the screen's width.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImageViewActivityTest {

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        // the app is the top task, as when the user opens the screen
        Jobs.runningTask(app);
    }

    @Test
    public void pictureIsShownAtScreenWidthUnderTheContentName() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), "poster.png");
        // The picture is 20 times as tall as it is wide, so any scaling shows up clearly in the
        // height.
        Bitmap picture = Bitmap.createBitmap(200, 4000, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality value of 100 does not change the pixels.
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        Intent intent = new Intent(app, ImageViewActivity.class);
        intent.putExtra("uri", file.getAbsolutePath());
        intent.putExtra("contentName", "Spring poster");
        ImageViewActivity activity = Robolectric.buildActivity(ImageViewActivity.class, intent).setup().get();

        TitleBarView title = (TitleBarView) activity.findViewById(R.id.title_bar);
        assertEquals("Spring poster", title.getCenterTitle());
        ImageView image = (ImageView) activity.findViewById(R.id.common_imageControlIV);
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The bitmap is held at its full 200 by 4000 size and is not downsampled.
        assertEquals(200, shown.getWidth());
        assertEquals(4000, shown.getHeight());
        // a tall picture keeps its proportions at the screen's width
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        assertEquals(width, image.getLayoutParams().width);
        // The height is 4000 times width/200, truncated by the cast; a 320-pixel-wide screen gives
        // a factor of 1.6 and a height of 6400.
        assertEquals((int) (4000 * ((double) width / 200)), image.getLayoutParams().height);
        assertEquals(View.VISIBLE, image.getVisibility());
    }
}
