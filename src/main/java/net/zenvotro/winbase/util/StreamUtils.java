/*
 * Stream and file helpers that read data fully into memory or copy it across. Each method closes
 * the streams it is given through IoUtils, also on success, so callers must not use them
 * afterwards. Errors are logged and turned into null or false instead of thrown. readString builds
 * on readBytes; the other methods stand alone.
 */
package net.zenvotro.winbase.util;

import net.zenvotro.winbase.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 二进制流的操作类
 */
public class StreamUtils {
    private static final String TAG = StreamUtils.class.getSimpleName();

    /**
     * 使用字符集解码二进制流，返回字符串
     * @param stream, charset
     * @return string
     */
    public static String readString(InputStream stream, String charset) {
        try {
            byte[] buffer = readBytes(stream);

            // A failed read yields null here as well; an unknown charset throws inside the try and
            // also ends as null.
            return (null != buffer) ? new String(buffer, charset) : null;

        } catch (Exception e) {
            Logger.timeTraceArgs(e.getMessage());
        }

        return null;
    }

    /**
     * 将流中的数据拷贝到输出流中
     * @param in, out
     * @return 操作成功的状态值
     */
    public static boolean copy(InputStream in, OutputStream out) {
        try {
            byte[] buffer = new byte[4096];
            int length = -1;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            // true is returned only after the whole input has been written to out; the finally
            // block then closes both streams.
            return true;
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } finally {
            IoUtils.closeInputStream(in);
            IoUtils.closeOutputStream(out);
        }
        return false;
    }

    /**
     * 将读入流复制到输出文件里
     * @param in, dest
     * @return 操作成功的状态值
     */
    public static boolean copyToFile(InputStream in, File dest) {
        OutputStream out = null;

        try {
            // FileOutputStream creates dest or truncates an existing file, so the old content is
            // lost even if the copy fails later.
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[1024];

            int c = -1;
            while ((c = in.read(buffer)) != -1) {
                out.write(buffer, 0, c);
            }
            // Flushed before returning true, so buffered bytes are handed over before the stream
            // is closed.
            out.flush();

            return true;

        } catch (Exception e) {
            Logger.timeTraceArgs(e.getMessage());
        } finally {
            IoUtils.closeInputStream(in);
            IoUtils.closeOutputStream(out);
        }

        return false;
    }

    /**
     * 从文件读出数据
     * @param file
     * @return 字节buffer
     */
    public static byte[] readFile(File file) {
        // A null or missing file returns null without opening anything, the same result as a read
        // error.
        if (null == file || (!file.exists())) {
            return null;
        }

        FileInputStream in = null;

        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            byte[] buf = new byte[1024];
            int len = 0;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }

            // The whole file is held in memory, so its size is bounded by the heap.
            return out.toByteArray();
        } catch (Exception e) {
            Logger.timeTraceArgs(e.getMessage());
        }
        finally {
            IoUtils.closeInputStream(in);
        }
        return null;
    }

    /**
     * 读取流并返回二进制
     * @param stream
     * @return 二进制流
     */
    public static byte[] readBytes(InputStream stream) {
        try {
            ByteArrayOutputStream outstream = new ByteArrayOutputStream(1024);

            byte[] buf = new byte[1024];
            int len = 0;
            while ((len = stream.read(buf)) != -1) {
                outstream.write(buf, 0, len);
            }

            // Reads until read returns -1, so a stream that never reports its end keeps this call
            // blocked.
            return outstream.toByteArray();
        } catch (Exception e) {
            Logger.timeTraceArgs(e.getMessage());
        }
        finally {
            IoUtils.closeInputStream(stream);
        }
        return null;
    }
}
