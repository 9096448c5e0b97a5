package app.library;

/**
 * Same methods as PlayerControlCallback. onRangeChanged takes a start and a length.
 */
public interface PlayerEventListener {
    void onPlay();
    void onModeChanged(int id, boolean isCheck);
    void onRangeChanged(int start, int len);
    void onJump(int id);
    void onVolumeChanged(int value);
    void onPrevious();
    void onStop();
    void onNext();
    void onPause();
    void showBigButton();
}
