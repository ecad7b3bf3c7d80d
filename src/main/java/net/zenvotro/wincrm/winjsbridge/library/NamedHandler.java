/*
 * Pairs a name with a handler for registerHandler, which skips the pair while no handler has been
 * set.
 */
package net.zenvotro.wincrm.winjsbridge.library;

public class NamedHandler {
    private JsHandler handler;
    public  String name;

    public  NamedHandler(String name) {
        this.name = name;
    }

    public JsHandler getHandler() {

        return handler;
    }

    public void setHandler(JsHandler handler) {
        this.handler = handler;
    }
}
