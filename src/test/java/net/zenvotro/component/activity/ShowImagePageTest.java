/*
 * Checks how a photo in a document's photo item reaches the full-size image page, under
 * Robolectric. photoTaken writes an 80x60 JPEG to the app's files directory, and shelfPhotos
 * builds a PhotoWidget for a document item on a plain activity. Each test adds the photo, clicks
 * tile 1 and reads the intent started on the application. The first test builds ShowImagePage from
 * that intent, checks the width of the shown bitmap and sends a touch-down to see the page finish.
 * The second test turns every location provider off before the photo is added.
 */
package net.zenvotro.component.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import net.zenvotro.component.R;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.frame.document.DocumentItem;
import net.zenvotro.wincrm.frame.document.PhotoWidget;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Documents: a photo taken into a document's photo item opens full size in the image page
 * when tapped; a touch closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowImagePageTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Jobs.runningTask(app);
    }

    /** A photo the camera took, on the app's storage. */
    private File photoTaken() throws Exception {
        File taken = new File(app.getFilesDir(), "taken.jpg");
        FileOutputStream out = new FileOutputStream(taken);
        // The source is 80 pixels wide, so any other width shown later comes from the widget's
        // saved copy.
        Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        // Closing the stream flushes the JPEG to disk before addPhoto reads the file.
        out.close();
        return taken;
    }

    /** The photo item of a document form. */
    private PhotoWidget shelfPhotos() throws Exception {
        // A bare Activity is enough as the widget's host context.
        Activity form = Robolectric.buildActivity(Activity.class).setup().get();
        return new PhotoWidget(form, new DocumentItem(new JSONObject()
                .put("itemkey", "shelf").put("itemname", "Shelf photo").put("itemtype", "6")), null);
    }

    @Test
    public void tappedPhotoOpensFullSizeAndATouchClosesIt() throws Exception {
        File taken = photoTaken();
        PhotoWidget photos = shelfPhotos();
        photos.addPhoto(taken.getPath());

        // tile 0 adds a photo, tile 1 is the photo just taken
        photos.onItemClick(null, null, 1, 1);
        // The intent is read from the application's shadow, not from the form activity's.
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(ShowImagePage.class.getName(), intent.getComponent().getClassName());
        ShowImagePage page = Robolectric.buildActivity(ShowImagePage.class, intent).setup().get();
        ImageView image = (ImageView) page.findViewById(R.id.imageBtn);
        // the stamped photo, at the 300dp square the widget saves it at
        int side = (int) (300 * app.getResources().getDisplayMetrics().density);
        assertEquals(side, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (10, 10) is sent; no UP event follows it.
        page.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(page.isFinishing());
    }

    @Test
    public void photoIsAddedWithEveryLocationProviderOff() throws Exception {
        File taken = photoTaken();
        PhotoWidget photos = shelfPhotos();
        LocationManager locations = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        // Every provider the LocationManager reports is disabled on its shadow.
        for (String provider : locations.getAllProviders()) {
            Shadows.shadowOf(locations).setProviderEnabled(provider, false);
        }
        photos.addPhoto(taken.getPath());

        // Opening the page still works with no location provider enabled.
        photos.onItemClick(null, null, 1, 1);
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(ShowImagePage.class.getName(), intent.getComponent().getClassName());
    }
}
