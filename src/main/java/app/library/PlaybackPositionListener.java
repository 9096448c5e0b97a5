package app.library;

/**
 * 播放控制回調接口：Mp3PlayerDialog 的耳機與音量鍵交給它處理
 */
public interface PlaybackPositionListener {
    /** 倒轉 */
    void rewind();

    /** 快轉 */
    void fastForward();

    /** 上一章節 */
    void playPreviousChapter(int currentChapter);

    /** 下一章節 */
    void playNextChapter(int currentChapter, boolean isManual);

    /** 播放/暫停 */
    void togglePlayback(int chapterIndex, int actionId);

    /** 耳機按一下 */
    void onSingleClick(int chapterIndex, int subIndex);

    /** 耳機按兩下 */
    void onDoubleClick();

    /** 耳機按三下 */
    void onTripleClick();

    /** 長按音量減 */
    void onVolumeDownLongPress(int chapterIndex);

    /** 長按音量加 */
    void onVolumeUpLongPress(int chapterIndex, boolean isManual);
}
