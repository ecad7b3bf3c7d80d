/*
 * Builds a new file from an old file and a delta file by calling a native patch routine, whose
 * library loads when the class initializes, and returns the native int result.
 */
package net.zenvotro.winbase.smartupdate;

import java.io.IOException;

public  class JniClientDspatch {

    private static native int patch(String old, String newfile, String deltafile);

    static {
        System.loadLibrary("TestSmartUpdateJNI");
    }

    public static int applyPatch(String old, String newfile, String deltafile) throws IOException {
        return patch(old, newfile, deltafile);
    } 
}
