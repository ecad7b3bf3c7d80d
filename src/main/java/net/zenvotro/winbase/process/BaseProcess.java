package net.zenvotro.winbase.process;

/**
 * Base of the handlers that the services create by class and run (ActionProcess).
 */
public abstract class BaseProcess {
}
