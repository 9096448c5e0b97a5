/*
 * Plain holder for the state a reader needs before a book opens: stored bookmarks, TTS enablement
 * and config, last reading progress, settings, environment and an appbar flag. Setters store
 * references as given and getters return them unchanged, with no defaults beyond Java's: null for
 * objects and false for booleans.
 */
package com.ralrelix.frontepub;

import java.util.HashMap;
import java.util.List;

public class PreLoadState {

    /**
     * Each bookmark is a loosely typed map from string key to value; the list is null until set.
     */
    private List<HashMap<String, Object>> vilibBookmarks;
    private boolean enableTTS;
    private FrontLastReadingProgress readingProgress;
    private FrontSettings settings;
    private FrontEnv env;
    private TtsConfig ttsConfig;
    private boolean disableAppbar;

    public FrontEnv getEnv() {
        return env;
    }

    public FrontLastReadingProgress getReadingProgress() {
        return readingProgress;
    }

    public FrontSettings getSettings() {
        return settings;
    }

    public TtsConfig getTtsConfig() {
        return ttsConfig;
    }

    public List<HashMap<String, Object>> getVilibBookmarks() {
        return vilibBookmarks;
    }

    public boolean isDisableAppbar() {
        return disableAppbar;
    }

    public boolean isEnableTTS() {
        return enableTTS;
    }

    public void setDisableAppbar(boolean disableAppbar) {
        this.disableAppbar = disableAppbar;
    }

    public void setEnableTTS(boolean enableTTS) {
        this.enableTTS = enableTTS;
    }

    public void setEnv(FrontEnv env) {
        this.env = env;
    }

    public void setReadingProgress(FrontLastReadingProgress readingProgress) {
        this.readingProgress = readingProgress;
    }

    public void setSettings(FrontSettings settings) {
        this.settings = settings;
    }

    public void setTtsConfig(TtsConfig ttsConfig) {
        this.ttsConfig = ttsConfig;
    }

    public void setVilibBookmarks(List<HashMap<String, Object>> vilibBookmarks) {
        this.vilibBookmarks = vilibBookmarks;
    }
}
