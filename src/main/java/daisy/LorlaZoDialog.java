/*
 * Shows a full-screen DAISY audio-book player whose playback runs in a JavaScript page inside a
 * WebView, with native controls kept in step with it. The constructor reads book and chapter data
 * from the chosen TransferItem, loads or creates the speech config, starts LorlaZoService and
 * loads the page. When the page finishes loading, it selects the chapter and sets the speed. The
 * page's reports come back through the DaisyCallback methods, mainly onChapterInfo, which stores
 * position and duration, starts the once-only one-second seek-bar loop, and makes the one-time
 * seek to the requested start. Buttons, touch-view gestures, headset and volume keys all become
 * javascript: calls such as BtnToggle or BtnPlayToTime. close tears this down in a fixed order.
 */
package daisy;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.ralrelix.frontepub.TtsConfig;

import lorlazo.DaisyCustomTouchView;
import lorlazo.LorlaZoService;

import java.util.List;

import app.download.Session;
import app.download.TransferDetail;
import app.download.TransferItem;

import app.library.LabelStore;
import app.library.PlayerEventListener;

import app.tts.dialog.DaisyVoiceSettingDialog;

import sync.SyncManager;

import tw.edu.galverex.viis.ntl_vilib.EDotChapterListPage;
import tw.edu.galverex.viis.ntl_vilib.NtlApplication;

/**
 * One instance is handed both to the touch view, as its gesture listener, and to the JavaScript
 * bridge, as its callback, so gestures and page reports act on the same state.
 */
public class LorlaZoDialog extends Dialog implements PlayerEventListener, DaisyCallback {
    public static final String TAG = "LorlaZoDialog";

    /**
     * Gesture surface that reports taps and swipes back to this dialog through the
     * PlayerEventListener methods.
     */
    public final DaisyCustomTouchView touchView;

    public WebView webView;
    public Context context;
    public List<TransferItem> chapters;
    /**
     * Index into chapters of the chapter now playing; chapter navigation and onChapterInfo both
     * overwrite it.
     */
    public int chapterIndex;
    /**
     * Set once in the constructor and not moved when chapterIndex changes, so bookId, bookVersion
     * and chapterKey stay those of the starting item.
     */
    public TransferItem currentChapter;

    public String bookId;
    /**
     * Whole seconds, truncated from the last decimal time string the page reported.
     */
    public int positionSeconds;
    public int totalSeconds;

    public String bookVersion;

    /**
     * Start position in milliseconds; onChapterInfo divides it by 1000 before seeking.
     */
    public int startTimeMs;
    /**
     * Guards the start-time seek so it runs once per dialog.
     */
    public boolean startedPlayback;

    /**
     * Seconds that fastForward and rewind move by, read from the status preferences with a default
     * of 5.
     */
    public int forwardSeconds;
    /**
     * Local mirror of the play state, flipped each time BtnToggle is sent; nothing shown reads it
     * back from the page.
     */
    public boolean paused;

    public TtsConfig ttsConfig;
    public String chapterName;
    public String chapterFile;
    public String chapterKey;
    /**
     * Makes startProgressUpdates install the refresh loop and seek-bar delegate only once.
     */
    public boolean progressStarted;
    /**
     * Chooses when the seek bar seeks: while dragging if true, on release if false.
     */
    public boolean accessibilityEnabled;
    private AccessibilityManager.AccessibilityStateChangeListener accessibilityStateListener;

    public int layoutType;
    public SharedPreferences statusPrefs;
    public EDotChapterListPage chapterListPage;
    /**
     * Set by a long press so the following key-up does not also step the volume.
     */
    public boolean volumeKeyHeld;
    public AudioManager audioManager;
    /**
     * Headset presses counted in the current window, capped at 3 and reset to 0 when the delayed
     * action runs.
     */
    public int tapCount;
    public long lastTapMillis;
    /**
     * Delay before a headset count is acted on; it must outlast keyTapWindowMs so every counted
     * press lands before the action reads tapCount.
     */
    public long tapDelayMs = 500 + 1;
    public long unusedTapTimeA = 0;
    public long unusedTapTimeB = 0;
    public long lastKeyUpMillis = 0;
    /**
     * Two headset presses closer than this many milliseconds count as one gesture.
     */
    public long keyTapWindowMs = 500;

    public LinearLayout fingerSlideLayout;
    public ImageView fingerClickImage;
    public TextView clickFeatureText;
    public TextView clickActionText;
    public TextView closeButton;
    public ImageView bookmarkButton;
    public LinearLayout smallButtonZone;
    public ImageView playButton;
    public SeekBar positionSeekBar;
    public TextView positionText;
    /**
     * Created inside the first refresh tick; close clears its callbacks to stop the loop.
     */
    public Handler progressHandler;
    public ImageView voiceSettingButton;
    public int unusedRankValue;
    public float playbackRate;
    public DaisyJsBridge jsBridge;

    /**
     * The context must be an Activity, because of the cast below. chapterIndex must be a valid
     * index into chapters.
     */
    public LorlaZoDialog(Context context, List<TransferItem> chapters, int chapterIndex, int startTimeMs) {
        // The full-screen system theme makes the dialog cover the activity.
        super(context, android.R.style.Theme);

        // A window feature must be requested before setContentView, so this call cannot move below
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setOwnerActivity((Activity) context);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(tw.edu.galverex.viis.ntl_vilib.R.layout.dialog_daisy_player);
        
        touchView = findViewById(tw.edu.galverex.viis.ntl_vilib.R.id.customView);
        // Registers this dialog as the listener for swipes and taps on the custom view.
        touchView.setup(context, chapterIndex, this);
        webView = findViewById(tw.edu.galverex.viis.ntl_vilib.R.id.html_player);
        
        this.context = context;
        this.chapters = chapters;
        this.startTimeMs = startTimeMs;
        this.chapterIndex = chapterIndex;
        this.currentChapter = chapters.get(chapterIndex);
        // The item's fields are reused for player data: the name is the book id, the MIME type is
        // the book version, the URL is the chapter title and the file name is the chapter key.
        this.bookId = currentChapter.getName();
        this.bookVersion = currentChapter.getMimeType();
        this.chapterName = currentChapter.getUrl();
        this.chapterFile = currentChapter.getSavePath();
        this.chapterKey = currentChapter.getFileName();

        // Must come before setupWebView: the page-loaded handler reads ttsConfig, and setupWebView
        // registers jsBridge, so both have to exist first.
        loadTtsConfig();
        jsBridge = new DaisyJsBridge(context, this);
        setupWebView();
        
        Runnable notifyScreenChanged = new Runnable() {
            @Override
            public void run() {
                touchView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        };
        // A Handler built without a Looper uses the calling thread's looper, so the constructor
        // has to run on the UI thread. After one second the gesture view reports focus to
        // accessibility services.
        new Handler().postDelayed(notifyScreenChanged, 1000L);

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Lets the screen sleep again once the player is gone.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
        
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Makes the hardware volume keys adjust the media stream while the dialog has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        closeButton = findViewById(tw.edu.galverex.viis.ntl_vilib.R.id.btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
        
        positionSeekBar = findViewById(tw.edu.galverex.viis.ntl_vilib.R.id.positionSeekBar);
        positionText = findViewById(tw.edu.galverex.viis.ntl_vilib.R.id.txt_position);
        
        voiceSettingButton = findViewById(tw.edu.galverex.viis.ntl_vilib.R.id.voice_setting);
        voiceSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The voice settings dialog gets this dialog and the chapter index current at the
                // moment of the click.
                DaisyVoiceSettingDialog dialog = new DaisyVoiceSettingDialog(context,
                        LorlaZoDialog.this, LorlaZoDialog.this.chapterIndex, 0);
                dialog.show();
            }
        });
        
        bookmarkButton = findViewById(tw.edu.galverex.viis.ntl_vilib.R.id.btn_bookmark);
        bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // addBookmark reads the book and hold ids from chapterListPage, so the click does
                // nothing when the dialog was not opened from that page.
                if (chapterListPage != null) {
                    addBookmark(LorlaZoDialog.this.chapterIndex);
                }
            }
        });
        
        // Runs after voiceSettingButton and bookmarkButton are found, because big-button mode
        // hides both.
        setupLayoutMode();
        loadForwardSeconds();
        
        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Stored once here and kept current by the listener below, which close unregisters.
        this.accessibilityEnabled = accessibilityManager.isEnabled();

        accessibilityStateListener = new AccessibilityManager.AccessibilityStateChangeListener() {
            @Override
            public void onAccessibilityStateChanged(boolean enabled) {
                accessibilityEnabled = enabled;
            }
        };
        accessibilityManager.addAccessibilityStateChangeListener(accessibilityStateListener);
    }

    public String getBookId() {
        return bookId;
    }

    public int getPositionSeconds() {
        return positionSeconds;
    }

    public String getBookVersion() {
        return bookVersion;
    }

    public int getChapterIndex() {
        return chapterIndex;
    }

    public void setupWebView() {
        // The service is started before the page is loaded.
        startPlayerService();
        
        WebSettings webSettings = this.webView.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        
        // Remote debugging of the page is switched on only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled(
                (this.context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // The page reaches the bridge under the name returned by getName().
        this.webView.addJavascriptInterface(jsBridge, jsBridge.getName());
        
        // The asset page gets an ncc parameter that names the book folder as bookId + "_DAISY_" +
        // bookVersion. For example, id "B1" with version "2" gives ".../B1_DAISY_2/ncc.html".
        String startUrl = "file:///android_asset/lorlazo/" +
                "daisytest.html?ncc=localhost:5001/" +
                bookId + "_DAISY_" + bookVersion + "/ncc.html";
        this.webView.loadUrl(startUrl);
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                // Selects the starting chapter once the page is ready; the index is passed as a
                // quoted string here.
                String script = "javascript:onItemChange('" + chapterIndex + "');";
                LorlaZoDialog.this.webView.loadUrl(script);
                // Rank 3 is sent as the baseline before the faster rank is applied. close sends
                // the same value before aborting.
                playNormalByRank(3);

                // The player's speed rank steps in units of half the saved TTS rate
                double rate = ttsConfig.getRate();
                double speedRatio = rate / 0.5;
                // Examples: a rate of 0.5 gives ratio 1.0 and rank 0; 1.0 gives rank 1; 1.5 gives
                // rank 2; 0.75 gives ratio 1.5, cut to 1, so rank 0. A rate of 0.25 gives rank -1.
                int rankValue = ((int) speedRatio) - 1;
                playFasterByRank(rankValue);

                Handler handler = new Handler();
                // One second after load, playback is moved to the chapter start and btnGetInfo
                // asks the page for a status report.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playToTime(0);
                        refreshInfo();
                    }
                }, 1000);
            }
        });
    }
    
    /**
     * Applies a layout only when the context is EDotChapterListPage. With any other context,
     * chapterListPage stays null and neither branch runs.
     */
    public final void setupLayoutMode() {
        Context ctx = this.context;
        if (ctx instanceof EDotChapterListPage) {
            chapterListPage = (EDotChapterListPage) ctx;
            SharedPreferences prefs = ctx.getSharedPreferences("status",
                    Context.MODE_PRIVATE);
            // The layout choice is an integer in the "status" preferences, defaulting to 0 when
            // never saved.
            layoutType = prefs.getInt("readLayoutType", 0);
            smallButtonZone = findViewById(tw.edu.galverex.viis.ntl_vilib.R.id.small_button_zone);
            
            // Big-button mode hides the small control zone, the slide hint, the action text and
            // the voice and bookmark buttons, leaving only the tap hint. Every other value gets
            // the small buttons.
            if (layoutType == this.context.getResources().getInteger(
                    tw.edu.galverex.viis.ntl_vilib.R.integer.item_big_button)) {
                touchView.setFromBigButton(true);
                smallButtonZone.setVisibility(View.GONE);
                fingerClickImage = findViewById(tw.edu.galverex.viis.ntl_vilib.R.id.image_finger_click);
                fingerClickImage.setImageResource(tw.edu.galverex.viis.ntl_vilib.R.drawable.one_finger_click);
                clickFeatureText = findViewById(tw.edu.galverex.viis.ntl_vilib.R.id.txt_click_feature);
                clickFeatureText.setText("輕觸畫面即可顯示控制按鈕");
                clickActionText = findViewById(tw.edu.galverex.viis.ntl_vilib.R.id.txt_click_action);
                clickActionText.setVisibility(View.GONE);
                fingerSlideLayout = findViewById(tw.edu.galverex.viis.ntl_vilib.R.id.background_finger_slide);
                fingerSlideLayout.setVisibility(View.GONE);
                voiceSettingButton.setVisibility(View.GONE);
                bookmarkButton.setVisibility(View.GONE);
            } else {
                setupPlaybackButtons();
            }
        }
    }

    /**
     * This is the only place playButton is assigned, which is why updatePlayIcon checks it for
     * null.
     */
    public final void setupPlaybackButtons() {
        smallButtonZone.setVisibility(View.VISIBLE);
        
        playButton = findViewById(tw.edu.galverex.viis.ntl_vilib.R.id.btn_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlay();
            }
        });
        
        ImageView fastForwardButton = findViewById(tw.edu.galverex.viis.ntl_vilib.R.id.btn_fast_forward);
        fastForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fastForward();
            }
        });
        
        ImageView rewindButton = findViewById(tw.edu.galverex.viis.ntl_vilib.R.id.btn_fast_rewind);
        rewindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rewind();
            }
        });
        
        ImageView nextButton = findViewById(tw.edu.galverex.viis.ntl_vilib.R.id.btn_next);
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads chapterIndex at click time and asks for the intro.
                playNextChapter(chapterIndex, true);
            }
        });
        
        ImageView prevButton = findViewById(tw.edu.galverex.viis.ntl_vilib.R.id.btn_previous);
        prevButton.setVisibility(View.VISIBLE);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playPreviousChapter(chapterIndex);
            }
        });
    }

    /**
     * Looks up a DAISY speech config for this book and version. When there is none, it falls back
     * to rate 0.5 and pitch 1.0, which the page-loaded handler turns into speed rank 0.
     */
    public final void loadTtsConfig() {
        ttsConfig = NtlApplication.getInstance().getSpeechConfig(
                bookId, bookVersion, "DAISY");
        if (ttsConfig == null) {
            ttsConfig = new TtsConfig();
            ttsConfig.setRate(0.5f);
            ttsConfig.setPitch(1.0f);
        }
        // Writes the config back whether it was loaded or just created.
        NtlApplication.instance.saveSpeechSetting(
                bookId, bookVersion, "DAISY", ttsConfig, false, false);
    }

    public void jumpToChapter(int index) {
        // Unlike the page-loaded handler, this passes the index unquoted.
        String command = "javascript:onItemChange(" + index + ");";
        this.webView.loadUrl(command);
    }

    public void playForward(int minutes) {
        String command = "javascript:BtnPlayForward(" + minutes + ");";
        this.webView.loadUrl(command);
    }

    public void playRewind(int minutes) {
        String command = "javascript:BtnPlayRewind(" + minutes + ");";
        this.webView.loadUrl(command);
    }

    public final void updatePlayIcon(boolean showPlay) {
        // true shows the play icon, meaning playback is paused; false shows the pause icon.
        if (showPlay) {
            if (playButton != null) {
                playButton.setImageResource(tw.edu.galverex.viis.ntl_vilib.R.drawable.ic_listen_play);
            }
        } else if (playButton != null) {
            playButton.setImageResource(tw.edu.galverex.viis.ntl_vilib.R.drawable.ic_listen_pause);
        }
    }

    /**
     * The first call installs a self-repeating tick on chapterListPage's UI thread, so
     * chapterListPage must not be null. Later calls return at once.
     */
    public final void startProgressUpdates() {
        if (!progressStarted) {
            progressStarted = true;
            chapterListPage.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressHandler = new Handler();
                    // Each tick asks the page for fresh info and then shows the values stored by
                    // the previous report, so the display trails by up to one report.
                    refreshInfo();
                    
                    int maxProgress = totalSeconds;
                    positionSeekBar.setMax(maxProgress);
                    
                    int currentPosition = positionSeconds;
                    positionSeekBar.setProgress(currentPosition);
                    
                    // Splits seconds into h:m:s. For example, 3725 s gives totalMinutes 62, hours
                    // 1, minutes 2 and seconds 3725 - 3600 - 120 = 5, shown as "01:02:05".
                    int totalMinutes = currentPosition / 60;
                    int hours = totalMinutes / 60;
                    int hourMinutes = hours * 60;
                    int minutes = totalMinutes - hourMinutes;
                    
                    String timeText = String.format("%02d",
                            hours) + ":" + String.format("%02d",
                            minutes) + ":" + String.format("%02d",
                            currentPosition - hourMinutes * 60 - minutes * 60);
                    
                    positionText.setText(timeText);
                    // Reposts the same runnable, so the loop runs every second until close removes
                    // the handler's callbacks.
                    progressHandler.postDelayed(this, 1000L);
                    
                    // The listener is replaced on every tick with an identical one.
                    positionSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress,
                                boolean fromUser) {
                            // With accessibility on, seek as the value changes; otherwise on release
                            if (accessibilityEnabled && fromUser &&
                                    LorlaZoDialog.this.webView != null) {
                                LorlaZoDialog.this.playToTime(progress);
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            if (!accessibilityEnabled &&
                                    LorlaZoDialog.this.webView != null) {
                                int progress = seekBar.getProgress();
                                LorlaZoDialog.this.playToTime(progress);
                            }
                        }
                    });
                }
            });

            // Installed once, outside the tick, on the seek bar found in the constructor.
            positionSeekBar.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override
                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
                public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
                    super.onInitializeAccessibilityEvent(host, event);
                    // When the seek bar gains accessibility focus, its spoken label is announced
                    // one second later.
                    if (host.getId() == LorlaZoDialog.this.positionSeekBar.getId() &&
                            event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                host.announceForAccessibility("閱讀進度");
                            }
                        }, 1000L);
                    }
                }

                @Override
                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
                public void sendAccessibilityEvent(View host, int eventType) {
                    if (host.getId() == LorlaZoDialog.this.positionSeekBar.getId() &&
                            eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                        // The same label is also shown as a toast when the view itself sends the
                        // focus event.
                        Toast.makeText(LorlaZoDialog.this.chapterListPage,
                                "閱讀進度", Toast.LENGTH_SHORT).show();
                    }
                    super.sendAccessibilityEvent(host, eventType);
                }

                @Override
                public void sendAccessibilityEventUnchecked(View host, AccessibilityEvent event) {
                    super.sendAccessibilityEventUnchecked(host, event);
                    if (host.getId() != LorlaZoDialog.this.positionSeekBar.getId()) {
                        return;
                    }
                }
            });
        }
    }
    
    public void playFaster() {
        this.webView.loadUrl("javascript:BtnPlayFaster();");
    }

    /**
     * The rank methods only forward their number to the page's matching BtnPlay...ByRank function.
     */
    public void playFasterByRank(int rank) {
        String command = "javascript:BtnPlayFasterByRank(" + rank + ");";
        this.webView.loadUrl(command);
    }

    public void playSlowerByRank(int rank) {
        String command = "javascript:BtnPlaySlowerByRank(" + rank + ");";
        this.webView.loadUrl(command);
    }

    public void playNormal() {
        this.webView.loadUrl("javascript:BtnPlayNormal();");
    }

    public void playNormalByRank(int rank) {
        String command = "javascript:BtnPlayNormalByRank(" + rank + ");";
        this.webView.loadUrl(command);
    }

    public final void startPlayerService() {
        Intent serviceIntent = new Intent(this.context, LorlaZoService.class);

        // From Android O on, a background-started service has to be started as a foreground
        // service.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            this.context.startForegroundService(serviceIntent);
        } else {
            this.context.startService(serviceIntent);
        }
    }

    public final void stopPlayerService() {
        Intent serviceIntent = new Intent(this.context, LorlaZoService.class);
        this.context.stopService(serviceIntent);
    }

    public void loadForwardSeconds() {
        statusPrefs = this.context.getSharedPreferences("status", Context.MODE_PRIVATE);
        // The step is stored as a string; a value that is not an integer makes parseInt throw
        // NumberFormatException.
        String savedSeconds = statusPrefs.getString("secOfForward", "5");
        forwardSeconds = Integer.parseInt(savedSeconds);
    }

    @Override
    public void fastForward() {
        NtlApplication.speak("快轉中");
        refreshInfo();
        // The seek uses positionSeconds as it stands at the call; the refresh just sent cannot
        // have answered yet. At 120 s with a 5 s step, it sends BtnPlayToTime(125).
        playToTime(positionSeconds + forwardSeconds);
    }

    @Override
    public void playNextChapter(int currentIndex, boolean playIntro) {
        // On the last chapter it only announces that. Otherwise chapterIndex changes only when the
        // 1.5 s delayed runnable runs, so repeated presses inside that time all compute the same
        // next index.
        if (currentIndex == chapters.size() - 1) {
            NtlApplication.speak("已在本書最後一個段落");
        } else {
            NtlApplication.speak("下一章節");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    chapterIndex = currentIndex + 1;
                    jumpToChapter(chapterIndex);
                }
            }, 1500L);
        }
    }

    @Override
    public void rewind() {
        NtlApplication.speak("倒轉中");
        refreshInfo();
        // The target is sent as computed: at 3 s with a 5 s step it sends BtnPlayToTime(-2).
        playToTime(positionSeconds - forwardSeconds);
    }

    @Override
    public void toggleFromHeadset(int keyCode, int outPos) {
        // Same toggle as togglePlay, but with no spoken message and no use of chapterListPage.
        paused = !paused;
        updatePlayIcon(paused);
        this.webView.loadUrl("javascript:BtnToggle();");
    }

    /**
     * Needs chapterListPage, which the bookmark button checks. The position is the last reported
     * one, because the refresh below has not been answered yet.
     */
    @Override
    public void addBookmark(int chapterIndex) {
        if (webView != null) {
            refreshInfo();
            
            TransferItem chapter = chapters.get(chapterIndex);
            LabelStore labelStore = new LabelStore();
            TransferDetail detail = new TransferDetail();
            
            // TransferDetail fields carry bookmark data: errorMessage holds the book id, taskId
            // the chapter title, retryCount the chapter index, totalBytes the position in ms,
            // mediaType the chapter key, label the hold id and note the user id.
            detail.errorMessage = chapterListPage.getBookId();
            detail.taskId = chapter.getUrl();
            detail.retryCount = chapterIndex;
            // Converts seconds to milliseconds, for example 95 s to 95000.
            detail.totalBytes = positionSeconds * 1000;
            detail.mediaType = chapterKey;
            detail.label = chapterListPage.getHoldId();
            detail.note = Session.getInstance().getUserId();
            
            detail.prepare();
            
            List<TransferDetail> existingLabels = labelStore.findByMedia(
                    chapterListPage.getBookId(), chapterKey,
                    chapterListPage.getHoldId(), Session.getInstance().getUserId());
            
            // A bookmark at the same second of the same chapter already exists
            boolean exists = false;
            if (existingLabels != null) {
                for (TransferDetail existing : existingLabels) {
                    // Compares whole seconds, so two bookmarks in the same second of the same
                    // chapter are treated as one.
                    long existingTime = existing.getTotalBytes() / 1000L;
                    long newTime = detail.totalBytes / 1000L;
                    if (existingTime == newTime &&
                            existing.getRetryCount() == detail.retryCount) {
                        exists = true;
                        break;
                    }
                }
            }
            
            // A new bookmark is inserted, or updated if the store already has it, and only then is
            // a sync started. Duplicates skip both.
            if (!exists) {
                if (!labelStore.exists(detail, Session.getInstance().getUserId())) {
                    labelStore.insert(detail, Session.getInstance().getUserId());
                } else {
                    labelStore.update(detail, Session.getInstance().getUserId());
                }
                SyncManager.getInstance().startSync();
            }
            
            // The cast applies before the division. 95000 gives 95 s, shown as 1 minute 35
            // seconds. The toast appears even when the bookmark was a duplicate.
            int totalSeconds = (int) detail.totalBytes / 1000;
            int minutes = totalSeconds / 60;
            int seconds = totalSeconds % 60;
            String message = "新增標籤於'" + chapter.getUrl() + "'-" + minutes + "分" + seconds + "秒";
            Toast.makeText(this.context, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void close() {
        // The refresh loop is stopped first so no tick calls loadUrl on the WebView destroyed
        // below.
        if (progressHandler != null) {
            progressHandler.removeCallbacksAndMessages(null);
        }
        if (isShowing()) {
            if (webView != null) {
                // Resets the speed rank and aborts playback before the WebView is destroyed; after
                // destroy, no script can reach the page.
                playNormalByRank(3);
                webView.loadUrl("javascript:BtnAbort();");
                webView.destroy();
            }
            dismiss();
        }
        // Removed here, not in the dismiss listener, which the opening page replaces with its own
        if (accessibilityStateListener != null) {
            ((AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE))
                    .removeAccessibilityStateChangeListener(accessibilityStateListener);
        }
        // Runs even when the dialog was already gone, so a second close still stops the service.
        stopPlayerService();
    }

    @Override
    public void playPreviousChapter(int currentIndex) {
        // Mirrors playNextChapter: index 0 only announces, and later presses inside the 1.5 s
        // delay read the old index.
        if (currentIndex == 0) {
            NtlApplication.speak("已在本書第一個段落");
        } else {
            NtlApplication.speak("上一章節");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    chapterIndex = currentIndex - 1;
                    jumpToChapter(chapterIndex);
                }
            }, 1500L);
        }
    }

    @Override
    public void abort() {
        this.webView.loadUrl("javascript:BtnAbort();");
    }

    @Override
    public void togglePlay() {
        paused = !paused;
        updatePlayIcon(paused);
        // The spoken pause hint depends on the page's double-tap setting; nothing is spoken on
        // resume.
        if (paused) {
            if (chapterListPage.isDoubleTapResume()) {
                NtlApplication.speak("暫停");
            } else {
                NtlApplication.speak("暫停，雙指點兩下繼續撥放");
            }
        }
        this.webView.loadUrl("javascript:BtnToggle();");
    }

    @Override
    public void onChapterInfo(String indexStr, String currentTime, String duration) {
        // Position and duration change only when both strings are non-empty. They are parsed as
        // decimals and truncated, so "12.7" becomes 12.
        if (!TextUtils.isEmpty(currentTime) && !TextUtils.isEmpty(duration)) {
            positionSeconds = (int) Double.parseDouble(currentTime);
            totalSeconds = (int) Double.parseDouble(duration);
        }
        
        if (!TextUtils.isEmpty(indexStr)) {
            // A non-integer index throws NumberFormatException.
            int index = Integer.parseInt(indexStr);
            if (this.chapterIndex != index) {
                this.chapterIndex = index;
            }
        }
        
        startProgressUpdates();
        
        // The first report with a positive position triggers the start seek, for example 65000 ms
        // to BtnPlayToTime(65). The flag is set at once, outside the posted runnable, so later
        // reports cannot queue a second seek.
        if (!startedPlayback && positionSeconds > 0) {
            ((EDotChapterListPage) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    playToTime(startTimeMs / 1000);
                    refreshInfo();
                }
            });
            startedPlayback = true;
        }
    }

    public void playToTime(int seconds) {
        String command = "javascript:BtnPlayToTime(" + seconds + ");";
        this.webView.loadUrl(command);
    }

    public void refreshInfo() {
        this.webView.loadUrl("javascript:btnGetInfo();");
    }

    public final void handleVolumeKey(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // startTracking on key-down is what lets the framework deliver onKeyLongPress for this
            // key. A fresh press, with repeat count 0, clears the held flag.
            event.startTracking();
            if (event.getRepeatCount() == 0) {
                this.volumeKeyHeld = false;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            handleVolumeKey(event);
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            handleVolumeKey(event);
        }
        // Returning true consumes every key-down, so the volume only changes in onKeyUp.
        return true;
    }

    /**
     * After a long press, the key-up that follows skips the volume step.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            this.volumeKeyHeld = true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            this.volumeKeyHeld = true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
            // Headset presses are counted within a short window: 1 toggles, 2 forwards, 3 rewinds
            long currentTime = System.currentTimeMillis();
            lastKeyUpMillis = currentTime;
            
            // Example: a first press at 0 ms starts the window and schedules the action at 501 ms
            // with count 1. A second press at 300 ms makes it 2, so at 501 ms the action
            // fast-forwards. lastTapMillis is not cleared, so a press at 600 ms falls outside the
            // old window and starts a new one.
            if (lastTapMillis != 0 && currentTime - lastTapMillis < keyTapWindowMs) {
                tapCount++;
                if (tapCount > 3) {
                    tapCount = 3;
                }
            } else {
                lastTapMillis = currentTime;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (tapCount == 1) {
                            // Speaks the pause hint only when playback is about to pause.
                            if (!paused) {
                                NtlApplication.speak("暫停，雙指點兩下繼續撥放");
                            }
                            toggleFromHeadset(keyCode, 0);
                        } else if (tapCount == 2) {
                            NtlApplication.speak("快轉中");
                            // Called with no argument, unlike playForward.
                            webView.loadUrl("javascript:BtnPlayForward();");
                        } else if (tapCount == 3) {
                            NtlApplication.speak("倒轉中");
                            webView.loadUrl("javascript:BtnPlayRewind();");
                        }
                        tapCount = 0;
                    }
                }, tapDelayMs);
                tapCount = 1;
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (!volumeKeyHeld) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (!volumeKeyHeld) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back closes the player; super.onKeyUp still runs afterwards.
            close();
        }
        
        return super.onKeyUp(keyCode, event);
    }

    // Gestures of DaisyCustomTouchView: tap toggles, swipes rewind or fast-forward, a swipe and
    // back moves by a chapter, down then left closes.
    @Override
    public void onTap() {
        togglePlay();
    }

    @Override
    public void onSwipeLeft() {
        rewind();
    }

    @Override
    public void onSwipeRight() {
        fastForward();
    }

    @Override
    public void onSwipeLeftDown() {
        close();
    }

    @Override
    public void onSwipeLeftThenBack(int position) {
        // The view keeps the starting chapter, so the dialog's current chapter is used.
        playPreviousChapter(chapterIndex);
    }

    @Override
    public void onSwipeRightThenBack(int position, boolean isManual) {
        // isManual is passed on as the intro flag.
        playNextChapter(chapterIndex, isManual);
    }

    @Override
    public void showBigButton() {
        // Opens the big-button dialog for the current chapter key.
        DaisyDialog dialog = new DaisyDialog(this.context, this.chapterKey);
        dialog.show();
    }

    @Override
    public void tsjiJSError(String message) {
    }
}
