/*
 * Drives a text-to-speech audiobook player through a chapter's playlist of text items, tracked by
 * chapterIndex and itemIndex. playChapter gets a chapter's list from loadChapter, and
 * playFromIndex clamps itemIndex and hands the item to the subclass's speakCurrentItem. Subclasses
 * move item by item and call nextChapter after the last item. fastForward and rewind shift
 * itemIndex by step, pause, and replay after 1.5 s, using canForward and canBackward as locks.
 * Chapter moves also turn the EPUB page when the host is a VisiListenEpubActivity, then replay
 * after a second. Every delay uses a Handler bound to the calling thread's looper.
 */
package ebook.player;

import android.app.Activity;
import android.os.Handler;
import android.view.WindowManager;

import com.ralrelix.newepub.NewEpubView;

import ebook.VisiListenEpubActivity;

import java.util.List;

import module.TTSCustomTouchView;

import tw.edu.galverex.viis.ntl_vilib.NtlApplication;
import tw.edu.galverex.viis.ntl_vilib.ListenModeDialog;
import tw.edu.galverex.viis.ntl_vilib.ReadModeDialog;

/**
 * TTS 播放器基礎實作, 並定義不同引擎播放器的基本輔助操作.
 */
public abstract class BaseTtsPlayer {
    /**
     * Cleared by playChapter and flipped by subclasses; nextChapter and previousChapter read it to
     * decide whether to pause first and whether to resume after a boundary notice.
     */
    public boolean paused = false;

    /** 是否正在快轉、倒轉. */
    public boolean rewinding, forwarding;

    public int rewindStep, forwardStep;

    /**
     * Each lock is released only when the delayed replay runs, so a repeat request inside the 1.5
     * s window is ignored.
     */
    public boolean canForward = true, canBackward = true;

    /**
     * A null result makes playChapter announce failure; an empty list makes it skip to the next
     * chapter.
     */
    abstract List<String> loadChapter(int chapterIndex);

    public abstract void pause();

    /**
     * Called with false after every item handed to speakCurrentItem, and with true on the
     * subclasses' pause paths.
     */
    abstract void updatePauseState(boolean pause);

    public abstract void resumePlayback();

    public Activity activity;
    /**
     * Left null unless the activity is a VisiListenEpubActivity, which is why every use sits
     * behind that instanceof check.
     */
    public VisiListenEpubActivity epubActivity;

    public TTSCustomTouchView touchView;

    /** 快轉、倒轉的步長. */
    public int step;

    /** 有聲書 TTS 引擎種類. */
    public String engine;

    /** 有聲書播放清單. */
    public List<String> playlist;

    /** 章節總數. */
    public int chapterCount;
    /** 有聲書目前索引位置.(第幾段) */
    public int chapterIndex;
    /** 有聲書項目索引. */
    public int itemIndex;

    public BaseTtsPlayer(final Activity activity, TTSCustomTouchView touchView) {
        this.activity = activity;
        this.touchView = touchView;

        if (activity instanceof VisiListenEpubActivity) {
            epubActivity = (VisiListenEpubActivity) activity;
        }

    }

    /** 頁面上的書籤列. */
    public void addEpubBookmark() {
        if (activity instanceof VisiListenEpubActivity) {
            epubActivity.addBookmark();

        }
    }

    public void closeEpubActivity() {
        if (activity instanceof VisiListenEpubActivity) {
            epubActivity.finish();
        }
    }

    /** 有聲書停止播放. */
    public void stop() {
        if (activity instanceof VisiListenEpubActivity) {
            // The reading position is saved before the screen-on flag is cleared.
            epubActivity.saveBookmarkPosition();
        }
        clearKeepScreenOn();
    }

    public void fastForward() {
        if (canForward) {
            forwarding = true;
            canForward = false; // Immediate lock.
            if (playlist != null) {
                // The jump is clamped to the last item, e.g. itemIndex 3, step 5, six items: 8
                // becomes 5.
                itemIndex = itemIndex + step;
                if (itemIndex > playlist.size() - 1) {
                    itemIndex = playlist.size() - 1;
                }
                // The target item plays 1.5 s after the spoken notice, and the lock is released at
                // the same time.
                pause();
                NtlApplication.speak("快轉中");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playFromIndex();
                        canForward = true;
                    }
                }, 1500);
            } else {
                // Without a playlist there is nothing to move through, so the lock is released at
                // once instead of staying set.
                canForward = true;
            }
        }
    }

    /** 依據項目索引來播放語音. */
    public void playFromIndex() {
        if (playlist != null) {
            // A negative index, or one past the end such as 7 on a five-item list, restarts at
            // item 0.
            if ((itemIndex < 0) || (itemIndex > playlist.size() - 1)) {
                itemIndex = 0;
            }
            speakCurrentItem();

            updatePauseState(false);
        }

    }

    public abstract void speakCurrentItem();

    /** 依據章節索引來播放語音. */
    public void playChapter(int chapterIndex) {
    	paused = false;

        this.chapterIndex = chapterIndex;
        // The touch view gets the chapter position before the chapter's items are loaded.
        touchView.setPlayPosition(chapterIndex);
        playlist = loadChapter(this.chapterIndex);

    	if (playlist == null) NtlApplication.speak("無法播放");
        //如果是空頁則跳過不播放.
        else if (playlist.size() > 0) {

            // The whole list is passed as voice labels before the first item plays.
            NtlApplication.getInstance().setVoiceLabels(playlist);

            playFromIndex();
        } else {
            // Empty Page (Cover, Placeholders)
            // Immediately go to next chapter.
            nextChapter(false);
        }
    }

    public abstract void togglePause(boolean ShowHint);

    /** 章節切換到下一段. */
    public void nextChapter(final boolean triggeredByTouchOrGesture) {
        Handler handler = new Handler();

        // Pause only when playing, because VoiceTtsPlayer.pause toggles and would resume a paused
        // player.
        if (!paused) {
            pause();
        }

        /*查找下一章.*/
        itemIndex = 0;
        chapterIndex++;

        // Manual trigger: Last chapter reached.
        // Automatic trigger: Book finished.
        if (chapterIndex == chapterCount) {
            // Moving past the end is undone, e.g. chapterCount 10: index 9 becomes 10 and is set
            // back to 9.
            chapterIndex = chapterCount - 1;
            // An automatic move at the book's end announces completion and closes the activity
            // after 2.5 s; a manual one announces the last chapter and resumes after 2.5 s if it
            // was playing.
            if (!triggeredByTouchOrGesture) {
                NtlApplication.speak("本書已播放完畢，謝謝您的收聽");
                handler.postDelayed(new Runnable() {
                    public void run() {
                        activity.finish();
                    }
                }, 2500);
            } else {
                NtlApplication.speak("已在本書最後一個章節");
                if (!paused) {
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            resumePlayback();
                        }
                    }, 2500);
                }
            }
            return;
        }

        NtlApplication.speak("下一章節");
        if (activity instanceof VisiListenEpubActivity) {
            // 翻頁
            epubActivity.goToPage(chapterIndex, 0, true);

            // Highlighting is re-enabled and the page reloaded 3 s later, after the 1 s replay
            // below has been scheduled.
            final NewEpubView cEpub = epubActivity.getCurrentEpubView();
            if (cEpub != null) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {

                        cEpub.setMediaHighlightEnabled(true);
                        cEpub.setMediaHighlightEnabled(true);
                        cEpub.setMediaHighlightEnabled(true);
                        cEpub.reloadContent();

                    }
                }, 3000);
            }
        }

        // The size check reads the list still held from the chapter being left; an empty one moves
        // on again, otherwise playChapter loads the new chapter.
        handler.postDelayed(new Runnable() {
            public void run() {
                // Recursive call in case of empty chapters
                if (playlist != null && playlist.size() == 0) {
                    nextChapter(false);
                } else {
                    // Reload current playlist
                    playChapter(chapterIndex);
                }
            }

        }, 1000);
    }

    /** 章節切換到上一段. */
    public void previousChapter() {
        Handler handler = new Handler();

        if (!paused) {
            pause();
        }

        // Chapter Number no longer available.
        if (chapterIndex == 0) {
            NtlApplication.speak("已在本書第一個章節");
            if (!paused) {
                handler.postDelayed(new Runnable() {
                    public void run() {
                         resumePlayback();
                    }
                }, 2500);
            }
            return;
        }

        NtlApplication.speak("上一章節");
        // The previous chapter always starts at its first item.
        itemIndex = 0;
        chapterIndex--;
        if (activity instanceof VisiListenEpubActivity) {
            // 翻頁
            epubActivity.goToPage(chapterIndex, 0, true);

            final NewEpubView cEpub = epubActivity.getCurrentEpubView();
            if (cEpub != null) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {

                        cEpub.setMediaHighlightEnabled(true);
                        cEpub.setMediaHighlightEnabled(true);
                        cEpub.setMediaHighlightEnabled(true);
                        cEpub.reloadContent();

                    }
                }, 3000);
            }
        }

        // An empty held list means nothing is replayed; a null or non-empty one reloads the
        // chapter.
        handler.postDelayed(new Runnable() {
            public void run() {
                // Empty chapters are not played.
                if (playlist == null || playlist.size() != 0) {
                    // Reload current playlist
                    playChapter(chapterIndex);
                }
            }

        }, 1000);

    }

    public void rewind() {
        if (canBackward) {
            rewinding = true;
            canBackward = false; // Immediate lock.
            if (playlist != null) {
                // Clamped at the first item, e.g. itemIndex 2, step 5: -3 becomes 0.
                itemIndex = itemIndex - step;
                if (itemIndex < 0) {
                    itemIndex = 0;
                }
                pause();
                NtlApplication.speak("倒轉中");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playFromIndex();
                        canBackward = true;
                    }
                }, 1500);
            } else {
                canBackward = true;
            }
        }
    }

	public void showPlayerDialog() {
		// The engine value "edot" gets a ListenModeDialog with that engine, an EPUB host gets one
		// with null, and any other host gets a ReadModeDialog.
		if ("edot".equals(engine)) {
      		new ListenModeDialog(activity, engine).show();
      	}
      	else if (activity instanceof VisiListenEpubActivity) {
      		new ListenModeDialog(activity, null).show();
      	} else {
			ReadModeDialog dialog = new ReadModeDialog(activity);
			dialog.show();
		}
	}


    public void clearKeepScreenOn() {
        // Undoes the FLAG_KEEP_SCREEN_ON that the subclass constructors add.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    /** 延遲指定毫秒暫停/繼續播放語音. */
    public void toggleAfterDelay(int millis) {
        // Toggles now and again after millis, e.g. 3000 while playing pauses for 3 s and then
        // resumes.
        togglePause(false);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                togglePause(false);
            }
        }, millis);
    }


}
