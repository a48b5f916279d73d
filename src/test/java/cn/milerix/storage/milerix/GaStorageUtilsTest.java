/*
 * Exercises GaStorageUtils against the local storage API and the HDFS it stores into: login,
 * folder and file registration, listing order, metadata, move, copy, delete and the file object
 * behind an entry. Most tests register entries with a given HDFS path and digest. The local-file
 * and flow tests instead write real bytes to HDFS through HdfsUtils and compare its checksum. A
 * random user id per test gives each test an empty root.
 */
package cn.milerix.storage.milerix;

import static cn.milerix.storage.baidu.BaiduPanClientTest.names;
import static org.junit.Assert.*;

import cn.milerix.storage.FileEntry;
import cn.milerix.storage.FileObject;
import cn.milerix.storage.GeneApiException;
import cn.milerix.storage.User;
import cn.milerix.storage.stubs.Launcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** GaStorageUtils against the storage API stand-in; each test works as a user of its own. */
public class GaStorageUtilsTest {

    /**
     * The id the local service returns for the demo login; main's output and its cleanup are
     * checked under it.
     */
    static final String DEMO_USER_ID = "5c5a8bbb0a2b4bd68a522e64e5b6f392";

    private final GaStorageUtils client = new GaStorageUtils(Launcher.STORAGE_API_HOST, "<access-token>");
    private String userId;

    @BeforeClass
    public static void startStandIns() throws Exception {
        Launcher.start();
    }

    @Before
    public void newUser() {
        userId = UUID.randomUUID().toString();
    }

    /**
     * Registers a file at path without uploading bytes. It uses a unique HDFS path and a digest of
     * "md5-" plus the size, such as "md5-5". Both flags are false, so HDFS is not checked and an
     * existing entry is not replaced.
     */
    private FileEntry register(String path, long size) {
        return client.mkfile(1, path, "/user/20260101/" + UUID.randomUUID(), "md5-" + size, size, userId, false, false);
    }

    @Test
    public void loginChecksThePassword() {
        User user = client.login("demo.user@mail.example", "<password>");
        assertEquals(DEMO_USER_ID, user.getUserId());
        assertEquals("demo.user@mail.example", user.getUserName());
        try {
            client.login("demo.user@mail.example", "wrong");
            fail();
        } catch (GeneApiException e) {
            assertTrue(e.getMessage().contains("wrong user name or password"));
        }
    }

    @Test
    public void mkdirThenListInOrder() {
        FileEntry dir = client.mkdir("/docs", userId);
        assertTrue(dir.isDir());
        // mkdir reports the parent folder as the entry's path, here the root "/".
        assertEquals("/", dir.getPath());
        register("/docs/b.txt", 1);
        register("/docs/c.txt", 3);
        client.mkdir("/docs/a", userId);
        assertEquals("[a, b.txt, c.txt]", names(client.list("/docs", GaStorageUtils.ORDER_BY_NAME, GaStorageUtils.ORDER_ASC, userId)).toString());
        assertEquals("[c.txt, b.txt, a]", names(client.list("/docs", GaStorageUtils.ORDER_BY_NAME, GaStorageUtils.ORDER_DESC, userId)).toString());
        // By size descending, c.txt (3 bytes) and b.txt (1 byte) come before the folder a.
        assertEquals("[c.txt, b.txt, a]", names(client.list("/docs", GaStorageUtils.ORDER_BY_SIZE, GaStorageUtils.ORDER_DESC, userId)).toString());
        // The default order matches the reverse of creation order: b.txt, then c.txt, then a.
        assertEquals("[a, c.txt, b.txt]", names(client.list("/docs", userId)).toString());
        try {
            client.mkdir("/docs", userId);
            fail();
        } catch (GeneApiException e) {
            assertEquals(409, e.getCode());
        }
    }

    @Test
    public void metaDescribesAFile() {
        client.mkdir("/m", userId);
        FileEntry registered = register("/m/a.txt", 5);
        FileEntry meta = client.meta("/m/a.txt", userId);
        assertEquals(registered.getFileId(), meta.getFileId());
        assertEquals("/m/", meta.getPath());
        assertEquals("a.txt", meta.getFileName());
        assertEquals("md5-5", meta.getMd5());
        assertEquals(5, meta.getSize());
        assertFalse(meta.isDir());
        assertEquals(userId, meta.getUserName());
    }

    @Test
    public void fileObjectReturnsWhatMkfileRegistered() {
        // The longest form adds user group, permission and depot, which the file object echoes
        // back.
        FileEntry entry = client.mkfile(2, "/obj.bin", "/project/20260101/x", "abc", 7L, "group", "rw", "depot-1", userId, false, false);
        assertEquals("group", entry.getUserGroup());
        FileObject object = client.fileObject("/obj.bin", userId);
        // The entry holds the object id as text and the object holds it as a long, hence
        // String.valueOf.
        assertEquals(entry.getFileObjectId(), String.valueOf(object.getFileObjectId()));
        assertEquals("/project/20260101/x", object.getFilePath());
        assertEquals("abc", object.getMd5());
        assertEquals(7, object.getSize());
        assertEquals("rw", object.getPermission());
        assertEquals("depot-1", object.getDepot());
    }

    @Test
    public void mkfileSendsOnlyNonBlankAttributesAndReplacesOnlyWhenAsked() {
        // A space, an empty string and null all leave their attribute unset, so blank values are
        // not sent.
        FileEntry first = client.mkfile(1, "/f.txt", "/user/1", "m1", 1L, " ", "", null, userId, false, false);
        assertNull(first.getUserGroup());
        assertNull(first.getPermission());
        try {
            // Registering at an existing path without the replace flag is refused with 409.
            register("/f.txt", 2);
            fail();
        } catch (GeneApiException e) {
            assertEquals(409, e.getCode());
        }
        // With replace true, the entry keeps its fileId but now points at the new HDFS path.
        FileEntry replaced = client.mkfile(1, "/f.txt", "/user/2", "m2", 2L, userId, false, true);
        assertEquals(first.getFileId(), replaced.getFileId());
        assertEquals("/user/2", client.fileObject("/f.txt", userId).getFilePath());
        try {
            // A missing parent folder answers 404.
            register("/missing/f.txt", 1);
            fail();
        } catch (GeneApiException e) {
            assertEquals(404, e.getCode());
        }
    }

    @Test
    public void moveRenamesTheEntry() {
        client.mkdir("/from", userId);
        register("/from/a.txt", 1);
        client.mkdir("/to", userId);
        client.move("/from/a.txt", "/to/b.txt", userId);
        assertEquals("[b.txt]", names(client.list("/to", userId)).toString());
        assertTrue(client.list("/from", userId).isEmpty());
    }

    @Test
    public void copyKeepsBothWithTheirContents() {
        client.mkdir("/src", userId);
        FileEntry original = register("/src/a.txt", 4);
        client.copy("/src", "/dst", userId);
        FileEntry copied = client.meta("/dst/a.txt", userId);
        // The copy shares the original's file object id but gets its own fileId, and the source
        // stays in place.
        assertEquals(original.getFileObjectId(), copied.getFileObjectId());
        assertNotEquals(original.getFileId(), copied.getFileId());
        assertEquals(1, client.list("/src", userId).size());
    }

    @Test
    public void deleteCountsWhatItRemoves() {
        client.mkdir("/d", userId);
        register("/d/a.txt", 1);
        register("/d/b.txt", 1);
        register("/kept.txt", 1);
        // The count covers the folder itself and its two files, 3 in all; kept.txt outside it is
        // untouched.
        assertEquals(3, client.delete("/d", userId));
        assertEquals("[kept.txt]", names(client.list("/", userId)).toString());
        try {
            client.meta("/d/a.txt", userId);
            fail();
        } catch (GeneApiException e) {
            assertEquals(404, e.getCode());
        }
    }

    @Test
    public void mkfileOfALocalFileStoresItInHdfs() throws Exception {
        File file = File.createTempFile("local", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), "to hdfs".getBytes(StandardCharsets.UTF_8));
        HdfsUtils hdfs = new HdfsUtils();
        String day = "/user/" + new SimpleDateFormat("yyyyMMdd").format(new Date());

        // Area 0 with a local file and a null digest and size makes mkfile store the bytes under
        // /user/ in today's folder and fill md5 and size from what HDFS holds.
        FileEntry entry = client.mkfile(0, "/local.txt", "group", null, null, userId, false, false, file);
        FileObject object = client.fileObject("/local.txt", userId);
        assertTrue(object.getFilePath(), object.getFilePath().startsWith(day + "/"));
        assertEquals(hdfs.fileChecksum(object.getFilePath()), object.getMd5());
        assertEquals(object.getMd5(), entry.getMd5());
        // "to hdfs" is 7 bytes in UTF-8.
        assertEquals(7, entry.getSize());

        // Counting the day folder before and after shows that a refused mkfile leaves no file in
        // HDFS.
        int stored = hdfs.listFils(day).length;
        try {
            client.mkfile(0, "/missing/local.txt", null, null, null, userId, false, false, file);
            fail();
        } catch (GeneApiException e) {
            assertEquals(404, e.getCode());
        }
        assertEquals(stored, hdfs.listFils(day).length);
    }

    @Test
    public void saveFlowFileRegistersWithTheHdfsChecksum() throws Exception {
        String hdfsPath = "/flow/" + UUID.randomUUID();
        String checksum = new HdfsUtils().uploadFile(hdfsPath, new ByteArrayInputStream("flow output".getBytes(StandardCharsets.UTF_8)));
        // The last argument is the size, 11 bytes for "flow output"; the digest is not passed but
        // taken from HDFS for hdfsPath.
        FileEntry entry = client.saveFlowFile(userId, "out.csv", "/", "2", "param-1", "flow-1", hdfsPath, 11);
        assertEquals(checksum, entry.getMd5());
        assertEquals("out.csv", entry.getFileName());
        assertEquals(hdfsPath, client.fileObject("/out.csv", userId).getFilePath());
    }

    @Test
    public void checkStorageRefusesAPathNotInHdfs() throws Exception {
        try {
            // The seventh argument true makes mkfile check the HDFS path first, so a path that was
            // never written is refused with 404.
            client.mkfile(1, "/c.txt", "/user/not/there", "m", 1L, userId, true, false);
            fail();
        } catch (GeneApiException e) {
            assertEquals(404, e.getCode());
        }
        String hdfsPath = "/user/" + UUID.randomUUID();
        new HdfsUtils().uploadFile(hdfsPath, new ByteArrayInputStream("x".getBytes(StandardCharsets.UTF_8)));
        assertEquals(1, client.mkfile(1, "/c.txt", hdfsPath, "m", 1L, userId, true, false).getSize());
    }

    @Test
    public void generateHdfsFilePathPicksTheArea() {
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        String uuid = "/[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";
        // Area 1 maps to /pubdata, 2 to /project and 0 to /user, each followed by today's yyyyMMdd
        // folder and a random UUID, so two calls differ.
        assertTrue(GaStorageUtils.generateHdfsFilePath(1).matches("/pubdata/" + day + uuid));
        assertTrue(GaStorageUtils.generateHdfsFilePath(2).matches("/project/" + day + uuid));
        assertTrue(GaStorageUtils.generateHdfsFilePath(0).matches("/user/" + day + uuid));
        assertNotEquals(GaStorageUtils.generateHdfsFilePath(0), GaStorageUtils.generateHdfsFilePath(0));
    }

    @Test
    public void mainRunsTheDemoAgainstTheGivenHost() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush and UTF-8 ensure everything main prints lands in the buffer; the finally
        // restores the real stdout even if main throws.
        System.setOut(new PrintStream(captured, true, "UTF-8"));
        try {
            GaStorageUtils.main(new String[] {Launcher.STORAGE_API_HOST});
        } finally {
            System.setOut(out);
        }
        String printed = captured.toString("UTF-8");
        // main prints the demo user id first and a "/test" line later; an empty root afterwards
        // shows it removes what it made.
        assertTrue(printed, printed.startsWith(DEMO_USER_ID + System.lineSeparator()));
        assertTrue(printed, printed.contains(System.lineSeparator() + "/test" + System.lineSeparator()));
        assertTrue(client.list("/", DEMO_USER_ID).isEmpty());
    }
}
