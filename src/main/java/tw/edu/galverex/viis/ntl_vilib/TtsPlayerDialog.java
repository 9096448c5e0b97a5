/*
 * Runs a full-window player that reads a book aloud sentence by sentence, with touch, hardware-key
 * and bookmark controls. The constructor loads the forward step, builds a PlayerController through
 * initPlayer, lays out either big-button or small-button controls, and schedules a once-per-second
 * progress loop. initPlayer picks VoiceTtsPlayer or CReaderTtsPlayer; either one reads chapter
 * text through readSentenceFile and reports pause changes to updatePlayIcon. Volume keys change
 * volume on a short press and chapter on a long press, tracked through longPressing, while
 * headset-hook taps are counted into play/pause, fast-forward or rewind. The voice-setting dialog
 * can replace the player, and stopPlayback halts both the player and the progress loop.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.ralrelix.frontepub.TtsConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import app.download.FileRecord;
import app.download.Session;
import app.download.TransferDetail;
import app.download.TransferItem;
import app.library.LabelStore;
import app.welderia.TextSplitter;
import app.tts.dialog.EDotVoiceSettingDialog;

import ebook.player.CReaderTtsPlayer;
import ebook.player.PlayerController;
import ebook.player.VoiceTtsPlayer;

import sync.SyncManager;

import module.TTSCustomTouchView;

public class TtsPlayerDialog extends Dialog {

    /**
     * One entry per chapter, indexed by chapter index. readSentenceFile opens the entry's saved
     * file, addBookmark takes its mime type and URL, and the list's size is the chapter count
     * given to the player.
     */
    public final List<TransferItem> sentences;
    public TextView closeButton;
    public Handler handler;
    public final String bookId;
    public final String storageDir;
    public String sourceKey;
    public ImageView bookmarkButton;
    public ImageView voiceSettingButton;
    public ImageView playButton;
    public SeekBar positionSeekBar;
    public TextView positionText;
    public Context context;
    public EDotChapterListPage chapterListPage;
    public PlayerController player;
    public int startPosition;
    public int forwardSentences;
    public AudioManager audioManager;
    public int chapterIndex;

    // 朗讀語音設定
    public TtsConfig ttsConfig;

    // 手指存取行為
    public int readLayoutType;
    /**
     * Read once in the constructor from the system AccessibilityManager, so later changes to
     * accessibility state are not reflected.
     */
    public final boolean accessibilityEnabled;
    public final TTSCustomTouchView touchView;
    public LinearLayout smallButtonZone;
    public ImageView fingerImage;
    public TextView clickFeatureText;
    public TextView clickActionText;
    public LinearLayout backgroundFingerSlide;

    public boolean dialogActive;
    public boolean longPressing;
    /**
     * A headset-hook tap joins the current series when it comes less than this many milliseconds
     * after that series' first tap.
     */
    public long doubleTapTimeout = 500L;
    public long lastKeyTime = 0L;
    public long keyDownTime = 0L;
    public long keyUpTime = 0L;
    public long lastKeyUpTime = 0L;
    /**
     * Wait in milliseconds after the first headset-hook tap before the counted series is acted on.
     * It is just longer than doubleTapTimeout, so a tap that joins the series normally arrives
     * before the action runs.
     */
    public long longPressDelay = 501L;
    /**
     * Number of taps in the current series. It is held between 1 and 3 while a series is open and
     * reset to 0 when the series' delayed action runs.
     */
    public int tapCount = 0;

    public TtsPlayerDialog(Context context, int chapterIndex, int startPosition, List<TransferItem> sentences,
                           String storageDir, String epubId, String sourceKey) {
        super(context, android.R.style.Theme);
        // The feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The context is cast to Activity here and in initPlayer, so it must be an Activity or
        // construction fails with ClassCastException.
        setOwnerActivity((Activity)context);

        this.context = context;
        this.chapterIndex = chapterIndex;
        this.startPosition = startPosition;
        this.sentences = sentences;
        this.storageDir = storageDir;
        this.bookId = epubId;
        this.sourceKey = sourceKey;
        setContentView(R.layout.tts_player_dialog);
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        accessibilityEnabled = manager.isEnabled();
        touchView = findViewById(R.id.ttsCustomView);

        // forwardSentences must be read before initPlayer, which passes it as the player's step.
        // The argument is false because no player exists yet to receive it.
        loadForwardCount(false);

        // 一秒後讓朗讀觸控區取得焦點
        Runnable announceTask = new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread one second after construction.
                touchView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        };
        new Handler().postDelayed(announceTask, 1000L);
        // playButton is found before initPlayer so that pause-state callbacks from the new player
        // can update its icon.
        playButton = findViewById(R.id.btn_play);
        initPlayer();

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // While the dialog has focus, hardware volume keys target the music stream, the same
        // stream onKeyUp adjusts on a short press.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // setupLayout runs after playButton is found because setupSmallButtons attaches a listener
        // to it.
        setupLayout();

        closeButton = findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                TtsPlayerDialog.this.dismiss();
            }
        });
        bookmarkButton = findViewById(R.id.btn_bookmark);
        bookmarkButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Bookmarking is only offered when the host is an EDotChapterListPage, which
                // setupLayout records in chapterListPage.
                if (chapterListPage != null)
                    addBookmark();
            }
        });
        positionSeekBar = findViewById(R.id.positionSeekBar);
        positionText = findViewById(R.id.txt_position);

        voiceSettingButton = findViewById(R.id.voice_setting);
        voiceSettingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                final EDotVoiceSettingDialog dialog = new EDotVoiceSettingDialog(context, TtsPlayerDialog.this, chapterIndex, startPosition);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // The player is rebuilt only when the voice dialog reports a voice change.
                        // The old controller is given a null player and dropped, and initPlayer
                        // reloads the saved settings and restarts from the constructor's
                        // chapterIndex and startPosition, which nothing here updates.
                        if (dialog.isReturnedFromVoice()) {
                            player.setPlayer(null);
                            player = null;
                            initPlayer();
                        }
                    }
                });
                dialog.show();
            }
        });

        handler = new Handler();
        // startProgressUpdates reuses this handler for its repeating tick.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startProgressUpdates();
            }
        }, 1000L);
    }

    /**
     * Also cancels the once-per-second progress loop, or its delayed start. handler stays null
     * until that start has been scheduled.
     */
    public void stopPlayback() {
        player.stopPlayer();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    public String getBookId() {
        return this.bookId;
    }

    public String getSourceKey() {
        return sourceKey;
    }

    /**
     * Chapter and item come from the live player, so they follow playback rather than the
     * constructor's chapterIndex and startPosition.
     */
    public int getCurrentChapter() {
        return player.getChapterIndex();
    }

    public int getItemIndex() {
        return player.getItemIndex();
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) { // Volume Down
            // Android calls onKeyLongPress only for keys whose down event was tracked in
            // handleVolumeKey. The flag then makes the matching key-up change chapter instead of
            // volume.
            longPressing = true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) { // Volume Up
            longPressing = true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) { // Volume Down
            handleVolumeKey(event);
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) { // Volume Up
            handleVolumeKey(event);
        }
        // Every key down is reported as handled, so none reaches default handling. Volume is
        // adjusted on key up instead, and back dismisses there.
        return true;
    }

    public final void handleVolumeKey(KeyEvent event) {
        // The flag is cleared only on the first down of a press, not on its auto-repeats, so a
        // held key keeps longPressing set until release.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // startTracking is what makes the framework deliver onKeyLongPress for this key.
            event.startTracking();
            if (event.getRepeatCount() == 0) {
                longPressing = false;
            }
        }
    }

    public void addBookmark() {
        int curChapterIdx = player.getChapterIndex();
        int curItemIdx = player.getItemIndex();
        String curSentence = player.getPlaylist().get(curItemIdx);
        player.toggleAfterDelay(2000);
        // 實際新增Labels到資料庫
        TransferItem item = sentences.get(curChapterIdx);
        LabelStore store = new LabelStore();
        // The label keeps the book id in errorMessage, the sentence text in taskId, the chapter
        // index in retryCount and the item index in totalBytes. It also keeps the fixed type
        // "edot" in mediaType, the chapter's mime type in label and the user id in note.
        TransferDetail detail = new TransferDetail();
        detail.errorMessage = bookId;
        detail.taskId = curSentence;
        detail.retryCount = curChapterIdx;
        detail.totalBytes = curItemIdx;
        detail.mediaType = "edot";
        detail.label = item.getMimeType();
        String owner = Session.getInstance().getUserId();
        detail.note = owner;
        detail.prepare();

        // A matching label that already exists for this owner is updated rather than duplicated,
        // and a sync follows either way.
        if(!store.exists(detail, owner)) {
            store.insert(detail, owner);
            SyncManager.getInstance().sync();
        } else {
            store.update(detail, owner);
            SyncManager.getInstance().sync();
        }
        // The toast names the chapter by its entry's URL and shows the raw item index; for
        // example, item 7 gives 第7句.
        String message = "新增標籤於'" + item.getUrl() + "'-第" + curItemIdx + "句";
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) { // Headphone Hook
            // 單擊播放/暫停，連按兩下快轉，連按三下倒轉
            long currentTime = System.currentTimeMillis();
            lastKeyUpTime = currentTime;
            // Example: taps at t, t+300 and t+450 give tapCount 3, so rewind runs at t+501, and a
            // fourth tap is capped at 3. A lone tap at t toggles pause at t+501. A tap 500 ms or
            // more after the series start opens a new series. Because lastKeyTime is never
            // cleared, the zero check matters only for the first tap after construction.
            if (lastKeyTime != 0L && currentTime - lastKeyTime < doubleTapTimeout) {
                tapCount++;
                if (tapCount > 3) {
                    tapCount = 3;
                }
            } else {
                lastKeyTime = currentTime;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (tapCount == 1) {
                            player.togglePause(true);
                        } else if (tapCount == 2) {
                            player.fastForwardPlayer();
                        } else if (tapCount == 3) {
                            player.rewind();
                        }
                        tapCount = 0;
                    }
                }, longPressDelay);
                tapCount = 1;
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) { // Volume Down
            // longPressing was set by onKeyLongPress during this press and cleared at its first
            // down, so only a held key changes chapter.
            if (longPressing) {
                player.previousChapter();
            } else {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) { // Volume Up
            if (longPressing) {
                player.nextChapter(true);
            } else {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss();
        }
        return super.onKeyUp(keyCode, event);
    }

    public final List<String> readSentenceFile(int chapterIndex) {
        TransferItem item = sentences.get(chapterIndex);
        String path = item.getSavePath();

        // Storage types are compared by their value field. STANDARD keeps only the file name of
        // the save path and looks it up in storageDir; for example, "x/y/ch1.txt" becomes
        // storageDir/ch1.txt.
        if (item.getStorageType().value == FileRecord.StorageType.STANDARD.value) {
            String filename = path.substring(path.lastIndexOf("/") + 1);
            File file = new File(storageDir, filename);
            if (file.exists()) {
                return TextSplitter.readFileAsSentences(file);
            }
        } else if (item.getStorageType().value == FileRecord.StorageType.EXTERNAL_COPY.value) {
            // EXTERNAL_COPY uses the save path as an absolute file path.
            File file = new File(path);
            if (file.exists()) {
                return TextSplitter.readFileAsSentences(file);
            }
        } else if (item.getStorageType().value == FileRecord.StorageType.EXTERNAL_TEMP.value) {
            try {
                // EXTERNAL_TEMP treats the save path as a URI opened through the ContentResolver.
                return TextSplitter.readStreamAsSentences(context.getContentResolver().openInputStream(Uri.parse(path)));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Null is returned for a missing file, a failed open or any other storage type, and the
        // player receives it from loadChapter.
        return null;
    }

    public final void setupLayout() {
        // Only an EDotChapterListPage host gets either layout. For any other host,
        // chapterListPage, smallButtonZone and the small-button listeners all stay unset.
        if (context instanceof EDotChapterListPage) {
            chapterListPage = (EDotChapterListPage) context;
            final SharedPreferences settings = context.getSharedPreferences("status", Context.MODE_PRIVATE);
            // readLayoutType comes from the "status" preferences and defaults to 0. Only a value
            // equal to the item_big_button resource integer selects big-button mode.
            readLayoutType = settings.getInt("readLayoutType", 0);
            smallButtonZone = findViewById(R.id.small_button_zone);
            if (readLayoutType == context.getResources().getInteger(R.integer.item_big_button)) {
                // Big-button mode tells the touch view it came from big-button mode, hides the
                // small controls and the slide hint, and shows a one-finger tap hint.
                touchView.setFromBigButton(true);
                smallButtonZone.setVisibility(View.GONE);
                fingerImage = findViewById(R.id.image_finger_click);
                fingerImage.setImageResource(R.drawable.one_finger_click);
                clickFeatureText = findViewById(R.id.txt_click_feature);
                clickFeatureText.setText("輕觸畫面即可顯示控制按鈕");
                clickActionText = findViewById(R.id.txt_click_action);
                clickActionText.setVisibility(View.GONE);
                backgroundFingerSlide = findViewById(R.id.background_finger_slide);
                backgroundFingerSlide.setVisibility(View.GONE);
            } else {
                setupSmallButtons();
            }
        }
    }

    public final void setupSmallButtons() {
        smallButtonZone.setVisibility(View.VISIBLE);
        // Each small button forwards to the player field as read at click time, so the buttons
        // keep working after initPlayer replaces the controller.
        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                player.togglePause(true);
            }
        });
        ImageView fastForwardButton = findViewById(R.id.btn_fast_forward);
        fastForwardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                player.fastForwardPlayer();
            }
        });
        ImageView fastRewindButton = findViewById(R.id.btn_fast_rewind);
        fastRewindButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                player.rewind();
            }
        });
        ImageView nextButton = findViewById(R.id.btn_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                player.nextChapter(true);
            }
        });
        ImageView previousButton = findViewById(R.id.btn_previous);
        previousButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                player.previousChapter();
            }
        });
    }

    /**
     * Settings are stored under the fixed media type "edot". When nothing is saved, the app's
     * default voice and pitch are used at rate 1.0. The result is always saved back, so later
     * lookups find it.
     */
    public final void loadTtsConfig() {
        String mediaType = "edot";

        ttsConfig = NtlApplication.getInstance().getSpeechConfig(bookId, sourceKey, mediaType);
        if (ttsConfig == null) {
            String preferVoice = NtlApplication.instance.getVoiceLabel();
            float softPitch = NtlApplication.instance.getPitch();

            float softRate = 1.0F;
            ttsConfig = new TtsConfig();
            ttsConfig.setSelectedVoice(preferVoice);
            ttsConfig.setPitch(softPitch);
            ttsConfig.setRate(softRate);
        }
        NtlApplication.instance.saveSpeechSetting(bookId, sourceKey, mediaType, ttsConfig, true, true);
    }

    public void initPlayer() {
        // The config must be loaded first because its selected voice decides which engine is
        // built.
        loadTtsConfig();

        String selectValue = ttsConfig.getSelectedVoice();
        boolean selectSystemVoice = NtlApplication.SYSTEM_VOICE.equals(selectValue);
        player = new PlayerController();
        // The system TextToSpeech voice is used only on API 26 or later, when the application's
        // TextToSpeech instance exists and the saved voice equals SYSTEM_VOICE. Every other case
        // falls back to CReaderTtsPlayer.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O && NtlApplication.textToSpeech != null && selectSystemVoice) {
            player.setPlayer(new VoiceTtsPlayer((Activity) context, touchView) {
                @Override
                public List<String> loadChapter(int chapterIdx) {
                    return readSentenceFile(chapterIdx);
                }
                @Override
                public void updatePauseState(boolean paused) {
                    updatePlayIcon(paused);
                }
            });
        } else {
            player.setPlayer(new CReaderTtsPlayer((Activity) context, touchView) {
                @Override
                public List<String> loadChapter(int chapterIdx) {
                    return readSentenceFile(chapterIdx);
                }
                @Override
                public void updatePauseState(boolean paused) {
                    updatePlayIcon(paused);
                }
            });
        }

        // Position, step and chapter count are all set before playChapter is asked to play
        // chapterIndex.
        player.setItemIndex(startPosition);
        player.setStep(forwardSentences);
        player.setChapterCount(sentences.size());
        player.setEngine("edot");
        player.playChapter(chapterIndex);
    }

    public void updatePlayIcon(boolean paused) {
        // A paused player shows the play icon and a playing one shows the pause icon.
        if (paused) {
            if (playButton != null) {
                playButton.setImageResource(R.drawable.ic_listen_play);
            }
        } else {
            if (playButton != null) {
                playButton.setImageResource(R.drawable.ic_listen_pause);
            }
        }
    }

    public final void startProgressUpdates() {
        // The seek bar range and the percentage both use totalItems, the sentences of the chapter
        // being read, taken on each tick. Example: item 5 of 20 shows "25%", and item 1 of 20
        // shows "05%".

        // The same Runnable reposts itself every second through handler until stopPlayback clears
        // it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                int totalItems = player.getPlaylist().size();
                positionSeekBar.setMax(totalItems);
                int currentItem = player.getItemIndex();
                positionSeekBar.setProgress(currentItem);

                double percentage = (double) currentItem / totalItems * 100;
                String formattedChapter = String.format("%02d", (int) percentage);
                positionText.setText(formattedChapter + "%");

                handler.postDelayed(this, 1000);
            }
        });

        positionSeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user move the player. The tick loop's setProgress
                        // calls arrive with fromUser false and are ignored, so they don't feed
                        // back into playback.
                        if (fromUser && player != null) {
                            player.togglePause(false);
                            player.setItemIndex(progress);
                            player.togglePause(false);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

        // 無障礙模式
            positionSeekBar.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override
                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
                public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
                    super.onInitializeAccessibilityEvent(host, event);
                    // When the seek bar gains accessibility focus, its label is announced one
                    // second later, and sendAccessibilityEvent below also shows it as a short
                    // toast.
                    if(host.getId()==positionSeekBar.getId() && event.getEventType()==AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                host.announceForAccessibility("閱讀進度");
                            }
                        }, 1000);
                    }
                }

                @Override
                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
                public void sendAccessibilityEvent(@NonNull View host, int eventType) {
                    if(host.getId()==positionSeekBar.getId() && eventType==AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                        Toast toast = Toast.makeText(chapterListPage, "閱讀進度", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                    super.sendAccessibilityEvent(host, eventType);
                }

                @Override
                public void sendAccessibilityEventUnchecked(View host, AccessibilityEvent event) {
                    super.sendAccessibilityEventUnchecked(host, event);
                    host.getId();
                    positionSeekBar.getId();
                }

            });

    }

    public void loadForwardCount(boolean applyToPlayer) {
        // The step is stored as a string under "sentenceOfForward" in the "status" preferences and
        // defaults to "3". A non-numeric value makes parseInt throw NumberFormatException.
        final SharedPreferences settings = context.getSharedPreferences(
                "status", Activity.MODE_PRIVATE);
        forwardSentences = Integer.parseInt(
                settings.getString("sentenceOfForward", "3"));

        // Pass true only once player exists, since the new step is pushed to it directly.
        if (applyToPlayer) {
            player.setStep(forwardSentences);
        }
    }
}
