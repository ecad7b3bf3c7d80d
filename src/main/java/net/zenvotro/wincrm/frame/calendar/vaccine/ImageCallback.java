/*
 * Callback pair that reports, for a given URL, either a loaded Bitmap or a failure.
 */
package net.zenvotro.wincrm.frame.calendar.vaccine;

import android.graphics.Bitmap;

public interface ImageCallback
{
    public void onLoaded(String url , Bitmap data);
    public void onFailed(String url);
}
