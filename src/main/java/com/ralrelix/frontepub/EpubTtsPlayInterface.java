/*
 * Callback contract for text-to-speech playback controls and for showing the big button.
 */
package com.ralrelix.frontepub;

public interface EpubTtsPlayInterface {
    void showBigButton();

    void rewindTTS();

    void forwardTTS();

    void pauseTTS();
}
