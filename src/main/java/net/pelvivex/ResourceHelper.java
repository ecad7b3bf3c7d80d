package net.pelvivex;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Reads a data file of this package from the class path.
 */
class ResourceHelper {

    static BufferedInputStream getResourceStream(String path) throws FileNotFoundException {
        InputStream in = ResourceHelper.class.getResourceAsStream(path);
        if (in == null) {
            throw new FileNotFoundException(path);
        }
        return new BufferedInputStream(in);
    }
}
