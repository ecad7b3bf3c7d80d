package net.zenvotro.winbase.localfc;

/**
 * Base of the local function codes (FC_9000...), the screens' built-in actions that run without
 * the server.
 */
public abstract class LocalFCBase {
}
