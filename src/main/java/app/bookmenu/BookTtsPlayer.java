/*
 * Reads a book aloud sentence by sentence through the shared C-Reader engine held by
 * NtlApplication, and leaves subclasses to supply each chapter's sentences and react to selection,
 * pause and finish. playChapter loads a chapter and starts the current sentence. When the engine
 * reports the finished status, the listener moves to the next sentence on the UI thread or, after
 * the last one, hands off to goToNextChapter. Chapter jumps, skips and resumes are announced first
 * and then run after a delay on a main-looper handler. releasePlayer clears that handler, stops
 * the engine and removes the keep-screen-on flag.
 */
package app.bookmenu;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import com.prilaren.creaderutility.ICReaderListener;

import java.io.UnsupportedEncodingException;
import java.util.List;

import module.TTSCustomTouchView;

import tw.edu.galverex.viis.ntl_vilib.ListenModeDialog;
import tw.edu.galverex.viis.ntl_vilib.NtlApplication;

import app.library.TtsPlayerController;

public abstract class BookTtsPlayer implements TtsPlayerController {
    public static final String TAG = "BookTtsPlayer";
                                 // 每個chapter的串語
    public List<String> sentences;
    /**
     * Index into sentences of the one being spoken. playCurrentSentence resets it to 0 when it
     * falls outside the list.
     */
    public int sentenceIndex = 0;
    public final TTSCustomTouchView touchView;
    public final int chapterCount;
    public boolean paused = false;
    /**
     * Number of sentences skipped by forwardTTS and rewindTTS. It is read from the
     * sentenceOfForward preference, which is stored as a string with default "3".
     */
    public final int forwardStep;
    public Activity activity;
    public String bookId;
    /**
     * Bound to the main looper so every delayed step runs on the UI thread, and shared by all of
     * them so releasePlayer can remove them in one call.
     */
    private final Handler callbackHandler = new Handler(Looper.getMainLooper());

    // ICReaderListener: an interface for handling callbacks from C-Reader engine.
    public ICReaderListener readerListener = new ICReaderListener() {
        @Override
        public void onCReaderStatusChanged(int status) {
            if (status == 3) {
                // Playback completed.
                activity.runOnUiThread(() -> {
                    // A pause or a missing sentence list stops auto-advance, so a sentence that
                    // finishes after pauseTTS does not start the next one.
                    if (!paused && sentences != null) {
                        if (sentenceIndex < sentences.size() - 1) {
                            sentenceIndex++;
                            playCurrentSentence();
                        } else {
                            // Reached end of chapter.
                            goToNextChapter(touchView.getPosition(), false);
                        }
                    }
                });
            }
        }

        @Override
        public void onCReaderSynthesizeData(byte[] data, int size) {
            try {
                new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCReaderPlayText(String s) {
        }
    };

    public final void playCurrentSentence() {
        // Each call replaces the engine's queue with exactly one sentence, so playback only moves
        // on through the completion callback.
        if (sentences != null && !sentences.isEmpty()) {
            if (sentenceIndex < 0 || sentenceIndex > (sentences.size() - 1)) {
                sentenceIndex = 0;
            }
            NtlApplication.cReader.clearItems();
            NtlApplication.cReader
                    .addTTSAudioItem(sentences.get(sentenceIndex));
            NtlApplication.cReader.play(readerListener);
            paused = false;
            setPausedState(false);
        }
    }

    /**
     * Registers itself with the touch view and keeps the screen on until releasePlayer. A
     * non-numeric sentenceOfForward value makes Integer.parseInt throw here.
     */
    public BookTtsPlayer(
            Activity activity,
            TTSCustomTouchView touchView,
            int chapterCount,
            String bookId) {
        this.activity = activity;
        this.touchView = touchView;
        this.touchView.setController(this, 0);
        this.chapterCount = chapterCount;
        this.bookId = bookId;
        this.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Get sentenceOfForward from SharedPreferences.
        SharedPreferences prefs = activity.getSharedPreferences("status", Context.MODE_PRIVATE);
        String forwardStep = prefs.getString("sentenceOfForward", "3");
        this.forwardStep = Integer.parseInt(forwardStep);
    }

    public int getPlayPosition() {
        return touchView.getPosition();
    }

    public int getSentenceIndex() {
        return sentenceIndex;
    }

    public boolean isPaused() {
        return paused;
    }

    public abstract List<String> loadSentences(int position);

    public abstract void onSentenceSelected(int position, int sentenceIndex, String text);

    @Override
    public abstract void onReadingFinished(boolean decrementListenedBooks);

    public abstract void setPausedState(boolean paused);

    @Override
    public void playChapter(int position, int which) {
        paused = false;
        // which is the sentence to start from. playCurrentSentence falls back to 0 if it is out of
        // range for the loaded chapter.
        sentenceIndex = which;
        touchView.setPlayPosition(position);
        sentences = loadSentences(position);
        // A null list means the chapter couldn't be loaded, and only a spoken error follows. An
        // empty list skips to the next chapter, and this repeats until a chapter with text or the
        // end of the book is reached.
        if (sentences == null) {
            NtlApplication.speak("無法播放");
        } else if (sentences.size() > 0) {
            playCurrentSentence();
        } else {
            // This chapter has no text; go directly to next chapter.
            goToNextChapter(position, false);
        }
    }

    @Override
    public void onTextTouched(int position) {
        if (sentences != null && !sentences.isEmpty()) {
            onSentenceSelected(position, sentenceIndex, sentences.get(sentenceIndex));
        }
    }

    @Override
    public void goToNextChapter(int position, boolean lastChapter) {
        // The delayed steps run on the main thread through callbackHandler, so releasePlayer can
        // cancel them.
        Handler handler = callbackHandler;
        if (!paused) {
            NtlApplication.cReader.pause();
        }
        // With lastChapter false this is the natural end of the book, so reading finishes after
        // 2.5 s. With lastChapter true the player stays on the last chapter and resumes after 2.5
        // s unless paused.
        if (position == chapterCount - 1) {
            // Last chapter has finished.
            if (!lastChapter) {
                NtlApplication.speak("本書已播放完畢，謝謝您的收聽");
                handler.postDelayed(() -> onReadingFinished(false), 2500);
            } else {
                NtlApplication.speak("已在本書最後一個章節");
                if (!paused) {
                    handler.postDelayed(() -> NtlApplication.cReader.resume(), 2500);
                }
            }
        } else {
            // Not last chapter.
            NtlApplication.speak("下一章節");
            sentenceIndex = 0;
            handler.postDelayed(() -> playChapter(position + 1, 0), 1500);
        }
    }

    @Override
    public void goToPreviousChapter(int position) {
        Handler handler = callbackHandler;
        if (!paused) {
            NtlApplication.cReader.pause();
        }
        if (position == 0) {
            // Already at the first chapter.
            NtlApplication.speak("已在本書第一個章節");
            if (!paused) {
                handler.postDelayed(() -> NtlApplication.cReader.resume(), 2500);
            }
        } else {
            // Not first chapter.
            NtlApplication.speak("上一章節");
            sentenceIndex = 0;
            handler.postDelayed(() -> playChapter(position - 1, 0), 1500);
        }
    }

    @Override
    public void forwardTTS() {
        if (sentences != null) {
            // Clamped to the last sentence: with 10 sentences, index 8 plus step 3 gives 11, which
            // becomes 9.
            sentenceIndex += forwardStep;
            if (sentenceIndex >= sentences.size()) {
                sentenceIndex = sentences.size() - 1;
            }
            NtlApplication.cReader.stop();
            NtlApplication.speak("快轉中");
            callbackHandler.postDelayed(this::playCurrentSentence, 1500);
        }
    }

    @Override
    public void rewindTTS() {
        if (sentences != null) {
            // Clamped at the first sentence: index 1 minus step 3 gives -2, which becomes 0.
            sentenceIndex -= forwardStep;
            if (sentenceIndex < 0) {
                sentenceIndex = 0;
            }
            NtlApplication.cReader.stop();
            NtlApplication.speak("倒轉中");
            callbackHandler.postDelayed(this::playCurrentSentence, 1500);
        }
    }

    @Override
    public void pauseTTS() {
        // Works as a toggle based on the engine's own paused state. Resuming restarts the current
        // sentence from its beginning instead of calling resume.
        if (NtlApplication.cReader.IsPaused()) {
            paused = false;
            playCurrentSentence();
        } else {
            paused = true;
            setPausedState(true);
            NtlApplication.cReader.pause();
            NtlApplication.speak("暫停，雙指點兩下繼續撥放");
        }
    }

    @Override
    public void showBigButton() {
        new ListenModeDialog(activity, bookId).show();
    }

    public void releasePlayer() {
        // Pending callbacks are removed first so that a queued chapter change or skip cannot
        // restart the engine after it is stopped.
        callbackHandler.removeCallbacksAndMessages(null);
        NtlApplication.cReader.stop();
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
