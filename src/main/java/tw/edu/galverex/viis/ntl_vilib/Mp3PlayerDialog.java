/*
 * Shows a full-screen player dialog for one audio chapter and routes its buttons, hardware keys
 * and phone-state changes to the owning activity. The constructor loads or creates the speech
 * settings for the book and chapter. It then wires the views. A saved layout preference chooses a
 * one-touch layout or a row of small buttons that call the activity's playback methods. Headset
 * presses are counted within a short window and sent to the controller from setController as
 * single, double or triple clicks. notifyChapterChanged starts playback through the activity and a
 * once-a-second loop that keeps the seek bar and time text current.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.ralrelix.frontepub.TtsConfig;


import app.tts.dialog.Mp3VoiceSettingDialog;
import app.library.PlaybackPositionListener;
import app.library.PlayerControlListener;
import module.CustomTouchView;

public class Mp3PlayerDialog extends Dialog {
    public static final String TAG = "MP3PlayerDialog";
    public ImageView playButton;
    public TextView closeButton;
    public ImageView bookmarkButton;
    public SeekBar positionSeekBar;
    public TextView positionText;

    public AudioManager audioManager;

    public Context context;
    /**
     * Assigned only in setupLayoutType, and only when the context is an EDotChapterListPage;
     * otherwise it stays null.
     */
    public EDotChapterListPage chapterListPage;
    /**
     * Receives headset click counts and volume long presses; while it is null, onKeyUp ignores the
     * headset and volume keys entirely, and the back key sets it to null.
     */
    public PlaybackPositionListener controller;

    public ImageView voiceSettingButton;

    /**
     * Current chapter; setChapterIndex also moves touchView to it, and listeners that read the
     * field see the latest value at click time.
     */
    public int chapterIndex;
    public int subIndex;
    public String bookId;
    public String chapterId;
    public TtsConfig ttsConfig;
    public final CustomTouchView touchView;

    /**
     * Read from the "status" preference "readLayoutType" (default 0) and compared with the
     * item_big_button integer resource to pick the layout.
     */
    public int layoutType;

    /**
     * Headset presses in the current counting window, kept between 0 and 3; the delayed dispatch
     * resets it to 0.
     */
    public int clickCount = 0;
    /**
     * Maximum gap in milliseconds between the first press of a window and a later press for both
     * to count as one gesture.
     */
    public long doubleClickInterval = 500;

    /**
     * Time of the first press of the current window, not of the latest press, so every later press
     * is measured from the first; 0 means no press yet.
     */
    public long lastKeyTime = 0;
    public long lastKeyUpTime = 0;

    /**
     * Set by onKeyLongPress and cleared on the first down event of a new press; onKeyUp uses it to
     * choose between a volume step and a controller call.
     */
    public boolean isLongPress;
    public long keyPressTime = 0;
    /**
     * One millisecond longer than doubleClickInterval, so any press that can still join the window
     * arrives before the count is dispatched.
     */
    public long clickDelayMillis = 501;
    public long unusedTime = 0;

    // One Button
    public ImageView fingerClickImage;
    public TextView clickFeatureText;
    public TextView clickActionText;
    public LinearLayout fingerSlideLayout;

    // Normal Button
    public LinearLayout smallButtonZone;

    /**
     * The context is kept and later cast to Activity, EDotChapterListPage and
     * PlayerControlListener, so it must be all three for every path to work.
     */
    public Mp3PlayerDialog(Context context, int chapterIndex, int subIndex,
                           String bookId, String chapterId) {
        super(context, android.R.style.Theme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The context must be an Activity. Several members also cast it to EDotChapterListPage and
        // PlayerControlListener.
        this.setOwnerActivity((Activity) context);
        this.context = context;
        this.chapterIndex = chapterIndex;
        this.subIndex = subIndex;
        this.bookId = bookId;
        this.chapterId = chapterId;
        // Keeps the screen on while the dialog is shown; the dismiss listener below clears the
        // flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.mp3playerdialog);
        // Must follow the bookId and chapterId assignments, because it looks the settings up by
        // those two values.
        initTtsConfig();

        touchView = (CustomTouchView) findViewById(R.id.customView);
        // touchView receives the context and the starting chapter so its own gestures can reach
        // the page.
        touchView.setListener(context, chapterIndex);

        final Runnable r = new Runnable() {
            public void run() {
                touchView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        };

        // The focus event is sent to touchView one second after construction, on the main thread.
        new Handler().postDelayed(r, 1000L);

        this.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Lets the system volume keys adjust the music stream while this dialog has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Needs touchView already assigned, because the big-button path calls it; it also assigns
        // chapterListPage, which the bookmark listener relies on.
        setupLayoutType();

        closeButton = (TextView) findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        bookmarkButton = (ImageView) findViewById(R.id.btn_bookmark);
        bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (chapterListPage != null) {
                    // Mp3PlayerDialog.this selects the field, so the chapter current at click time
                    // is bookmarked rather than the constructor parameter.
                    chapterListPage.addBookmark(Mp3PlayerDialog.this.chapterIndex);
                }
            }
        });

        positionSeekBar = (SeekBar) findViewById(R.id.positionSeekBar);
        positionText = (TextView) findViewById(R.id.txt_position);

        voiceSettingButton = (ImageView) findViewById(R.id.voice_setting);
        voiceSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // chapterIndex here is the current field, while subIndex is the constructor
                // parameter captured when the listener was made.
                Mp3VoiceSettingDialog dialog = new Mp3VoiceSettingDialog(context, Mp3PlayerDialog.this, Mp3PlayerDialog.this.chapterIndex, subIndex);
                dialog.show();
            }
        });

        registerPhoneStateListener();
    }

    /**
     * Does nothing when the context is not an EDotChapterListPage; then layoutType stays 0 and no
     * playback buttons are wired.
     */
    public final void setupLayoutType() {
        if (context instanceof EDotChapterListPage) {
            chapterListPage = (EDotChapterListPage) context;
            SharedPreferences prefs = context.getSharedPreferences("status", Context.MODE_PRIVATE);
            layoutType = prefs.getInt("readLayoutType", 0);

            smallButtonZone = (LinearLayout) findViewById(R.id.small_button_zone);

            // Big-button layout: the small buttons are hidden, a hint tells the user to tap the
            // screen, and touchView is told to handle taps in this mode.
            if (layoutType == context.getResources().getInteger(R.integer.item_big_button)) {
                touchView.setFromBigButton(true);

                smallButtonZone.setVisibility(View.GONE);

                fingerClickImage = (ImageView) findViewById(R.id.image_finger_click);
                fingerClickImage.setImageResource(R.drawable.one_finger_click);

                clickFeatureText = (TextView) findViewById(R.id.txt_click_feature);
                clickFeatureText.setText("輕觸畫面即可顯示控制按鈕");

                clickActionText = (TextView) findViewById(R.id.txt_click_action);
                clickActionText.setVisibility(View.GONE);

                fingerSlideLayout = (LinearLayout) findViewById(R.id.background_finger_slide);
                fingerSlideLayout.setVisibility(View.GONE);

            } else {
                setupNormalButtons();
            }
        }
    }

    /**
     * Reached only from setupLayoutType after chapterListPage is set, so these listeners call it
     * directly. Inside them chapterIndex is the field, so next and previous start from the chapter
     * most recently set.
     */
    public final void setupNormalButtons() {
        smallButtonZone.setVisibility(View.VISIBLE);

        playButton = (ImageView) findViewById(R.id.btn_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 播放/暫停
                chapterListPage.togglePlay();
            }
        });

        ImageView fastForwardButton = (ImageView) findViewById(R.id.btn_fast_forward);
        fastForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 快轉
                chapterListPage.fastForward();
            }
        });

        ImageView fastRewindButton = (ImageView) findViewById(R.id.btn_fast_rewind);
        fastRewindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 倒轉
                chapterListPage.rewind();
            }
        });

        ImageView nextChapterButton = (ImageView) findViewById(R.id.btn_next);
        nextChapterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 下一章
                chapterListPage.playNextChapter(chapterIndex, true);
            }
        });

        ImageView previousChapterButton = (ImageView) findViewById(R.id.btn_previous);
        previousChapterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 上一章
                chapterListPage.playPreviousChapter(chapterIndex);
            }
        });
    }

    /**
     * Uses the stored "mp3" settings for this book and chapter, or a new config with rate and
     * pitch 1.0 when none is stored. In both cases it saves the result back through the
     * application.
     */
    public final void initTtsConfig() {
        ttsConfig = NtlApplication.getInstance().getSpeechConfig(bookId, chapterId, "mp3");
        if (ttsConfig == null) {
            ttsConfig = new TtsConfig();
            ttsConfig.setRate(1.0f);
            ttsConfig.setPitch(1.0f);
        }
        NtlApplication.instance.saveSpeechSetting(bookId, chapterId, "mp3",
                ttsConfig, false, false);
    }

    public void notifyChapterChanged() {
        // The context must implement PlayerControlListener, which starts the chapter. The progress
        // bar is rebuilt after every chapter change.
        PlayerControlListener contentListener = (PlayerControlListener) context;
        contentListener.playAudioChapter(chapterIndex, subIndex);

        setupProgressBar();
    }

    /**
     * Consumes every key-down by returning true, so the default handling never sees a key-down.
     * Volume keys are tracked so a long press can be detected.
     */
    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            handleKeyDown(event);
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            handleKeyDown(event);
        }
        return true;
    }

    /**
     * Android calls this only for tracked events, which handleKeyDown starts for the volume keys;
     * the flag is read when the key is released.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            isLongPress = true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            isLongPress = true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    public final void handleKeyDown(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Tracking is required for onKeyLongPress to be delivered; a repeat count of 0 marks a
            // fresh press, so a flag left from the previous press is cleared.
            event.startTracking();
            if (event.getRepeatCount() == 0) {
                isLongPress = false;
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
            if (controller != null) {
                long nowKeyUpTime = System.currentTimeMillis();
                lastKeyUpTime = nowKeyUpTime;
                long interval = nowKeyUpTime - lastKeyTime;

                // A press joins the open window only if an earlier press exists and the gap from
                // the first press is under 500 ms. Example: presses at 0 and 400 ms give a count
                // of 2, and the dispatch at 501 ms calls onDoubleClick.
                if (lastKeyTime != 0 && interval < doubleClickInterval) {
                    clickCount++;
                    // A fourth or later press inside the window still counts as a triple click.
                    if (clickCount > 3) {
                        clickCount = 3;
                    }
                } else {
                    // Opens a new window: this press becomes the reference time, and a dispatch is
                    // scheduled after clickDelayMillis to act on whatever count has built up by
                    // then.
                    lastKeyTime = nowKeyUpTime;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Dispatch by the number of presses counted within the interval
                            if (clickCount == 1) {
                                controller.onSingleClick(chapterIndex, subIndex);
                            } else if (clickCount == 2) {
                                controller.onDoubleClick();
                            } else if (clickCount == 3) {
                                controller.onTripleClick();
                            }
                            clickCount = 0;
                        }
                    }, clickDelayMillis);
                    // Safe to set after posting, because the posted runnable runs later on the
                    // same thread.
                    clickCount = 1;
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (controller != null) {
                // A held key goes to the controller instead of changing volume; a short press
                // steps the music volume and shows the system volume UI.
                if (isLongPress) {
                    controller.onVolumeDownLongPress(chapterIndex);
                } else {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                            AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (controller != null) {
                if (isLongPress) {
                    controller.onVolumeUpLongPress(chapterIndex, true);
                } else {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                            AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Dropping the controller stops key handling from reaching it before the dialog
            // closes.
            if (controller != null) {
                controller = null;
            }
            dismiss();
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * On an incoming ring, playback is paused by toggling it, but only if it is playing. When the
     * phone returns to idle, it is resumed one second later, but only if paused. Both branches
     * assume chapterListPage is set.
     */
    public final void registerPhoneStateListener() {
        NtlApplication.getInstance().setCallback(new NtlApplication.DoneCallback() {
            @Override
            public void onComplete(String result) {
                if (result.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    if (!chapterListPage.isPaused()) {
                        chapterListPage.togglePlay();
                    }
                } else if (result.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    // 暫停閱讀中進行報讀
                    if (chapterListPage.isPaused()) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                chapterListPage.togglePlay();
                            }
                        }, 1000);
                    }
                }
            }
        });
    }

    public String getBookId() {
        return bookId;
    }

    public String getChapterId() {
        return chapterId;
    }

    public int getChapterIndex() {
        return chapterIndex;
    }

    public void setController(PlaybackPositionListener controller) {
        this.controller = controller;
    }

    /**
     * Keeps touchView pointing at the same chapter as this dialog.
     */
    public void setChapterIndex(int chapterIndex) {
        this.chapterIndex = chapterIndex;

        touchView.setPlayPosition(chapterIndex);
    }

    /**
     * A new Handler is stored on the page, and a runnable started on the UI thread reposts itself
     * on that handler every second. The seek bar's range and position are in whole seconds.
     */
    public final void setupProgressBar() {
        chapterListPage.handler = new Handler();
        chapterListPage.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Read on every tick, so the maximum follows each chapter's length.
                final int duration = chapterListPage.getDuration() / 1000;
                positionSeekBar.setMax(duration);
                int pos = chapterListPage.getCurrentPosition() / 1000;
                positionSeekBar.setProgress(pos);
                int sec = pos % 60;
                int minute = pos / 60;
                int hour = minute / 60;
                minute %= 60;
                positionText.setText(String.format("%02d", hour) + ":" +
                        String.format("%02d", minute) + ":" + String.format("%02d", sec));
                // Posting through chapterListPage.handler keeps the loop on whichever handler the
                // page currently holds.
                chapterListPage.handler.postDelayed(this, 1000);
            }
        });
        positionSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The once-a-second setProgress also fires this callback with fromUser false, so
                // only real drags seek the player.
                if (fromUser) {
                    // Seek bar units are seconds; the player takes milliseconds.
                    chapterListPage.seekMediaPlayer(progress * 1000);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // When accessibility focus reaches the seek bar, a label is spoken after a one-second
        // delay. Sending that focus event also shows a short toast with the same label.
        positionSeekBar.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            public void onInitializeAccessibilityEvent(View host,
                                                       AccessibilityEvent evt) {
                super.onInitializeAccessibilityEvent(host, evt);
                if (host.getId() == positionSeekBar.getId()
                        && evt.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            host.announceForAccessibility("閱讀進度");
                        }
                    }, 1000);
                }
            }

            @Override
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            public void sendAccessibilityEvent(View host, int eventType) {
                if (host.getId() == positionSeekBar.getId() &&
                        eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                    Toast.makeText(chapterListPage, "閱讀進度", Toast.LENGTH_SHORT).show();
                }
                super.sendAccessibilityEvent(host, eventType);
            }

            @Override
            public void sendAccessibilityEventUnchecked(View host, AccessibilityEvent evt) {
                super.sendAccessibilityEventUnchecked(host, evt);
                host.getId();
                positionSeekBar.getId();
            }
        });
    }
}
