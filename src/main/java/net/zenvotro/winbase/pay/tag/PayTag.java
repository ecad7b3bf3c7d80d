/*
 * Marker interface with no members, so it declares no behaviour of its own.
 */
package net.zenvotro.winbase.pay.tag;

public interface PayTag {
}
