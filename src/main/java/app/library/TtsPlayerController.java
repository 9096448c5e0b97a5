/*
 * Only signatures are declared here. What each int argument counts and the order the calls arrive
 * in are left to the implementing class and the player that calls it.
 */
package app.library;

/**
 * Hooks a text-to-speech player calls to update its playback controls.
 */
public interface TtsPlayerController {
    void setPlaying(boolean playing);

    void setProgress(int page);

    void setHighlight(int page, boolean highLight);

    void selectRange(int selectionStart, int i);

    void rewindTTS();

    void pauseTTS();

    void forwardTTS();

    void setRate(int rate);

    void showBigButton();

    void playChapter(int position, int which);

    void onTextTouched(int position);

    void goToNextChapter(int position, boolean lastChapter);

    void goToPreviousChapter(int position);

    void onReadingFinished(boolean decrementListenedBooks);

    void onSwipeDownLeft(boolean fromTouch);
}
