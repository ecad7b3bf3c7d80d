package net.zenvotro.wincrm;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.function.Supplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part for the device's media scanner: for an app of target SDK 22, Android hands a
 * camera intent's file uri to the media store (MediaStore.scanFile) as the intent starts, and the
 * store answers the content uri of that file, which the camera then writes. Robolectric's media
 * store (its FakeMediaProvider) answers no scan, so the start threw; here the scan of a file
 * answers a content uri that opens the file for writing. Registered for every run in
 * robolectric.properties.
 */
@Implements(ContentResolver.class)
public class ShadowMediaScanner extends ShadowContentResolver {

    /** The files scanned so far (the last one's number is its content uri's id). */
    private static int scanned;

    @RealObject
    private ContentResolver resolver;

    @Implementation
    protected Bundle call(String authority, String method, String arg, Bundle extras) {
        if (!MediaStore.AUTHORITY.equals(authority) || !"scan_file".equals(method)) {
            return reflector(ContentResolverReflector.class, resolver).call(authority, method, arg, extras);
        }
        final File file = new File(arg);
        Uri item = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), ++scanned);
        registerOutputStreamSupplier(item, new Supplier<OutputStream>() {
            @Override
            public OutputStream get() {
                try {
                    return new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, item);
        return out;
    }

    /** ContentResolver's own call. */
    @ForType(ContentResolver.class)
    interface ContentResolverReflector {
        @Direct
        Bundle call(String authority, String method, String arg, Bundle extras);
    }
}
