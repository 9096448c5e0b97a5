/*
 * Holds the fields every server sync record shares: the server object id, create and update times,
 * a status string and the last sync time. Jackson and the sync tasks read and set them through
 * plain getters and setters.
 */
package sync;

import sync.SyncStatus;

import java.util.Date;

public class SyncRecord {
    public String objectId;
    public long createTime;
    public long updateTime;
    public String status;
    public long syncTime;

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getSyncTime() {
        return syncTime;
    }

    public void setSyncTime(long syncTime) {
        this.syncTime = syncTime;
    }

    public long getUpdateTime() {
        return this.updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * Stamps a fresh record. createTime and updateTime get the same current time in seconds,
     * status gets ACTIVE's value, and syncTime is set to 0.
     */
    public void reset() {
        this.createTime = (new Date()).getTime() / 1000;
        this.status = SyncStatus.ACTIVE.getValue();
        this.syncTime = 0;
        this.updateTime = this.createTime;
    }
}
