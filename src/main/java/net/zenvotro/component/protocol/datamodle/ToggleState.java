/*
 * Mutable holder for a single on/off flag that starts off.
 */
package net.zenvotro.component.protocol.datamodle;

public class ToggleState {

    public boolean enabled = false;
}
