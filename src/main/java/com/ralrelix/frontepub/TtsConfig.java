/*
 * Mutable set of text-to-speech options (available voices, chosen voice, rate, pitch, highlight
 * type and color, and an auto-detect flag), each behind a getter and setter with no validation.
 */
package com.ralrelix.frontepub;

public class TtsConfig {

    /**
     * Stored and returned as the same array reference, so changes made through either side show up
     * in this object.
     */
    private String[] voices;
    private String selectedVoice;
    /**
     * Rate and pitch start at 0 and accept any float; no range is checked here.
     */
    private float rate;
    private float pitch;
    private String highlightType;
    private boolean autoDetect = false;
    private String highlightColor;

    public String getHighlightColor() {
        return highlightColor;
    }

    public String getHighlightType() {
        return highlightType;
    }

    public float getPitch() {
        return pitch;
    }

    public float getRate() {
        return rate;
    }

    public String getSelectedVoice() {
        return selectedVoice;
    }

    public String[] getVoices() {
        return voices;
    }

    public boolean isAutoDetect() {
        return autoDetect;
    }

    public void setAutoDetect(boolean autoDetect) {
        this.autoDetect = autoDetect;
    }

    public void setHighlightColor(String highlightColor) {
        this.highlightColor = highlightColor;
    }

    public void setHighlightType(String highlightType) {
        this.highlightType = highlightType;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public void setRate(float rate) {
        this.rate = rate;
    }

    public void setSelectedVoice(String selectedVoice) {
        this.selectedVoice = selectedVoice;
    }

    public void setVoices(String[] voices) {
        this.voices = voices;
    }
}
