/*
 * Mutable holder for a frame's client and scroll widths and heights as doubles, plus a
 * vertical-writing flag. It only stores these values and does no size comparison or layout math.
 */
package com.ralrelix.frontepub;

public class IFrameLoadObj {

    private double clientHeight;
    private double clientWidth;
    private double scrollHeight;
    private double scrollWidth;
    /**
     * The getter and setter expose this field as a bean property named verticalWriting, not
     * isVerticalWriting.
     */
    private boolean isVerticalWriting;

    public double getClientHeight() {
        return this.clientHeight;
    }

    public void setClientHeight(double clientHeight) {
        this.clientHeight = clientHeight;
    }

    public double getClientWidth() {
        return this.clientWidth;
    }

    public void setClientWidth(double clientWidth) {
        this.clientWidth = clientWidth;
    }

    public double getScrollHeight() {
        return this.scrollHeight;
    }

    public void setScrollHeight(double scrollHeight) {
        this.scrollHeight = scrollHeight;
    }

    public double getScrollWidth() {
        return this.scrollWidth;
    }

    public void setScrollWidth(double scrollWidth) {
        this.scrollWidth = scrollWidth;
    }

    public boolean isVerticalWriting() {
        return this.isVerticalWriting;
    }

    public void setVerticalWriting(boolean verticalWriting) {
        this.isVerticalWriting = verticalWriting;
    }
}
