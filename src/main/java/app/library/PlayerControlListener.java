package app.library;

/**
 * Player control callbacks. onRangeChanged takes a start and a length.
 */
public interface PlayerControlListener {
    void onPlay();
    void onPrevious();
    void onNext();
    void onPause();
    void onStop();
    void onModeChanged(int checkedId, boolean isChecked);
    void onRangeChanged(int start, int len);
    void onJump(int id);
    void onVolumeChanged(int progress);
    void onResume();
    void showBigButton();
}
