package transfer;

import java.util.Date;

import sync.SyncStatus;

/**
 * Cloud-sync fields of a stored label row: the server object id, the create, update and last sync
 * times (in seconds, as the sync tasks count them) and the sync status.
 */
public class TransferBase {
    public String syncObjectId;
    public long syncCreateTime;
    public long syncUpdateTime;
    public long syncTime;
    public SyncStatus syncStatus = SyncStatus.ACTIVE;

    /**
     * Marks a new row: created and updated now, active, not yet synced.
     */
    public void prepare() {
        long now = new Date().getTime() / 1000;
        syncCreateTime = now;
        syncUpdateTime = now;
        syncStatus = SyncStatus.ACTIVE;
    }

    /**
     * Marks a row as changed now, so the next upload sends it; a row never stamped also gets its
     * create time.
     */
    public void touch() {
        syncUpdateTime = new Date().getTime() / 1000;
        if (syncCreateTime == 0) {
            syncCreateTime = syncUpdateTime;
        }
        syncStatus = SyncStatus.ACTIVE;
    }

    public String getSyncObjectId() {
        return syncObjectId;
    }

    public void setSyncObjectId(String syncObjectId) {
        this.syncObjectId = syncObjectId;
    }

    public long getSyncCreateTime() {
        return syncCreateTime;
    }

    public void setSyncCreateTime(long syncCreateTime) {
        this.syncCreateTime = syncCreateTime;
    }

    public long getSyncUpdateTime() {
        return syncUpdateTime;
    }

    public void setSyncUpdateTime(long syncUpdateTime) {
        this.syncUpdateTime = syncUpdateTime;
    }

    public long getSyncTime() {
        return syncTime;
    }

    public void setSyncTime(long syncTime) {
        this.syncTime = syncTime;
    }

    public SyncStatus getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(SyncStatus syncStatus) {
        this.syncStatus = syncStatus;
    }
}
