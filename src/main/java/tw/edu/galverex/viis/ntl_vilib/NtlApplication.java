package tw.edu.galverex.viis.ntl_vilib;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.prilaren.creaderutility.CReader;
import com.ralrelix.domain.AppStorage;
import com.ralrelix.frontepub.TtsConfig;

import org.apache.commons.io.FilenameUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import app.download.TransferItem;
import app.download.VoiceSettings;

/**
 * The application: speech (platform TextToSpeech and the vendor engine cReader), the speech
 * settings kept per book and globally, download bookkeeping, the app version and the phone-call
 * hook. Settings live in SharedPreferences.
 */
public class NtlApplication extends Application {

    public static final String TAG = "NtlApplication";
    public static final String prefFileName = "NTL_VILIB_SETTING";
    /** Label of the platform engine's default voice; every other label is a cReader voice. */
    public static final String SYSTEM_VOICE = "系統預設語音";

    public static final String PITCH_PREFS = "TTS_PITCH_SETTING";
    public static final String BOOK_TTS_PREFS = "BOOK_TTS_SETTING";
    public static final String UPDATE_DATE_PREFS = "BOOK_ID_TO_UPDATE_DATE";
    public static final String DOWNLOAD_ID_PREFS = "DOWNLOAD_ID_TO_BOOK";
    public static final String DOWNLOADING_PREFS = "DOWNLOADING_FILES";
    public static final String DOWNLOADED_MP3_PREFS = "DOWNLOADED_MP3";
    public static final String LABEL_PREFS = "LABEL_TRANSFERRED";
    public static final String VERSION_PREFS = "APP_UPDATED_SETTING";
    /** Utterance id of the app's own announcements; these never reach the speech listener. */
    public static final String ANNOUNCE_ID = "NTL_ANNOUNCE";

    public static NtlApplication instance;
    public static TextToSpeech textToSpeech;
    public static boolean languageSupported = false;
    public static CReader cReader;
    public static boolean testDone = false;

    public boolean ready = true;
    public HomeActivity homeActivity;
    public String screenName;
    public SpeechListener speechListener;
    public List<String> voiceLabels = new ArrayList<String>();
    public DoneCallback callback;

    /** Callbacks of the platform engine for utterances other than the app's announcements. */
    public interface SpeechListener {
        void onDone(String utteranceId);

        void onStop(String utteranceId, boolean interrupted);

        void onRangeStart(String utteranceId, int start, int end, int frame);
    }

    /** The same callbacks under the names NtlFrontEpubActivity uses. */
    public interface TtsListener {
        void onDone(String utteranceId);

        void onStop(String utteranceId, boolean interrupted);

        void onRangeStart(String utteranceId, int start, int end, int frame);
    }

    /**
     * Phone-call hook: CallReceiver reports the call state (TelephonyManager.EXTRA_STATE_*),
     * which reaches onComplete of the registered player.
     */
    public interface DoneCallback {
        void onComplete(String result);

        default void onCallStateChanged(String state) {
            onComplete(state);
        }
    }

    public static NtlApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // the databases (DatabaseHelper, DatabaseHolder) are opened under AppStorage.filesDir
        AppStorage.init(this);
        testDone = getSharedPreferences(prefFileName, MODE_PRIVATE).getBoolean("testDone", false);
        cReader = new CReader(this);
    }

    /** Records that the database key has been set, so later opens use it. */
    public static void markTestDone() {
        testDone = true;
        if (instance != null) {
            instance.getSharedPreferences(prefFileName, MODE_PRIVATE).edit().putBoolean("testDone", true).apply();
        }
    }

    // ------------------------------------------------------------------
    //  Start, version, screens
    // ------------------------------------------------------------------

    public int getVersionCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public void saveAppVersion(int versionCode, boolean isNotShow) {
        getSharedPreferences(VERSION_PREFS, MODE_PRIVATE).edit()
                .putInt("versionCode", versionCode)
                .putBoolean("isNotShow", isNotShow)
                .apply();
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setHomeActivity(HomeActivity homeActivity) {
        this.homeActivity = homeActivity;
    }

    /** Starts the app again from the home screen in a new task. */
    public void restartApp(Activity activity) {
        Intent intent = new Intent(activity, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    public void setScreenName(String name) {
        screenName = name;
        Log.i(TAG, "screen: " + name);
    }

    /** Called by each screen with its title when it opens. */
    public void resetQueue(String title) {
        setScreenName(title);
    }

    public void logActionWithValue(String category, String action, String label, long value) {
        Log.i(TAG, "action: " + category + "/" + action + "/" + label + "/" + value + " on " + screenName);
    }

    /** Display name of a media type code ("edot" gives 電子點字書). */
    public static String toDisplayName(String mediaType) {
        return LibraryNavigator.formatDisplayName(mediaType);
    }

    // ------------------------------------------------------------------
    //  Speech
    // ------------------------------------------------------------------

    public static void setTextToSpeech(TextToSpeech tts) {
        textToSpeech = tts;
    }

    /** Shuts down the platform engine; HomeActivity builds a new one after the data check. */
    public void resetTts() {
        if (textToSpeech != null) {
            textToSpeech.shutdown();
            textToSpeech = null;
        }
    }

    /**
     * Sets a freshly started engine to Taiwan Chinese with the saved global pitch, and routes its
     * progress to the speech listener.
     */
    public void initTtsSettings() {
        if (textToSpeech == null) {
            return;
        }
        textToSpeech.setLanguage(Locale.TAIWAN);
        textToSpeech.setPitch(getPitch());
        useVoice(getVoiceLabel());
        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                SpeechListener listener = speechListener;
                if (listener != null && !ANNOUNCE_ID.equals(utteranceId)) {
                    listener.onDone(utteranceId);
                }
            }

            @Override
            public void onError(String utteranceId) {
            }

            @Override
            public void onStop(String utteranceId, boolean interrupted) {
                SpeechListener listener = speechListener;
                if (listener != null && !ANNOUNCE_ID.equals(utteranceId)) {
                    listener.onStop(utteranceId, interrupted);
                }
            }

            @Override
            public void onRangeStart(String utteranceId, int start, int end, int frame) {
                SpeechListener listener = speechListener;
                if (listener != null && !ANNOUNCE_ID.equals(utteranceId)) {
                    listener.onRangeStart(utteranceId, start, end, frame);
                }
            }
        });
    }

    /** Announces a text through the platform engine, replacing what it is saying. */
    public static void speak(String text) {
        if (textToSpeech != null && languageSupported) {
            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, ANNOUNCE_ID);
        }
    }

    /** Speaks one playlist item; the listener gets the item index as utterance id. */
    public static void speakWithId(String text, int id) {
        if (textToSpeech != null) {
            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, String.valueOf(id));
        }
    }

    public void stopSpeaking() {
        if (textToSpeech != null) {
            textToSpeech.stop();
        }
    }

    public void stopTts() {
        stopSpeaking();
    }

    public void setSpeechListener(SpeechListener listener) {
        speechListener = listener;
    }

    public void setTtsListener(final TtsListener listener) {
        setSpeechListener(listener == null ? null : new SpeechListener() {
            public void onDone(String id) { listener.onDone(id); }
            public void onStop(String id, boolean interrupted) { listener.onStop(id, interrupted); }
            public void onRangeStart(String id, int start, int end, int frame) { listener.onRangeStart(id, start, end, frame); }
        });
    }

    // ------------------------------------------------------------------
    //  Voices and speech settings
    // ------------------------------------------------------------------

    /**
     * The voices to choose from: the platform engine's voices of the app's language, by name, and
     * its default voice as the last row.
     */
    public List<VoiceSettings> getVoices() {
        List<VoiceSettings> voices = new ArrayList<VoiceSettings>();
        Set<Voice> engineVoices = textToSpeech != null ? textToSpeech.getVoices() : null;
        if (engineVoices != null) {
            for (Voice engineVoice : engineVoices) {
                if (Locale.TAIWAN.getLanguage().equals(engineVoice.getLocale().getLanguage())) {
                    voices.add(new VoiceSettings(engineVoice.getName(), engineVoice.getLocale().getCountry(), 1.0f, true, engineVoice));
                }
            }
            voices.sort((a, b) -> a.getLanguage().compareTo(b.getLanguage()));
        }
        Voice voice = textToSpeech != null ? getDefaultVoice() : null;
        String country = voice != null ? voice.getLocale().getCountry() : Locale.TAIWAN.getCountry();
        voices.add(new VoiceSettings(SYSTEM_VOICE, country, 1.0f, textToSpeech != null, voice));
        return voices;
    }

    public Voice getVoice() {
        Voice voice = textToSpeech.getVoice();
        return voice != null ? voice : getDefaultVoice();
    }

    public Voice getDefaultVoice() {
        return textToSpeech.getDefaultVoice();
    }

    /** The platform engine speaks with the voice of this label, or its default voice. */
    public void useVoice(String label) {
        for (VoiceSettings settings : getVoices()) {
            if (settings.getLanguage().equals(label) && settings.getVoice() != null) {
                textToSpeech.setVoice(settings.getVoice());
                return;
            }
        }
        useDefaultVoice();
    }

    public void useDefaultVoice() {
        Voice voice = getDefaultVoice();
        if (voice != null) {
            textToSpeech.setVoice(voice);
        }
    }

    /** The globally chosen voice label. */
    public String getVoiceLabel() {
        return getSharedPreferences(PITCH_PREFS, MODE_PRIVATE).getString("voiceLabel", SYSTEM_VOICE);
    }

    /** The globally chosen pitch. */
    public float getPitch() {
        return getSharedPreferences(PITCH_PREFS, MODE_PRIVATE).getFloat("pitch", 1.0f);
    }

    /** Saves the global voice; nativeTts marks a voice of the platform engine. */
    public void savePitchSetting(float pitch, String country, String label, boolean nativeTts) {
        getSharedPreferences(PITCH_PREFS, MODE_PRIVATE).edit()
                .putFloat("pitch", pitch)
                .putString("country", country)
                .putString("voiceLabel", label)
                .putBoolean("isNativeTts", nativeTts)
                .apply();
        if (nativeTts && textToSpeech != null) {
            textToSpeech.setPitch(pitch);
            useVoice(label);
        }
    }

    /** Saves a global voice of the vendor engine. */
    public void setVoicePitch(float pitch, String label) {
        savePitchSetting(pitch, "", label, false);
    }

    /** The items of the chapter being played. */
    public List<String> getVoiceLabels() {
        return voiceLabels;
    }

    public void setVoiceLabels(List<String> labels) {
        voiceLabels = labels;
    }

    public static String bookKey(String first, String second, String third) {
        return first + ";" + second + ";" + third;
    }

    /** The speech settings saved for one book, or null when it has none. */
    public TtsConfig getSpeechConfig(String bookId, String holdId, String mediaType) {
        String json = getSharedPreferences(BOOK_TTS_PREFS, MODE_PRIVATE).getString(bookKey(bookId, holdId, mediaType), null);
        return json == null ? null : new Gson().fromJson(json, TtsConfig.class);
    }

    public TtsConfig getTtsConfig(String bookId, String holdId, String mediaType) {
        return getSpeechConfig(bookId, holdId, mediaType);
    }

    /**
     * Saves the speech settings of one book. With applyToEngine the platform engine takes the
     * rate and pitch at once, and with voiceChanged also the voice.
     */
    public void saveSpeechSetting(String bookId, String holdId, String mediaType, TtsConfig config, boolean voiceChanged, boolean applyToEngine) {
        getSharedPreferences(BOOK_TTS_PREFS, MODE_PRIVATE).edit()
                .putString(bookKey(bookId, holdId, mediaType), new Gson().toJson(config))
                .apply();
        if (applyToEngine && textToSpeech != null) {
            if (config.getRate() > 0) {
                textToSpeech.setSpeechRate(config.getRate());
            }
            if (config.getPitch() > 0) {
                textToSpeech.setPitch(config.getPitch());
            }
            if (voiceChanged) {
                useVoice(config.getSelectedVoice());
            }
        }
    }

    public void saveTtsConfig(String bookId, String holdId, String mediaType, TtsConfig config, boolean voiceChanged, boolean applyToEngine) {
        saveSpeechSetting(bookId, holdId, mediaType, config, voiceChanged, applyToEngine);
    }

    // ------------------------------------------------------------------
    //  Download bookkeeping
    // ------------------------------------------------------------------

    /** Keeps the chapter a DownloadManager id fetches, as TransferItem JSON. */
    public void addDownloadRecord(long downloadId, TransferItem item) {
        getSharedPreferences(DOWNLOAD_ID_PREFS, MODE_PRIVATE).edit()
                .putString(String.valueOf(downloadId), new Gson().toJson(item))
                .apply();
    }

    /** The TransferItem JSON recorded for a download id, or null. */
    public String getBookId(long downloadId) {
        return getSharedPreferences(DOWNLOAD_ID_PREFS, MODE_PRIVATE).getString(String.valueOf(downloadId), null);
    }

    /** As getBookId, and forgets the record. */
    public String popBookId(long downloadId) {
        String json = getBookId(downloadId);
        getSharedPreferences(DOWNLOAD_ID_PREFS, MODE_PRIVATE).edit().remove(String.valueOf(downloadId)).apply();
        return json;
    }

    /** Marks the chapters of each book, type and key as downloading. */
    public void saveDownloadingFiles(List<TransferItem> items) {
        SharedPreferences prefs = getSharedPreferences(DOWNLOADING_PREFS, MODE_PRIVATE);
        Map<String, Set<String>> files = new java.util.HashMap<String, Set<String>>();
        for (TransferItem item : items) {
            String key = bookKey(item.getName(), item.getFileName(), item.getMimeType());
            if (!files.containsKey(key)) {
                files.put(key, new HashSet<String>());
            }
            files.get(key).add(item.getUrl());
        }
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, Set<String>> entry : files.entrySet()) {
            editor.putStringSet(entry.getKey(), entry.getValue());
        }
        editor.apply();
    }

    /**
     * One chapter of "bookId;type;key" has arrived: it is no longer downloading, its record is
     * dropped, and the change is posted under the book id for the chapter lists.
     */
    public void onDownloadComplete(String key, String fileName, long downloadId) {
        SharedPreferences prefs = getSharedPreferences(DOWNLOADING_PREFS, MODE_PRIVATE);
        Set<String> files = new HashSet<String>(prefs.getStringSet(key, new HashSet<String>()));
        files.remove(fileName);
        SharedPreferences.Editor editor = prefs.edit();
        if (files.isEmpty()) {
            editor.remove(key);
        } else {
            editor.putStringSet(key, files);
        }
        editor.putString(key.split(";")[0], fileName);
        editor.apply();
        if (downloadId != 0L) {
            getSharedPreferences(DOWNLOAD_ID_PREFS, MODE_PRIVATE).edit().remove(String.valueOf(downloadId)).apply();
        }
    }

    /** True while chapters of this book, type and key are still downloading. */
    public boolean isDownloadPending(String bookId, String type, String key) {
        Set<String> files = getSharedPreferences(DOWNLOADING_PREFS, MODE_PRIVATE).getStringSet(bookKey(bookId, type, key), null);
        return files != null && !files.isEmpty();
    }

    public boolean isNotDownloading(String bookId, String type, String key) {
        return !isDownloadPending(bookId, type, key);
    }

    public boolean isFileDownloading(String bookId, String type, String key, String fileName) {
        Set<String> files = getSharedPreferences(DOWNLOADING_PREFS, MODE_PRIVATE).getStringSet(bookKey(bookId, type, key), null);
        return files != null && files.contains(fileName);
    }

    /** A chapter counts as downloaded once it is no longer downloading. */
    public boolean isBookDownloaded(TransferItem item) {
        return !isFileDownloading(item.getName(), item.getFileName(), item.getMimeType(), item.getUrl());
    }

    /** Records under which group a book's audio files were queued. */
    public void saveDownloadedMp3(String groupId, String bookId, String type, String key) {
        getSharedPreferences(DOWNLOADED_MP3_PREFS, MODE_PRIVATE).edit()
                .putString(bookKey(bookId, type, key), groupId)
                .apply();
    }

    /** Removes the queued downloads of a book, type and key from DownloadManager and the records. */
    public void cancelDownload(String bookId, String type, String key) {
        SharedPreferences records = getSharedPreferences(DOWNLOAD_ID_PREFS, MODE_PRIVATE);
        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        SharedPreferences.Editor editor = records.edit();
        for (Map.Entry<String, ?> entry : records.getAll().entrySet()) {
            TransferItem item = new Gson().fromJson(String.valueOf(entry.getValue()), TransferItem.class);
            if (item != null && bookKey(bookId, type, key).equals(bookKey(item.getName(), item.getFileName(), item.getMimeType()))) {
                if (manager != null) {
                    manager.remove(Long.parseLong(entry.getKey()));
                }
                editor.remove(entry.getKey());
            }
        }
        editor.apply();
        getSharedPreferences(DOWNLOADING_PREFS, MODE_PRIVATE).edit().remove(bookKey(bookId, type, key)).apply();
    }

    public String getUpdateDate(String bookId, String type, String key) {
        return getSharedPreferences(UPDATE_DATE_PREFS, MODE_PRIVATE).getString(bookKey(bookId, type, key), null);
    }

    public void saveUpdateDate(String bookId, String type, String key, String date) {
        getSharedPreferences(UPDATE_DATE_PREFS, MODE_PRIVATE).edit()
                .putString(bookKey(bookId, type, key), date)
                .apply();
    }

    public void registerDownloadListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getSharedPreferences(DOWNLOADING_PREFS, MODE_PRIVATE).registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterDownloadListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getSharedPreferences(DOWNLOADING_PREFS, MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(listener);
    }

    /** Tells the user that a book has been downloaded and unpacked; a tap opens the loan list. */
    public void showNotification(String path) {
        String message = FilenameUtils.getBaseName(path) + " 下載完成";
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "download";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(channelId, "下載", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra("MSG", message);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        manager.notify((int) System.currentTimeMillis(), builder.build());
    }

    // ------------------------------------------------------------------
    //  Bookmarks moved to the server, phone-call hook
    // ------------------------------------------------------------------

    public boolean isLabelTransferred(String bookId, String mediaType, String holdId) {
        return getSharedPreferences(LABEL_PREFS, MODE_PRIVATE).getBoolean(bookKey(bookId, mediaType, holdId), false);
    }

    public void markLabelTransferred(String bookId, String mediaType, String holdId) {
        getSharedPreferences(LABEL_PREFS, MODE_PRIVATE).edit().putBoolean(bookKey(bookId, mediaType, holdId), true).apply();
    }

    public DoneCallback getCallback() {
        return callback;
    }

    public void setCallback(DoneCallback callback) {
        this.callback = callback;
    }
}
