/*
 * Declares sixteen abstract callbacks for a concrete implementer: play and seek controls, chapter
 * moves with the current index, headset toggling by key code, bookmarking, closing or aborting,
 * and tap and swipe hooks.
 */
package app.library;

/**
 * Controls of the DAISY player (daisy.LorlaZoDialog), called by lorlazo.DaisyCustomTouchView's
 * gestures.
 */
public interface PlayerEventListener {
    void fastForward();
    void playNextChapter(int currentIndex, boolean playIntro);
    void rewind();
    void toggleFromHeadset(int keyCode, int outPos);
    void addBookmark(int chapterIndex);
    void close();
    void playPreviousChapter(int currentIndex);
    void abort();
    void togglePlay();
    void showBigButton();
    void onTap();
    void onSwipeLeft();
    void onSwipeRight();
    void onSwipeLeftDown();
    void onSwipeLeftThenBack(int position);
    void onSwipeRightThenBack(int position, boolean isManual);
}
