/*
 * Declares fourteen abstract callbacks that a concrete implementer must supply: playback steps,
 * chapter moves carrying an index or position, bookmarking, stopping, and gesture hooks.
 */
package app.library;

/**
 * Controls of the video player (MP4PlayerDialog), called by module.CustomMP4TouchView's gestures.
 */
public interface PlayerControlCallback {
    void forward();
    void nextChapter(int position, boolean fromUser);
    void rewind();
    void resumeChapter(int chapterIndex, int position);
    void addBookmark(int chapterIndex);
    void stopAndDismiss();
    void previousChapter(int position);
    void stop();
    void togglePlayRequest();
    void showBigButton();
    void onTap();
    void onSwipeLeft();
    void onSwipeRight();
    void onSwipeDownLeft();
}
