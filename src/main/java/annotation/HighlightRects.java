/*
 * Collects the rectangles covering a highlight, together with its CFI and book id.
 */
package annotation;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class HighlightRects {

    public List<Rect> rects;
    public String cfi;
    public String bookSerialId;

    public void addRect(Rect rect)
    {
        // The list is created lazily here, so getRects returns null until addRect or setRects is
        // called.
        if(rects == null)
            rects = new ArrayList<Rect>();

        rects.add(rect);
    }


    public List<Rect> getRects() {
        return rects;
    }

    public String getCfi() {
        return cfi;
    }

    public String getBookSerialId() {
        return bookSerialId;
    }

    /**
     * Keeps the caller's list object itself, so later changes on either side are shared.
     */
    public void setRects(List<Rect> rects) {
        this.rects = rects;
    }

    public void setCfi(String cfi) {
        this.cfi = cfi;
    }

    public void setBookSerialId(String bookSerialId) {
        this.bookSerialId = bookSerialId;
    }
}
