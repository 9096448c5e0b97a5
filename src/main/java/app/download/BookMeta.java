/*
 * Holds serializable metadata for one book in public fields with getter and setter methods. It
 * also turns a format name into a numeric format code. formatCode has no plain setter: it is set
 * from a name, and the other fields are stored exactly as given.
 */
package app.download;

import java.io.Serializable;

public class BookMeta implements Serializable {
    public String isbn;
    public String title;
    public String description;
    public String fileType;
    public String fileExtension;
    /**
     * Among the methods here, only setFormatFromName writes this field, though the field is public
     * and can be set directly; its values run from 0 to 5, and 0 means the name was not
     * recognised.
     */
    public int formatCode;
    public int pageCount;
    public boolean hidden;
    public boolean hasCover;


    public String getFileExtension() {
        return fileExtension;
    }

    public String getFileType() {
        return fileType;
    }

    public String getIsbn() {
        return isbn;
    }

    public String getTitle() {
        return title;
    }

    public int getFormatCode() {
        return formatCode;
    }

    public int getPageCount() {
        return pageCount;
    }

    public String getDescription() {
        return description;
    }

    public boolean getHidden() {
        return hidden;
    }

    public boolean getHasCover() {
        return hasCover;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setHasCover(boolean hasCover) {
        this.hasCover = hasCover;
    }

    public void setIsbn(String isbn) {
        this.isbn = isbn;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    // Maps a format name to its numeric code; unknown names give 0
    public void setFormatFromName(String formatName) {
        // The name is lowercased before each comparison, so case does not matter: "MP3" becomes
        // "mp3" and gives 3. A null name throws NullPointerException at the first toLowerCase
        // call, and formatCode keeps its old value.
        if ("ebook".equals(formatName.toLowerCase())) {
            this.formatCode = 5;
        } else if ("ebraillebook".equals(formatName.toLowerCase())) {
            this.formatCode = 4;
        } else if ("mp3".equals(formatName.toLowerCase())) {
            this.formatCode = 3;
        } else if ("daisy".equals(formatName.toLowerCase())) {
            this.formatCode = 2;
        } else if ("viresources".equals(formatName.toLowerCase())) {
            this.formatCode = 1;
        } else {
            this.formatCode = 0;
        }
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
