/*
 * Forwards each call to the held BaseTtsPlayer, reading and writing its fields directly. setPlayer
 * must come first, since every other method dereferences player. Values such as chapter count,
 * engine and step belong to the player, so they have to be set again after a different player is
 * installed.
 */
package ebook.player;

import java.util.List;

/**
 * Facade 控制器.透過此單一介入點來操作播放器.
 */
public class PlayerController {
    public BaseTtsPlayer player;

    public void closePlayer() {
        player.closeEpubActivity();
    }

    public void stopPlayer() {
        player.stop();
    }

    public void fastForwardPlayer() {
        player.fastForward();
    }

    public boolean isPaused() {
        return player.paused;
    }

    public int getChapterIndex() {
        return player.chapterIndex;
    }

    public int getItemIndex() {
        return player.itemIndex;
    }

    public List<String> getPlaylist() {
        return player.playlist;
    }

    public void pausePlayer() {
        player.pause();
    }

    public void togglePause(boolean ShowHint)
    {
        player.togglePause(ShowHint);
    }

    public void playChapter(int iChapter) {
        player.playChapter(iChapter);
    }

    public void nextChapter(boolean triggeredByTouchOrGesture) {
        player.nextChapter(triggeredByTouchOrGesture);
    }

    public void previousChapter() {
        player.previousChapter();
    }

    public void rewind() {
        player.rewind();
    }


    public void setPlayer(BaseTtsPlayer player) {
        this.player = player;
    }

    public void setChapterCount(int chapterCount) {
        player.chapterCount = chapterCount;
    }

    public void setEngine(String engine) {
        player.engine = engine;
    }

    public void setItemIndex(int itemIndex) {
        // Takes effect at the next playFromIndex, where an out-of-range value falls back to 0.
        player.itemIndex = itemIndex;
    }

    public void setStep(int step) {
        // The amount fastForward adds to itemIndex and rewind subtracts.
        player.step = step;
    }

    public void toggleAfterDelay(int interval) {
        player.toggleAfterDelay(interval);
    }
}
