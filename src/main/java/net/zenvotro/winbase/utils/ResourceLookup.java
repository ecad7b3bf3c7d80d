package net.zenvotro.winbase.utils;

import android.content.Context;

import net.zenvotro.winbase.AppContext;

/**
 * Resource ids by name, for resources that may be missing from a build (0 then).
 */
public class ResourceLookup {

    public static int getStringId(String name) {
        Context context = AppContext.getContext();
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }
}
