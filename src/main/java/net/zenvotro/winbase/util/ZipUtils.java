/*
 * Extracts ZIP data from a file or a stream into a folder, lists entry sizes from a ZIP asset,
 * builds a ZIP from files and folders, and compresses or decompresses byte arrays. Both extraction
 * paths pass every entry name through checkEntryInsideFolder, which rejects names that resolve
 * outside the destination. unzipFile adds a trailing separator and delegates to unzipToDirectory,
 * which stops at the first error. unzipStream instead logs and skips entries that fail.
 */
package net.zenvotro.winbase.util;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.apk.ApkInfoUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * compression utility
 *
 */
public class ZipUtils {

    private static final String TAG = ZipUtils.class.getSimpleName();

    /**
     * Expects folder to end with a separator, as every caller ensures. Both paths are
     * canonicalized, which resolves "..". For example, folder "/data/out/" with entry "../x"
     * resolves to "/data/x"; that path lacks the "/data/out/" prefix, so it is rejected. An entry
     * that resolves to the folder itself is accepted.
     */
    private static void checkEntryInsideFolder(String folder, String entryName) throws IOException {
        File base = new File(folder).getCanonicalFile();
        File target = new File(folder + entryName).getCanonicalFile();
        String basePath = base.getPath();
        if (!basePath.endsWith(File.separator)) {
            // The trailing separator stops a sibling such as "/data/out2" from passing the prefix
            // test for "/data/out".
            basePath = basePath + File.separator;
        }
        if (!target.equals(base) && !target.getPath().startsWith(basePath)) {
            throw new IOException("Zip entry is outside of the target folder: " + entryName);
        }
    }

    /**
     * rootDirectory must end with a separator. Returns the output path of every entry, directories
     * included. The first IOException, including a rejected name, propagates after open streams
     * are closed.
     */
    private static List<String> unzipToDirectory(File zipFile, String rootDirectory) throws IOException {

        InputStream ins = null;
        OutputStream outs = null;
        ZipFile zip = null;

        try {
            File outputDir = new File(rootDirectory);
            if (!outputDir.exists()) {
                outputDir.mkdirs();
            }

            List<String> result = new ArrayList<>();

            zip = new ZipFile(zipFile);
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry item = entries.nextElement();
                String entryName = item.getName();
                checkEntryInsideFolder(rootDirectory, entryName);

                // One stream pair is reused across entries, so the previous entry's pair is closed
                // here. Clearing outs means a directory entry, which opens no output, leaves
                // nothing stale for the finally block.
                IoUtils.closeInputStream(ins);
                IoUtils.closeOutputStream(outs);
                outs = null;
                ins = zip.getInputStream(item);

                String outFile = rootDirectory + entryName;

                result.add(outFile);

                // For a directory entry "a/b/", the output path ends in a separator, so this step
                // creates root/a/b itself, and the isDirectory check below skips it.
                File outFileDir = new File(outFile.substring(0,
                        outFile.lastIndexOf(File.separator)));
                if (!outFileDir.exists()) {
                    outFileDir.mkdirs();
                }

                File file = new File(outFile);
                if (file.isDirectory()) {
                    continue;
                } else {
                    outs = new FileOutputStream(file);
                }

                byte[] buffer = new byte[1024];
                int count;
                while ((count = ins.read(buffer)) > 0) {
                    outs.write(buffer, 0, count);
                }

                outs.flush();
            }

            return result;
        } finally {
            IoUtils.closeInputStream(ins);
            IoUtils.closeOutputStream(outs);
            if (zip != null) {
                zip.close();
            }
        }
    }

    /**
     * Returns absolute paths of file entries only; directory entries are created but not listed.
     * An IOException from the stream itself ends extraction and returns the partial list. The
     * caller's stream is closed here too.
     */
    public static List<String> unzipStream(InputStream zis, String folder) {

        List<String> result = new ArrayList<String>();

        if (!folder.endsWith(File.separator)) {
            folder += File.separator;
        }

        ZipInputStream zipIn = new ZipInputStream(zis);

        try {
            byte[] buffer = new byte[1024];
            ZipEntry zipEntry = zipIn.getNextEntry();

            while (zipEntry != null) {

                FileOutputStream fileOutputStream = null;
                try {
                    String fileName = zipEntry.getName();
                    checkEntryInsideFolder(folder, fileName);
                    File newFile;
                    if (zipEntry.isDirectory()) {
                        newFile = new File(folder + fileName);
                        newFile.mkdirs();
                    } else {
                        newFile = new File(folder + fileName);
                        // No parent directories are made here; only directory entries create
                        // folders.
                        newFile.createNewFile();

                        fileOutputStream = new FileOutputStream(newFile);

                        int len;
                        // Reading returns -1 at the end of the current entry, so this copies
                        // exactly one entry.
                        while ((len = zipIn.read(buffer)) > 0) {
                            fileOutputStream.write(buffer, 0, len);
                        }

                        fileOutputStream.flush();
                        fileOutputStream.close();

                        Logger.debug("Unzip from stream", "unzip file:" + newFile.getAbsolutePath());
                        result.add(newFile.getAbsolutePath());
                    }
                    zipEntry = zipIn.getNextEntry();

                } catch (Exception ex) {
                    Logger.timeTraceArgs(TAG, ex.getMessage());
                    // skip the failed entry instead of retrying it forever
                    zipEntry = zipIn.getNextEntry();
                } finally {
                    if (null != fileOutputStream) {
                        fileOutputStream.close();
                    }
                }
            }
        } catch (IOException ex) {
            Logger.timeTraceArgs(TAG, ex.getMessage());
        } finally {
            try {
                if (zis != null) {
                    zis.close();
                }
                if (zipIn != null) {
                    zipIn.close();
                }
            } catch (IOException e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            }
        }

        return result;
    }

    public static List<String> unzipFile(String zipFile, String rootDirectory) throws IOException {
        if (!rootDirectory.endsWith(File.separator)) {
            rootDirectory = rootDirectory + File.separator;
        }

        return unzipToDirectory(new File(zipFile), rootDirectory);
    }

    /**
     * Maps each entry name to ZipEntry.getSize as seen while streaming, which is -1 when the local
     * header does not record the size. A repeated name keeps its last value, and a read error
     * returns what was gathered so far.
     */
    public static Map<String, Long> getZipEntrySizes(Context context, String assetPath) {
        Map<String, Long> zipsizes = new HashMap<String, Long>();
        InputStream inputStream = ApkInfoUtils.openInputStream(context, assetPath);
        ZipInputStream in = new ZipInputStream(inputStream);
        try {
            ZipEntry entry = in.getNextEntry();
            while (entry != null) {
                zipsizes.put(entry.getName(), entry.getSize());
                entry = in.getNextEntry();
            }
        } catch (IOException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } finally {
            IoUtils.closeInputStream(in);
        }

        return zipsizes;
    }

    /**
     * Closing the stream writes the central directory, so the archive is complete only after this
     * returns normally.
     */
    public static void zipFiles(File destFile, String rootDir, File... files)
            throws IOException {

        ZipOutputStream z = new ZipOutputStream(new FileOutputStream(destFile));

        writeZipEntries(z, rootDir, files);

        z.close();
    }

    /**
     * A null rootDir puts entries at the archive root. Directories are recursed with their name
     * added to the prefix and get no entry of their own. For example, rootDir "data" with folder
     * img holding a.png, plus file b.txt, yields "data/img/a.png" and "data/b.txt". A file that
     * fails is logged, and the walk continues.
     */
    private static void writeZipEntries(ZipOutputStream out, String rootDir, File... files) {

        if (rootDir != null) {
            if (!rootDir.endsWith(File.separator)) {
                rootDir = rootDir + File.separator;
            }
        } else {
            rootDir = "";
        }

        byte[] buffer = new byte[1024];
        FileInputStream in = null;
        for (File file : files) {
            if (file.isDirectory()) {
                File[] children = file.listFiles();

                String name = file.getName();
                if (!name.endsWith(File.separator)) {
                    name = name + File.separator;
                }
                writeZipEntries(out, rootDir + name, children);
            } else {
                try {
                    in = new FileInputStream(file);

                    ZipEntry zipEntry = new ZipEntry(rootDir + file.getName());
                    out.putNextEntry(zipEntry);

                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        out.write(buffer, 0, len);
                    }
                }  catch (FileNotFoundException ex) {
                    Logger.timeTraceError(ex);
                } catch (IOException ex) {
                    Logger.timeTraceError(ex);
                } finally {
                    // Closes the input and finishes the entry before the next putNextEntry.
                    IoUtils.closeInputStream(in);

                    try {
                        out.closeEntry();
                    } catch (IOException ex) {
                        Logger.timeTraceError(ex);
                    }
                }
            }
        }
    }



    /**
     * Expects zlib-wrapped data, the default format that deflate below produces, so
     * inflate(deflate(x)) returns x. Output is gathered 1 KB at a time until inflate returns 0;
     * malformed data returns null.
     */
    public static byte[] inflate(final byte[] compressedData) {
        byte[] output = null;
        try {
            Inflater decompresser = new Inflater();
            decompresser.setInput(compressedData, 0, compressedData.length);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count = -1;
            while (count != 0) {
                count = decompresser.inflate(buffer, 0, buffer.length);
                outputStream.write(buffer, 0, count);
            }
            decompresser.end();
            output = outputStream.toByteArray();
        } catch (DataFormatException ex) {
            Logger.timeTraceArgs(TAG, ex.getMessage());
        }

        return output;
    }

    public static byte[] deflate(final byte[] data) {
        byte[] output = null;

        try {
            Deflater compresser = new Deflater();
            compresser.setInput(data);
            // finish is called first, so the loop keeps draining until all compressed output is
            // produced and finished() turns true. Any exception returns null.
            compresser.finish();

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            while (!compresser.finished()) {
                int i = compresser.deflate(buf);
                out.write(buf, 0, i);
            }
            compresser.end();

            output = out.toByteArray();
        } catch (Exception ex) {
            Logger.timeTraceArgs(TAG, ex.getMessage());
        }

        return output;
    }
}
