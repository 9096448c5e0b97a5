/*
 * Declares forward, pause and rewind commands for text-to-speech playback.
 */
package app.bookmenu;

public interface TtsControls {
    void forwardTTS();
    void pauseTTS();
    void rewindTTS();
}
