/*
 * Opens a DRM-protected EPUB or "hej" book inside a WebView owned by a bound foreground service,
 * with pages served by a local HTTP server. Setup runs in a set order: onCreate reads the launch
 * extras, checks overlay permission and binds the service; onServiceConnected calls setupReader,
 * which builds the server, configures the service's WebView, serializes the reader options and
 * calls prepareBook; prepareBook fetches a license token on a worker thread and starts the server.
 * Once the page loads, an injected script starts the reader and sends its events back through
 * window.FrontJS to the FrontJSListener methods here. Java drives the reader by running
 * window.__RalreLix__.reader calls. The worker thread and releaseResources share resumeStarted,
 * drmId and server under the activity's monitor.
 */
package com.ralrelix.frontepub;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralrelix.assetreader.R;
import com.ralrelix.domain.AbstractDRMHelper;
import com.ralrelix.domain.AppStorage;
import com.ralrelix.domain.Asset;
import com.jaltetix.drm.agent.domain.DRMActions;

import localserver.ReaderSession;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * Many methods here are empty or return null (onExit, onReaderSetup, onBeforeReaderLoad,
 * onBigButtonShown, handleBookmarks, applyTtsConfig, loadSavedTtsConfig), so a subclass can
 * override them at the points where setupReader and the event methods call them.
 */
public class FrontEpubActivity extends Activity implements FrontJSListener,
        LoaderManager.LoaderCallbacks<Void> {
    public final String TAG = "FrontEpubActivity";

    public DrawerLayout drawerLayout;
    public FrontSettingDrawerLayout settingDrawerLayout;
    public TextView loadingView;

    public AbstractDRMHelper drmHelper;
    public String drmId;
    public String bookRoot;
    public String bookPath; // bookRoot without the storage root
    /**
     * Stays null until setupReader runs after the service connects, and prepareBook does nothing
     * while it is null.
     */
    public ReaderSession server;
    public String format; //epub, hej
    public boolean isEpub; //epub=true, hej=false

    public String[] voiceArray; //TTS voices
    public String selectedVoice;
    public boolean readMode;
    public int readLayoutType;
    /**
     * Request code passed to startActivityForResult by the overlay dialog and matched in
     * onActivityResult.
     */
    public static final int REQUEST_OVERLAY_PERMISSION = 1101;
    public Asset asset;

    public boolean overlayChecked = false;

    public MyWebView webView;
    /**
     * Set on the first onPageFinished so the init script is injected only once. Without it a later
     * load, such as the about:blank in exitReader, would run the script again.
     */
    public boolean pageLoaded = false;
    /**
     * Holds the serialized PreLoadState JSON text that the page-finished handler passes to
     * reader.init.
     */
    public String readerInitOptions = "{}";
    public FrontJsInterface jsBridge;
    /**
     * Set when prepareBook launches its worker and cleared by releaseResources. The worker
     * rechecks it under the lock to see whether a release happened while it was fetching.
     */
    public boolean resumeStarted = false;

    public String orientationName = "portrait";
    public FrontEpubBackgroundService backgroundService;
    /**
     * Set as soon as bindService is called, not when the connection arrives, so onDestroy unbinds
     * even if the service never connected.
     */
    private boolean serviceBound = false;
    public Handler handler;

    public ActionMode actionMode;
    public ActionMode.Callback actionModeCallback;

    public FrontLastReadingProgress lastReadingProgress;
    public double zoomLevel = 0.0;
    public List<HashMap<String, Object>> bookmarks;

    /**
     * readLayoutType is compared with this value to switch on the big-button layout in the reader
     * env.
     */
    public final int bigButtonLayout = 2;

    public double speechRate = 0.0;
    public int orientation;

    public final int retryLimit = 5;
    /**
     * Set by startTTS and cleared by closeTTS. The service's pause, forward and rewind callbacks
     * are forwarded to the page only while it is true.
     */
    public boolean ttsActive;
    public TtsTextToSpeechObj ttsSpeechObj;
    public FrontWebViewListener webViewListener;
    /**
     * Name of the preferences file that holds the click mode and hint flag. The click mode is
     * stored as 0, 1 or 2 and mapped to the NORMAL, LEFT or RIGHT names below.
     */
    private static final String SCREEN_CLICK_SETTING = "SCREEN_CLICK_SETTING";
    private static final String HINT = "HINT";
    private static final String CLICK_MODE = "CLICK_MODE";
    private static final String NORMAL = "NORMAL";
    private static final String LEFT = "LEFT";
    private static final String RIGHT = "RIGHT";

    public final String ttsConfigKey = "TTS_CONFIG";

    /**
     * Creates the progress only if none exists, so the first call wins and later calls with other
     * values are ignored. flipToItem then updates the same object's fields as the reader turns
     * pages.
     */
    public void initLastReadingProgress(String orderUuId, double position) {
        if (lastReadingProgress == null) {
            lastReadingProgress = new FrontLastReadingProgress(orderUuId, position);
        }
    }

    /**
     * Starts the local book server on a background thread.
     */
    public void prepareBook() {
        // Runs only once the server exists and while no worker has been started. A call from
        // onResume before the service connects does nothing, and the call at the end of
        // setupReader does the real work.
        if (!resumeStarted && server != null) {
            // Set before the thread starts so a second call, such as from onResume, cannot launch
            // another worker during a slow fetch.
            resumeStarted = true;
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        // A null or "-1" drmId means no license is held. releaseResources writes
                        // "-1" after clearing, so the next start fetches a new token.
                        if (drmId == null || "-1".equals(drmId)) {
                            // fetchContent runs on this worker thread, so a slow license fetch
                            // does not block the UI thread.
                            drmId = drmHelper.fetchContent(bookRoot, DRMActions.DISPLAY.getValue(), format);
                        }
                        // Shares the activity's monitor with releaseResources, so a release cannot
                        // interleave with setting the token and starting the server.
                        synchronized (FrontEpubActivity.this) {
                            // A release that ran during the fetch leaves resumeStarted false.
                            if (!resumeStarted) {
                                // The earlier release found drmId unset and cleared nothing, so
                                // this call clears the license that the fetch just returned.
                                releaseResources();
                                return;
                            }
                            server.setEpub(isEpub);
                            server.setToken(drmId);
                            server.start();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // on error A008 the server start is retried with the current license
                        if ("A008".equalsIgnoreCase(e.getMessage())) {
                            // The start is retried once with whatever drmId holds. An IOException
                            // from the retry is only printed.
                            try {
                                server.setEpub(isEpub);
                                server.setToken(drmId);
                                server.start();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Starts the service before binding it, so it runs independently of the binding and has to be
     * stopped explicitly in onDestroy. On API 26 and above it must be started as a foreground
     * service, which the platform requires to call startForeground promptly.
     */
    public final void bindBackgroundService() {
        Intent intent = new Intent(this, FrontEpubBackgroundService.class);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(intent);
        else
            startService(intent);

        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        serviceBound = true;
    }

    public final void stopBackgroundService() {
        Intent intent = new Intent(this, FrontEpubBackgroundService.class);
        stopService(intent);
    }

    /**
     * The reader is built only when the service delivers its binder, because setupReader takes its
     * WebView from the service.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            backgroundService = ((FrontEpubBackgroundService.LocalBinder) binder).getService();
            // Back-key presses caught by the service's window close the book the same way the
            // reader's close event does.
            backgroundService.setKeyListener(new FrontEpubKeyListener() {
                @Override
                public void onKeyBack() {
                    closeBook();
                }
            });

            setupReader();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After this, onKeyDown handles the back key itself, because backgroundService is
            // null.
            backgroundService = null;
        }
    };

    /**
     * Asks the service to resize its window to the current screen. It does nothing before the
     * service connects.
     */
    public final void refreshService() {
        if (backgroundService != null) {
            backgroundService.resizeToScreen();
        }
    }

    /**
     * Any value other than "portrait" selects landscape, so "landscape" or an unknown string both
     * lock the screen to landscape.
     */
    public final void setOrientation(String orientation) {
        if ("portrait".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        orientationName = orientation;
    }

    /**
     * Overlay permission became a runtime setting in API 23. Below that it is granted at install,
     * so the method returns true.
     */
    public final boolean canDrawOverlays() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(this)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored and the permission is checked again, because the settings
        // screen does not return a grant result. Below API 23 this request is never made, since
        // canDrawOverlays returns true there.
        if (requestCode == REQUEST_OVERLAY_PERMISSION) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this)) {
                    bindBackgroundService();
                } else { //Permission is not available
                    closeBook();
                }
            }
        }
    }

    /**
     * Needs backgroundService and asset to be set. It is called from onServiceConnected on the
     * main thread and ends by calling prepareBook and scheduling the page load.
     */
    public void setupReader() {
        Objects.toString(asset.getOpf());

        // open up server
        server = ReaderSession.create("localhost", 5001, true);
        server.setRootFolder(AppStorage.sdcardFolder);
        server.setDrmHelper(drmHelper);
        // Subclass hook that runs after the server is configured and before the WebView is
        // touched.
        onReaderSetup();

        // A no-argument Handler binds to the calling thread's looper, here the main thread, so the
        // delayed load below runs on the UI thread.
        handler = new Handler();

        webView = backgroundService.getWebView();
        webView.initialize(new EpubTtsPlayInterface() {
            @Override
            public void showBigButton() {
                onBigButtonShown();
            }

            @Override
            public void pauseTTS() {
                if (ttsActive) {
                    toggleTtsPlayOrPause();
                }
            }

            @Override
            public void forwardTTS() {
                if (ttsActive) {
                    readNextTTS();
                }
            }

            @Override
            public void rewindTTS() {
                if (ttsActive) {
                    readPrevTTS();
                }
            }
        }, readLayoutType);

        // setup JS-Java interface
        jsBridge = new FrontJsInterface(this, this);
        // Registered before any page is loaded, so the injected script can reach Java from the
        // first run.
        webView.addJavascriptInterface(jsBridge, jsBridge.getInterfaceName());

        // set web client settings
        WebSettings settings = webView.getSettings();
        settings.setAllowFileAccess(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        //---------PreLoadState
        PreLoadState preLoadState = new PreLoadState();

        Gson gson = new Gson();
        FrontEnv env = new FrontEnv();
        env.setDevice("app");
        env.setFormat(format);
        env.setBookPath("http://localhost:5001/" + bookPath);
        env.setMediaServer("file://" + bookRoot);
        env.setLocalization("zh-TW");
        env.setEnableAnnotation(false);
        env.setEnableFlowReading(false);
        env.setEnablePagination(false);
        env.setUnit("ntl");
        env.setVilib(true);
        // Example: a readLayoutType of 2 turns on the big button, and any other value sends false.
        env.setEnableBigButton(readLayoutType == bigButtonLayout);
        preLoadState.setEnv(env);

        preLoadState.setEnableTTS(true);

        // Subclass hook that runs before reading progress and TTS settings are read, so an
        // override can call initLastReadingProgress or set selectedVoice in time.
        onBeforeReaderLoad();

        // Progress is passed only when it has a spine id. Otherwise the options carry no reading
        // progress.
        if (lastReadingProgress != null) {
            if (!TextUtils.isEmpty(lastReadingProgress.getSpineId())) {
                preLoadState.setReadingProgress(lastReadingProgress);
            }
        }

        final TtsConfig config = new TtsConfig();
        // Voices always come from the launch extras. Only the other TTS fields depend on whether a
        // saved config exists.
        if (voiceArray != null) config.setVoices(voiceArray);
        final TtsConfig savedConfig = loadSavedTtsConfig();
        // loadSavedTtsConfig returns null in this class, so the defaults in the else branch apply
        // (rate and pitch 1.0, auto-detect off, voice from the extras) unless a subclass overrides
        // it.
        if (savedConfig != null) {
            config.setAutoDetect(savedConfig.isAutoDetect());
            config.setSelectedVoice(savedConfig.getSelectedVoice());
            config.setHighlightType(savedConfig.getHighlightType());
            config.setHighlightColor(savedConfig.getHighlightColor());
            config.setRate(savedConfig.getRate());
            config.setPitch(savedConfig.getPitch());
        } else {
            config.setAutoDetect(false);
            config.setSelectedVoice(selectedVoice);
            config.setRate(1.0f);
            config.setPitch(1.0f);
        }
        preLoadState.setTtsConfig(config);

        GsonBuilder gsonBuilder = new GsonBuilder();
        // serializeNulls keeps unset fields in the JSON as explicit nulls instead of dropping
        // their keys.
        gsonBuilder.serializeNulls();

        // The result is a JSON string, and the injected script passes it through Gson.toJson
        // again. reader.init therefore receives a JavaScript string literal holding this JSON, not
        // an object literal.
        readerInitOptions = gsonBuilder.create().toJson(preLoadState);

        // onPageFinished fires for every load in this WebView. The pageLoaded check keeps the
        // setup to the first one.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Wait page load complete before loading
                if (!pageLoaded) {
                    // The loading overlay is hidden as soon as the first page finishes, before the
                    // reader reports it is ready.
                    loadingView.setVisibility(View.GONE);
                    pageLoaded = true;
                    // The script expects index.html to contain an element with the id
                    // 'ralrelix-reader-root'. It forwards each reader event to the FrontJS method of
                    // the same purpose.
                    String initJs = "(function() {\n" +
                            "        const container = document.getElementById('ralrelix-reader-root');\n" +
                            "        container.addEventListener('ralrelix-reader', function(detailObj) {" +
                            "          window.FrontJS.jsError('qqq addEventListener type='+detailObj.detail.type);\n" +
                            "          window.FrontJS.jsError('qqq addEventListener detail='+JSON.stringify(detailObj.detail));\n" +
                            "          if (detailObj.detail.type === 'DID_FINISH_INITIALIZATION') {\n" +
                            "            window.FrontJS.finishInitialization(JSON.stringify(detailObj.detail));\n" +
                            "          }\n" +
                            "          else if (detailObj.detail.type === 'DID_UPDATE_READING_PROGRESS') {\n" +
                            "            window.FrontJS.flipToItem(JSON.stringify(detailObj.detail));\n" +
                            "          }\n" +
                            "          else if (detailObj.detail.type === 'DID_CHANGE_FONT_SIZE') {\n" +
                            "            window.FrontJS.fontSizeEvent(JSON.stringify(detailObj.detail));\n" +
                            "          }\n" +
                            "          else if (detailObj.detail.type === 'DID_STOP_TEXT_TO_SPEECH') {\n" +
                            "            window.FrontJS.stopTTS(JSON.stringify(detailObj.detail));\n" +
                            "          }\n" +
                            "          else if (detailObj.detail.type === 'DID_READ_TEXT_TO_SPEECH') {\n" +
                            "            window.FrontJS.readTTS(JSON.stringify(detailObj.detail));\n" +
                            "          }\n" +
                            "          else if (detailObj.detail.type === 'DID_START_TEXT_TO_SPEECH') {\n" +
                            "            window.FrontJS.startTTS(JSON.stringify(detailObj.detail));\n" +
                            "          }\n" +
                            "          else if (detailObj.detail.type === 'DID_CLOSE_TEXT_TO_SPEECH') {\n" +
                            "            window.FrontJS.closeTTS(JSON.stringify(detailObj.detail));\n" +
                            "          }\n" +
                            "          else if (detailObj.detail.type === 'DID_SET_TTS_CONFIG') {\n" +
                            "            window.FrontJS.setTtsConfig(JSON.stringify(detailObj.detail));\n" +
                            "          }\n" +
                            "          else if (detailObj.detail.type === 'DID_CLOSE_BOOK') {\n" +
                            "            window.FrontJS.closeBook();\n" +
                            "          }\n" +
                            "          else if (detailObj.detail.type === 'DID_UPDATE_BOOKMARKS') {\n" +
                            "            window.FrontJS.updateBookmarks(JSON.stringify(detailObj.detail));\n" +
                            "          }\n" +
                            "          else if (detailObj.detail.type === 'DID_UPDATE_VILIB_BOOKMARK') {\n" +
                            "            window.FrontJS.updateVilibBookmarks(JSON.stringify(detailObj.detail));\n" +
                            "          }\n" +
                            "          else if (detailObj.detail.type === 'DID_OPEN_TTS_MORE') {\n" +
                            "            window.FrontJS.openTtsMore(JSON.stringify(detailObj.detail));\n" +
                            "          }\n" +
                            "          else if (detailObj.detail.type === 'DID_TOGGLE_MENU_BUTTON') {\n" +
                            "            window.FrontJS.toggleMenuButton(JSON.stringify(detailObj.detail));\n" +
                            "          }\n" +
                            "       });" +
                            "        window.__RalreLix__.reader.init(" +
                            new Gson().toJson(readerInitOptions) + ", container, function() {" +
                            "  window.FrontJS.readerInitReady();" +
                            " } );\n" +
                            "      })()";
                    // No callback is passed, so any error thrown by the script is not reported
                    // back here.
                    webView.evaluateJavascript(initJs, null);
                }
            }
        });

        // The server now exists, so this call launches the license fetch and the server start on
        // the worker thread.
        prepareBook();
        // The page load is posted 1000 ms later on the main looper. Nothing here waits for the
        // worker's server.start, so this delay is the only spacing between the two.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("file:///android_asset/epub/index.html");
            }
        }, 1000);
    }

    /**
     * The listener is told when reader.init calls back through readerInitReady.
     */
    public void setWebViewListener(FrontWebViewListener webViewListener) {
        this.webViewListener = webViewListener;
    }

    /**
     * Subclass hook that exitReader calls after finish().
     */
    public void onExit() {
    }

    public void onReaderSetup() {

    }

    public void onBeforeReaderLoad() {

    }

    /**
     * finishInitialization merges this list into the reader, so it must be set before the reader
     * reports DID_FINISH_INITIALIZATION.
     */
    public void setBookmarks(List<HashMap<String, Object>> bookmarks) {
        this.bookmarks = bookmarks;
    }

    /**
     * The service is unbound and stopped before resources are released. Because releaseResources
     * leaves drmId at "-1", running it again after exitReader clears nothing twice.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // The service is unbound if it was bound, and stopped. Resources are released in every case.
        if (serviceBound) {
            serviceBound = false;
            unbindService(serviceConnection);
        }
        stopBackgroundService();
        releaseResources();
    }

    /**
     * Holds the same monitor as the worker in prepareBook. Example: exitReader clears license
     * "abc" and sets "-1"; a later onDestroy sees "-1" and skips clearLicense.
     */
    public synchronized void releaseResources() {
        resumeStarted = false;

        if (server != null) {
            server.stop();
        }
        if (drmHelper != null && !TextUtils.isEmpty(drmId) && !"-1".equals(drmId)) {
            drmHelper.clearLicense(drmId);
            drmId = "-1";
        }
    }

    /**
     * Back is handled here only while no service is connected; once it is, the service's key
     * listener closes the book. Checking for a repeat count of 0 makes a held key act only once.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (backgroundService == null) {
                exitReader();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The extras are required: bundle, bookRoot and asset are dereferenced without null
        // checks.
        Bundle bundle = getIntent().getExtras();
        bookRoot = (String) bundle.get("bookRoot");
        asset = (Asset) bundle.get("asset");
        drmHelper = (AbstractDRMHelper) getIntent().getExtras().get("drmHelper");
        // String.replace removes every occurrence of the storage root, not only a leading one.
        bookPath = bookRoot.replace(AppStorage.sdcardFolder, "");
        readMode = bundle.getBoolean("isReadMode");
        readLayoutType = bundle.getInt("readLayoutType");
        if (bundle.get("voiceArray") != null) {
            voiceArray = bundle.getStringArray("voiceArray");
        }
        isEpub = bundle.getBoolean("isEpub");
        if (isEpub) {
            format = "epub";
        }else{
            format = "hej";
        }
        selectedVoice = bundle.getString("selectedVoice");

        setContentView(R.layout.front_epub);

        loadingView = findViewById(R.id.frontLoading);
        // The service is bound, and the reader set up, only when the EPUB or the non-EPUB download
        // has completed. Otherwise only the drawers below are initialized.
        if (asset.getEpubDownloadStatus() == Asset.DownloadStatus.COMPLETED
                || asset.getNonepubDownloadStatus() == Asset.DownloadStatus.COMPLETED) {
            // Without overlay permission, a dialog that cannot be dismissed offers the system
            // settings screen (answered in onActivityResult) or closes the book.
            if (!canDrawOverlays()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(FrontEpubActivity.this);
                builder.setCancelable(false);
                builder.setMessage("請允許顯示懸浮視窗");
                builder.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION);
                    }
                });
                builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        closeBook();
                    }
                });
                builder.show();
            } else {
                bindBackgroundService();
            }
        }

        // The drawer is locked closed, so swiping cannot open it; onClickControlBtn opens it from
        // code.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        settingDrawerLayout = (FrontSettingDrawerLayout) findViewById(R.id.settingDrawerView);
        settingDrawerLayout.init(this);

        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, settingDrawerLayout);
    }

    /**
     * bringToFront raises the drawer above its sibling views before it opens, so it draws on top.
     */
    public void onClickControlBtn(View view) {
        settingDrawerLayout.bringToFront();
        drawerLayout.openDrawer(settingDrawerLayout);
    }

    /**
     * Called from the injected script and from the service's key listener. It posts exitReader to
     * the UI thread because JavaScript-interface calls arrive off the main thread.
     */
    @Override
    public void closeBook() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                exitReader();
            }
        });
    }

    /**
     * The WebView belongs to the service and outlives this activity, so it is pointed at
     * about:blank to unload the book. The license is released before finish().
     */
    public final void exitReader() {
        releaseResources();

        if (webView != null) {
            webView.loadUrl("about:blank");
        }
        finish();
        onExit();
    }

    public void onBigButtonShown() {

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // prepareBook does nothing here until the server exists, and again while a worker has
        // already been started.
        super.onResume();
        prepareBook();
    }

    /**
     * The service's window is resized to the new screen size. It does nothing before the service
     * connects.
     */
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        refreshService();
    }

    /**
     * This method and those like it below run a reader call through a javascript: URL, posted to
     * the UI thread because WebView methods must be called there.
     */
    public void toggleBookmark() {
        runOnUiThread(() -> FrontEpubActivity.this.webView.loadUrl("javascript:window.__RalreLix__.reader.toggleBookmark()"));
    }

    public void toggleMenuButtonJs() {
        runOnUiThread(() -> FrontEpubActivity.this.webView.loadUrl("javascript:window.__RalreLix__.reader.toggleMenuButton()"));
    }

    public void showChapterList() {
        runOnUiThread(() -> FrontEpubActivity.this.webView.loadUrl("javascript:window.__RalreLix__.reader.showChapterList()"));
    }

    /**
     * The boolean is joined in as the literal true or false, for example
     * toggleScreenReadMode(true).
     */
    public void toggleScreenReadMode(boolean readMode) {
        runOnUiThread(() -> FrontEpubActivity.this.webView.loadUrl("javascript:window.__RalreLix__.reader.toggleScreenReadMode(" + readMode + ")"));
    }

    public void increaseFontSize() {
        runOnUiThread(() -> FrontEpubActivity.this.webView.loadUrl("javascript:window.__RalreLix__.reader.increaseFontSize()"));
    }

    public void decreaseFontSize() {
        runOnUiThread(() -> FrontEpubActivity.this.webView.loadUrl("javascript:window.__RalreLix__.reader.decreaseFontSize()"));
    }

    public void toggleTtsMode() {
        runOnUiThread(() -> FrontEpubActivity.this.webView.loadUrl("javascript:window.__RalreLix__.reader.toggleTTSMode()"));
    }

    public void toggleTtsPlayOrPause() {
        runOnUiThread(() -> FrontEpubActivity.this.webView.loadUrl("javascript:window.__RalreLix__.reader.toggleTTSPlayOrPause()"));
    }

    public void readPrevTTS() {
        runOnUiThread(() -> FrontEpubActivity.this.webView.loadUrl("javascript:window.__RalreLix__.reader.readPrevTTS()"));
    }

    public void readNextTTS() {
        runOnUiThread(() -> FrontEpubActivity.this.webView.loadUrl("javascript:window.__RalreLix__.reader.readNextTTS()"));
    }

    /**
     * Gson.toJson turns the CFI into a quoted, escaped JavaScript string literal, so quotes or
     * backslashes in it cannot break the call.
     */
    public void turnToCfi(int spineIndex, String cfi){
        runOnUiThread(() -> FrontEpubActivity.this.webView.evaluateJavascript("window.__RalreLix__.reader.turnToCFI(" + spineIndex + ", " + new Gson().toJson(cfi) + ")", null));
    }

    public void turnToSpine(int spineIndex) {
        runOnUiThread(() -> FrontEpubActivity.this.webView.loadUrl("javascript:window.__RalreLix__.reader.turnToSpine(" + spineIndex + ")"));
    }

    public void turnToSpineWithOffset(int spineIndex, double offset) {
        // The offset is joined in through Double.toString, for example 2 and 0.5 give
        // turnToSpine(2, 0.5).
        runOnUiThread(() -> FrontEpubActivity.this.webView.loadUrl("javascript:window.__RalreLix__.reader.turnToSpine(" + spineIndex + ", " + offset + ")"));
    }

    public void turnToSpineId(String spineId) {
        // The spine id is quoted and escaped by Gson, so an id such as ch"1 arrives as the string
        // "ch\"1".
        runOnUiThread(() -> FrontEpubActivity.this.webView.loadUrl("javascript:window.__RalreLix__.reader.turnToSpineId(" + new Gson().toJson(spineId) + ")"));
    }

    public void turnToPrevPage() {
        runOnUiThread(() -> FrontEpubActivity.this.webView.loadUrl("javascript:window.__RalreLix__.reader.turnToPrevPage()"));
    }

    public void turnToPrevChapter() {
        runOnUiThread(() -> FrontEpubActivity.this.webView.loadUrl("javascript:window.__RalreLix__.reader.turnToPrevChapter()"));
    }

    public void turnToNextPage() {
        runOnUiThread(() -> FrontEpubActivity.this.webView.loadUrl("javascript:window.__RalreLix__.reader.turnToNextPage()"));
    }

    public void turnToNextChapter() {
        runOnUiThread(() -> FrontEpubActivity.this.webView.loadUrl("javascript:window.__RalreLix__.reader.turnToNextChapter()"));
    }

    /**
     * evaluateJavascript returns the result encoded as JSON, so only the exact text "true" counts
     * as true. false, null or an undefined result (delivered as "null") all report false. A null
     * listener gets no call.
     */
    public void checkBookmarks(final FrontAddBookmarkListener listener) {
        runOnUiThread(() -> FrontEpubActivity.this.webView.evaluateJavascript(
                "window.__RalreLix__.reader.hasBookmarks()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String hasBookmarks) {
                        if ("true".equals(hasBookmarks)) {
                            if (listener != null) {
                                listener.onFinish(true);
                            }
                        }
                        else {
                            if (listener != null) {
                                listener.onFinish(false);
                            }
                        }
                    }
                }
        ));
    }

    public FrontLastReadingProgress getLastReadingProgress() {
        return lastReadingProgress;
    }

    public double getZoomLevel() {
        return zoomLevel;
    }

    @Override
    public void tsjiJSError(String data) {

    }

    @Override
    public void startHejTTS(String data) {

    }

    @Override
    public void stopHejTTS(String data) {

    }

    //當Reader初始化
    @Override
    public void readerInitReady() {
        if (webViewListener != null) {
            webViewListener.onPageFinished();
        }
    }

    //當Reader初始化=JS值初始化完後才會進入
    @Override
    public void finishInitialization(String data) {
        runOnUiThread(() -> {
            // A null or empty list sends nothing to the reader.
            if (bookmarks != null && bookmarks.size() > 0) {
                GsonBuilder builder = new GsonBuilder();
                builder.serializeNulls();
                Gson gson = builder.create();
                try {
                    String bookmarkJs = gson.toJson(bookmarks);
                    String mergeBookmarkJs = "(function() {\n" +
                            "        window.__RalreLix__.reader.mergeBookmarks(" + gson.toJson(bookmarkJs) + ");\n" +
                            "      })()";
                    FrontEpubActivity.this.webView.evaluateJavascript(mergeBookmarkJs, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //每當翻頁更新
    @Override
    public void flipToItem(String data) {
        Gson gson = new Gson();
        FlipItemDataObj flipObj = gson.fromJson(data, FlipItemDataObj.class);
        if (lastReadingProgress == null) {
            lastReadingProgress = new FrontLastReadingProgress();
        }

        lastReadingProgress.setSpineId(flipObj.getSpineId());
        lastReadingProgress.setPosition(flipObj.getPosition());
    }

    @Override
    public void openTtsMore(String data) {

    }

    @Override
    public void iFrameLoad(String data) {

    }

    @Override
    public void broadcastVideo(String data) {
    }

    @Override
    public void pagination(String data) {
    }

    @Override
    public void addBookmark(String data) {

    }

    @Override
    public void removeBookmark(String data, String reason) {

    }

    //閱讀器設定有改變時
    @Override
    public void settingChanged(String data) {
    }

    /**
     * Parses the event detail and passes the menu open state to the WebView.
     */
    @Override
    public void toggleMenuButton(String data) {
        Gson gson = new Gson();
        MenuButtonObj menuButtonObj = gson.fromJson(data, MenuButtonObj.class);
        webView.setMenuButtonOpen(menuButtonObj.isOpen());
    }

    @Override
    public void fontSizeEvent(String data) {

    }

    /**
     * handleBookmarks is called only when the list is non-empty. An update with no bookmarks, such
     * as after removing the last one, does not reach it.
     */
    @Override
    public void updateBookmarks(String data) {
        Gson gson = new Gson();
        BookmarkDataObj bookmarkObj = gson.fromJson(data, BookmarkDataObj.class);
        if (bookmarkObj.getBookmarks() != null && bookmarkObj.getBookmarks().size() > 0) {
            handleBookmarks(bookmarkObj);
        }
    }

    @Override
    public void updateVilibBookmarks(String data) {

    }

    public void handleBookmarks(BookmarkDataObj bookmarkDataObj) {

    }

    //------ TTS ------
    @Override
    public void startTTS(String data) {
        // Marks TTS as active, so the service's play controls start forwarding to the page.
        ttsActive = true;
    }

    @Override
    public void stopTTS(String data) {
    }

    //讀取每一句和位置
    @Override
    public void readTTS(String data) {
    }

    @Override
    public void closeTTS(String data) {
        // Clearing the flag makes the service's pause, forward and rewind callbacks no-ops.
        ttsActive = false;
    }

    //設定tts語系展示模式
    @Override
    public void setTtsConfig(String data) {
        Gson gson = new Gson();
        TtsConfigDataObj settingObj = gson.fromJson(data, TtsConfigDataObj.class);
        applyTtsConfig(settingObj.getTtsConfig());
    }

    public void applyTtsConfig(TtsConfig config) {

    }

    public TtsConfig loadSavedTtsConfig() {
        return null;
    }

    /**
     * The int is stored as given. Reading it back goes through clickModeName, which turns any
     * value outside 0 to 2 into NORMAL.
     */
    public final void saveClickMode(int clickMode) {
        SharedPreferences pref = getSharedPreferences(SCREEN_CLICK_SETTING, Context.MODE_PRIVATE);
        pref.edit().putInt(CLICK_MODE, clickMode).apply();
    }

    /**
     * Example: 1 gives LEFT, and 3 or -1 fall to NORMAL.
     */
    public final String clickModeName(int clickMode) {
        switch (clickMode) {
            case 0:
                return NORMAL;
            case 1:
                return LEFT;
            case 2:
                return RIGHT;
            default:
                return NORMAL;
        }
    }

    /**
     * Returns NORMAL when no mode has been saved, because the default is 0.
     */
    public final String getClickMode() {
        SharedPreferences pref = getSharedPreferences(SCREEN_CLICK_SETTING, Context.MODE_PRIVATE);
        int clickMode = pref.getInt(CLICK_MODE, 0);
        return clickModeName(clickMode);
    }

    public final void saveHintShown(boolean isHintShown) {
        SharedPreferences pref = getSharedPreferences(SCREEN_CLICK_SETTING, Context.MODE_PRIVATE);
        pref.edit().putBoolean(HINT, isHintShown).apply();
    }

    /**
     * Defaults to true when nothing has been saved.
     */
    public final boolean isHintShown() {
        SharedPreferences pref = getSharedPreferences(SCREEN_CLICK_SETTING, Context.MODE_PRIVATE);
        return pref.getBoolean(HINT, true);
    }

    /**
     * Inverse of clickModeName. Null or an unknown name gives 0, so
     * clickModeValue(clickModeName(2)) is 2 and clickModeValue("X") is 0.
     */
    public final int clickModeValue(String clickMode) {
        if (NORMAL.equals(clickMode)) {
            return 0;
        }
        if (LEFT.equals(clickMode)) {
            return 1;
        }
        if (RIGHT.equals(clickMode)) {
            return 2;
        }
        return 0;
    }

    //method for json format
    public final String stripControlChars(String input) {
        if (input == null) {
            return null;
        }
        return input
                .replaceAll("\\t", "")
                .replaceAll("\\r", "")
                .replaceAll("\\n", "")
                .replaceAll("\b", "")
                .replaceAll("\\u2028", "")
                .replaceAll("\\u2029", "")
                .replaceAll("\"", "")
                .trim();
    }

    /**
     * Returns no loader. The other two loader callbacks do nothing.
     */
    @Override
    public Loader<Void> onCreateLoader(int id, @Nullable Bundle args) {
        return null;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Void> loader, Void data) {
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Void> loader) {

    }
}
