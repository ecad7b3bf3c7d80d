package net.zenvotro.component.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;

import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.util.FileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A document page fetches its file with ZipDownloader: the file lands once, an existing one is
 * not fetched again, and an unreachable server fails the download and leaves nothing behind.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ZipDownloaderTest {

    private StubServer server;
    /** Folder under the storage root, as the document pages name it. */
    private static final String FOLDER = "test/";
    private File dir;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        AppContext.init(RuntimeEnvironment.getApplication());
        dir = new File(new FileUtil().getBasePath() + FOLDER);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void fileIsDownloadedOnce() throws Exception {
        String url = "http://127.0.0.1:" + server.getPort() + "/box/download/R1.zip";
        assertEquals(0, new ZipDownloader().downloadFile(url, FOLDER, "R1.zip"));
        File file = new File(dir, "R1.zip");
        // the server's resource package, as its download list gives the size
        assertEquals(server.getData().list("downloads").get(0).getLong("size"), Files.readAllBytes(file.toPath()).length);

        server.stop();
        assertEquals(1, new ZipDownloader().downloadFile(url, FOLDER, "R1.zip"));
    }

    @Test
    public void unreachableServerLeavesNoFile() throws Exception {
        server.stop();
        String url = "http://127.0.0.1:" + server.getPort() + "/box/download/R2.pdf";
        assertEquals(-1, new ZipDownloader().downloadFile(url, FOLDER, "R2.pdf"));
        assertFalse(new File(dir, "R2.pdf").exists());
    }
}
