/*
 * Checks Logger's file output against a fresh temporary directory. setUp points FileLogger at the
 * directory and turns on both logging and file logging; tearDown turns both off, since the
 * switches are static. read flushes before reading each file.
 */
package net.zenvotro.winbase.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * With file logging on (as the app sets it up at start), log lines land in log_front.txt, and
 * past 30 KB the log goes on in log_background.txt; a switched-off log writes nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoggerTest {

    private File dir;

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("logs").toFile();
        // FileLogger is pointed at the directory before logging is switched on, so the first lines
        // go there.
        FileLogger.getInstance().init(dir);
        Logger.setLoggingEnabled(true);
        Logger.setFileLogging(true);
    }

    @After
    public void tearDown() {
        Logger.setLoggingEnabled(false);
        Logger.setFileLogging(false);
    }

    private String read(String name) throws Exception {
        // Flushing first makes buffered lines reach disk. A missing file reads as "", so the off
        // test passes whether no file exists or it is empty.
        Logger.flushFile();
        File file = new File(dir, name);
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
    }

    @Test
    public void linesGoToTheFrontFileThenTheBackFile() throws Exception {
        Logger.debug("Sync", "next sync at 10:00");
        Logger.error("Upload", "upload failed");
        String front = read("log_front.txt");
        // Each line is expected to contain two spaces, the tag, two spaces, the message and then
        // CRLF.
        assertTrue(front, front.contains("  Sync  next sync at 10:00\r\n"));
        assertTrue(front, front.contains("  Upload  upload failed\r\n"));

        StringBuilder kb = new StringBuilder();
        for (int i = 0; i < 1000; i++) {
            kb.append('x');
        }
        // 31 lines of 1000 characters are 31,000 bytes before prefixes, more than 30 KB (30,720
        // bytes), so the next line must go to log_background.txt.
        for (int i = 0; i < 31; i++) {
            Logger.debug("Fill", kb.toString());
        }
        Logger.debug("After", "in the other file");
        assertTrue(read("log_background.txt").contains("  After  in the other file"));
        assertFalse(read("log_front.txt").contains("After"));
    }

    @Test
    public void switchedOffLogWritesNothing() throws Exception {
        Logger.setLoggingEnabled(false);
        Logger.debug("Sync", "hidden");
        assertEquals("", read("log_front.txt"));
    }
}
