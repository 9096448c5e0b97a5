/*
 * Bundles text-to-speech preferences: a language and a country string, a speech rate, an on/off
 * flag and a selected android.speech.tts.Voice. The constructor takes every value at once and the
 * setters replace them one at a time. Nothing here applies them to a speech engine.
 */
package app.download;

import android.speech.tts.Voice;

public class VoiceSettings {
    public String language;
    public String country;
    public float speechRate;
    public boolean enabled;
    public Voice voice;

    /**
     * Values are stored exactly as passed: the speech rate is not range-checked and the voice is
     * not compared with the language.
     */
    public VoiceSettings(String language, String country, float speechRate, boolean enabled, Voice voice) {
        this.language = language;
        this.country = country;
        this.speechRate = speechRate;
        this.enabled = enabled;
        this.voice = voice;
    }

    public String getLanguage() {
        return language;
    }

    public String getCountry() {
        return country;
    }

    public float getSpeechRate() {
        return speechRate;
    }

    public Voice getVoice() {
        return voice;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setSpeechRate(float speechRate) {
        this.speechRate = speechRate;
    }

    public void setVoice(Voice voice) {
        this.voice = voice;
    }
}
