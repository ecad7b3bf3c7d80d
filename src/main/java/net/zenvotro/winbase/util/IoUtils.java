/*
 * Close helpers for cursors, readers, writers and streams that ignore a null argument. The reader,
 * writer and stream variants log and swallow any exception from close, which lets callers use them
 * inside finally blocks.
 */
package net.zenvotro.winbase.util;

import android.database.Cursor;

import net.zenvotro.winbase.log.Logger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class IoUtils {
	
	/**
	 * Unlike the other helpers, this one does not catch an exception thrown by Cursor.close.
	 */
	public static void closeCursor(Cursor cursor) {
		if (cursor != null) {
			cursor.close();
		}
	}
	
	public static void closeReader(BufferedReader reader) {
		if (reader != null) {
			try{ 
				reader.close();
			} catch(Exception e) {
				Logger.timeTraceArgs("close", e.toString());
			}
		}
	}
	
	public static void closeInputStream(InputStream inStream) {
		if (inStream != null) {
			try{ 
				inStream.close();
			} catch(Exception e) {
				Logger.timeTraceArgs("close", e.toString());
			}
		}
	}

	public static void closeOutputStream(OutputStream outStream) {
		if (outStream != null) {
			try{ 
				outStream.close();
			} catch(Exception e) {
				Logger.timeTraceArgs("close", e.toString());
			}
		}
	}
	
	public static void closeWriter(OutputStreamWriter writer) {
		if (writer != null) {
			try{ 
				writer.close();
			} catch(Exception e) {
				Logger.timeTraceArgs("close", e.getMessage());
			}
		}
	}

}
