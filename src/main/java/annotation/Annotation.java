/*
 * Models a saved annotation of a book (a highlight, note or bookmark), located by a CFI string and
 * a spine entry, with the screen rectangles it covers. The draft constructor copies the spine id,
 * CFI and rect string from an AnnotationDraft and stamps the current GMT time. It then turns the
 * rect string into one scaled Rect through parseRects. All fields are public alongside their
 * getters and setters.
 */
package annotation;

import android.graphics.Rect;

import com.ralrelix.domain.TimedRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class Annotation extends TimedRecord {

    public enum AnnotationType {
        HighLight("highLight"),
        Note("note"),
        Bookmark("bookmark");

        public String value;

        AnnotationType(String value) {
            this.value = value;
        }

        /**
         * Matching is exact and case-sensitive, so "Note" gives null; a null argument throws
         * NullPointerException because equals is called on it.
         */
        public static AnnotationType typeOfValue(String value) {
            if (value.equals("highLight")) {
                return HighLight;
            } else if (value.equals("note")) {
                return Note;
            } else if (value.equals("bookmark")) {
                return Bookmark;
            } else {
                return null;
            }
        }
    }

    public String label;
    public String cfi;
    public int spineIndex;
    public String spineId;
    public String chapterTitle;
    public String userId;
    public AnnotationType type;
    public String timestamp;
    /**
     * One formatter per instance; updateTimestamp switches its zone to GMT before formatting, so
     * later use of this field also formats in GMT.
     */
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * The no-arg constructor creates it empty; the draft constructor does not call that
     * constructor, so the list stays null until parseRects creates it.
     */
    public List<Rect> rects;
    public String bookSerialId;


    public Annotation()
    {
        rects = new ArrayList<Rect>();
    }

    public void setCfi(String cfi) {
        this.cfi = cfi;
    }

    public void setSpineIndex(int spineIndex) {
        this.spineIndex = spineIndex;
    }

    public void setSpineId(String spineId) {
        this.spineId = spineId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setChapterTitle(String chapterTitle) {
        this.chapterTitle = chapterTitle;
    }

    /**
     * Yields a 14-digit year-first string, so timestamps sort as text in time order.
     */
    public void updateTimestamp() {
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        dateFormat.setTimeZone(cal.getTimeZone());
        this.timestamp = dateFormat.format(cal.getTime());
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void addRect(Rect rect)
    {
        rects.add(rect);
    }

    //<editor-fold>getter & setter
    public AnnotationType getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public List<Rect> getRects() {
        return rects;
    }

    public String getBookSerialId() {
        return bookSerialId;
    }

    public String getCfi() {
        return cfi;
    }

    public int getSpineIndex() {
        return spineIndex;
    }

    public String getSpineId() {
        return spineId;
    }

    public String getUserId() {
        return userId;
    }

    public String getChapterTitle() {
        return chapterTitle;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setType(AnnotationType type) {
        this.type = type;
    }

    public void setLabel(String label) {
        this.label = label;
    }
    //</editor-fold>

    public void parseRects(String rectString, boolean isVerticalWriting, float ratio)
    {
        // Expects x, y, width and height as comma-separated numbers, optionally wrapped in braces;
        // fewer than four values throws ArrayIndexOutOfBoundsException, and non-numbers throw
        // NumberFormatException.
        String refined = rectString.replace("{","").replace("}", "");
        String[] params = refined.split(",");

        int x = (int)Float.parseFloat(params[0].trim());
        int y = (int)Float.parseFloat(params[1].trim());
        int w = (int)Float.parseFloat(params[2].trim());
        int h = (int)Float.parseFloat(params[3].trim());

        // Each value is truncated to int before scaling, and the ratio scales only the horizontal
        // axis for horizontal text and only the vertical axis otherwise. Example: "{10.7, 20, 30,
        // 40}" with ratio 0.5 gives x 5, w 15 and Rect(5, 20, 20, 60) horizontally, or y 10, h 20
        // and Rect(10, 10, 40, 30) vertically.
        if(!isVerticalWriting)
        {
            x = (int)(x * ratio);
            w = (int)(w * ratio);
        }
        else
        {
            y = (int)(y * ratio);
            h = (int)(h * ratio);
        }
        if(rects == null)
            rects = new ArrayList<Rect>();

        Rect rect = new Rect(x,y,x + w,y + h);

        addRect(rect);
    }

    public void setBookSerialId(String serialId) {
        this.bookSerialId = serialId;
    }

    public Annotation(String serialId, AnnotationDraft currentDraft, boolean isVerticalWriting, float ratio)
    {
        this.bookSerialId = serialId;
        // The timestamp is set first, then the inherited reset() runs; the type is always Bookmark
        // here, whatever the draft holds.
        this.updateTimestamp();
        this.reset();
        this.spineId = currentDraft.getSpineId();
        this.cfi = currentDraft.getCfi();
        this.type = AnnotationType.Bookmark;

        String rectStr = currentDraft.getRectString();

        parseRects(rectStr, isVerticalWriting, ratio);
    }
}
