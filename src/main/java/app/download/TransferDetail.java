/*
 * Adds bookkeeping for one transfer to TransferBase: a task id, a retry count, progress, a total
 * byte count, a cache path, a label, a media type, a note and an error message. All are public
 * fields whose getters and setters store values unchanged, so no range is enforced on progress or
 * retryCount.
 */
package app.download;

import transfer.TransferBase;

public class TransferDetail extends TransferBase {
    /**
     * Starts at 0 and changes only when it is set; no code here increments it.
     */
    public int retryCount;
    public int progress;
    public long totalBytes;
    public String taskId;
    public String cachePath;
    public String note;
    public String label;
    public String mediaType;
    /**
     * Stays null until setErrorMessage is called; no code here clears it.
     */
    public String errorMessage;

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setCachePath(String cachePath) {
        this.cachePath = cachePath;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getLabel() {
        return label;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getMediaType() {
        return mediaType;
    }

    public int getProgress() {
        return progress;
    }

    public String getCachePath() {
        return cachePath;
    }

    public String getNote() {
        return note;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }
}
