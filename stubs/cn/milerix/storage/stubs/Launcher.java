package cn.milerix.storage.stubs;

import java.io.File;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.MiniDFSCluster;

/**
 * Starts, on loopback, what the library's jobs run against here: the storage API stand-in at
 * http://localhost:8080/rest/, the cloud drive stand-in at http://localhost:8081/, and HDFS for
 * real (MiniDFSCluster, one DataNode, its data under target/hdfs) with its NameNode at
 * hdfs://localhost:8020. main runs until stopped; tests call start() in-process.
 */
public class Launcher {

    public static final String STORAGE_API_HOST = "http://localhost:8080/rest/";
    public static final String CLOUD_DRIVE_HOST = "http://localhost:8081/";

    private static boolean started;

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        new MiniDFSCluster.Builder(new Configuration(), new File("target/hdfs")).nameNodePort(8020)
                .numDataNodes(1).build().waitActive();
        new StorageApiStandIn().start(8080, "/rest/");
        new CloudDriveStandIn().start(8081, "/rest/2.0/pcs/");
        started = true;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("HDFS: hdfs://localhost:8020");
        System.out.println("storage API stand-in: " + STORAGE_API_HOST);
        System.out.println("cloud drive stand-in: " + CLOUD_DRIVE_HOST);
        System.out.println("running; stop with Ctrl+C");
        Thread.currentThread().join();
    }
}
