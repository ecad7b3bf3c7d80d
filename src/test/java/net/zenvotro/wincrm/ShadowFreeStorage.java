package net.zenvotro.wincrm;

import android.os.StatFs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The host's part for the device's storage: Android's StatFs reports the free space of the volume
 * a path is on; Robolectric's reports none for a path nothing registered, and the download manager
 * then refuses every file. Here every path lies on a volume with room (4 GB, 2 GB free).
 * Registered for every run in robolectric.properties.
 */
@Implements(StatFs.class)
public class ShadowFreeStorage extends ShadowStatFs {

    @Implementation
    @Override
    protected void restat(String path) {
        // StatFs is made on download threads too: the stats are registered and read under one lock
        synchronized (ShadowFreeStorage.class) {
            registerStats("/", 1000000, 500000, 500000);
            super.restat(path);
        }
    }
}
