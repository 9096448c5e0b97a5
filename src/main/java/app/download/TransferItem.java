/*
 * Describes one file transfer: the source URL, a save path and file name, a name, a MIME type, a
 * storage type taken from FileRecord, and a transfer status. Both enum fields start with defaults,
 * so a new item reports STANDARD storage and COMPLETED status before anything is set.
 */
package app.download;

public class TransferItem {

    public String savePath;
    public String fileName;
    public String name;
    public String mimeType;
    public FileRecord.StorageType storageType = FileRecord.StorageType.STANDARD;
    public String url;
    public TransferStatus transferStatus = TransferStatus.COMPLETED;

    public String getUrl() {
        return url;
    }

    public TransferStatus getTransferStatus() {
        return transferStatus;
    }

    public String getSavePath() {
        return savePath;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getName() {
        return name;
    }

    public String getFileName() {
        return fileName;
    }

    public FileRecord.StorageType getStorageType() {
        return storageType;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTransferStatus(TransferStatus transferStatus) {
        this.transferStatus = transferStatus;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setStorageType(FileRecord.StorageType storageType) {
        this.storageType = storageType;
    }

    /**
     * Numbered the reverse of BookRecord.DownloadStatus: here COMPLETED is 0 and UN_DOWNLOAD is 2,
     * so a stored int must be read back with this enum's own lookup.
     */
    public enum TransferStatus{
        COMPLETED(0),
        DOWNLOADING(1),
        UN_DOWNLOAD(2);

        public int value;
        TransferStatus(int value){ this.value = value; }

        /**
         * Any value other than 0 or 1 gives UN_DOWNLOAD, for example 2 or 9.
         */
        public static TransferStatus statusOfValue(int value) {
            if (value == 0) {
                return TransferStatus.COMPLETED;
            } else if (value == 1) {
                return TransferStatus.DOWNLOADING;
            } else {
                return TransferStatus.UN_DOWNLOAD;
            }
        }
    }
}
