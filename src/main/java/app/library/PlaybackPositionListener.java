package app.library;

/**
 * 播放進度回調接口
 */
public interface PlaybackPositionListener {
    /** 播放開始 */
    void onStart();

    /** 播放停止 */
    void onStop();

    /** 音量變化 */
    void onVolumeChanged(int value);

    /** 重複播放設置變化 */
    void onRepeat(int times, boolean minus);

    /** 範圍選擇 */
    void onRange(int start, int end);
}
