/*
 * Runs the two clients end to end against local services. It uploads, lists and downloads one
 * temporary file through the cloud drive client. It then logs in to the storage API, makes the
 * same folder there and registers the file, which the storage client writes to HDFS. Finally it
 * prints the file object behind that entry.
 */
package cn.milerix.storage;

import cn.milerix.storage.baidu.BaiduPanClient;
import cn.milerix.storage.milerix.GaStorageUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The library used end to end, against what the launcher runs: the cloud drive stand-in, the
 * storage API stand-in and HDFS. Each run works in a folder of its own.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        File local = File.createTempFile("example", ".txt");
        local.deleteOnExit();
        Files.write(local.toPath(), "Hello from the example".getBytes(StandardCharsets.UTF_8));
        // A millisecond suffix gives each run its own folder, so repeated runs do not collide on
        // mkdir.
        String dir = "/example-" + System.currentTimeMillis();

        BaiduPanClient pan = new BaiduPanClient("http://localhost:8081/", "example-token", "/apps/example");
        pan.mkdir(dir);
        FileEntry uploaded = pan.uploadFile(local.getPath(), dir, "hello.txt");
        System.out.println("cloud drive upload: " + uploaded.getPath() + ", " + uploaded.getSize() + " bytes, md5 " + uploaded.getMd5());
        for (FileEntry entry : pan.list(dir)) {
            System.out.println("cloud drive list: " + entry.getFileName() + (entry.isDir() ? " (folder)" : ", " + entry.getSize() + " bytes"));
        }
        File downloaded = File.createTempFile("downloaded", ".txt");
        downloaded.deleteOnExit();
        pan.downloadToFile(dir + "/hello.txt", downloaded.getPath());
        System.out.println("cloud drive download: " + new String(Files.readAllBytes(downloaded.toPath()), StandardCharsets.UTF_8));

        GaStorageUtils storage = new GaStorageUtils("http://localhost:8080/rest/", "<access-token>");
        User user = storage.login("demo.user@mail.example", "<password>");
        storage.mkdir(dir, user.getUserId());
        // Area 0, with a local file and no HDFS path, digest or size, lets mkfile store the bytes
        // under /user/ and fill those values itself.
        FileEntry registered = storage.mkfile(0, dir + "/hello.txt", null, null, null, user.getUserId(), false, false, local);
        // The path comes back as the parent folder with a trailing slash, so the name is appended
        // to print the full path.
        System.out.println("storage mkfile: " + registered.getPath() + registered.getFileName() + ", md5 " + registered.getMd5());
        FileObject object = storage.fileObject(dir + "/hello.txt", user.getUserId());
        System.out.println("storage file object " + object.getFileObjectId() + ": in HDFS at " + object.getFilePath() + ", " + object.getSize() + " bytes");
    }
}
