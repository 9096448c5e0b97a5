/*
 * Holds one media entry: identifiers, source paths, clip start and end as raw strings, a rect
 * string and a lazily built list of Rects. The two clip getters turn the raw strings into whole
 * milliseconds. They accept three forms: a clock value with colons, a number ending in ms, or a
 * number with an optional s suffix read as seconds. padClockFraction reshapes clock values to fit
 * the parse pattern.
 */
package com.ralrelix.epub.domain;

import android.graphics.Rect;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class EpubMedia {

    private int currentNode;
    private String id;
    private String src;
    private String textSrc;
    private String clipBegin;
    private String clipEnd;
    private String smileInfo;
    private String rect;
    /**
     * Stays null until the first addPaintRect call, so getPaintRect returns null when no rect was
     * ever added.
     */
    private List<Rect> paintRect;

    public void addPaintRect(Rect rect){
        if(paintRect == null){
            paintRect = new ArrayList<Rect>();
        }
        paintRect.add(rect);
    }

    public List<Rect> getPaintRect() {
        return paintRect;
    }

    public String getClipBegin() {
        return clipBegin;
    }

    public String getClipEnd() {
        return clipEnd;
    }

    /**
     * Example: "00:00:01.5" is padded to "00:00:01.500" and parsed as a time on 1970-01-01, giving
     * 1500. "250ms" gives 250 and "1.5s" gives 1500. The ms test must come first, because
     * stripping only "s" from "250ms" leaves "250m", which Float.parseFloat rejects. An
     * unparseable clock prints the trace and yields 0. A malformed number throws
     * NumberFormatException.
     */
    public int getClipEndWithMs() {
        int delayTime = 0;
        if(clipEnd.indexOf(":")>-1){
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            // GMT keeps the epoch-day parse free of any local offset, so getTime() is the pure
            // elapsed time.
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                Date baseTime = format.parse("1970-01-01 "+padClockFraction(clipEnd));
                delayTime = (int)(baseTime.getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }else if(clipEnd.indexOf("ms")>-1){
            delayTime = (int)(Float.parseFloat(clipEnd.replace("ms", "")));
        }else{
            delayTime = (int)(Float.parseFloat(clipEnd.replace("s", ""))*1000);
        }
        return delayTime;
    }

    public String getId() {
        return id;
    }

    public String getMediaSmile() {
        return smileInfo;
    }

    public int getNodeIndex() {
        return currentNode;
    }

    public String getRect() {
        return rect;
    }

    public String getSrc() {
        return src;
    }

    public String getTextSrc() {
        return textSrc;
    }

    public void setClipBegin(String clipBegin) {
        this.clipBegin = clipBegin;
    }

    /**
     * Same three formats and results as getClipEndWithMs, applied to clipBegin.
     */
    public int getClipBeginWithMs() {
        int delayTime = 0;
        if(clipBegin.indexOf(":")>-1){
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                Date baseTime = format.parse("1970-01-01 "+padClockFraction(clipBegin));
                delayTime = (int)(baseTime.getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }else if(clipBegin.indexOf("ms")>-1){
            delayTime = (int)(Float.parseFloat(clipBegin.replace("ms", "")));
        }else{
            delayTime = (int)(Float.parseFloat(clipBegin.replace("s", ""))*1000);
        }
        return delayTime;
    }

    public void setClipEnd(String clipEnd) {
        this.clipEnd = clipEnd;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMediaSmile(String mediaSmile) {
        this.smileInfo = mediaSmile;
    }

    public void setNodeIndex(int currentNode) {
        this.currentNode = currentNode;
    }

    public void setRect(String rect) {
        this.rect = rect;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public void setTextSrc(String textSrc) {
        // Keeps the part after the first '#', so "ch1.xhtml#p3" becomes "p3". Without a '#',
        // indexOf gives -1 and the whole string is kept.
        this.textSrc = textSrc.substring(textSrc.indexOf("#")+1);
    }

    /**
     * Pads the fraction after the first '.' to at least three digits for the SSS field:
     * "00:00:01.5" becomes "00:00:01.500". A value with no dot gets ".000" appended, and longer
     * fractions are left as they are.
     */
    private static String padClockFraction(String clock) {
        int dot = clock.indexOf('.');
        if (dot < 0) {
            return clock + ".000";
        }
        StringBuilder sb = new StringBuilder(clock);
        while (sb.length() - dot - 1 < 3) {
            sb.append('0');
        }
        return sb.toString();
    }
}
