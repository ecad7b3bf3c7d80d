/*
 * Declares a resource helper that adds nothing to Placeholder except a log tag taken from its own
 * simple class name.
 */
package net.zenvotro.component.libadapter.winresource;

import net.zenvotro.winbase.placeholder.Placeholder;

public class WinResourceHelper extends Placeholder
{
    private static final String TAG = WinResourceHelper.class.getSimpleName();
}
