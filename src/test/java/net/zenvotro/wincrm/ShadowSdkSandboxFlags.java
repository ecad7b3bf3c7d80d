package net.zenvotro.wincrm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part for a tab's local activity: Android's ActivityThread first asks its system
 * context whether the activity is an SDK-sandbox one; Robolectric has no system context, so the
 * host turns that sandbox-only check off (this app is no SDK sandbox). Registered for every test
 * in robolectric.properties.
 */
@Implements(className = "com.android.sdksandbox.flags.Flags", isInAndroidSdk = false)
public class ShadowSdkSandboxFlags {

    @Implementation
    protected static boolean sandboxActivitySdkBasedContext() {
        return false;
    }
}
