/*
 * Declares a single hook that starts a given class with any number of parameters.
 */
package net.zenvotro.wincrm.frame.main.support;

public interface ActivityStarter {

    public void start3(Class<?> className, Object... parameters);
}
