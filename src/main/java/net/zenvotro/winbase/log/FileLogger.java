/*
 * Writes timestamped log lines to two files in the directory given to init, switching between them
 * so that disk use stays bounded. init deletes any old copies of both files and opens the first
 * one. Each write appends a line and counts its bytes; once the count passes maxSize, write closes
 * the writer and rotate reopens the other file. Output is buffered, so lines reach the disk only
 * on flush, close or rotation. Every I/O error is swallowed, including the NullPointerException
 * thrown when write or flush runs before init.
 */
package net.zenvotro.winbase.log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import net.zenvotro.winbase.util.TimeUtils;

public class FileLogger {
    private static final String TAG = FileLogger.class.getSimpleName();
    
    
    private static FileLogger instance;

    private File logDir;
    private String frontName = "log_front.txt";
    private String backName = "log_background.txt";
    private ArrayList<File> logFiles;
    private BufferedWriter writer;
    private int currentIndex;
    /**
     * The limit is checked after each line is written, so a file can end a little above 30720
     * bytes. With two files, roughly 60 KB of recent log is kept.
     */
    private int maxSize = 1024 * 30; // 30KB
    private long startOffset = 0;
    private long bytesWritten;
    private File frontFile;
    private File backFile;

    private FileLogger() {
    }
    
    public static FileLogger getInstance() {
        if (instance == null) {
            instance = new FileLogger();
        }
        return instance;
    }

    protected void flush() {
        try {
            writer.flush();
        } catch (Exception e) {
        }
    }

    /**
     * Toggles the index between 0 and 1. The file is reopened truncated, so a reused file
     * loses its earlier lines. bytesWritten counts only bytes written since this switch.
     */
    private void rotate() {
        currentIndex++;
        if (currentIndex > 1) {
            currentIndex = 0;
        }
        try {
            writer = new BufferedWriter(new FileWriter(
                    logFiles.get(currentIndex), false)); // truncate mode
        } catch (Exception e) {
        }
        bytesWritten = 0;
    }

    public void init(File logFileDir) {
        logDir = logFileDir;
        logFiles = new ArrayList<File>();
        frontFile = new File(logDir, frontName);
        backFile = new File(logDir, backName);
        logFiles.add(frontFile);
        logFiles.add(backFile);
        bytesWritten = 0;
        if (frontFile.exists()) {
            frontFile.delete();
        }
        if (backFile.exists()) {
            backFile.delete();
        }

        try {
            writer = new BufferedWriter(new FileWriter(frontFile, true));
            currentIndex = 0;
        } catch (Exception e) {

        }
    }

    protected void write(String tag, String message) {
        String date = TimeUtils.getCurrentTime();
        try {
            String logLine = date + "  " + tag + "  " + message + "\r\n";
            writer.write(logLine);
            // Counts bytes in the platform default charset, not characters; for example, a
            // 40-character ASCII line adds 40.
            bytesWritten += logLine.getBytes().length;
            if (bytesWritten > maxSize) {
                writer.flush();
                writer.close();
                writer = null;
                rotate();
            }
        } catch (Exception e) {
        }
    }
}
