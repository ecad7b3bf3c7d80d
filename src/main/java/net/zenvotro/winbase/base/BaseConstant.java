package net.zenvotro.winbase.base;

/**
 * Base of the classes that only hold constants (ActionConstant, WinFcConstant).
 */
public class BaseConstant {
}
