/*
 * Plays a book's downloaded chapter videos in a dialog and controls them from on-screen buttons,
 * touch gestures, headset clicks and volume keys. The constructor loads speech and seek settings
 * and wires the views, then calls playChapter. playChapter builds the chapter's file path from the
 * owning EDotChapterListPage, starts the VideoView once it is prepared and moves on to the next
 * chapter when a video completes. Fields such as chapterIndex, isPaused and savedPosition are read
 * by delayed Handler tasks, so they must be kept current whenever the chapter changes. A task that
 * reposts itself refreshes the seekbar and the time text every second until dispose clears it.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.ralrelix.frontepub.TtsConfig;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.download.Session;
import app.download.TransferDetail;
import app.download.TransferItem;
import app.tts.dialog.Mp4VoiceSettingDialog;
import module.CustomMP4TouchView;
import sync.SyncManager;

import app.library.LabelStore;
import app.library.PlayerControlCallback;
import app.welderia.FileUtils;

/**
 * MP4 影片播放對話框
 *
 * 提供影片播放與控制功能，包含：
 * - 播放/暫停/前進/後退
 * - 快速前進/倒轉
 * - 音量控制
 * - 進度條顯示
 * - 無障礙支援
 * - 語音輔助
 */
public class MP4PlayerDialog extends Dialog implements PlayerControlCallback {

    /** 日誌標籤 */
    public static final String TAG = "MP4PlayerDialog";

    // ==================== 核心成員變數 ====================

    /** 上下文 */
    public Context context;
    /** 影片播放器 */
    public VideoView videoView;
    /** 章節索引 */
    public int chapterIndex;
    /** 儲存的播放位置 */
    public int savedPosition;
    /** 影片路徑 */
    public String videoPath;
    /** 書籍 ID */
    public String bookId;
    /** 章節 ID */
    public String chapterId;
    /** 章節列表 */
    public List<TransferItem> chapters;
    /** 第一章標題 */
    public String firstChapterTitle;

    // ==================== 按鈕元件 ====================

    /** 關閉按鈕 */
    public TextView closeButton;
    /** 書籤按鈕 */
    public ImageView bookmarkButton;
    /** 進度條 */
    public SeekBar positionSeekBar;
    /** 位置文字 */
    public TextView positionText;
    /** 語音按鈕 */
    public ImageView voiceButton;
    /** 頂部列 */
    public RelativeLayout topBar;
    /** 分隔線 */
    public TextView divider;

    // ==================== 功能狀態 ====================

    /** 設定中的快轉秒數 */
    public int secOfForward;

    // ==================== TTS 設定 ====================

    /** TTS 設定 */
    public TtsConfig ttsConfig;

    // ==================== 偏好設定 ====================

    /** 偏好設定 */
    public SharedPreferences mPrefs;

    // ==================== UI 控制 ====================

    /** 播放/暫停按鈕 */
    public ImageView playButton;
    /** 快轉與倒轉秒數（設定值加 5） */
    public int fastForwardSeconds;
    /** 音訊管理器 */
    public AudioManager audioManager;
    /** 是否為無障礙模式 */
    public boolean isAccessibilityMode;
    /** 閱讀版面類型 */
    public int readLayoutType;
    /** 是否長按 */
    public boolean isLongPress;
    /** 章節列表頁面 */
    public EDotChapterListPage chapterListPage;
    /** 小按鈕區域 */
    public LinearLayout smallButtonZone;
    /** 自訂觸控視圖 */
    public final CustomMP4TouchView touchView;

    // ==================== 進度控制 ====================

    /** 進度更新 Handler */
    public Handler progressHandler;
    /** 是否已初始化進度 */
    public boolean isProgressInitialized;

    // ==================== 按鍵處理 ====================

    /** 雙擊間隔（毫秒） */
    public long doubleTapInterval = 500;
    /** 前一次按鍵時間 */
    public long previousKeyTime = 0;
    public long longPressStartTime = 0;
    public long longPressDuration = 0;
    /** 最後一次按鍵時間 */
    public long lastKeyPressTime = 0;
    /** 按鍵次數 */
    public int pressCount = 0;
    /** 按鍵延遲（毫秒） */
    public long pressDelay = doubleTapInterval + 1;

    /** 是否暫停 */
    public boolean isPaused = false;

    /**
     * 建構子
     *
     * @param context 上下文
     * @param chapterIndex 章節索引
     * @param savedPosition 儲存的播放位置
     * @param chapters 章節列表
     * @param videoPath 影片路徑
     * @param bookId 書籍 ID
     * @param chapterId 章節 ID
     */
    public MP4PlayerDialog(Context context, int chapterIndex, int savedPosition, List<TransferItem> chapters,
                           String videoPath, String bookId, String chapterId) {
        // The dialog uses the platform's base android.R.style.Theme. requestWindowFeature must run
        // before setContentView, which is called further down.
        super(context, android.R.style.Theme);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // This cast throws ClassCastException unless context is an Activity.
        setOwnerActivity((Activity) context);
        this.context = context;
        this.chapterIndex = chapterIndex;
        this.savedPosition = savedPosition;
        this.videoPath = videoPath;
        this.bookId = bookId;
        this.chapterId = chapterId;
        this.chapters = chapters;

        // firstChapterTitle stays null for a null or empty list. It is used as the listen-mode
        // title.
        if (chapters != null && chapters.size() != 0) {
            this.firstChapterTitle = chapters.get(0).getFileName();
        }

        // 保持螢幕亮起
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Every findViewById call below depends on this layout being set first.
        setContentView(R.layout.mp4playerdialog);

        // 初始化 TTS 設定
        initTtsConfig();
        // fastForwardSeconds must be set before any seek gesture or key press can arrive.
        loadSeekSetting();

        // 檢查無障礙模式
        isAccessibilityMode = ((AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE)).isEnabled();

        // 初始化觸控視圖
        touchView = findViewById(R.id.customView);
        // The touch view reports gestures back to this dialog through the callback methods below.
        // touchView is assigned here, before initLayout, because initLayout may call
        // setFromBigButton on it.
        touchView.setListener(this, chapterIndex);

        // 延遲發送無障礙事件
        Runnable task = new Runnable() {
            @Override
            public void run() {
                touchView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        };
        // After one second the touch view sends a focus event, so accessibility services receive
        // one once the dialog is on screen. The Handler is bound to the constructing thread's
        // looper.
        new Handler().postDelayed(task, 1000L);

        // 初始化影片播放器
        videoView = findViewById(R.id.videoView);
        // Volume changes are made by hand in onKeyUp on STREAM_MUSIC. setVolumeControlStream ties
        // the hardware keys to that same stream while the dialog is shown.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // 初始化版面
        initLayout();

        // 設定關閉按鈕
        closeButton = findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping first copies the current position into savedPosition before the dialog
                // closes.
                stopVideo();
                dismiss();
            }
        });

        // 設定書籤按鈕
        bookmarkButton = findViewById(R.id.btn_bookmark);
        bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // chapterListPage is set only when the context is an EDotChapterListPage, and
                // addBookmark reads its book id, media type and hold id. In any other context the
                // click does nothing.
                if (chapterListPage != null) {
                    addBookmark(MP4PlayerDialog.this.chapterIndex);
                }
            }
        });

        // 初始化進度條
        positionSeekBar = findViewById(R.id.positionSeekBar);
        positionText = findViewById(R.id.txt_position);

        // 設定語音按鈕
        voiceButton = findViewById(R.id.voice_setting);
        voiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chapter index is read from the field at click time. savedPosition here is
                // the constructor parameter, so the settings dialog receives the starting position
                // rather than the latest saved one.
                new Mp4VoiceSettingDialog(context, MP4PlayerDialog.this, MP4PlayerDialog.this.chapterIndex, savedPosition).show();
            }
        });

        // 初始化頂部列
        topBar = findViewById(R.id.top_bar);
        divider = findViewById(R.id.txt_divider);

        // 開始播放
        playChapter(chapterIndex, savedPosition);
    }

    /**
     * 釋放資源
     */
    public void dispose() {
        // Stopping saves the position. Removing every callback on progressHandler ends the
        // self-reposting progress task. Tasks posted on the other Handlers created in this class
        // are not on progressHandler and still run.
        stopVideo();
        if (progressHandler != null) {
            progressHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * 快進
     */
    public final void fastForward() {
        // Acts only while playing, since seekTo also requires playback. Example: with the default
        // setting fastForwardSeconds is 10, so from 42,000 ms the target is 52,000 ms.
        if (videoView != null && videoView.isPlaying()) {
            NtlApplication.speak("快轉中");
            int currentPosition = videoView.getCurrentPosition();
            seekTo(currentPosition + fastForwardSeconds * 1000);
        }
    }

    /**
     * 取得書籍 ID
     */
    public String getBookId() {
        return this.bookId;
    }

    /**
     * 取得章節 ID
     */
    public String getChapterId() {
        return this.chapterId;
    }

    /**
     * 取得目前播放位置
     */
    public final int getCurrentPosition() {
        // Returns milliseconds, or 0 before videoView is found. The progress task divides this by
        // 1000 to get seekbar units.
        return this.videoView != null ? this.videoView.getCurrentPosition() : 0;
    }

    /**
     * 取得影片總時長
     */
    public final int getDuration() {
        // Returns milliseconds. setupProgress divides this by 1000 to size the seekbar in whole
        // seconds.
        return this.videoView != null ? this.videoView.getDuration() : 0;
    }

    /**
     * 取得章節索引
     */
    public int getChapterIndex() {
        return this.chapterIndex;
    }

    /**
     * 取得儲存的播放位置
     */
    public int getSavedPosition() {
        return this.savedPosition;
    }

    /**
     * 初始化版面
     */
    public final void initLayout() {
        // The chapter list page is both the owner activity and the source of book data. For any
        // other context, chapterListPage and smallButtonZone stay null and no small buttons are
        // wired.
        if (this.context instanceof EDotChapterListPage) {
            this.chapterListPage = (EDotChapterListPage) this.context;
            SharedPreferences prefs = this.context.getSharedPreferences("status", Context.MODE_PRIVATE);
            readLayoutType = prefs.getInt("readLayoutType", 0);
            smallButtonZone = findViewById(R.id.small_button_zone);

            // The saved layout type is compared with the big-button resource value. In that mode
            // the touch view takes over and the small buttons are hidden; otherwise initControls
            // wires them.
            if (readLayoutType == context.getResources().getInteger(R.integer.item_big_button)) {
                touchView.setFromBigButton(true);
                smallButtonZone.setVisibility(View.GONE);
            } else {
                initControls();
            }
        }
    }

    /**
     * 初始化控制按鈕
     */
    public final void initControls() {
        // Called only from initLayout, after smallButtonZone is found. playButton is assigned only
        // here, which is why updatePlayIcon checks it for null.
        smallButtonZone.setVisibility(View.VISIBLE);

        // 設定播放按鈕
        playButton = findViewById(R.id.btn_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlay();
            }
        });

        // 設定快進按鈕
        ImageView fastForwardButton = findViewById(R.id.btn_fast_forward);
        fastForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fastForward();
            }
        });

        // 設定倒轉按鈕
        ImageView rewindButton = findViewById(R.id.btn_fast_rewind);
        rewindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fastRewind();
            }
        });

        // 設定下一章按鈕
        ImageView nextButton = findViewById(R.id.btn_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These listeners read the chapterIndex field when clicked, so they follow chapter
                // changes made by nextChapter and previousChapter.
                nextChapter(chapterIndex, true);
            }
        });

        // 設定上一章按鈕
        ImageView previousButton = findViewById(R.id.btn_previous);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previousChapter(chapterIndex);
            }
        });
    }

    /**
     * 初始化 TTS 設定
     */
    public final void initTtsConfig() {
        // Settings are keyed by book, chapter and the "MP4" type. When none exist, a default with
        // rate and pitch 1.0 is created. Either way the config is saved back, so the next lookup
        // finds one.
        this.ttsConfig = NtlApplication.getInstance().getSpeechConfig(this.bookId, this.chapterId, "MP4");

        if (this.ttsConfig == null) {
            this.ttsConfig = new TtsConfig();
            this.ttsConfig.setRate(1.0F);
            this.ttsConfig.setPitch(1.0F);
        }

        NtlApplication.instance.saveSpeechSetting(this.bookId, this.chapterId, "MP4", this.ttsConfig, false, false);
    }

    /**
     * 取得暫停狀態
     */
    public boolean isPaused() {
        return this.isPaused;
    }

    /**
     * 切換播放/暫停
     */
    public final void togglePlay() {
        // Pausing records the position and sets isPaused. isPaused also suppresses the delayed
        // restart that is queued after each seek. The spoken prompt depends on the page's
        // double-tap-resume setting.
        if (this.videoView != null) {
            if (this.videoView.isPlaying()) {
                if (this.chapterListPage.isDoubleTapResume()) {
                    NtlApplication.speak("暫停");
                } else {
                    NtlApplication.speak("暫停，雙指點兩下繼續撥放");
                }
                this.savedPosition = this.videoView.getCurrentPosition();
                this.videoView.pause();
                this.isPaused = true;
                updatePlayIcon(true);
            } else {
                // Resuming clears isPaused, so restarts after later seeks happen again.
                this.videoView.start();
                this.isPaused = false;
                updatePlayIcon(false);
            }
        }
    }

    /**
     * 播放指定章節
     */
    public void playChapter(final int position, final int startPosition) {
        // videoPath is set to the file of chapter position before it loads. position also tells on
        // completion whether this was the last chapter. startPosition is in milliseconds.
        if (!TextUtils.isEmpty(this.videoPath)) {
            // If a video is playing, this call only saves the position, marks the dialog paused
            // and stops playback. A new file loads only on a call made while nothing plays, which
            // nextChapter and previousChapter arrange by calling stopVideo first. The emptiness
            // check tests the current videoPath field, not the target chapter's file.
            try {
                if (this.videoView.isPlaying()) {
                    this.isPaused = true;
                    updatePlayIcon(true);
                    setSavedPosition(this.videoView.getCurrentPosition());
                    this.videoView.stopPlayback();
                } else {
                    this.isPaused = false;
                    updatePlayIcon(false);
                    // The path is the page's bookDir joined with the file name that FileUtils
                    // resolves for this chapter. position must be a valid index into chapters.
                    this.videoPath = this.chapterListPage.bookDir + "/" + FileUtils.resolveFileName(this.chapters.get(position));
                    this.videoView.setVideoPath(this.videoPath);
                    // A new MediaController is attached on every load.
                    MediaController mediaController = new MediaController(this.context);
                    this.videoView.setMediaController(mediaController);

                    // 影片準備完成監聽
                    this.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            // A startPosition of 0 skips the seek and plays from the start. Any
                            // other value seeks first; for example, 90000 resumes at 1:30.
                            if (startPosition != 0) {
                                videoView.seekTo(startPosition);
                            }
                            videoView.start();
                            // The rate is applied after start, so each prepared video takes the
                            // current speech rate as its playback speed.
                            applyRate(mediaPlayer);

                            // seekTo pauses before seeking. This listener restarts playback one
                            // second after every completed seek, including the initial seek to
                            // startPosition and seekbar drags, unless the user has paused.
                            mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                                @Override
                                public void onSeekComplete(MediaPlayer mediaPlayer) {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!isPaused) {
                                                videoView.start();
                                            }
                                        }
                                    }, 1000L);
                                }
                            });

                            // The seekbar maximum is refreshed from each prepared video's
                            // duration; the rest is set up only once.
                            setupProgress();
                        }
                    });

                    // 播放完成監聽
                    this.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            // Example: with five chapters, finishing index 4 ends the book and the
                            // dialog closes 2.5 seconds after the closing message. Finishing index
                            // 2 moves on to index 3.
                            if (position == chapters.size() - 1) {
                                NtlApplication.speak("本書已播放完畢，謝謝您的收聽！");
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        MP4PlayerDialog.this.dismiss();
                                    }
                                }, 2500L);
                            } else {
                                // Passing false marks this as an automatic advance rather than a
                                // button press.
                                nextChapter(position, false);
                            }
                        }
                    });

                    // 錯誤監聽
                    this.videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                            // Returning false leaves the error to VideoView's default handling.
                            return false;
                        }
                    });
                }
            } catch (Exception e) {
                // Any exception while loading, such as an index outside chapters, is printed and
                // not rethrown, so the dialog stays open.
                e.printStackTrace();
            }
        } else {
            // Reached when videoPath is null or empty.
            NtlApplication.speak("本章節尚未下載");
        }
    }

    /**
     * 快速倒轉
     */
    public final void fastRewind() {
        // Unlike fastForward, this announces even when paused, but seekTo still ignores the
        // request unless playback is running. Example: at 30,000 ms with a 10-second step, the
        // target is 20,000 ms.
        if (this.videoView != null) {
            NtlApplication.speak("倒轉中");
            int currentPosition = this.videoView.getCurrentPosition();
            seekTo(currentPosition - (this.fastForwardSeconds * 1000));
        }
    }

    /**
     * 跳轉到指定位置
     */
    public final void seekTo(int position) {
        // Only a playing video is moved; a paused one is left where it is. The restart after the
        // seek is left to the seek-complete listener set in playChapter.
        if (this.videoView != null && this.videoView.isPlaying()) {
            this.videoView.pause();
            this.videoView.seekTo(position);
        }
    }

    /**
     * 更新播放/暫停圖示
     */
    public final void updatePlayIcon(boolean paused) {
        // true shows the play icon and false shows the pause icon. In big-button mode nothing
        // changes, because playButton stays null there.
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

    /**
     * 套用播放速率
     */
    public final void applyRate(MediaPlayer mediaPlayer) {
        // Setting playback speed needs API 23, so older devices play at normal speed.
        // initTtsConfig reloads the config on every prepare, so a rate saved since the last load
        // is picked up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            initTtsConfig();
            float speed = ttsConfig.getRate();
            mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(speed));
        }
    }

    /**
     * 設定進度條
     */
    public final void setupProgress() {
        // The maximum is in whole seconds and is reset for every prepared video; for example, a
        // 125,600 ms video gives 125.
        this.positionSeekBar.setMax(getDuration() / 1000);
        // The flag keeps the handler, the refresh task and the listeners from being created more
        // than once across chapter changes.
        if (!this.isProgressInitialized) {
            this.isProgressInitialized = true;
            this.progressHandler = new Handler();

            int totalSeconds = getDuration() / 1000;
            this.positionSeekBar.setMax(totalSeconds);

            // runOnUiThread runs the task at once when already on the UI thread. After that, the
            // task reposts itself on progressHandler every second until dispose removes it.
            this.chapterListPage.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int currentPosition = getCurrentPosition() / 1000;
                    positionSeekBar.setProgress(currentPosition);

                    // Example: 3725 seconds gives 1 hour, 2 minutes and 5 seconds, shown as
                    // 01:02:05.
                    int hours = currentPosition / 3600;
                    int minutes = (currentPosition - hours * 3600) / 60;
                    int remainingSeconds = currentPosition - hours * 3600 - minutes * 60;

                    positionText.setText(String.format("%02d", hours) + ":" +
                            String.format("%02d", minutes) + ":" +
                            String.format("%02d", remainingSeconds));

                    progressHandler.postDelayed(this, 1000L);
                }
            });

            // 進度條拖動監聽
            this.positionSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags cause a seek; setProgress from the refresh task also fires
                    // this callback, but with fromUser false. The seek goes to the VideoView
                    // directly, so it works while paused.
                    if (fromUser && videoView != null) {
                        videoView.seekTo(progress * 1000);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // 無障礙委派
            this.positionSeekBar.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override
                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
                public void onInitializeAccessibilityEvent(final View view, AccessibilityEvent event) {
                    super.onInitializeAccessibilityEvent(view, event);
                    if (view.getId() == positionSeekBar.getId()) {
                        // The label is announced one second after the seekbar gains
                        // accessibility focus.
                        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    view.announceForAccessibility("閱讀進度");
                                }
                            }, 1000L);
                        }
                    }
                }

                @Override
                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
                public void sendAccessibilityEvent(View host, int eventType) {
                    if (host.getId() == positionSeekBar.getId()) {
                        // The same label is also shown as a toast.
                        if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                            Toast.makeText(chapterListPage, "閱讀進度", Toast.LENGTH_SHORT).show();
                        }
                    }
                    // super must still run so the event is delivered after the toast.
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
    }

    /**
     * 設定儲存的播放位置
     */
    public void setSavedPosition(int savedPosition) {
        this.savedPosition = savedPosition;
    }

    /**
     * 停止播放
     */
    public final void stopVideo() {
        if (this.videoView != null) {
            // Saving before stopping keeps the last position in savedPosition for callers such as
            // the close button and chapter switches.
            setSavedPosition(this.videoView.getCurrentPosition());
            this.videoView.stopPlayback();
        }
    }

    /**
     * 載入快進/快退設定
     */
    public void loadSeekSetting() {
        // secOfForward is stored as a string in the status preferences, and Integer.parseInt
        // throws NumberFormatException for a non-numeric value. Five is added to get the step, so
        // the default "5" gives 10 seconds.
        this.mPrefs = this.context.getSharedPreferences("status", Context.MODE_PRIVATE);
        this.secOfForward = Integer.parseInt(this.mPrefs.getString("secOfForward", "5"));
        this.fastForwardSeconds = this.secOfForward + 5;
    }

    // ==================== Callback 實作 ====================

    /**
     * 轉發控制實作
     */
    @Override
    public void forward() {
        // This callback entry point forwards to fastForward, so it has no effect while paused.
        fastForward();
    }

    /**
     * 下一章節實作
     */
    @Override
    public void nextChapter(int position, boolean fromUser) {
        // The Handler binds to the calling thread's looper, and all delayed chapter tasks below
        // run on that thread.
        final Handler handler = new Handler();
        // wasPlaying decides whether playback resumes afterward when the chapter cannot change.
        final boolean wasPlaying = this.videoView.isPlaying();

        if (wasPlaying) {
            this.videoView.pause();
        }

        // Example: with 5 chapters, position 4 is the last. The current video resumes 2.5 seconds
        // later if it had been playing.
        if (position == this.chapters.size() - 1) {
            // 已在最後一個章節
            NtlApplication.speak("已在本書最後一個段落");
            if (wasPlaying) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        videoView.start();
                    }
                }, 2500L);
            }
        } else {
            // stopVideo makes isPlaying false, so the playChapter call 1.5 seconds later takes its
            // loading branch instead of only stopping.
            stopVideo();
            NtlApplication.speak("下一章節");

            final int nextPosition = position + 1;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // chapterIndex and the touch view's position are updated together, so later
                    // gestures and key presses act on the new chapter. The new chapter starts at 0
                    // ms.
                    chapterIndex = nextPosition;
                    touchView.setPlayPosition(chapterIndex);
                    playChapter(chapterIndex, 0);
                }
            }, 1500L);
        }
    }

    /**
     * 倒轉控制實作
     */
    @Override
    public void rewind() {
        // This callback entry point forwards to fastRewind.
        fastRewind();
    }

    /**
     * 繼續播放實作
     */
    @Override
    public void resumeChapter(int chapterIndex, int position) {
        // This delegates to playChapter, so a chapter loads only if nothing is playing at the
        // time.
        playChapter(chapterIndex, position);
    }

    /**
     * 新增書籤實作
     */
    @Override
    public void addBookmark(int chapterIndex) {
        // Only a playing video past 0 ms gets a bookmark; otherwise the call does nothing.
        if (this.videoView != null && this.videoView.isPlaying()) {
            int currentPosition = this.videoView.getCurrentPosition();

            if (currentPosition > 0) {
                TransferItem chapter = this.chapters.get(chapterIndex);
                LabelStore labelStore = new LabelStore();
                TransferDetail transferDetail = new TransferDetail();
                // The bookmark is carried in TransferDetail fields: book id, chapter url, chapter
                // index, position in milliseconds, the page's media type, hold id and user id.
                transferDetail.errorMessage = this.chapterListPage.getBookId();
                transferDetail.taskId = chapter.getUrl();
                transferDetail.retryCount = chapterIndex;
                transferDetail.totalBytes = this.videoView.getCurrentPosition();
                transferDetail.mediaType = this.chapterListPage.mediaType;
                transferDetail.label = this.chapterListPage.getHoldId();
                transferDetail.note = Session.getInstance().getUserId();
                transferDetail.prepare();

                // 檢查標籤是否已存在
                boolean labelExists = false;
                // Existing labels are fetched for the same book, media type, hold id and user.
                List<TransferDetail> existingLabels = labelStore.findByMedia(
                        this.chapterListPage.getBookId(),
                        this.chapterListPage.mediaType,
                        this.chapterListPage.getHoldId(),
                        Session.getInstance().getUserId()
                );

                if (existingLabels != null) {
                    for (TransferDetail label : existingLabels) {
                        // A label counts as a duplicate when it has the same chapter index and the
                        // same whole second. For example, 65,400 ms and 65,900 ms both give 65, so
                        // they match.
                        if ((label.getTotalBytes() / 1000L) == (transferDetail.totalBytes / 1000L) &&
                                label.getRetryCount() == transferDetail.retryCount) {
                            labelExists = true;
                            break;
                        }
                    }
                }

                if (!labelExists) {
                    // For a new label, labelStore.exists decides between insert and update, and a
                    // sync is requested. A duplicate skips both steps but still shows the toast
                    // below.
                    if (!labelStore.exists(transferDetail, Session.getInstance().getUserId())) {
                        labelStore.insert(transferDetail, Session.getInstance().getUserId());
                    } else {
                        labelStore.update(transferDetail, Session.getInstance().getUserId());
                    }
                    SyncManager.getInstance().requestSync();
                }

                // The cast applies before the division. Example: 65,400 ms gives 65 seconds, which
                // the toast shows as 1 minute and 5 seconds.
                int totalSeconds = (int) transferDetail.totalBytes / 1000;
                int minutes = totalSeconds / 60;
                int seconds = totalSeconds - minutes * 60;

                // Playback pauses while the toast is shown and the task below starts it again
                // after three seconds.
                this.videoView.pause();
                Toast.makeText(this.context,
                        "新增標籤於'" + chapter.getUrl() + "'-" + minutes + "分" + seconds + "秒",
                        Toast.LENGTH_LONG).show();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (videoView != null) {
                            videoView.start();
                        }
                    }
                }, 3000L);
            }
        }
    }

    /**
     * 停止並關閉實作
     */
    @Override
    public void stopAndDismiss() {
        // Used by the swipe-down-left gesture. Stopping first saves the position.
        stopVideo();
        dismiss();
    }

    /**
     * 上一章節實作
     */
    @Override
    public void previousChapter(int position) {
        // Follows the same flow as nextChapter in the other direction. At index 0 the current
        // video resumes after 2.5 seconds if it was playing. Otherwise playback stops, the prompt
        // plays, and the previous chapter loads from 0 ms after 1.5 seconds.
        final Handler handler = new Handler();
        final boolean wasPlaying = this.videoView.isPlaying();

        if (wasPlaying) {
            this.videoView.pause();
        }

        if (position == 0) {
            // 已在第一個章節
            NtlApplication.speak("已在本書第一個段落");
            if (wasPlaying) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (videoView != null) {
                            videoView.start();
                        }
                    }
                }, 2500L);
            }
        } else {
            stopVideo();
            NtlApplication.speak("上一章節");

            final int prevPosition = position - 1;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    chapterIndex = prevPosition;
                    touchView.setPlayPosition(chapterIndex);
                    playChapter(chapterIndex, 0);
                }
            }, 1500L);
        }
    }

    /**
     * 停止控制實作
     */
    @Override
    public void stop() {
        stopVideo();
    }

    /**
     * 切換播放請求實作
     */
    @Override
    public void togglePlayRequest() {
        togglePlay();
    }

    // ==================== 按鍵事件處理 ====================

    /**
     * 按鍵按下處理
     */
    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // Every key down is consumed by returning true, not only volume keys. Volume keys are only
        // tracked here; their effect happens in onKeyUp.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            handleVolumeKey(event);
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            handleVolumeKey(event);
        }
        return true;
    }

    /**
     * 長按按鍵處理
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // This runs only because handleVolumeKey called startTracking on the down event. The
            // flag turns the coming key up into a chapter change.
            isLongPress = true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            isLongPress = true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    /**
     * 按鍵釋放處理
     */
    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
            // 耳機按鈕處理（按一下播放/暫停、兩下快轉、三下倒轉）
            long currentTime = System.currentTimeMillis();
            // Presses are grouped by the time since the first press of a group. A press 500 ms or
            // more after it starts a new group and schedules the dispatch; closer presses only
            // raise pressCount, which is capped at 3.
            lastKeyPressTime = currentTime;

            if (previousKeyTime == 0 || (currentTime - previousKeyTime) >= doubleTapInterval) {
                previousKeyTime = currentTime;
                final Handler handler = new Handler();

                // The dispatch runs pressDelay (501 ms) after the group's first press. Example:
                // presses at 0, 200 and 400 ms give a count of 3 and a rewind, while a single
                // press toggles play.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (pressCount == 1) {
                            togglePlay();
                        } else if (pressCount == 2) {
                            fastForward();
                        } else if (pressCount == 3) {
                            fastRewind();
                        }
                        pressCount = 0;
                    }
                }, pressDelay);

                // pressCount is set after posting, but the task only reads it later on the same
                // thread, so the order has no effect.
                pressCount = 1;
            } else {
                pressCount++;
                if (pressCount > 3) {
                    pressCount = 3;
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // A long press moves one chapter back. A short press lowers the music stream and shows
            // the system volume UI.
            if (isLongPress) {
                previousChapter(chapterIndex);
            } else {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (isLongPress) {
                // A long press moves one chapter forward. A short press raises the music stream.
                nextChapter(chapterIndex, true);
            } else {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back dismisses directly, without the stopVideo call that the close button makes.
            dismiss();
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * 觸控手勢：點一下播放/暫停，左滑倒轉，右滑快轉，下再左滑關閉
     */
    @Override
    public void onTap() {
        // A tap shares togglePlay with the play button and a single headset press.
        togglePlayRequest();
    }

    @Override
    public void onSwipeLeft() {
        rewind();
    }

    @Override
    public void onSwipeRight() {
        forward();
    }

    @Override
    public void onSwipeDownLeft() {
        stopAndDismiss();
    }

    /**
     * 顯示大按鈕實作
     */
    @Override
    public void showBigButton() {
        ListenModeDialog listenModeDialog = new ListenModeDialog(this.context, this.firstChapterTitle);
        listenModeDialog.show();
    }

    /**
     * 套用螢幕方向設定
     */
    public void applyOrientation(Configuration config) {
        // Both branches replace videoView's layout params, so rules from the other orientation do
        // not carry over. topBar and divider are found in the constructor. smallButtonZone is null
        // outside the chapter list page, hence its null check.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 橫向模式
            if (this.videoView != null) {
                // In landscape the video fills the parent and the bars are hidden.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                this.videoView.setLayoutParams(params);
            }
            if (this.smallButtonZone != null) {
                this.smallButtonZone.setVisibility(View.GONE);
            }
            this.topBar.setVisibility(View.GONE);
            this.divider.setVisibility(View.GONE);
        } else {
            // 直向模式
            if (this.videoView != null) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                this.videoView.setLayoutParams(params);
            }
            if (this.smallButtonZone != null) {
                this.smallButtonZone.setVisibility(View.VISIBLE);
            }
            this.topBar.setVisibility(View.VISIBLE);
            this.divider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 處理音量按鍵
     */
    public final void handleVolumeKey(KeyEvent event) {
        // Calling startTracking on the down event is what lets the framework call onKeyLongPress
        // for a held key. A repeat count of 0 marks a fresh press, which clears any long-press
        // flag left from the previous one.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            event.startTracking();
            if (event.getRepeatCount() == 0) {
                isLongPress = false;
            }
        }
    }
}
