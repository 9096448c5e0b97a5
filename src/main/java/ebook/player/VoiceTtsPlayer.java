/*
 * Speaks the playlist through the app's shared text-to-speech using the app's voice, one utterance
 * per item tagged with its index. speakCurrentItem registers a listener whose onDone moves to the
 * next item or chapter. The paused field drives togglePause, and both pause and resumePlayback
 * simply toggle. When an accessibility service is enabled, onStop restarts speech that ended
 * without a pause after 6 s. Both the stopped flag and detaching the listener in stop keep that
 * restart from undoing a deliberate stop.
 */
package ebook.player;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.Voice;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;

import com.ralrelix.newepub.NewEpubView;

import ebook.VisiListenEpubActivity;

import java.util.List;

import module.TTSCustomTouchView;

import tw.edu.galverex.viis.ntl_vilib.NtlApplication;

public class VoiceTtsPlayer extends BaseTtsPlayer {

    public Voice voice;
    public String voiceName;
    /**
     * Set by stop, cleared each time an item starts, and read by the delayed restart in onStop.
     */
    private boolean stopped;

    public VoiceTtsPlayer(Activity activity, TTSCustomTouchView touchView) {
        super(activity, touchView);
        touchView.setPlayer(this, 0);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        voice = NtlApplication.getInstance().getVoice();

        // Voice.getName is only read on Lollipop or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            voiceName = voice.getName();
        }

    }

    @Override
    public void pause() {
        // Because this toggles, calling it while paused would resume; the base chapter moves check
        // paused first.
        togglePause(false);
    }

    @Override
    public List<String> loadChapter(int chapterIndex) {
        return null;
    }

    @Override
    public void stop() {
        super.stop();
        stopped = true;
        // The listener is detached before speech stops, so this stop cannot reach the onStop
        // restart path.
        NtlApplication.getInstance().setSpeechListener(null);
        NtlApplication.instance.stopSpeaking();
    }


    @Override
    public void togglePause(boolean ShowHint) {
        if (paused) {
            paused = false;
            // Resuming replays the current item from its start through playFromIndex.
            playFromIndex();

            if (activity instanceof VisiListenEpubActivity) {
                NewEpubView cEpub = epubActivity.getCurrentEpubView();
                if (cEpub != null) cEpub.setMediaHighlightEnabled(true);
            }

        } else {
            paused = true;
            NtlApplication.getInstance().stopSpeaking();
            if (ShowHint) NtlApplication.speak("暫停，雙指點兩下繼續撥放");
            updatePauseState(true);
        }
    }

    @Override
    public void speakCurrentItem() {

        stopped = false;
        NtlApplication.speakWithId(playlist.get(itemIndex), itemIndex);

        // A new listener replaces the previous one for every item.
        NtlApplication.instance.setSpeechListener(new NtlApplication.SpeechListener() {

            @Override
            public void onDone(String tag) {

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (playlist != null) {
                            // With five items, index 3 moves to 4 and plays; at 4
                            // nextChapter(false) is called as an automatic move.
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

            @Override
            public void onStop(String tag, boolean interrupted) {
                AccessibilityManager amm = (AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
                // Restart is only considered when not paused and accessibility is enabled, using a
                // main-looper Handler.
                if (!paused) {
                    if (amm.isEnabled() == true) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        long delay = 6000;
                        handler.postDelayed(new Runnable() {

                            public void run() {
                                // Resume playback if speech stopped without a pause.
                                if (!paused && !stopped && !(NtlApplication.textToSpeech.isSpeaking())) {
                                    // Setting paused first makes togglePause take its resume
                                    // branch and replay the current item.
                                    paused = true;
                                    togglePause(false);
                                }
                            }

                        }, delay);
                    }
                }

            }


            @Override
            public void onRangeStart(String utteranceId, int start, int end,int frame) {
            }

        });

    }


    @Override
    public void updatePauseState(boolean pause) {
    }

    @Override
    public void resumePlayback() {
        // Toggles, so it resumes only from a paused state.
        togglePause(false);
    }

}
