/*
 * Holds a stored highlight: its CFI, spine index, chapter title, label, book id and covered areas.
 * setRectString keeps the raw string and also parses it into Rect objects, so the rect list
 * follows whatever strings were set.
 */
package annotation;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class HighlightRecord {
    public String cfi;
    public List<Rect> rects;
    public String rectString;
    public String labelName;


    public int spineIndex;

    public String chapterTitle;

    public String bookSerialId;

    public String getLabelName() {
        return labelName;
    }

    public String getChapterTitle() {
        return chapterTitle;
    }

    public int getSpineIndex() {
        return spineIndex;
    }

    public List<Rect> getRects() {
        return rects;
    }

    public String getRectString() {
        return rectString;
    }

    public String getBookSerialId() {
        return bookSerialId;
    }


    public String getCfi() {
        return cfi;
    }

    public void setLabelName(String labelName) {
        this.labelName = labelName;
    }

    public void setChapterTitle(String chapterTitle) {
        this.chapterTitle = chapterTitle;
    }

    public void setSpineIndex(int spineIndex) {
        this.spineIndex = spineIndex;
    }


    /**
     * Parts are separated by semicolons, each holding x, y, width and height, optionally in
     * braces. They are appended without scaling to any existing list, so a second call adds to the
     * first. Example: "{1,2,3,4};{5,6,7,8}" gives Rect(1,2,4,6) and Rect(5,6,12,14). A trailing
     * semicolon is dropped by split, but an empty string throws NumberFormatException.
     */
    public void setRectString(String rectString) {
        this.rectString = rectString;
        String[] eachRectString = rectString.split(";");

        if(rects == null)
            rects = new ArrayList<Rect>();

        for (String e : eachRectString)
        {
            String refined = e.replace("{","").replace("}", "");
            String[] params = refined.split(",");
            int x = (int)Float.parseFloat(params[0].trim());
            int y = (int)Float.parseFloat(params[1].trim());
            int right = x + (int)Float.parseFloat(params[2].trim());
            int bottom = y + (int)Float.parseFloat(params[3].trim());
            Rect rect = new Rect(x,y,right,bottom);
            rects.add(rect);
        }
    }

    public void setBookSerialId(String bookSerialId) {
        this.bookSerialId = bookSerialId;
    }

    public void setCfi(String cfi) {
        this.cfi = cfi;
    }
}
