/*
 * Hosts the EPUB reader on top of FrontEpubActivity and ties it to this app's storage, hardware
 * keys and speech engines. onReaderSetup restores the last position and bookmarks from
 * LastPlaceDao and EpubBookmarkDao, and saveReadingProgress and handleBookmarks write them back.
 * readTTS parses a JSON request, saves its voice settings, and speaks through the platform
 * TextToSpeech or through cReader. Both engines report to the page by calling speakProgress and
 * speakFinish through webView. Headset presses are counted and acted on after a delay, volume keys
 * step the music stream, and back or an accessibility change closes the book and stops speech.
 */
package ebook;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.webkit.ValueCallback;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import model.Bookmark;
import annotation.db.EpubBookmarkDao;

import app.download.MediaItem;
import app.download.Session;
import app.library.LastPlaceDao;
import org.apache.commons.codec.digest.DigestUtils;

import com.prilaren.creaderutility.ICReaderListener;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.ralrelix.frontepub.BookmarkDataObj;
import com.ralrelix.frontepub.FrontEpubActivity;
import com.ralrelix.frontepub.FrontLastReadingProgress;
import com.ralrelix.frontepub.TtsConfig;
import com.ralrelix.frontepub.TtsMoreObj;
import com.ralrelix.frontepub.TtsTextToSpeechObj;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tw.edu.galverex.viis.ntl_vilib.NtlApplication;
import tw.edu.galverex.viis.ntl_vilib.FrontEpubReadModeDialog;

public class NtlFrontEpubActivity extends FrontEpubActivity {
    public static final String TAG2 = "NtlFrontEpubActivity";

    public EpubCustomTouchView touchView;
    public RelativeLayout rootLayout;
    public FrontEpubReadModeDialog helpDialog;
    public boolean accessibilityEnabled;
    public long lastKeyTime = 0;
    public long lastSpeakTime = 0;
    public long lastProgressTime = 0;
    public long lastPressTime = 0;
    /**
     * Presses in the current headset burst, capped at 3 and read by the delayed runnable posted in
     * onKeyUp.
     */
    public int pressCount = 0;
    public long longPressDelay = 800;
    /**
     * Delay before a headset burst is acted on: one millisecond longer than the window in which a
     * further press still counts toward the same burst.
     */
    public long pressDelay = longPressDelay + 1;

    public String ttsName;
    public int ttsStartPosition;
    /**
     * volumeLongPressed is set by onKeyLongPress and cleared by a fresh key-down, so the key-up
     * skips its one-step volume change after a long press.
     */
    public boolean volumeLongPressed, ttsActive2 = false, ttsPaused=false, ttsReady=false, ttsFinished=false;
    public String bookId = "";
    /**
     * Incremented on each readTTS so every utterance gets its own id.
     */
    public int utteranceCounter;
    /**
     * Character offset in the current cReader text that speech has reached; reset to 0 by readTTS
     * and advanced in onCReaderPlayText.
     */
    public int ttsPosition;
    public AudioManager audioManager;
    public SharedPreferences prefs;
    public float touchStartX, touchStartY, touchEndX, touchEndY;
    public float touchDistance;
    public final String ttsUniqueId = "TTS_UNIQUE_ID";
    private AccessibilityManager.AccessibilityStateChangeListener accessibilityListener;


    /**
     * Handles the headset button (single, double and triple press), the volume buttons and the back button.
     */
    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event){
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {

            lastPressTime = System.currentTimeMillis();
            // The first press, or one at least longPressDelay after the burst began, starts a
            // burst and schedules its action. A press inside the window only raises pressCount and
            // returns early. For example, presses at 0, 300 and 600 ms give pressCount 3, and at
            // 801 ms the runnable calls readPrevTTS.
            if (lastKeyTime == 0 || lastPressTime - lastKeyTime >= longPressDelay) {
                lastKeyTime = lastPressTime;
            } else {
                pressCount ++;
                if (pressCount > 3) {
                    pressCount = 3;
                }
                return super.onKeyUp(keyCode, event);
            }
            final Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // One press toggles play or pause, two read the next passage and three the
                    // previous one; pressCount is zeroed afterwards for the next burst.
                    if (pressCount == 1) {
                        toggleTtsPlayOrPause();
                    } else if (pressCount == 2) {
                        readNextTTS();
                    } else if (pressCount == 3) {
                        readPrevTTS();
                    }

                    pressCount = 0;
                }
            }, pressDelay);
            // Set after posting; the Handler runs the runnable later on this same thread, so it
            // sees this 1 plus any presses added in between.
            pressCount = 1;

        }

        // A short press steps the music stream by one and shows the system volume UI; after a long
        // press the key-up changes nothing.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (!volumeLongPressed) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (!volumeLongPressed) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            }
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeBook();
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * This key event listen to the volume button.
     */
    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // Every key-down is reported as handled. Volume key-downs are tracked so that a held key
        // reaches onKeyLongPress.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                handleVolumeKey(event);
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                handleVolumeKey(event);
        }

        return true;
    }

    /**
     * Marks a long press of the volume buttons.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            volumeLongPressed = true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            volumeLongPressed = true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keep the screen on throughout the activity lifecycle.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        NtlApplication app = (NtlApplication) getApplication();
        app.setScreenName("EPUB閱讀器");

        getIntent().getExtras();

        prefs = getSharedPreferences("status", MODE_PRIVATE);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Makes the hardware volume keys act on the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AccessibilityManager am = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        accessibilityEnabled = am.isEnabled();
        // Any accessibility state change, whether on or off, closes the book.
        accessibilityListener = new AccessibilityManager.AccessibilityStateChangeListener() {
            @Override
            public void onAccessibilityStateChanged(boolean enabled) {
                closeBook();
            }
        };
        // Removed in onDestroy using this same listener object.
        am.addAccessibilityStateChangeListener(accessibilityListener);

        computeScreenMetrics();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Progress is saved before the base teardown runs.
        saveReadingProgress();
        ((AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE)).removeAccessibilityStateChangeListener(accessibilityListener);
        super.onDestroy();
    }

    @Override
    public void onReaderSetup() {
        LastPlaceDao placeDao = new LastPlaceDao();
        // Looked up with the same book id, "ebook" type and user id that saveReadingProgress
        // writes with.
        MediaItem item = placeDao.findLatestActive(asset.getId(), "ebook", null, Session.getInstance().getUserId());
        // The position is restored only when a saved record exists; otherwise the reader keeps its
        // default start.
        if (item != null) {
            initLastReadingProgress(item.getPath(), item.getRating());
        }

        EpubBookmarkDao bookmarkDao = new EpubBookmarkDao();
        List<Bookmark> markList = bookmarkDao.getActiveBookmarks(asset.getSerialId());
        // Each bookmark becomes a map with the keys the reader expects; when none are stored,
        // setBookmarks is not called.
        if (markList != null && markList.size() > 0) {
            ArrayList<HashMap<String, Object>> list = new ArrayList<>();
            for (Bookmark mark : markList) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("cfi", mark.getCfi());
                map.put("createTime", mark.getSyncCreateTime());
                map.put("chapterTitle", mark.getChapterTitle());
                map.put("status", mark.getStatus());
                map.put("spineId", mark.getSpineId());
                map.put("text", mark.getLabelName());
                list.add(map);
            }
            setBookmarks(list);
        }
    }

    @Override
    public void handleBookmarks(BookmarkDataObj bookmarkDataObj) {
        // Expects at least one entry in the incoming list; only the first is stored.
        BookmarkDataObj.BookmarkObj bmObj = bookmarkDataObj.getBookmarks().get(0);
        final Bookmark bookmark = new Bookmark();
        bookmark.bookSerialId = asset.getSerialId();
        bookmark.cfi = bmObj.cfi;
        bookmark.chapterTitle = bmObj.chapterTitle;
        bookmark.status = bmObj.status;
        bookmark.spineId = bmObj.spineId;
        bookmark.labelName = bmObj.text;
        String textHash = DigestUtils.md5Hex(Session.getInstance()
                .getUserId().getBytes());
        bookmark.prepare();
        bookmark.syncCreateTime = bmObj.createTime;
        EpubBookmarkDao dao = new EpubBookmarkDao();

        // When the insert reports failure, the same bookmark is written with updateBookmark
        // instead.
        if (!dao.insertBookmark(bookmark)) {
            dao.updateBookmark(bookmark);
        }
    }

    /**
     * Writes nothing when the reader has no progress or its spine id is empty. Otherwise the
     * record for this book, "ebook" type and user is updated if one exists, or inserted if not.
     * The record carries the MD5 hex digest of the user id.
     */
    public final void saveReadingProgress() {

        FrontLastReadingProgress progress = getLastReadingProgress();
        if (progress != null) {
            LastPlaceDao dao = new LastPlaceDao();
            MediaItem item = dao.findLatestActive(asset.getId(), "ebook", null, Session.getInstance().getUserId());
            boolean exists = item!=null;
            String textHash = DigestUtils.md5Hex(Session.getInstance().getUserId().getBytes());
            if (!TextUtils.isEmpty(progress.getSpineId())) {
                item = new MediaItem(asset.getId(), progress.getSpineId(), null, "ebook",
                        progress.getPosition(), 0, textHash);
                if (!exists) {
                    dao.insert(item);
                } else {
                    dao.update(item);
                }
            }
        }
    }

    @Override
    public void onBigButtonShown() {
        // A new dialog is built only when none is showing, so repeated calls do not stack dialogs.
        if (helpDialog == null || !helpDialog.isShowing()) {
            helpDialog = new FrontEpubReadModeDialog(this);
            helpDialog.show();
        }
    }

    @Override
    public void closeBook() {
        // After the base close, the speech listener is detached and both engines are stopped, so
        // no speech callbacks reach the closed page.
        super.closeBook();
        NtlApplication.getInstance().setTtsListener(null);
        stopCReader();

    }

    @SuppressLint("ClickableViewAccessibility")
    public final void computeScreenMetrics() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int barHeight = dm.heightPixels / 10;

    }

    @Override
    public TtsConfig loadSavedTtsConfig() {
        return NtlApplication.getInstance().getTtsConfig(asset.getSerialId(), bookId, "ebook");
    }

    @Override
    public void applyTtsConfig(TtsConfig config) {
        // Keeps the saved rate and pitch, so only the other settings in the incoming config take
        // effect. changedVoice is true when no config was saved or when its voice differs.
        TtsConfig prevConfig = loadSavedTtsConfig();
        boolean changedVoice = isVoiceChanged(prevConfig, config.getSelectedVoice());
        if (prevConfig != null) {
            config.setRate(prevConfig.getRate());
            config.setPitch(prevConfig.getPitch());
        }
        NtlApplication.getInstance().saveTtsConfig(asset.getSerialId(), bookId, "ebook", config, changedVoice, true);
    }

    @Override
    public void closeTTS(String position) {
        ttsActive = false;
    }


    @Override
    public void openTtsMore(String json) {
        TtsMoreObj listObj = new Gson().fromJson(json, TtsMoreObj.class);
    }

    @Override
    public void startTTS(String json) {
        // Sets the base flag that onStop checks before restarting interrupted speech.
        ttsActive = true;
    }

    @Override
    public void stopTTS(String json) {
        // Pauses cReader rather than stopping it, unlike stopCReader.
        NtlApplication.getInstance().stopTts();
        if (NtlApplication.cReader != null) {
            NtlApplication.cReader.pause();
        }
    }

    @Override
    public void readTTS(String json) {
        // Without the platform engine nothing is spoken at all, even on the cReader path.
        if (NtlApplication.textToSpeech == null) {
            return;
        }
        Gson gson = new Gson();
        try {
            // On a parse error ttsSpeechObj keeps whatever it held before.
            ttsSpeechObj = gson.fromJson(json, TtsTextToSpeechObj.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        if (ttsSpeechObj != null) {
            // Voice, pitch and rate come from the request; the voice list, highlight and
            // auto-detect settings are carried over from the saved config.
            TtsConfig prevConfig = loadSavedTtsConfig();
            TtsConfig config = new TtsConfig();
            config.setSelectedVoice(ttsSpeechObj.getVoice());
            config.setPitch(ttsSpeechObj.getCurPitch());
            config.setRate(ttsSpeechObj.getCurRate());
            if (prevConfig != null) {
                config.setVoices(prevConfig.getVoices());
                config.setHighlightType(prevConfig.getHighlightType());
                config.setHighlightColor(prevConfig.getHighlightColor());
                config.setAutoDetect(prevConfig.isAutoDetect());
            }
            NtlApplication.instance.saveTtsConfig(asset.getSerialId(), bookId, "ebook", config, false, true);

            HashMap<String, String> params = new HashMap<>();
            // The counter gives ids TTS_UNIQUE_ID0, TTS_UNIQUE_ID1 and so on.
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, ttsUniqueId + (utteranceCounter++));

            // The platform engine is used only on API 26 or later and only when the request names
            // the voice string compared here. Any other voice goes to cReader, whose queue is
            // cleared and given the single text.
            if (isNativeTtsSupported() && "系統預設語音".equals(ttsSpeechObj.getVoice())) {
                NtlApplication.textToSpeech.speak(ttsSpeechObj.getText(), TextToSpeech.QUEUE_FLUSH, params);
            } else {
                ttsPosition = 0;
                if (NtlApplication.cReader != null) {
                    NtlApplication.cReader.clearItems();
                    NtlApplication.cReader.addTTSAudioItem(ttsSpeechObj.getText());
                    NtlApplication.cReader.play(cReaderListener);
                }
            }
        }

    }

    public ICReaderListener cReaderListener = new ICReaderListener() {
        @Override
        public void onCReaderPlayText(final String text) {
            if (ttsSpeechObj == null) {
                return;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Looks for the spoken chunk in the full text after ttsPosition, reports the
                    // span, then advances ttsPosition. For "Hello world", chunk "Hello" gives ind
                    // 0, pos 5, speakProgress(0,5) and ttsPosition 5. Next, chunk "world" in "
                    // world" gives ind 1, pos 6, speakProgress(5,6) and ttsPosition 11.
                    int pos = text.length();
                    int len = ttsSpeechObj.getText().length();
                    // Once ttsPosition is past the end of the text, pos stays at the chunk's
                    // length.
                    if (len >= ttsPosition) {
                        int ind = ttsSpeechObj.getText().substring(ttsPosition).indexOf(text);
                        pos = ind + text.length();
                    }
                    webView.evaluateJavascript("window.__RalreLix__.reader.speakProgress(" + ttsPosition + "," + pos + ")", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String result) {
                        }
                    });
                    ttsPosition += pos;
                }
            });
        }

        @Override
        public void onCReaderSynthesizeData(byte[] bytes, int i) {

        }

        @Override
        public void onCReaderStatusChanged(final int status) {
            // Only status 3 tells the page to finish the spoken passage; other statuses are
            // ignored.
            if (status == 3) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.evaluateJavascript("window.__RalreLix__.reader.speakFinish()", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String result) {

                            }
                        });
                    }
                });
            }
        }
    };

    /**
     * Stops both engines: the platform one through the application, and cReader when it exists.
     */
    public final void stopCReader() {
        NtlApplication.getInstance().stopTts();
        if (NtlApplication.cReader != null) {
            NtlApplication.cReader.stop();
        }
    }

    @Override
    public void onBeforeReaderLoad() {
        // The platform callbacks are hooked up only when that engine is usable. Completion calls
        // speakFinish, and each spoken range calls speakProgress with a start and a length, the
        // same format the cReader listener sends.
        if (isNativeTtsSupported()) {
            NtlApplication.getInstance().setTtsListener(new NtlApplication.TtsListener() {
                @Override
                public void onDone(String utteranceId) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.evaluateJavascript("window.__RalreLix__.reader.speakFinish()", new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String result) {

                                }
                            });
                        }
                    });
                }

                @Override
                public void onRangeStart(String utteranceId, final int start, int end, int frame) {
                    // The page receives a start and a length, so a range from 10 to 14 becomes
                    // speakProgress(10,4).
                    final int length = end - start;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.evaluateJavascript("window.__RalreLix__.reader.speakProgress(" + start + "," + length + ")", new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String result) {

                                }
                            });
                        }
                    });
                }

                @Override
                public void onStop(String utteranceId, boolean interrupted) {
                    // Resume speaking when it was interrupted while active.
                    if (ttsActive && interrupted) {
                        toggleTtsPlayOrPause();
                        toggleTtsPlayOrPause();
                    }
                }
            });
        }
    }

    public final boolean isNativeTts() {
        // Reads a stored flag, which defaults to false when absent.
        return getSharedPreferences("TTS_PITCH_SETTING", MODE_PRIVATE).getBoolean("isNativeTts", false);
    }

    public final boolean isNativeTtsSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && NtlApplication.textToSpeech != null;
    }

    public final void handleVolumeKey(KeyEvent event) {
        // Only the first down of a press clears volumeLongPressed. Auto-repeated downs leave it
        // alone, so a long press flagged by onKeyLongPress lasts until the key-up.
        if (event.getAction() == KeyEvent.ACTION_DOWN){
            event.startTracking();
            if (event.getRepeatCount() == 0 ) {
                volumeLongPressed = false;
            }
        }
    }

    public final void setAutoPlay(boolean autoPlay) {
    }

    /**
     * Returns true when no config was saved; otherwise the voice names are compared exactly.
     */
    public final boolean isVoiceChanged(TtsConfig prevConfig, String newVoice) {
        boolean changed = true;
        if (prevConfig != null) {
            changed = !newVoice.equals(prevConfig.getSelectedVoice());
        }
        return changed;
    }


}
