/*
 * Tracks one book in a library: its id, its descriptive text, where it is downloaded from and
 * stored, whether it is starred, and two enum states for read access and download progress. The
 * constructor fixes the id and starts every record as READABLE and UN_DOWNLOAD; callers fill the
 * rest through setters or the public fields. Each enum holds an int value and a static lookup from
 * that int back to the constant, so the states can be stored as numbers.
 */
package app.download;

import java.util.Date;

public class BookRecord {
    public String bookId;
    public String category;
    public String subtitle;
    public String language;
    public String downloadUrl;
    public String format;
    public String localPath;
    public String publisher;
    public String description;
    public String title;
    public String coverUrl;
    public ReadState readState;
    public boolean starred;
    public long fileSize;
    /**
     * Holds seconds since the epoch when set by stampAddedTime; setAddedTime stores any value
     * without checking it.
     */
    public long addedTime;
    public DownloadStatus downloadStatus;


    /**
     * Every field not set here keeps its Java default (null, false or 0) until it is assigned.
     */
    public BookRecord(String id){
        this.bookId = id;
        this.readState = ReadState.READABLE;
        this.downloadStatus = DownloadStatus.UN_DOWNLOAD;
    }

    /**
     * Stores download progress as 0, 1 or 2; TransferItem.TransferStatus numbers the same names
     * the other way round, with COMPLETED at 0.
     */
    public enum DownloadStatus{
        UN_DOWNLOAD(0),
        DOWNLOADING(1),
        COMPLETED(2);

        public int value;

        DownloadStatus(int value){
            this.value = value;
        }

        /**
         * Any value other than 0 or 1 maps to COMPLETED, so 2 gives COMPLETED, and so do 7 and -1.
         */
        public static DownloadStatus statusOfValue(int value) {
            if (value == 0) {
                return DownloadStatus.UN_DOWNLOAD;
            } else if (value == 1) {
                return DownloadStatus.DOWNLOADING;
            } else {
                return DownloadStatus.COMPLETED;
            }
        }
    }

    public enum ReadState{
        READABLE(0),
        UNREADABLE(-1),
        EXPIRED(-2),
        RETURNED(-3);

        public int value;

        ReadState(int value){
            this.value = value;
        }

        /**
         * Values other than 0, -1 and -2 fall through to RETURNED: -3 gives RETURNED, and so does
         * 5.
         */
        public static ReadState typeOfValue(int value) {
            return value == 0 ? ReadState.READABLE
                    : value == -1 ? ReadState.UNREADABLE
                    : value == -2 ? ReadState.EXPIRED : ReadState.RETURNED;
        }
    }

    public void setLanguage(String lang){
        language = lang;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setPublisher(String pub){
        this.publisher = pub;
    }

    public void setDescription(String desc){
        this.description = desc;
    }

    public void setTitle(String title){
        this.title = title;
    }

    public void setReadState(ReadState state){
        this.readState = state;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getBookId() {
        return bookId;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public DownloadStatus getDownloadStatus() {
        return downloadStatus;
    }

    public long getAddedTime() {
        return addedTime;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getCategory() {
        return category;
    }

    public String getLanguage(){
        return language;
    }

    public String getFormat(){
        return format;
    }

    public String getPublisher(){
        return publisher;
    }

    public String getDescription(){
        return description;
    }

    public String getTitle(){
        return title;
    }

    public ReadState getReadState(){
        return this.readState;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public boolean getStarred(){
        return this.starred;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    // Current time in seconds
    public void stampAddedTime(){
        // Date.getTime() gives milliseconds since the epoch, and integer division drops the
        // remainder, so 1,999 ms becomes 1 second.
        this.addedTime = new Date().getTime() / 1000;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setDownloadStatus(DownloadStatus downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public void setAddedTime(long addedTime) {
        this.addedTime = addedTime;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
