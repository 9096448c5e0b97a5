/*
 * Plays the playlist through the shared NtlApplication.cReader engine, queueing one item at a time
 * and playing it with readerListener. The listener's status callback moves to the next item, or to
 * the next chapter after the last item. togglePause checks the engine's own paused state instead
 * of the paused field. The screen is kept on from construction until stop.
 */
package ebook.player;

import android.app.Activity;
import android.text.TextUtils;
import android.view.WindowManager;

import com.prilaren.creaderutility.ICReaderListener;
import com.ralrelix.newepub.NewEpubView;

import ebook.VisiListenEpubActivity;

import java.io.UnsupportedEncodingException;
import java.util.List;

import module.TTSCustomTouchView;

import tw.edu.galverex.viis.ntl_vilib.NtlApplication;

/**
 * 發音人播放器。
 */
public class CReaderTtsPlayer extends BaseTtsPlayer {
    public static final String TAG = "BookListenTtsPlayer";

    public CReaderTtsPlayer(Activity activity, TTSCustomTouchView touchView) {
        super(activity, touchView);
        touchView.setPlayer(this, 0);
        // Cleared again by clearKeepScreenOn in the base stop.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void stop() {
        // The base stop saves the bookmark and clears the screen flag before the engine stops.
        super.stop();
        if (NtlApplication.cReader != null) {
            NtlApplication.cReader.stop();
        }
    }

    @Override
    public List<String> loadChapter(int chapterIndex) {
        return null;
    }

    @Override
    public void pause() {
        NtlApplication.cReader.pause();

    }

    @Override
    public void togglePause(boolean ShowHint) {
        // When the engine is paused, resuming replays the current item from its start through
        // playFromIndex instead of calling the engine's resume.
        if (NtlApplication.cReader.IsPaused()) {
            paused = false;
            playFromIndex();
            if (activity instanceof VisiListenEpubActivity) {
                NewEpubView cEpub = epubActivity.getCurrentEpubView();
                if (cEpub != null) cEpub.setMediaHighlightEnabled(true);
            }
        } else {
            paused = true;
            NtlApplication.cReader.pause();
            if (ShowHint) NtlApplication.speak("暫停，雙指點兩下繼續撥放");
            updatePauseState(true);
        }
    }

    @Override
    public void speakCurrentItem() {
        if (NtlApplication.cReader != null) {
            // Clearing the queue leaves one item per play call, so each completion matches
            // itemIndex.
            NtlApplication.cReader.clearItems();
            NtlApplication.cReader.addTTSAudioItem(playlist.get(itemIndex));
            NtlApplication.cReader.play(readerListener);
        }
    }


    public ICReaderListener readerListener = new ICReaderListener() {
        @Override
        public void onCReaderSynthesizeData(byte[] bytes, int i) {
            String Strcpy;
            try {
                Strcpy = new String(bytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCReaderPlayText(String s) {
            TextUtils.isEmpty(s);
        }

        @Override
        public void onCReaderStatusChanged(int status) {
            // Only status 3 is acted on; the work runs on the UI thread because the follow-up
            // creates Handlers and touches the EPUB view.
            if (status == 3) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (playlist != null) {
                            // With four items, index 2 moves to 3 and plays; at 3
                            // nextChapter(false) runs, which counts as automatic, so at the book's
                            // end the activity closes.
                            if (itemIndex < playlist.size() - 1) {
                                itemIndex++;
                                playFromIndex();
                            } else {
                                // Last item reached - next chapter.
                                nextChapter(false);
                            }
                        }
                    }
                });
            }
        }

    };

    @Override
    public void updatePauseState(boolean pause) {
    }

    @Override
    public void resumePlayback()
    {
        // Continues in the engine without requeueing, unlike togglePause.
        NtlApplication.cReader.resume();
    }

}
