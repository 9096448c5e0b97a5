/*
 * Mutable holder for one speech request: type, text to read, its spine id and cfi position, voice,
 * highlight color, and the current, minimum and maximum rate and pitch. Every member is a plain
 * getter or setter with no checks or derived values.
 */
package com.ralrelix.frontepub;

public class TtsTextToSpeechObj {

    private String type;
    /**
     * Text and position strings are stored as given and may be null.
     */
    private String text;
    private String spineId;
    private String cfi;
    private String voice;
    /**
     * Bounds and current values are independent fields; nothing here keeps curRate between minRate
     * and maxRate, or curPitch within its pair, and all six start at 0.
     */
    private float minRate;
    private float maxRate;
    private float minPitch;
    private float maxPitch;
    private float curRate;
    private float curPitch;
    /**
     * The color is an uninterpreted string; no format is checked.
     */
    private String highlightColor;

    public String getCfi() {
        return cfi;
    }

    public float getCurPitch() {
        return curPitch;
    }

    public float getCurRate() {
        return curRate;
    }

    public String getHighlightColor() {
        return highlightColor;
    }

    public float getMaxPitch() {
        return maxPitch;
    }

    public float getMaxRate() {
        return maxRate;
    }

    public float getMinPitch() {
        return minPitch;
    }

    public float getMinRate() {
        return minRate;
    }

    public String getSpineId() {
        return spineId;
    }

    public String getText() {
        return text;
    }

    public String getType() {
        return type;
    }

    public String getVoice() {
        return voice;
    }

    public void setCfi(String cfi) {
        this.cfi = cfi;
    }

    public void setCurPitch(float curPitch) {
        this.curPitch = curPitch;
    }

    public void setCurRate(float curRate) {
        this.curRate = curRate;
    }

    public void setHighlightColor(String highlightColor) {
        this.highlightColor = highlightColor;
    }

    public void setMaxPitch(float maxPitch) {
        this.maxPitch = maxPitch;
    }

    public void setMaxRate(float maxRate) {
        this.maxRate = maxRate;
    }

    public void setMinPitch(float minPitch) {
        this.minPitch = minPitch;
    }

    public void setMinRate(float minRate) {
        this.minRate = minRate;
    }

    public void setSpineId(String spineId) {
        this.spineId = spineId;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setVoice(String voice) {
        this.voice = voice;
    }

}
