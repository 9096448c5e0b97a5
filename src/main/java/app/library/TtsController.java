/*
 * Declares the text-to-speech controls an implementer must supply: volume, repeat, seeking,
 * forward, pause, rewind, auto-play, and setSpeech with a start and a length.
 */
package app.library;

public interface TtsController {
    /** 設置音量 */
    void setVolume(int value);

    /** 設置循環 */
    void setRepeat(int id, boolean isCheck);

    /** 設置偏移量 */
    void seekTo(int id);

    /** 前進 */
    void forwardTTS();

    /** 暫停播放 */
    void pauseTTS();

    /** 倒退 */
    void rewindTTS();

    /** 顯示按鈕 */
    void showBigButton();

    /** 設置自動播放 */
    void setAutoPlay(boolean isCheck);

    void setSpeech(int start, int len);
}
