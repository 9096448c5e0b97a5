package annotation;

/**
 * The last reading position of an EPUB on one device: the book's serial id, the device and the
 * position text the reader saves (for example a CFI).
 */
public class ReadingPosition {
    public String bookSerialId;
    public String device;
    public String position;

    public ReadingPosition(String bookSerialId, String device) {
        this.bookSerialId = bookSerialId;
        this.device = device;
    }

    public ReadingPosition(String bookSerialId, String device, String position) {
        this.bookSerialId = bookSerialId;
        this.device = device;
        this.position = position;
    }

    public String getBookSerialId() {
        return bookSerialId;
    }

    public String getDevice() {
        return device;
    }

    public String getPosition() {
        return position;
    }
}
