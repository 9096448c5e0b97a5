package app.library;

/**
 * Player controls of the chapter list page (EDotChapterListPage), called by its player dialogs and
 * by module.CustomTouchView's gestures.
 */
public interface PlayerControlListener {
    void addBookmark(int currentChapter);
    void fastForward();
    void rewind();
    void closeDialogs();
    void playAudioChapter(int chapterIndex, int pivotIndex);
    void togglePlay();
    void playPreviousChapter(int currentChapter);
    void playNextChapter(int currentChapter, boolean isManual);
    void stopIfPlaying();
    void stopPlayback();
    void showBigButton();
    void onTap();
    void onSwipeLeft();
    void onSwipeRight();
    void onSwipeDownLeft();
}
