/*
 * Mutable bag of reader environment settings: six strings and five feature flags, exposed through
 * plain getters and setters. Nothing is validated or defaulted here, so until a setter runs each
 * string is null and each flag is false.
 */
package com.ralrelix.frontepub;

public class FrontEnv {
    private String format;
    private String device;
    private String mediaServer;
    private String bookPath;
    private String localization;
    /**
     * The flags default to false, so a feature stays off unless something sets it explicitly.
     */
    private boolean enableAnnotation;
    private boolean enableBigButton;
    private boolean enableFlowReading;
    private boolean enablePagination;
    private boolean vilib;
    /**
     * Stored as free text; no conversion or check happens here.
     */
    private String unit;

    public String getFormat() {
        return format;
    }

    public String getDevice() {
        return device;
    }

    public String getMediaServer() {
        return mediaServer;
    }

    public String getBookPath() {
        return bookPath;
    }

    public String getLocalization() {
        return localization;
    }

    public boolean isEnableAnnotation() {
        return enableAnnotation;
    }

    public boolean isEnableBigButton() {
        return enableBigButton;
    }

    public boolean isEnableFlowReading() {
        return enableFlowReading;
    }

    public boolean isEnablePagination() {
        return enablePagination;
    }

    public boolean isVilib() {
        return vilib;
    }

    public String getUnit() {
        return unit;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setMediaServer(String mediaServer) {
        this.mediaServer = mediaServer;
    }

    public void setBookPath(String bookPath) {
        this.bookPath = bookPath;
    }

    public void setLocalization(String localization) {
        this.localization = localization;
    }

    public void setEnableAnnotation(boolean enableAnnotation) {
        this.enableAnnotation = enableAnnotation;
    }

    public void setEnableBigButton(boolean enableBigButton) {
        this.enableBigButton = enableBigButton;
    }

    public void setEnableFlowReading(boolean enableFlowReading) {
        this.enableFlowReading = enableFlowReading;
    }

    public void setEnablePagination(boolean enablePagination) {
        this.enablePagination = enablePagination;
    }

    public void setVilib(boolean vilib) {
        this.vilib = vilib;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}
