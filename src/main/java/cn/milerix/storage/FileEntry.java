/*
 * Carries one file or folder listing as the cloud drive client and the storage client return it.
 * It is a plain bean with a getter and a setter per field and no logic, so any field stays null,
 * false or zero until a client sets it.
 */
package cn.milerix.storage;

public class FileEntry {
    /**
     * Identifies the listing itself rather than the stored bytes: in the storage tests a copy gets
     * a new one, while replacing the entry at the same path keeps it.
     */
    private String fileId;
    /**
     * For the storage client this is the parent folder with a trailing slash, such as "/m/" for
     * "/m/a.txt"; the name itself sits in fileName.
     */
    private String path;
    private String fileName;
    private String md5;
    /**
     * Kept as text here, although FileObject holds the same id as a long, so comparisons between
     * the two go through String.valueOf.
     */
    private String fileObjectId;
    private boolean dir;
    private long size;
    private long createTime;
    private long updateTime;
    private String createTimeStr;
    private String updateTimeStr;
    /**
     * The storage tests find the caller's user id here, not a display name.
     */
    private String userName;
    private String userGroup;
    private String permission;

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getFileObjectId() {
        return fileObjectId;
    }

    public void setFileObjectId(String fileObjectId) {
        this.fileObjectId = fileObjectId;
    }

    public boolean isDir() {
        return dir;
    }

    public void setDir(boolean dir) {
        this.dir = dir;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public String getCreateTimeStr() {
        return createTimeStr;
    }

    public void setCreateTimeStr(String createTimeStr) {
        this.createTimeStr = createTimeStr;
    }

    public String getUpdateTimeStr() {
        return updateTimeStr;
    }

    public void setUpdateTimeStr(String updateTimeStr) {
        this.updateTimeStr = updateTimeStr;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserGroup() {
        return userGroup;
    }

    public void setUserGroup(String userGroup) {
        this.userGroup = userGroup;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }
}
