/*
 * Holds the pending state of an annotation before it is saved: its place in the book (CFI, spine
 * id and index, page index), its user, its label, and its on-screen area both as a Rect and as a
 * raw rect string. The Annotation draft constructor reads the spine id, CFI and rect string from
 * it. The other fields are plain getters and setters with no checks.
 */
package annotation;

import android.graphics.Rect;

import com.ralrelix.domain.TimedRecord;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class AnnotationDraft extends TimedRecord {
    public String cfi;
    public String spineId;

    public int spineIndex;
    public int pageIndex;

    public String bookSerialId;
    public void setSpineIndex(int spineIndex) {
        this.spineIndex = spineIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }


    public void setBookSerialId(String bookSerialId) {
        this.bookSerialId = bookSerialId;
    }

    public String userId;

    public Rect rect;
    /**
     * Kept apart from rect and never derived from it; Annotation.parseRects expects four
     * comma-separated numbers here, optionally in braces.
     */
    public String rectString;

    public String labelName;

    public void setCfi(String cfi) {
        this.cfi = cfi;
    }

    /**
     * A new formatter per draft; updateTimestamp sets its zone to GMT before each use.
     */
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    public String timestamp;

    /**
     * Writes the current GMT time as a 14-digit year-first string, the same format as
     * Annotation.updateTimestamp.
     */
    public void updateTimestamp() {
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        dateFormat.setTimeZone(cal.getTimeZone());
        this.timestamp = dateFormat.format(cal.getTime());
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getLabelName() {
        return labelName;
    }

    public String getUserId() {
        return userId;
    }

    public Rect getRect() {
        return rect;
    }

    public String getRectString() {
        return rectString;
    }

    public String getSpineId() {
        return spineId;
    }

    public int getSpineIndex() {
        return spineIndex;
    }

    public int getPageIndex() {
        return pageIndex;
    }


    public String getBookSerialId() {
        return bookSerialId;
    }


    public String getCfi() {
        return cfi;
    }


    public String getTimestamp() {
        return timestamp;
    }

    public void setLabelName(String labelName) {
        this.labelName = labelName;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setRect(Rect rect) {
        this.rect = rect;
    }

    public void setRectString(String rectString) {
        this.rectString = rectString;
    }

    public void setSpineId(String spineId) {
        this.spineId = spineId;
    }
}
