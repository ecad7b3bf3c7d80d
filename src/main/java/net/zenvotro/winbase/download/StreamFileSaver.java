/*
 * Declares one method that takes a file and an input stream and returns a file.
 */
package net.zenvotro.winbase.download;

import java.io.File;
import java.io.InputStream;

public interface StreamFileSaver {

	public File saveStreamToFile(File f, InputStream ins);

}
