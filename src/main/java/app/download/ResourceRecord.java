/*
 * Serializable metadata for a resource: its name, MIME type, hash, URL, size, modification time
 * and an integer version. It only holds data: every field is public and has a getter and setter
 * that neither check nor convert values.
 */
package app.download;

import java.io.Serializable;

public class ResourceRecord implements Serializable {

    public String name;
    public String mimeType;
    public String hash;
    /**
     * No unit is fixed here; unlike FileRecord, this class has no helper that stamps the current
     * time.
     */
    public long modifiedTime;
    public int version;
    public long size;
    public String url;

    public int getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getHash() {
        return hash;
    }

    public long getSize() {
        return size;
    }

    public String getUrl() {
        return url;
    }


    public void setVersion(int version) {
        this.version = version;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
