/*
 * Describes the stored bytes behind a FileEntry as the storage client reports them: where they sit
 * in HDFS, their size, digest, owner and depot. It is a plain bean with no logic.
 */
package cn.milerix.storage;

public class FileObject {
    /**
     * Numeric form of the id that FileEntry keeps as a string; an entry and its copy share the
     * same value.
     */
    private long fileObjectId;
    private long size;
    private long createTime;
    private long updateTime;
    /**
     * An HDFS path. For a local upload it starts with the area root and the day folder, such as
     * /user/ followed by yyyyMMdd, and replacing an entry points it at the new path.
     */
    private String filePath;
    /**
     * For bytes stored through HDFS, the tests compare this with HdfsUtils.fileChecksum of
     * filePath.
     */
    private String md5;
    private String createTimeStr;
    private String updateTimeStr;
    private String userName;
    private String userGroup;
    private String permission;
    private String depot;

    public long getFileObjectId() {
        return fileObjectId;
    }

    public void setFileObjectId(long fileObjectId) {
        this.fileObjectId = fileObjectId;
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

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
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

    public String getDepot() {
        return depot;
    }

    public void setDepot(String depot) {
        this.depot = depot;
    }
}
