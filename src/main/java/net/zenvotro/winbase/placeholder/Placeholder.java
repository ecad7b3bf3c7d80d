/*
 * Declares an empty class with no fields or methods.
 */
package net.zenvotro.winbase.placeholder;

public class Placeholder {

}
