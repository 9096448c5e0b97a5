/*
 * Mutable holder for values gathered before the old reader opens: environment, last reading
 * progress, bookmark maps, settings, TTS config and three feature flags. Each setter stores the
 * given value or reference directly, with no checks, and each getter returns it unchanged. Object
 * fields stay null and flags stay false until set.
 */
package com.ralrelix.oldfrontepub;

import com.ralrelix.frontepub.FrontEnv;
import com.ralrelix.frontepub.FrontLastReadingProgress;
import com.ralrelix.frontepub.FrontSettings;
import com.ralrelix.frontepub.TtsConfig;

import java.util.HashMap;
import java.util.List;

public class OldPreLoadState {

    private FrontEnv env;
    private FrontLastReadingProgress readingProgress;
    /**
     * Each bookmark is a String-to-Object map; the caller's list itself is kept, so later edits to
     * it show here.
     */
    private List<HashMap<String, Object>> vilibBookmarks;
    private FrontSettings settings;
    /**
     * Paired with setScreenReadOpen and isScreenReadOpen, so the accessor names differ from the
     * field name.
     */
    private boolean isScreenReadOpen;
    private boolean enableTTS;
    /**
     * Defaults to false until the caller sets it.
     */
    private boolean enableBigButton;
    /**
     * Stays null unless setTtsConfig is called, so readers of getTtsConfig must handle null.
     */
    private TtsConfig ttsConfig;

    public void setEnv(FrontEnv env) {
        this.env = env;
    }

    public void setReadingProgress(FrontLastReadingProgress readingProgress) {
        this.readingProgress = readingProgress;
    }

    public void setVilibBookmarks(List<HashMap<String, Object>> vilibBookmarks) {
        this.vilibBookmarks = vilibBookmarks;
    }

    public void setSettings(FrontSettings settings) {
        this.settings = settings;
    }

    public void setScreenReadOpen(boolean screenReadOpen) {
        isScreenReadOpen = screenReadOpen;
    }

    public void setEnableTTS(boolean enableTTS) {
        this.enableTTS = enableTTS;
    }

    public void setEnableBigButton(boolean enableBigButton) {
        this.enableBigButton = enableBigButton;
    }

    public void setTtsConfig(TtsConfig ttsConfig) {
        this.ttsConfig = ttsConfig;
    }

    public FrontEnv getEnv() {
        return env;
    }

    public FrontLastReadingProgress getReadingProgress() {
        return readingProgress;
    }

    public List<HashMap<String, Object>> getVilibBookmarks() {
        return vilibBookmarks;
    }

    public FrontSettings getSettings() {
        return settings;
    }

    public boolean isScreenReadOpen() {
        return isScreenReadOpen;
    }

    public boolean isEnableTTS() {
        return enableTTS;
    }

    public boolean isEnableBigButton() {
        return enableBigButton;
    }

    public TtsConfig getTtsConfig() {
        return ttsConfig;
    }
}
