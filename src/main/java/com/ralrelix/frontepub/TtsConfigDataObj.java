/*
 * Pairs a type string with a TtsConfig; both start null and are stored exactly as set.
 */
package com.ralrelix.frontepub;

public class TtsConfigDataObj {
    private String type;
    private TtsConfig ttsConfig;

    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }

    public TtsConfig getTtsConfig() {
        return ttsConfig;
    }
    public void setTtsConfig(TtsConfig ttsConfig) {
        this.ttsConfig = ttsConfig;
    }
}
