/*
 * Serializable description of one stored file: its name, MIME type, checksum, URL, local path, a
 * timestamp in seconds and a storage type. The StorageType enum converts to and from an int so the
 * type can be stored as a number; TransferItem uses the same enum.
 */
package app.download;

import java.io.Serializable;
import java.util.Date;

public class FileRecord implements Serializable {

    public String name;
    public String mimeType;
    public String checksum;
    /**
     * Defaults to STANDARD, so a new record has a storage type unless it is set to null.
     */
    public StorageType storageType = StorageType.STANDARD;
    public String url;
    public long timestamp;
    public String path;


    public String getName() {
        return this.name;
    }

    public String getUrl() {
        return url;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getMimeType() {
        return mimeType;
    }

    public StorageType getStorageType() {
        return storageType;
    }

    public String getPath() {
        return path;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    // Current time in seconds
    public void stampNow() {
        // Milliseconds are divided by 1000 and truncated, so 2,500 ms gives 2.
        this.timestamp = new Date().getTime() / 1000;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setStorageType(StorageType storageType) {
        this.storageType = storageType;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public enum StorageType {
        STANDARD(0),
        EXTERNAL_TEMP(1),
        EXTERNAL_COPY(2);

        public int value;

        StorageType(int value) {
            this.value = value;
        }

        /**
         * Only 0 and 1 are matched; every other value, such as 2 or -1, gives EXTERNAL_COPY.
         */
        public static StorageType typeOfValue(int value) {
            return value == 0 ? StorageType.STANDARD
                    : value == 1 ? StorageType.EXTERNAL_TEMP : StorageType.EXTERNAL_COPY;
        }
    }
}
