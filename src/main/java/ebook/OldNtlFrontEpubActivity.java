/*
 * Runs an older EPUB reader screen with read-aloud. The page sends JSON to readTTS, which saves
 * the voice settings and then speaks the text through the platform TextToSpeech engine or through
 * NtlApplication.cReader. Each engine reports back through a listener that calls speakProgress and
 * speakFinish in the page's script. For cReader, speakOffset carries the highlight position from
 * one callback to the next. Headset presses are counted within a time window in onKeyUp to choose
 * play/pause, next or previous. onServerReady loads the last place and the bookmarks from the
 * local DAOs into the page, and onDestroy writes the progress back.
 */
package ebook;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.webkit.ValueCallback;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prilaren.creaderutility.ICReaderListener;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.ralrelix.frontepub.FrontLastReadingProgress;
import com.ralrelix.frontepub.TtsConfig;
import com.ralrelix.frontepub.TtsTextToSpeechObj;
import com.ralrelix.oldfrontepub.OldBookmarkDataObj;
import com.ralrelix.oldfrontepub.OldMyWebView;
import com.ralrelix.oldfrontepub.OldFrontEpubActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import annotation.db.BookmarkDao;
import app.download.MediaItem;
import app.download.Session;
import app.library.LastPlaceDao;
import app.bookmenu.TtsControls;
import model.Bookmark;
import org.apache.commons.codec.digest.DigestUtils;

import tw.edu.galverex.viis.ntl_vilib.NtlApplication;
import tw.edu.galverex.viis.ntl_vilib.R;

/**
 * Reader activity for the older EPUB front end. Speech goes either to the system TextToSpeech
 * engine or to NtlApplication.cReader. Progress highlighting is pushed into the page through
 * window.__RalreLix__.reader. Reading progress and bookmarks are stored through the local DAOs.
 */
public class OldNtlFrontEpubActivity extends OldFrontEpubActivity {

	public static final String TAG = "OldNtlFrontEpubActivity";
	/**
	 * ttsSegmentIndex, ttsText and utteranceCounter are fields, but only utteranceCounter is read
	 * in this class, where it numbers each utterance id.
	 */
	public int ttsSegmentIndex;
	public String ttsText;
	/**
	 * Character offset into the current cReader text where the next highlighted span starts.
	 * readTTS resets it to 0 and onCReaderPlayText advances it.
	 */
	public int speakOffset;
	public int utteranceCounter;
	public final String utteranceIdPrefix = "TTS_UNIQUE_ID";
	public SharedPreferences statusPrefs;
	public AudioManager audioManager;
	public boolean longPressing;
	public EpubCustomTouchView touchView;
	public float touchX;
	public float touchY;
	public float touchDownX;
	public float touchDownY;
	public float touchDistance;
	public String sourceId = "";
	public boolean ttsPaused = false;
	public boolean ttsStarted = false;
	public boolean ttsCompleted = false;
	public boolean ttsEnabled = false;
	public boolean accessibilityEnabled;
	/**
	 * Window in milliseconds, measured from the first press of a sequence, within which a further
	 * headset press adds to pressCount.
	 */
	public long doubleTapTimeout = 800;
	public long lastPressTime = 0;
	public long pendingSeekTime = 0;
	public long seekStartTime = 0;
	public long lastKeyUpTime = 0;
	public int pressCount = 0;
	private AccessibilityManager.AccessibilityStateChangeListener accessibilityListener;

	/**
	 * Set once at construction to 801, one more than doubleTapTimeout, so the delayed dispatch in
	 * onKeyUp runs only after the window for further presses has closed. Later changes to
	 * doubleTapTimeout do not update it.
	 */
	public long pressDelayMillis = doubleTapTimeout + 1;

	/**
	 * These static accessors take the activity as an argument, and the listeners below use several
	 * of them to reach webView, ttsTextToSpeech and speakOffset.
	 */
	public static OldMyWebView getProgressWebView(OldNtlFrontEpubActivity activity) {
		return activity.webView;
	}

	public static OldMyWebView getFinishWebView(OldNtlFrontEpubActivity activity) {
		return activity.webView;
	}

	public static OldMyWebView getStatusWebView(OldNtlFrontEpubActivity activity) {
		return activity.webView;
	}

	public static TtsTextToSpeechObj getTtsForPlay(OldNtlFrontEpubActivity activity) {
		return activity.ttsTextToSpeech;
	}

	public static TtsTextToSpeechObj getTtsForText(OldNtlFrontEpubActivity activity) {
		return activity.ttsTextToSpeech;
	}

	public static int getSpeakOffset(OldNtlFrontEpubActivity activity) {
		return activity.speakOffset;
	}

	/**
	 * Adds i to speakOffset and returns the new total. onCReaderPlayText calls it to move past the
	 * span it just highlighted.
	 */
	public static int advanceSpeakOffset(OldNtlFrontEpubActivity activity, int i) {
		return activity.speakOffset += i;
	}

	public static TtsTextToSpeechObj getTts(OldNtlFrontEpubActivity activity) {
		return activity.ttsTextToSpeech;
	}

	public static OldMyWebView getWebView(OldNtlFrontEpubActivity activity) {
		return activity.webView;
	}

	public static int getPressCount(OldNtlFrontEpubActivity activity) {
		return activity.pressCount;
	}

	public static int setPressCount(OldNtlFrontEpubActivity activity, int pressCount) {
		return activity.pressCount = pressCount;
	}
 
	@Override
	public void onBookmarkReceived(OldBookmarkDataObj bookmarkDataObj) {
		// Only the first entry is stored, so the list must hold at least one bookmark.
		OldBookmarkDataObj.BookmarkObj bm = bookmarkDataObj.getBookmarks().get(0);
		Bookmark bookmark = new Bookmark();
		bookmark.bookSerialId = asset.getSerialId();
		bookmark.spineId = bm.spineId;
		bookmark.spineIndex = bm.spineIndex;
		bookmark.rationOfNode = bm.position;
		bookmark.labelName = bm.text;
		// The user id is stored as the MD5 hex of the session user id's bytes.
		bookmark.userId = DigestUtils.md5Hex(Session.getInstance().getUserId().getBytes());
		bookmark.prepare();
		// Assigned after prepare(), so the page's createTime is the value that is kept, whatever
		// prepare() sets.
		bookmark.syncCreateTime = bm.createTime;
		BookmarkDao bookmarkDao = new BookmarkDao();
		// When the insert returns false, the existing row is updated instead, with every field
		// except its id.
		if (!bookmarkDao.insertBookmark(bookmark))
			bookmarkDao.updateBookmarkExceptId(bookmark);
	}

	public final boolean isNativeTtsEnabled() {
		SharedPreferences sharedPreferences = getSharedPreferences("TTS_PITCH_SETTING", MODE_PRIVATE);
		// Defaults to false when the flag has never been saved.
		return sharedPreferences.getBoolean("isNativeTts", false);
	}

	@Override
	public void onTtsConfigReceived(TtsConfig ttsConfig) {
		// voiceChanged is true when no config is stored yet or when the incoming voice differs
		// from the stored one. It is passed on to saveSpeechSetting.
		boolean voiceChanged = false;
		TtsConfig oldTtsConfig = loadSavedTtsConfig();
		if (isVoiceChanged(oldTtsConfig, ttsConfig.getSelectedVoice()))
			voiceChanged = true;
		// The stored rate and pitch take priority over the incoming ones, so only the voice and
		// the other fields change here.
		if (oldTtsConfig != null) {
			ttsConfig.setRate(oldTtsConfig.getRate());
			ttsConfig.setPitch(oldTtsConfig.getPitch());
		}
		NtlApplication.getInstance().saveSpeechSetting(asset.getSerialId(), sourceId, "ebook", ttsConfig, voiceChanged, true);
	}

	@Override
	public void closeBook() {
		// After the base close, the speech listener is detached and both engines are stopped.
		super.closeBook();
		NtlApplication.getInstance().setSpeechListener(null);
		stopCReader();
	}

	@Override
	public TtsConfig loadSavedTtsConfig() {
		return NtlApplication.getInstance().getSpeechConfig(asset.getSerialId(), sourceId, "ebook");
	}

	@Override
	public void onCreate(@Nullable Bundle bundle) {
		super.onCreate(bundle);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		((NtlApplication)getApplication()).resetQueue("EPUB閱讀器");
		getIntent().getExtras();
		statusPrefs = this.getSharedPreferences("status", MODE_PRIVATE);
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Volume keys then act on the music stream, which onKeyUp adjusts directly.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		final AccessibilityManager mAccessibilityManager = (AccessibilityManager) this.getSystemService(ACCESSIBILITY_SERVICE);
		accessibilityEnabled = mAccessibilityManager.isEnabled();
		// Any change to the accessibility state, whether on or off, closes the book.
		accessibilityListener = new AccessibilityManager.AccessibilityStateChangeListener() {
			@Override
			public void onAccessibilityStateChanged(boolean enabled) {
				closeBook();
			}
		};
		mAccessibilityManager.addAccessibilityStateChangeListener(accessibilityListener);
		// Must follow the read of accessibilityEnabled, because setupTouchView only builds the
		// touch controls when it is true.
		setupTouchView();
	}

	public final void handleVolumeKeyDown(KeyEvent keyevent) {
		if (keyevent.getAction() == KeyEvent.ACTION_DOWN) {
			// startTracking on the down event is what lets the framework call onKeyLongPress. A
			// repeat count of 0 marks a fresh press, which clears longPressing.
			keyevent.startTracking();
			int repeatCount = keyevent.getRepeatCount();
			if (repeatCount == 0)
		        	longPressing = false;
		}
	}

	public final boolean isTtsSupported()
	{
		// Requires API 26 or higher and an existing platform engine.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && NtlApplication.textToSpeech != null;
	}

	/**
	 * A null stored config always counts as changed. selectedVoice must be non-null when a config exists.
	 */
	public final boolean isVoiceChanged(TtsConfig ttsConfig, String selectedVoice) {
		if (ttsConfig != null) {
			if (!selectedVoice.equals(ttsConfig.getSelectedVoice())) {
				return true;
			}
		} else {
			return true;
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keycode, @NonNull KeyEvent event) {
		// Volume down events are tracked here but do not change the volume, which onKeyUp does.
		// Every key down returns true, so none reaches the superclass.
		if (keycode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			handleVolumeKeyDown(event);
			return true;
		}
		else if (keycode == KeyEvent.KEYCODE_VOLUME_UP) {
			handleVolumeKeyDown(event);
			return true;
		}
		return true;
	}

	@Override
	public boolean onKeyLongPress(int keycode, KeyEvent event)
	{
		if (keycode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			// A long press sets this flag so that onKeyUp skips its single volume step.
			longPressing = true;
		}
		else if (keycode == KeyEvent.KEYCODE_VOLUME_UP) {
		        longPressing = true;
		}
		return super.onKeyLongPress(keycode, event);
	}

	@Override
	public boolean onKeyUp(int keycode, @NonNull final KeyEvent event) {
		if (keycode == KeyEvent.KEYCODE_HEADSETHOOK) {
			// Headset button: one press toggles playback, two read the next part, three the previous one
			int repeatCount = event.getRepeatCount();
			final long currentTime = System.currentTimeMillis();
			lastKeyUpTime = currentTime;
			// Example: presses at 0, 300 and 600 ms. The first press sets pressCount to 1 and
			// schedules the dispatch for 801 ms. The next two presses fall within 800 ms of
			// lastPressTime and raise the count to 3, so readPreviousTts runs. A press at 900 ms
			// would start a new sequence.
			if (lastPressTime != 0 && (currentTime - lastPressTime) < doubleTapTimeout) {
				pressCount++;
			        // Capped at 3, so four or more quick presses still mean "previous".
			        if (pressCount > 3)
					pressCount = 3;
			}
			else {
				pressCount = 1;
				lastPressTime = currentTime;
				// Key events arrive on the main thread, so this Handler posts back to it.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (pressCount == 1) {
							toggleTtsPlayPause();
						}
						else if (pressCount == 2) {
							readNextTts();
						}
						else if (pressCount == 3) {
							readPreviousTts();
						}
						// Reset after dispatch. By then any new press falls outside the window and
						// starts over at 1.
						pressCount = 0;
					}
				}, pressDelayMillis);
			}
		}
		else if (keycode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			// A long press skips the step. Otherwise each release moves the music volume one step
			// and shows the system volume UI.
			if (!longPressing) {
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			}
		}
		else if (keycode == KeyEvent.KEYCODE_VOLUME_UP) {
			if (!longPressing) {
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			}
		}
		else if (keycode == KeyEvent.KEYCODE_BACK) {
			// Closes the book and then still passes the event to super.onKeyUp.
			closeBook();
		}
		return super.onKeyUp(keycode, event);
	}

	public final void stopCReader()
	{
		// Stops the platform speech through the application first, then stops cReader when it
		// exists.
		NtlApplication.getInstance().stopSpeaking();
		if (NtlApplication.cReader != null)
			NtlApplication.cReader.stop();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Progress is saved before the listener is removed and before super.onDestroy.
		saveReadingProgress();
		((AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE)).removeAccessibilityStateChangeListener(accessibilityListener);
		super.onDestroy();
	}

	/**
	 * Inserts a new last-place row when no active one exists for this asset and user, and updates
	 * it otherwise. Nothing is written when there is no progress or its spine id is empty.
	 */
	public final void saveReadingProgress()
	{
		FrontLastReadingProgress progress = getLastReadingProgress();
		if (progress != null)
		{
			boolean hasValue = false;
			LastPlaceDao lastPlaceDao = new LastPlaceDao();
			if (lastPlaceDao.findLatestActive(asset.getId(), "ebook", null, Session.getInstance().getUserId()) != null)
			{
				hasValue = true;
			}
			String userId = DigestUtils.md5Hex(Session.getInstance().getUserId().getBytes());
			if ((progress != null) && (!TextUtils.isEmpty(progress.getSpineId()))) {
				MediaItem mediaItem = new MediaItem(asset.getId(), progress.getSpineId(), null, "ebook", progress.getPosition(), 0, userId);
				if (!hasValue)
					lastPlaceDao.insert(mediaItem);
				else
					lastPlaceDao.update(mediaItem);
			}
		}
		return;
	}

	@SuppressLint({"ClickableViewAccessibility"})
	public final void setupTouchView()
	{
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int touchViewHeight = displaymetrics.heightPixels / 10;
		// Touch controls are only set up when accessibility was on at creation time.
		if (accessibilityEnabled)
		{
			((RelativeLayout) findViewById(R.id.visiPlayLayout)).setVisibility(View.VISIBLE);
			touchView = (EpubCustomTouchView) findViewById(R.id.epubCustomTouchView);
			touchView.setFocusable(true);
			touchView.requestFocus();
			// Forward reads the next part, pause toggles playback and rewind reads the previous
			// part, the same three actions as the headset button.
			touchView.setup(new TtsControls() {
				@Override
				public void forwardTTS()
				{ 
					readNextTts();
				} 
				@Override
				public void pauseTTS()
				{ 
					toggleTtsPlayPause();
				} 
				@Override
				public void rewindTTS()
				{ 
					readPreviousTts();
				} 
			}, 0);
		}
	}

	@Override
	public void readTTS(String json) {
		// With neither engine available, the JSON is ignored.
		if (NtlApplication.textToSpeech == null && NtlApplication.cReader == null) {
			return;
		}
		Gson gson = new Gson();
		try {
			// When parsing throws, ttsTextToSpeech keeps its earlier value, and that value is
			// spoken again.
			ttsTextToSpeech = gson.fromJson(json, TtsTextToSpeechObj.class);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		if (ttsTextToSpeech != null) {
			TtsConfig ttsConfig = loadSavedTtsConfig();
			TtsConfig newTtsConfig = new TtsConfig();
			newTtsConfig.setSelectedVoice(ttsTextToSpeech.getVoice());
			newTtsConfig.setPitch(ttsTextToSpeech.getCurPitch());
			newTtsConfig.setRate(ttsTextToSpeech.getCurRate());
			// The new config takes its voice, pitch and rate from the page, and copies the voice
			// list, highlight settings and auto-detect from the stored config when one exists.
			if (ttsConfig != null) {
				newTtsConfig.setVoices(ttsConfig.getVoices());
				newTtsConfig.setHighlightType(ttsConfig.getHighlightType());
				newTtsConfig.setHighlightColor(ttsConfig.getHighlightColor());
				newTtsConfig.setAutoDetect(ttsConfig.isAutoDetect());
			}
			NtlApplication.instance.saveSpeechSetting(asset.getSerialId(), sourceId, "ebook", newTtsConfig, false, true);
			HashMap<String, String> textToSpeechParams = new HashMap<>();
			// Post-increment gives ids such as TTS_UNIQUE_ID0, then TTS_UNIQUE_ID1.
			textToSpeechParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceIdPrefix + utteranceCounter++);
			// The platform engine is used only when it is supported and the page asked for the
			// voice named by this literal. Every other case goes to cReader.
			if (!isTtsSupported() || !"系統預設語音".equals(ttsTextToSpeech.getVoice())) {
				// Reset because cReader's progress callbacks count from the start of this new
				// text.
				speakOffset = 0;
				if (NtlApplication.cReader != null)
				{
					NtlApplication.cReader.clearItems();
					NtlApplication.cReader.addTTSAudioItem(ttsTextToSpeech.getText());
					NtlApplication.cReader.play(cReaderListener);
				}
			}
			else
			{
				// QUEUE_FLUSH drops any utterance still queued before this one is spoken.
				NtlApplication.textToSpeech.speak(ttsTextToSpeech.getText(), TextToSpeech.QUEUE_FLUSH, textToSpeechParams);
			}
		}
		return;
	}

	@Override
	public void stopTTS(String json) {
		// The json argument is not read. cReader is paused here, while closeBook stops it.
		NtlApplication.getInstance().stopSpeaking();
		if (NtlApplication.cReader != null)
			NtlApplication.cReader.pause();
		return;
	}

	@Override
	public void onServerReady() {
		LastPlaceDao lastPlaceDao = new LastPlaceDao();
		MediaItem mediaItem = lastPlaceDao.findLatestActive(asset.getId(), "ebook", null, Session.getInstance().getUserId());
		if (mediaItem != null) {
			// Restores the position from the path and rating of the stored last-place item.
			initLastReadingProgress(mediaItem.getPath(), mediaItem.getRating());
		}
		BookmarkDao bookmarkDao = new BookmarkDao();
		List<Bookmark> bookmarks = bookmarkDao.findActiveBySerialId(asset.getSerialId());
		if (bookmarks != null && bookmarks.size() > 0) {
			ArrayList<HashMap<String, Object>> arrayList = new ArrayList<>();
			for (Bookmark bookmark : bookmarks) {
				// The map keys are the names onBookmarkReceived reads back from the page's
				// bookmark objects.
				HashMap<String, Object> hashMap = new HashMap<>();
				hashMap.put("spineId", bookmark.getSpineId());
				hashMap.put("spineIndex", bookmark.getSpineIndex());
				hashMap.put("position", bookmark.getRationOfNode());
				hashMap.put("text", bookmark.getLabelName());
				hashMap.put("createTime", bookmark.getSyncCreateTime());
				arrayList.add(hashMap);
			}
			setBookmarks(arrayList);
		}
	}

	public ICReaderListener cReaderListener = new ICReaderListener() {

		@Override
		public void onCReaderPlayText(final String s) {
			if (getTtsForPlay(OldNtlFrontEpubActivity.this) != null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						int textLength = s.length();
						// Measures from speakOffset to the end of the first match of s in the
						// remaining text, so characters the engine skipped are included. Example:
						// text "A.  B." with offset 2 and s "B." gives indexOf 2, a span of (2,4)
						// and a new offset of 6. If there is no match, indexOf gives -1 and the
						// span is one shorter than s.
						if (getTtsForText(OldNtlFrontEpubActivity.this).getText().length() >= speakOffset){
							String ttsText = OldNtlFrontEpubActivity.this.ttsTextToSpeech.getText();
							String t = ttsText.substring(speakOffset);
							int sIndex = t.indexOf(s);
							textLength = sIndex + s.length();
						}
						webView.evaluateJavascript("window.__RalreLix__.reader.speakProgress(" + speakOffset + "," + textLength + ")", new ValueCallback<String>() {
							@Override
							public void onReceiveValue(String s)
							{
							}
						});
						advanceSpeakOffset(OldNtlFrontEpubActivity.this, textLength);
					}
				});
			}
		}

		@Override
		public void onCReaderSynthesizeData(byte[] synthBuf, int errCode) {}

		@Override
		public void onCReaderStatusChanged(int status) {
			// Only status code 3 is acted on, and it tells the page that speaking has finished.
			if (status == 3) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getStatusWebView(OldNtlFrontEpubActivity.this).evaluateJavascript("window.__RalreLix__.reader.speakFinish()", new ValueCallback<String>() {
							@Override
							public void onReceiveValue(String s) {
							}
						});
					}
				});
			}
		}

	};

	@Override
	public void prepareReaderState() {
		// The listener is registered only when the platform engine is usable.
		if (isTtsSupported())
		{
			NtlApplication.getInstance().setSpeechListener(new NtlApplication.SpeechListener() {

				@Override
				public void onDone(String utteranceId)
				{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							getFinishWebView(OldNtlFrontEpubActivity.this).evaluateJavascript("window.__RalreLix__.reader.speakFinish()", new ValueCallback<String>() {
								@Override
								public void onReceiveValue(String s) {
								}
							});
						}
					});
				}

				@Override
				public void onRangeStart(String utteranceId, final int start, int end, int frame) {
					// Converts the engine's start and end into start and length. For example,
					// start 10 and end 14 give speakProgress(10,4), counted within the utterance
					// text.
					final int textLength = end - start;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							getProgressWebView(OldNtlFrontEpubActivity.this).evaluateJavascript("window.__RalreLix__.reader.speakProgress(" + start + "," + textLength + ")", new ValueCallback<String>() {
								@Override
								public void onReceiveValue(String s) {
								}
							});
						}
					});
				}

				@Override
				public void onStop(String utteranceId, boolean interrupted) {
				}
			});
		}
	}

}
