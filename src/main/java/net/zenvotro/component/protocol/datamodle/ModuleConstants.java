/*
 * Declares only a private tag string, with no other members.
 */
package net.zenvotro.component.protocol.datamodle;

public class ModuleConstants {
    private static final String TAG = ModuleConstants.class.getSimpleName();
}
