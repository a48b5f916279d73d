/*
 * Holds an account as the clients return it: login fills the id and name, and the cloud drive
 * quota call fills storageQuota and storageUsed, in bytes; storageUsed grows by the size of each
 * upload.
 */
package cn.milerix.storage;

public class User {
    private String userId;
    private String userName;
    private long storageQuota;
    private long storageUsed;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getStorageQuota() {
        return storageQuota;
    }

    public void setStorageQuota(long storageQuota) {
        this.storageQuota = storageQuota;
    }

    public long getStorageUsed() {
        return storageUsed;
    }

    public void setStorageUsed(long storageUsed) {
        this.storageUsed = storageUsed;
    }
}
