/*
 * Exercises BaiduPanClient against the local cloud drive service: uploads and downloads, list
 * order and paging, search, folders, delete, move, copy, metadata, quota and errors. Content is
 * written to temporary files and uploaded, then checked by size, by digest or by downloading it
 * again.
 */
package cn.milerix.storage.baidu;

import static org.junit.Assert.*;

import cn.milerix.storage.FileEntry;
import cn.milerix.storage.GeneApiException;
import cn.milerix.storage.stubs.Launcher;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** BaiduPanClient against the cloud drive stand-in; each test works in an app root of its own. */
public class BaiduPanClientTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BaiduPanClient client;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Starts the services once for the class; each per-test client below talks to
        // CLOUD_DRIVE_HOST.
        Launcher.start();
    }

    @Before
    public void newAppRoot() {
        // A random UUID in the app root gives each test an empty tree, which lets assertions count
        // entries exactly.
        client = new BaiduPanClient(Launcher.CLOUD_DRIVE_HOST, "token", "/apps/" + UUID.randomUUID());
    }

    /**
     * Writes the text as UTF-8 into a new temporary file and uploads it as dir/name; the drive
     * records the byte count, for example 5 for "12345".
     */
    private FileEntry upload(String dir, String name, String content) throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return client.uploadFile(file.getPath(), dir, name);
    }

    /** The file names of the entries, in their order. */
    public static List<String> names(List<FileEntry> entries) {
        // Shared with GaStorageUtilsTest through a static import, so both suites compare orders as
        // list strings like "[a.txt, b.txt]".
        List<String> names = new ArrayList<String>();
        for (FileEntry entry : entries) {
            names.add(entry.getFileName());
        }
        return names;
    }

    @Test
    public void uploadThenDownloadGivesTheSameBytes() throws Exception {
        upload("/docs", "a.txt", "first");
        upload("/docs", "b.txt", "second");
        File local = new File(tmp.getRoot(), "b.out");
        client.downloadToFile("/docs/b.txt", local.getPath());
        assertEquals("second", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void uploadUnderAnExistingNameKeepsBoth() throws Exception {
        FileEntry first = upload("/docs", "a.txt", "one");
        FileEntry second = upload("/docs", "a.txt", "two!");
        // A second a.txt does not overwrite the first: the drive stores it under another path, and
        // the size 4 is that of "two!", not "one".
        assertNotEquals(first.getPath(), second.getPath());
        assertEquals(4, second.getSize());
        assertEquals(2, client.list("/docs").size());
    }

    @Test
    public void quotaUsedGrowsByTheFileSize() throws Exception {
        long used = client.quota().getStorageUsed();
        upload("/", "q1.bin", "12345");
        upload("/", "q2.bin", "123");
        // 5 bytes plus 3 bytes makes 8; usage is read beforehand, so the check holds whatever the
        // service starts with.
        assertEquals(used + 8, client.quota().getStorageUsed());
        assertTrue(client.quota().getStorageQuota() > used + 8);
    }

    @Test
    public void listOrdersAndLimits() throws Exception {
        upload("/l", "b.txt", "x");
        upload("/l", "a.txt", "xxx");
        upload("/l", "c.txt", "xx");
        // By name ascending gives a, b, c; by size descending gives a (3 bytes), c (2), then b
        // (1).
        assertEquals("[a.txt, b.txt, c.txt]", names(client.list("/l", BaiduPanClient.ORDER_BY_NAME, "asc", 0, 10)).toString());
        assertEquals("[a.txt, c.txt, b.txt]", names(client.list("/l", BaiduPanClient.ORDER_BY_SIZE, BaiduPanClient.ORDER_DESC, 0, 10)).toString());
        // The default order matches the reverse of upload order for the first two entries, and
        // only those two are checked.
        assertEquals("[c.txt, a.txt]", names(client.list("/l")).subList(0, 2).toString());
        // Arguments 1 and 2 keep only the entry at index 1 of a, b, c, so the last two act as a
        // start and an end, not as a count.
        assertEquals("[b.txt]", names(client.list("/l", BaiduPanClient.ORDER_BY_NAME, "asc", 1, 2)).toString());
    }

    @Test
    public void searchWithAndWithoutRecursion() throws Exception {
        upload("/s", "report-1.txt", "1");
        upload("/s/sub", "report-2.txt", "2");
        upload("/s", "other.txt", "3");
        // Without recursion only /s itself is searched, so report-2.txt in /s/sub is missed; with
        // recursion both match, and other.txt never does.
        assertEquals("[report-1.txt]", names(client.search("/s", "report", false)).toString());
        assertEquals(2, client.search("/s", "report", true).size());
    }

    @Test
    public void mkdirMakesAFolder() throws Exception {
        client.mkdir("/new");
        client.mkdir("/new/inner");
        List<FileEntry> meta = client.meta("/new/inner");
        assertTrue(meta.get(0).isDir());
        assertEquals("[inner]", names(client.list("/new")).toString());
    }

    @Test
    public void deleteRemovesAFolderWithItsFiles() throws Exception {
        upload("/d/sub", "x.txt", "x");
        upload("/d", "y.txt", "y");
        client.delete("/d/sub");
        assertEquals("[y.txt]", names(client.list("/d")).toString());
    }

    @Test
    public void moveAndCopyCarryTheContents() throws Exception {
        upload("/m/from", "x.txt", "moved");
        client.copy("/m/from", "/m/copy");
        client.move("/m/from", "/m/to");
        assertEquals("[copy, to]", names(client.list("/m", "name", "asc", 0, 10)).toString());
        File local = new File(tmp.getRoot(), "x.out");
        client.downloadToFile("/m/copy/x.txt", local.getPath());
        assertEquals("moved", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
        assertEquals(5, client.meta("/m/to/x.txt").get(0).getSize());
    }

    @Test
    public void metaDescribesAFile() throws Exception {
        FileEntry uploaded = upload("/", "meta.txt", "abc");
        FileEntry meta = client.meta("/meta.txt").get(0);
        assertEquals("meta.txt", meta.getFileName());
        assertEquals(uploaded.getMd5(), meta.getMd5());
        // The fixed hex string is the expected MD5 of the three bytes "abc", so the digest is
        // checked against the content and not only against the upload's reply.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", meta.getMd5());
        assertFalse(meta.isDir());
        assertEquals(3, meta.getSize());
    }

    @Test
    public void nullTokenIsRefusedBeforeAnyRequest() {
        // Port 1 has nothing listening, so the expected message shows the null token is caught
        // before any connection is made.
        BaiduPanClient noToken = new BaiduPanClient("http://localhost:1/", null, "/apps/x");
        try {
            noToken.list("/");
            fail();
        } catch (GeneApiException e) {
            assertEquals("no access_token set", e.getMessage());
        }
    }

    @Test
    public void missingPathThrows() throws Exception {
        File local = new File(tmp.getRoot(), "none.out");
        try {
            client.downloadToFile("/none.txt", local.getPath());
            fail();
        } catch (GeneApiException e) {
            assertEquals(404, e.getCode());
        }
        // A 404 on download must not leave an empty local file behind.
        assertFalse(local.exists());
        try {
            client.meta("/none.txt");
            fail();
        } catch (GeneApiException e) {
            assertTrue(e.getMessage().contains("file does not exist"));
        }
    }
}
