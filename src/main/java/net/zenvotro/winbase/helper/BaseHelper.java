package net.zenvotro.winbase.helper;

/**
 * Base of the adapter helpers that reach optional modules.
 */
public class BaseHelper {
}
