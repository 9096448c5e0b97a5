package app.library;

/**
 * Same methods as PlayerControlListener except onResume.
 */
public interface PlayerControlCallback {
    void onPlay();
    void onModeChanged(int id, boolean isChecked);
    void onRangeChanged(int start, int len);
    void onJump(int id);
    void onPrevious();
    void onStop();
    void onNext();
    void onPause();
    void onVolumeChanged(int progress);
    void showBigButton();
}
