/*
 * Checks HdfsUtils' upload, checksum, download, listing, metadata and delete calls against the
 * MiniDFSCluster that Launcher.start brings up. Local inputs are written as UTF-8 into a JUnit
 * temporary folder. Each test's HDFS paths sit under a random UUID folder below /hdfs-test.
 */
package cn.milerix.storage.milerix;

import static org.junit.Assert.*;

import cn.milerix.storage.stubs.Launcher;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.apache.hadoop.fs.FileStatus;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** HdfsUtils against the HDFS that the launcher runs; each test works in a folder of its own. */
public class HdfsUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HdfsUtils hdfs;
    private String dir;

    @BeforeClass
    public static void startHdfs() throws Exception {
        // Launcher.start is synchronized and returns at once after the first call, so other test
        // classes may call it too.
        Launcher.start();
    }

    @Before
    public void newFolder() {
        hdfs = new HdfsUtils();
        dir = "/hdfs-test/" + UUID.randomUUID();
    }

    private File localFile(String content) throws IOException {
        File file = tmp.newFile();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void uploadFormsReturnTheSameChecksumForTheSameBytes() throws Exception {
        File file = localFile("same bytes");
        String byPaths = hdfs.uploadFile(file.getPath(), dir + "/a");
        // The checksum must be lowercase hex; passing it as the message shows the value when the
        // match fails.
        assertTrue(byPaths, byPaths.matches("[0-9a-f]+"));
        // The path/path, path/File and path/InputStream upload forms must all return the same
        // checksum for equal bytes. fileChecksum on a stored file must also match it.
        assertEquals(byPaths, hdfs.uploadFile(dir + "/b", file));
        assertEquals(byPaths, hdfs.uploadFile(dir + "/c", new ByteArrayInputStream("same bytes".getBytes(StandardCharsets.UTF_8))));
        assertEquals(byPaths, hdfs.fileChecksum(dir + "/c"));
        assertNotEquals(byPaths, hdfs.uploadFile(dir + "/d", localFile("other bytes")));
    }

    @Test
    public void downloadGivesTheBytesBack() throws Exception {
        hdfs.uploadFile(dir + "/a.txt", localFile("round trip"));
        File local = new File(tmp.getRoot(), "back.txt");
        hdfs.downloadFile(dir + "/a.txt", local.getPath());
        assertEquals("round trip", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void listAndMetaDescribeTheFolder() throws Exception {
        hdfs.uploadFile(dir + "/a.txt", localFile("12345"));
        hdfs.mkdir(dir + "/sub");
        // listFils returns only direct children here: one file and one folder, so two entries.
        FileStatus[] files = hdfs.listFils(dir);
        assertEquals(2, files.length);
        FileStatus meta = hdfs.meta(dir + "/a.txt");
        assertTrue(meta.isFile());
        // "12345" is five one-byte UTF-8 characters, so the stored length is 5.
        assertEquals(5, meta.getLen());
        assertTrue(hdfs.meta(dir + "/sub").isDirectory());
    }

    @Test
    public void deleteRemovesContentsOnlyWhenRecursive() throws Exception {
        hdfs.mkdir(dir + "/empty");
        hdfs.delete(dir + "/empty", false);
        // The test relies on the upload creating the missing folder "full".
        hdfs.uploadFile(dir + "/full/a.txt", localFile("x"));
        try {
            hdfs.delete(dir + "/full", false);
            fail();
        } catch (IOException e) {
            // A non-recursive delete of a non-empty folder must throw and leave a.txt in place.
            assertEquals(1, hdfs.listFils(dir + "/full").length);
        }
        hdfs.delete(dir + "/full", true);
        // Both "empty" and "full" are gone, so the test folder lists no entries.
        assertEquals(0, hdfs.listFils(dir).length);
    }
}
