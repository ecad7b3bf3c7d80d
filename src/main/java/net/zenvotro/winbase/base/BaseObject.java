package net.zenvotro.winbase.base;

/**
 * Common base of plain helper objects.
 */
public class BaseObject {
}
