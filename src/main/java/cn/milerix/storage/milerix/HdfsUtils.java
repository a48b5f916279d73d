/*
 * Wraps a Hadoop FileSystem taken from a default Configuration, so the cluster reached is whatever
 * the classpath configuration names. Each instance obtains its handle once in the constructor, and
 * close releases it. The upload methods write to HDFS and then return the file system's checksum
 * of the written file as a lowercase hex string, which GaStorageUtils sends to the service as md5.
 */
package cn.milerix.storage.milerix;

import cn.milerix.storage.GeneApiException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class HdfsUtils {
	private static final Log logger = LogFactory.getLog(HdfsUtils.class);
	private Configuration conf = new Configuration();
	private FileSystem hdfs;

	public HdfsUtils() throws GeneApiException {
		try {
			// FileSystem.get can return a JVM-wide cached instance, so closing it also affects
			// other holders of the same handle.
			hdfs = FileSystem.get(conf);
		} catch (IOException e) {
			logger.error(e, e);
			throw new GeneApiException(e.getMessage());
		}
	}

	public void close() {
		try {
			hdfs.close();
		} catch (IOException e) {
			logger.error(e, e);
		}
	}

	public FileStatus meta(String file) throws IOException {
		Path path = new Path(file);

		return hdfs.getFileStatus(path);
	}

	public String fileChecksum(String file) throws IOException {
		Path path = new Path(file);
		return fileChecksum(path);
	}

	private String fileChecksum(Path path) throws IOException {
		return bytesToHexString(hdfs.getFileChecksum(path).getBytes());
	}

	/**
	 * Each byte is masked to 0 to 255 and written as two lowercase hex digits, e.g. byte 0x0A
	 * becomes "0a"; null or empty input returns null.
	 */
	private static String bytesToHexString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder("");
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}

	public void mkdir(String dir) throws IOException {
		Path path = new Path(dir);
		hdfs.mkdirs(path);
	}

	public void delete(String dir, boolean delAll) throws IOException {
		Path path = new Path(dir);
		hdfs.delete(path, delAll);
	}

	public String uploadFile(String src, String dst) throws IOException {
		Path srcp = new Path(src);
		Path dstp = new Path(dst);

		hdfs.copyFromLocalFile(srcp, dstp);

		return fileChecksum(dstp);
	}

	/**
	 * Delegates to the local-path overload with the file's absolute path and reports any failure
	 * as GeneApiException.
	 */
	public String uploadFile(String dst, File file) throws IOException {
		try {
			return uploadFile(file.getAbsolutePath(), dst);
		} catch (Exception e) {
			throw new GeneApiException(e.getMessage());
		}
	}

	public String uploadFile(String dst, InputStream inputStream)
			throws IOException {
		Path dstp = new Path(dst);
		FSDataOutputStream fdDos = hdfs.create(dstp);
		try {
			BufferedInputStream bis = new BufferedInputStream(inputStream);
			// Copies in chunks of up to 1 GiB, writing only the i bytes that each read returns.
			byte[] contents = new byte[1024 * 1024 * 1024];// 1G
			int i = 0;
			while ((i = bis.read(contents)) != -1) {
				fdDos.write(contents, 0, i);
			}
		} catch (Exception e) {
			throw new GeneApiException(e.getMessage());
		} finally {
			// The stream is closed before the checksum is read, so the finished file is what gets
			// checksummed.
			try {
				fdDos.close();
			} catch (Exception e) {
				throw new GeneApiException(e.getMessage());
			}
		}

		return fileChecksum(dstp);
	}

	public FileStatus[] listFils(String dir) throws IOException {
		Path p = new Path(dir);

		return hdfs.listStatus(p);
	}

	public void downloadFile(String src, String dst) throws IOException {
		Path srcp = new Path(src);
		Path dstp = new Path(dst);
		hdfs.copyToLocalFile(srcp, dstp);
	}

	public static void main(String[] args) {

	}

}
