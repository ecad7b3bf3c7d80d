/*
 * Copies an input stream into a file through a 512-byte buffer, flushing and closing the output
 * but leaving the input stream open for the caller.
 */
package net.zenvotro.winbase.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.zenvotro.winbase.log.Logger;

public class FileStreamWriter implements StreamFileSaver {
    private static final String TAG = FileStreamWriter.class.getSimpleName();

    public FileStreamWriter() {

    }

    /**
     * Returns the same File that was passed in, even when an IOException was logged partway
     * through, so the file may hold partial data.
     */
    @Override
    public File saveStreamToFile(File aimFile, InputStream is) {
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(aimFile);

            int bytesRead = 0;

            final int bufferSize = 512;
            byte[] buffer = new byte[bufferSize];

            // Copying ends when read returns -1 at end of stream, or 0.
            while ((bytesRead = is.read(buffer)) > 0) {
                fos.write(buffer, 0, bytesRead);
            }

            fos.flush();
        } catch (IOException e) {
            Logger.timeTraceArgs(new String[] {TAG, e.getMessage()});
        } finally {
            if (null != fos) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Logger.timeTraceArgs(new String[] {TAG, e.getMessage()});
                }
            }
        }

        return aimFile;
    }
}
