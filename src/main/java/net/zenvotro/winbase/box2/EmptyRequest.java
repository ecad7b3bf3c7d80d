/*
 * Sends command 11304 carrying only the common fields the base class adds to its null body, and
 * ignores the reply.
 */
package net.zenvotro.winbase.box2;

import android.content.Context;

/**
 * a request that sends no content.
 *
 */
public class EmptyRequest extends BoxRequest {

    public EmptyRequest(Context context) {
        super(context);
    }

    @Override
    public int getCmdType() {
        return 11304;
    }

    @Override
    public void onResponse(int type, int error, String info) {
    }

    @Override
    public String getContent() {
        return null;
    }

    @Override
    public int getSendMode() {
        return 0;
    }

    @Override
    public byte[] getExtraBytes() {
        return null;
    }

    @Override
    public void reset() {
    }

}
