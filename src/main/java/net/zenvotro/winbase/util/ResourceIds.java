/*
 * Resolves resource IDs by name and type within the app's own package through
 * Resources.getIdentifier, which returns 0 when no resource matches. The typed helpers only fix
 * the type string.
 */
package net.zenvotro.winbase.util;

import net.zenvotro.winbase.AppContext;

public class ResourceIds {
    
    public static int getDrawableId(String name) {
        return getResourceId(name, "drawable");
    }
    
    public static int getResourceId(String name, String type) {
        return AppContext.getContext().getResources().getIdentifier(name, type, AppContext.getContext().getPackageName()); 
    }

    public static int getStringId(String name) {
        return getResourceId(name, "string");
    }

    public static int getArrayId(String name) {
        return getResourceId(name, "array");
    }
    
    public static int getXmlId(String name) {
        return getResourceId(name, "xml");
    }
}
