/*
 * Hosts an e-book reader that runs as JavaScript inside a WebView owned by a bound background
 * service, serving book content through a local HTTP session. onCreate reads the launch extras,
 * asks for overlay permission where needed, then starts and binds the service. onServiceConnected
 * calls initWebReader, which creates the ReaderSession on localhost:5001, configures the WebView,
 * serialises an OldPreLoadState to JSON and, after a one-second delay, loads a bundled index.html.
 * On the first finished page load, a script is injected that forwards reader events to the FrontJS
 * bridge and calls reader.init with that JSON. Java drives the reader through javascript: URLs
 * posted to the UI thread, the bridge calls back into the FrontJSListener methods here, and
 * closing releases the DRM license and session before finishing.
 */
package com.ralrelix.oldfrontepub;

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
import com.ralrelix.domain.Asset;
import com.ralrelix.domain.AppStorage;
import com.ralrelix.frontepub.EpubTtsPlayInterface;
import com.ralrelix.frontepub.FlipItemDataObj;
import com.ralrelix.frontepub.FrontEnv;
import com.ralrelix.frontepub.FrontEpubKeyListener;
import com.ralrelix.frontepub.FrontJSListener;
import com.ralrelix.frontepub.FrontJsInterface;
import com.ralrelix.frontepub.FrontLastReadingProgress;
import com.ralrelix.frontepub.FrontWebViewListener;
import com.ralrelix.frontepub.TtsConfig;
import com.ralrelix.frontepub.TtsConfigDataObj;
import com.ralrelix.frontepub.TtsTextToSpeechObj;
import com.jaltetix.drm.agent.domain.DRMActions;
import localserver.ReaderSession;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * Most hooks and bridge callbacks here are empty or minimal so subclasses can override them. The
 * LoaderCallbacks methods do nothing, and onCreateLoader returns null.
 */
public class OldFrontEpubActivity extends Activity implements FrontJSListener, LoaderManager.LoaderCallbacks<Void> {
    public final String TAG = "OldFrontEpubActivity";

    public String bookRoot;
    public boolean isEpub;
    /**
     * bookRoot with AppStorage.sdcardFolder removed, used as the URL path on the local server.
     */
    public String bookPath;
    /**
     * "epub" when isEpub is true, otherwise "hej". It is passed both to the DRM fetch and to the
     * reader environment.
     */
    public String format;
    public Handler handler;
    public String[] voices;
    public String selectedVoice;
    public double progressRatio;
    /**
     * Stays null until initLastReadingProgress or flipToItem sets it. It goes into the preload
     * state only when its spine id is non-empty.
     */
    public FrontLastReadingProgress lastReadingProgress;
    public boolean screenReadMode;
    /**
     * The value 2 turns on the reader's big-button option.
     */
    public int readLayoutType;
    /**
     * Stays null until initWebReader runs, so loadBookInBackground does nothing before the service
     * connects.
     */
    public ReaderSession localServer;
    public final int typeFlag = 2;
    public final int levelCount = 5;
    /**
     * Reaches the reader only if setBookmarks is called before initWebReader builds the preload
     * state.
     */
    public List<HashMap<String, Object>> vilibBookmarks;

    /**
     * Request code matched in onActivityResult when returning from the overlay-permission settings
     * screen.
     */
    public static final int REQUEST_OVERLAY_PERMISSION = 1101;

    /**
     * Preferences file holding the click mode as an int and the hint flag as a boolean.
     */
    private static final String SP_NAME = "SCREEN_CLICK_SETTING";
    private static final String KEY_CLICK_MODE = "CLICK_MODE";
    private static final String KEY_HINT = "HINT";
    public final String ttsConfigKey = "TTS_CONFIG";

    public Asset asset;

    public OldMyWebView webView;

    public DrawerLayout drawerLayout;
    public OldFrontSettingDrawerLayout settingDrawerLayout;

    /**
     * Non-null only while the service is bound. While it is set, the back key is handled by the
     * service's key listener, not by onKeyDown.
     */
    public OldFrontEpubBackgroundService backgroundService;

    /**
     * A null value or "-1" means no license is held, and loadBookInBackground then fetches a new
     * one. releaseDrmSession resets it to "-1".
     */
    public String drmToken;

    //DRM 解密用 Service
    public AbstractDRMHelper drmHelper;

    //Webviewer
    public boolean initialized = false;
    /**
     * Makes sure the bootstrap script is injected only on the first finished page load.
     */
    public boolean pageLoaded = false;
    /**
     * Preload state serialised in initWebReader. It is embedded in the injected script as a JSON
     * string literal.
     */
    public String readerStateJson = "{}";
    /**
     * One-shot guard. Nothing resets it, so the local server is started at most once per activity
     * instance.
     */
    public boolean loadStarted = false;
    public String orientation = "portrait";
    //javascript main class
    public FrontJsInterface frontJsBridge;

    public ActionMode actionMode;

    public ActionMode.Callback actionModeCallback;

    /**
     * Set by startTTS and cleared by closeTTS and releaseDrmSession. It gates the media-control
     * callbacks installed in initWebReader.
     */
    public boolean ttsActive;
    public FrontWebViewListener webViewListener;
    public int pendingPage;
    public double lastPosition = 0;

    public TextView loadingView;
    //TTS
    public TtsTextToSpeechObj ttsTextToSpeech;


    /**
     * initWebReader needs the service's WebView, so reader setup waits until this connection
     * fires. Back presses reported by the service go to closeBook.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            backgroundService = ((OldFrontEpubBackgroundService.LocalBinder) iBinder).getService();
            backgroundService.setKeyListener(new FrontEpubKeyListener() {
                @Override
                public void onKeyBack() {
                    closeBook();
                }
            });

            OldFrontEpubActivity.this.initWebReader();

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the field lets onKeyDown handle the back key again and turns
            // notifyConfigChanged into a no-op.
            backgroundService = null;
        }
    };

    //必須在此Activity之初始化完成後再執行
    public void toggleScreenReadMode(final boolean isScreenReadMode) {
        // Bridge callbacks and the service can call these from outside the main thread. WebView
        // calls must run on the UI thread, so each call is posted there. The boolean is written
        // into the script as true or false.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:window.__RalreLix__.reader.toggleScreenReadMode(" + isScreenReadMode + ")");
            }
        });
    }

    //必須在此Activity之初始化完成後再執行
    public void toggleTtsPlayPause() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:window.__RalreLix__.reader.toggleTTSPlayOrPause()");
            }
        });
    }

    //必須在此Activity之初始化完成後再執行
    public void increaseFontSize() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:window.__RalreLix__.reader.increaseFontSize()");
                // drawerLayout is null before onCreate finds it. The drawer is closed only if it
                // is currently open.
                if (drawerLayout != null && drawerLayout.isDrawerOpen(settingDrawerLayout)) {
                    drawerLayout.closeDrawer(settingDrawerLayout);
                }
            }
        });
    }

    //必須在此Activity之初始化完成後再執行
    public void decreaseFontSize() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:window.__RalreLix__.reader.decreaseFontSize()");
                if (drawerLayout != null && drawerLayout.isDrawerOpen(settingDrawerLayout)) {
                    drawerLayout.closeDrawer(settingDrawerLayout);
                }
            }
        });
    }

    //必須在此Activity之初始化完成後再執行
    public void turnToSpine(final int spineIndex) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The index is concatenated as a numeric literal; for example, 3 produces
                // turnToSpine(3).
                webView.loadUrl("javascript:window.__RalreLix__.reader.turnToSpine(" + spineIndex + ")");
            }
        });
    }

    public void turnToSpineWithPosition(final int spineIndex, final double offset) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both values go in as numeric literals; for example, 3 and 0.25 produce
                // turnToSpine(3, 0.25).
                webView.loadUrl("javascript:window.__RalreLix__.reader.turnToSpine(" + spineIndex + ", " + offset + ")");
            }
        });
    }

    public void turnToSpineId(final String spineId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Gson turns the id into a quoted and escaped JavaScript string literal. For
                // example, ch1 becomes "ch1", and a null id becomes null.
                webView.loadUrl("javascript:window.__RalreLix__.reader.turnToSpineId(" + new Gson().toJson(spineId) + ")");
            }
        });
    }

    public void turnToCfi(final int spineIndex, final String cfi) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The CFI string is quoted through Gson in the same way, so characters such as
                // quotes cannot break the script.
                webView.loadUrl("javascript:window.__RalreLix__.reader.turnToCFI(" + spineIndex + ", " + new Gson().toJson(cfi) + ")");
            }
        });
    }


    //必須在此Activity之初始化完成後再執行
    public void readPreviousTts() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:window.__RalreLix__.reader.readPrevTTS()");
            }
        });
    }

    //必須在此Activity之初始化完成後再執行
    public void readNextTts() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:window.__RalreLix__.reader.readNextTTS()");
            }
        });
    }

    /**
     * Called from closeReader and again from onDestroy. It stops the local server first, then
     * clears the license only when a non-empty token is held. The "-1" sentinel makes the next
     * loadBookInBackground fetch a fresh token.
     */
    public void releaseDrmSession() {
        ttsActive = false;
        if (localServer != null) {
            localServer.stop();
        }

        if (drmHelper != null && !TextUtils.isEmpty(drmToken)) {
            drmHelper.clearLicense(drmToken);
            drmToken = "-1";
        }
    }

    /**
     * The DRM session is released before the page is blanked. The about:blank load is a later page
     * finish, so pageLoaded keeps it from re-injecting the script. onReaderClosed runs after
     * finish has been requested, because finish does not end this method.
     */
    public final void closeReader() {
        releaseDrmSession();
        if (webView != null) {
            webView.loadUrl("about:blank");
        }
        finish();

        onReaderClosed();
    }

    /**
     * Hook that runs at the end of closeReader. It does nothing here.
     */
    public void onReaderClosed() {
        // 閱讀器關閉時呼叫，子類別覆寫以執行 cleanup
    }

    /**
     * Returns null here, so initWebReader uses the default TTS settings unless a subclass supplies
     * saved ones.
     */
    public TtsConfig loadSavedTtsConfig() {
        return null;
    }

    public void setWebViewListener(FrontWebViewListener callback) {
        this.webViewListener = callback;
    }

    /**
     * Removes tabs, CR, LF, backspace, U+2028, U+2029 and double quotes, then trims. For example,
     * " a\t\"b\"\n " becomes " ab " after the removals and "ab" after trimming. A null input
     * returns null.
     */
    public final String stripControlChars(String s) {
        if (s == null) return null;
        String sRpl;
        sRpl = s.replaceAll("\\t", "");
        sRpl = sRpl.replaceAll("\\r", "");
        sRpl = sRpl.replaceAll("\\n", "");
        sRpl = sRpl.replaceAll("\b", "");
        sRpl = sRpl.replaceAll("\\u2028", "");
        sRpl = sRpl.replaceAll("\\u2029", "");
        sRpl = sRpl.replaceAll("\"", "");
        sRpl = sRpl.trim();
        return sRpl;
    }

    /**
     * Receives the ttsConfig part of a DID_SET_TTS_CONFIG event. It does nothing here.
     */
    public void onTtsConfigReceived(TtsConfig ttsConfig) {
        // 子類別覆寫以處理 TTS 設定
    }

    /**
     * Called only with a non-empty bookmark list.
     */
    public void onBookmarkReceived(OldBookmarkDataObj obj) {
        // 子類別覆寫以處理 bookmark
    }

    /**
     * The raw int is stored without checking. getClickMode maps any unknown value back to NORMAL.
     */
    public final void saveClickMode(int mode) {
        SharedPreferences sp = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        sp.edit().putInt(KEY_CLICK_MODE, mode).apply();
    }

    public final void saveHintShown(boolean shown) {
        SharedPreferences sp = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        sp.edit().putBoolean(KEY_HINT, shown).apply();
    }

    /**
     * Defaults to 0, which reads back as NORMAL when nothing has been saved.
     */
    public final String getClickMode() {
        SharedPreferences sp = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        return clickModeToName(sp.getInt(KEY_CLICK_MODE, 0));
    }

    /**
     * Defaults to true when no value is saved.
     */
    public final boolean isHintEnabled() {
        SharedPreferences sp = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        return sp.getBoolean(KEY_HINT, true);
    }

    // 點擊模式 0/1/2 對應 NORMAL/LEFT/RIGHT
    public final String clickModeToName(int mode) {
        if (mode == 1) {
            return "LEFT";
        } else if (mode == 2) {
            return "RIGHT";
        }
        return "NORMAL";
    }

    /**
     * The match is case-sensitive, so "left", null or any unknown name all return 0.
     */
    public final int clickModeFromName(String name) {
        if ("NORMAL".equals(name)) {
            return 0;
        }
        if ("LEFT".equals(name)) {
            return 1;
        }
        if ("RIGHT".equals(name)) {
            return 2;
        }
        return 0;
    }

    /**
     * Android 8.0 and later requires startForegroundService. Binding with BIND_AUTO_CREATE is what
     * leads to onServiceConnected and then to initWebReader.
     */
    public final void startAndBindService() {
        Intent intent = new Intent(this, OldFrontEpubBackgroundService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Called from onResume and from initWebReader. The onResume call before the service connects
     * returns early because localServer is null, and later calls return because loadStarted is
     * set. Token fetching and server start run on a separate thread.
     */
    public void loadBookInBackground() {
        if (loadStarted || localServer == null) return;
        loadStarted = true;

        new Thread() {
            @Override
            public void run() {
                super.run();

                try {
                    // A token is fetched only when none is held, so a token that was not released
                    // is reused.
                    if (drmToken == null || "-1".equals(drmToken)) {
                        drmToken = drmHelper.fetchContent(bookRoot, DRMActions.DISPLAY.getValue(), format);
                    }

                    localServer.setEpub(isEpub);
                    localServer.setToken(drmToken);
                    localServer.start();

                } catch (Exception e) {
                    e.printStackTrace();

                    // When the exception message is "A008", ignoring case, the server start is
                    // retried with whatever drmToken holds at that moment. Any other failure is
                    // only printed, and the server stays stopped.
                    if ("A008".equalsIgnoreCase(e.getMessage())) {

                        try {

                            localServer.setEpub(isEpub);
                            localServer.setToken(drmToken);
                            localServer.start();

                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }

                    }

                }
            }
        }.start();
    }

    public final void stopBackgroundService() {
        Intent intent = new Intent(this, OldFrontEpubBackgroundService.class);
        stopService(intent);
    }

    /**
     * 改為橫向螢幕or直向螢幕
     */
    public final void setOrientation(String orientation) {

        if ("portrait".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        this.orientation = orientation;
    }

    /**
     * Does nothing until the service is bound.
     */
    public final void notifyConfigChanged() {
        if (backgroundService != null) {
            backgroundService.resizeToScreen();
        }
    }

    /**
     * 檢查懸浮視窗權限
     */
    public final boolean canDrawOverlays() {
        // On API 23 and below this returns true without asking Settings.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(this);
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_OVERLAY_PERMISSION) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this)) {
                    startAndBindService();
                } else {
                    closeBook();
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        notifyConfigChanged();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Bundle bundle = getIntent().getExtras();
        bookRoot = (String) bundle.get("bookRoot");
        asset = (Asset) bundle.get("asset");

        drmHelper = (AbstractDRMHelper) getIntent().getExtras().get("drmHelper");
        bookPath = bookRoot.replace(AppStorage.sdcardFolder, "");
        screenReadMode = bundle.getBoolean("isReadMode");
        readLayoutType = bundle.getInt("readLayoutType");
        // voices stays null when the extra is absent, and the TTS config then keeps its own
        // default voice list.
        if (bundle.get("voiceArray") != null) {
            voices = bundle.getStringArray("voiceArray");
        }

        isEpub = bundle.getBoolean("isEpub");
        if (isEpub) {
            format = "epub";
        } else {
            format = "hej";
        }

        selectedVoice = bundle.getString("selectedVoice");
        setContentView(R.layout.old_front_epub);
        loadingView = findViewById(R.id.frontLoading);

        if (asset.getEpubDownloadStatus() == Asset.DownloadStatus.COMPLETED ||
                asset.getNonepubDownloadStatus() == Asset.DownloadStatus.COMPLETED) {
            if (!canDrawOverlays()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The dialog cannot be dismissed, so the user must either open settings or close
                // the book.
                builder.setCancelable(false);
                builder.setMessage("請允許顯示懸浮視窗");
                builder.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                        intent.setData(Uri.parse("package:" + getPackageName()));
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
                startAndBindService();
            }
        }

        drawerLayout = findViewById(R.id.drawer);
        settingDrawerLayout = findViewById(R.id.settingDrawerView);
        settingDrawerLayout.attachDrawer(this);
        // Locked closed so swiping cannot open the drawer. onClickControlBtn opens it in code.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, settingDrawerLayout);
    }

    /**
     * 解綁服務
     */
    @Override
    public void onDestroy() {
        // The service is unbound and stopped only if it is still connected. The DRM session is
        // released either way.
        super.onDestroy();

        if (backgroundService != null) {
            unbindService(serviceConnection);
            stopBackgroundService();
        }
        releaseDrmSession();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        loadBookInBackground();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        //按下手機返回鍵關閉書
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && backgroundService == null) {
            closeReader();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public void onClickControlBtn(View view) {
        // bringToFront reorders the drawer among its siblings so it draws above them before
        // opening.
        settingDrawerLayout.bringToFront();
        drawerLayout.openDrawer(settingDrawerLayout);
    }


    @Override
    public Loader<Void> onCreateLoader(int id, Bundle args) {
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Void> loader, Void data) {

    }

    @Override
    public void onLoaderReset(Loader<Void> loader) {

    }

    public double getProgressRatio() {
        return progressRatio;
    }

    public FrontLastReadingProgress getLastReadingProgress() {
        return lastReadingProgress;
    }


    /**
     * 尚無閱讀進度紀錄時，以傳入的值初始化
     */
    public void initLastReadingProgress(String spineId, double flipProgress) {
        if (lastReadingProgress == null) {
            lastReadingProgress = new FrontLastReadingProgress(spineId, flipProgress);
        }
    }

    /**
     * 建立初始狀態前呼叫，子類別可覆寫
     */
    public void prepareReaderState() {
    }

    /**
     * Webviewer初始化設定
     */
    public void initWebReader() {
        Objects.toString(asset.getOpf());
        // The host and port must match the bookPath URL built below. The root folder is the same
        // prefix stripped from bookPath, so relative paths resolve against it.
        localServer = ReaderSession.create("localhost", 5001, true);
        localServer.setRootFolder(AppStorage.sdcardFolder);
        localServer.setDrmHelper(drmHelper);
        // Hook that runs after the session is configured but before loadBookInBackground starts
        // it.
        onServerReady();

        // Created on the main thread, so the delayed page load runs there.
        handler = new Handler();

        webView = backgroundService.getWebView();
        // Media controls from the WebView are forwarded only while TTS is active.
        webView.setTtsPlayer(new EpubTtsPlayInterface() {
            @Override
            public void pauseTTS() {
                if (ttsActive) toggleTtsPlayPause();
            }

            @Override
            public void forwardTTS() {
                if (ttsActive) readNextTts();
            }

            @Override
            public void rewindTTS() {
                if (ttsActive) readPreviousTts();
            }

            @Override
            public void showBigButton() {
            }
        });


        //javascript flow reader 初始化 -- start
        frontJsBridge = new FrontJsInterface(OldFrontEpubActivity.this, OldFrontEpubActivity.this);
        // JavaScript interfaces become visible on the next page load, so the bridge is added
        // before index.html is requested.
        webView.addJavascriptInterface(frontJsBridge, frontJsBridge.getInterfaceName());
        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

//------------- flow reader setting  start--------------------//

        OldPreLoadState preLoadState = new OldPreLoadState();
        Gson gson = new Gson();

        FrontEnv env = new FrontEnv();
        env.setDevice("app");
        env.setFormat(this.format);
        // Book content goes through the local HTTP session, while the media server points at the
        // folder itself.
        env.setBookPath("http://localhost:5001/" + bookPath);
        env.setMediaServer("file://" + bookRoot);
        env.setLocalization("zh-TW");
        env.setEnableAnnotation(false);
        env.setEnableFlowReading(false);
        env.setEnablePagination(false);
        env.setUnit("ntl");
        env.setVilib(true);
        preLoadState.setEnv(env);

        preLoadState.setEnableTTS(true);

        prepareReaderState();

        preLoadState.setScreenReadOpen(screenReadMode);
        // The big button is enabled only when readLayoutType is 2.
        preLoadState.setEnableBigButton(readLayoutType == 2);
        if (lastReadingProgress != null && !TextUtils.isEmpty(lastReadingProgress.getSpineId())) {
            preLoadState.setReadingProgress(lastReadingProgress);
        }

        TtsConfig ttsConfig = new TtsConfig();
        if (voices != null) {
            ttsConfig.setVoices(voices);
        }

        TtsConfig savedConfig = loadSavedTtsConfig();
        // A saved config supplies six fields. Otherwise auto-detect is off, the voice comes from
        // the launch extra, and rate and pitch are 1.0, while the highlight fields keep
        // TtsConfig's own defaults.
        if (savedConfig != null) {
            ttsConfig.setAutoDetect(savedConfig.isAutoDetect());
            ttsConfig.setSelectedVoice(savedConfig.getSelectedVoice());
            ttsConfig.setHighlightType(savedConfig.getHighlightType());
            ttsConfig.setHighlightColor(savedConfig.getHighlightColor());
            ttsConfig.setRate(savedConfig.getRate());
            ttsConfig.setPitch(savedConfig.getPitch());
        } else {
            ttsConfig.setAutoDetect(false);
            ttsConfig.setSelectedVoice(this.selectedVoice);
            ttsConfig.setRate(1.0f);
            ttsConfig.setPitch(1.0f);
        }
        preLoadState.setTtsConfig(ttsConfig);

        GsonBuilder gsonBuilder = new GsonBuilder();
        // Null fields are written as JSON null instead of being left out.
        gsonBuilder.serializeNulls();
        Gson gson2 = gsonBuilder.create();

        // Gson convertbookmark
        if (vilibBookmarks != null && vilibBookmarks.size() > 0) {
            try {
                preLoadState.setVilibBookmarks(vilibBookmarks);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        this.readerStateJson = gson2.toJson(preLoadState);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Runs only for the first finished load; later loads such as about:blank are
                // skipped.
                if (!pageLoaded) {
                    loadingView.setVisibility(View.GONE);
                    pageLoaded = true;

                    // Registers the listener on ralrelix-reader-root before calling init, so
                    // events fired during initialisation are caught. Each event type is forwarded
                    // with its detail as a JSON string, and each event is also reported through
                    // jsError. readerStateJson is quoted again by Gson, so {"a":1} arrives as the
                    // string literal "{\"a\":1}".
                    webView.loadUrl(
                            "javascript:" +
                                    "(function() {\n" +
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
                                    "       });" +
                                    "        window.__RalreLix__.reader.init(" + new Gson().toJson(readerStateJson) + ", container, " + "function() {  window.FrontJS.readerInitReady(); } " + ");\n" +
                                    "      })()");


                }
            }
        });

        //javascript flow reader 初始化 -- end

        loadBookInBackground();

        // The server starts on its own thread and nothing waits for it. This fixed 1000 ms delay
        // is the only spacing before the page requests content.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("file:///android_asset/oldEpub/index.html");
            }
        }, 1000);
    }


    /**
     * 記錄書籤
     */
    @Override
    public void addBookmark(String jsonObject) {
    }

    @Override
    public void broadcastVideo(String jsonObject) {

    }

    /**
     * reader 初始化完成時呼叫
     */
    @Override
    public void finishInitialization(String jsonObject) {
        // Posts an empty task. Readiness is reported through readerInitReady instead.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }

        });
    }

    /**
     * 當書換頁時呼叫，記錄目前的 spine 與位置
     */
    @Override
    public void flipToItem(String jsonObject) {
        // Handles DID_UPDATE_READING_PROGRESS. A progress object is created if none exists, and
        // then its spine id and position are overwritten.
        FlipItemDataObj flipItemDataObj = new Gson().fromJson(jsonObject, FlipItemDataObj.class);

        if (lastReadingProgress == null) {
            lastReadingProgress = new FrontLastReadingProgress();
        }
        lastReadingProgress.setSpineId(flipItemDataObj.getSpineId());
        lastReadingProgress.setPosition(flipItemDataObj.getPosition());
    }

    /**
     * 字型大小改變時呼叫
     */
    @Override
    public void fontSizeEvent(String jsonObject) {

    }

    @Override
    public void iFrameLoad(String jsonObject) {
    }

    @Override
    public void openTtsMore(String jsonObject) {
    }

    @Override
    public void pagination(String jsonObject) {
    }

    @Override
    public void removeBookmark(String pageLabel, String uuid) {

    }

    @Override
    public void readTTS(String jsonObject) {
    }

    //TTS記錄
    @Override
    public void setTtsConfig(String jsonObjectString) {
        Gson gson = new Gson();
        // Only the nested ttsConfig is passed on to the hook.
        TtsConfigDataObj ttsConfigDataObj = gson.fromJson(jsonObjectString, TtsConfigDataObj.class);

        onTtsConfigReceived(ttsConfigDataObj.getTtsConfig());
    }

    /**
     * 設定改變
     */
    @Override
    public void settingChanged(String jsonObject) {
    }

    @Override
    public void startHejTTS(String jsonObject) {
    }

    //播放TTS
    @Override
    public void startTTS(String jsonObject) {
        // Enables the media controls installed in initWebReader.
        ttsActive = true;
    }

    @Override
    public void stopHejTTS(String jsonObject) {
    }

    //暫停TTS
    @Override
    public void stopTTS(String jsonObject) {

    }

    @Override
    public void tsjiJSError(String jsonObject) {
    }

    @Override
    public void readerInitReady() {

        if (webViewListener != null) {
            webViewListener.onPageFinished();
        }

    }

    @Override
    public void updateBookmarks(String jsonObject) {
    }

    /**
     * vilib 書籤功能
     */
    @Override
    public void updateVilibBookmarks(String jsonObject) {
        // Events with a missing or empty bookmark list are dropped.
        OldBookmarkDataObj bookmarkDataObj = new Gson().fromJson(jsonObject, OldBookmarkDataObj.class);
        if (bookmarkDataObj.getBookmarks() != null && bookmarkDataObj.getBookmarks().size() > 0) {
            onBookmarkReceived(bookmarkDataObj);
        }
    }

    /**
     * 開啟功能選單
     */
    @Override
    public void toggleMenuButton(String jsonObject) {
    }

    @Override
    public void closeTTS(String jsonObject) {
        // Disables the media controls until the next startTTS.
        ttsActive = false;
    }

    @Override
    public void closeBook() {
        // Reached from the JS bridge, the service key listener and the permission paths. Posting
        // to the UI thread lets closeReader touch the WebView from any caller.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                closeReader();
            }
        });
    }

    /**
     * The list is kept by reference and read only when initWebReader builds the preload state.
     */
    public void setBookmarks(List<HashMap<String, Object>> vilibBookmarks) {
        this.vilibBookmarks = vilibBookmarks;
    }

    /**
     * 本機伺服器建立後呼叫，子類別可覆寫
     */
    public void onServerReady() {
    }

}
