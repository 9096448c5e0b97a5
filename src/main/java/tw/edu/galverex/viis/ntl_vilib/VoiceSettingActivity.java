/*
 * Lets the user pick a text-to-speech voice, either as the global default (extra isGlobalVoice) or
 * for one book keyed by bookId, holdId and mediaType. onCreate reads those extras, loads the voice
 * list and the current setting, and preselects the matching row. A row tap saves the choice
 * through NtlApplication and, after a delay, plays a test phrase in that voice. onRestart
 * reapplies the default voice on API 21 and above.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.ListView;

import app.download.VoiceSettings;

import com.ralrelix.frontepub.TtsConfig;

import java.util.List;

public class VoiceSettingActivity extends BaseDrawerActivity {

    public VoiceAdapter voiceAdapter;
    /**
     * Read once in onCreate. When accessibility is on, the test phrase starts 1000 ms after the
     * tap instead of at once.
     */
    public boolean accessibilityEnabled;
    public String bookId;
    public String holdId;
    public String mediaType;
    public Handler uiHandler;
    public TtsConfig ttsConfig;
    public List<VoiceSettings> voiceList;
    public String pageTitle;

    /**
     * Stays false when the intent has no extras or no isGlobalVoice key, so book mode is the
     * default.
     */
    public boolean globalVoice;

    /**
     * The click handler and onCreate treat a null result as "no book setting yet".
     */
    public TtsConfig loadTtsConfig() {
        return NtlApplication.getInstance().getSpeechConfig(bookId, holdId, mediaType);
    }

    /**
     * 開啟 TTS 設定
     */
    public void openTtsSettings (){
        // Opens the system TTS settings screen by its action string; FLAG_ACTIVITY_NEW_TASK starts
        // it in a new task.
        Intent intent = new Intent();
        intent.setAction("com.android.settings.TTS_SETTINGS");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void saveTtsConfig(TtsConfig config) {
        NtlApplication.getInstance().saveSpeechSetting(bookId, holdId, mediaType, config, true, true);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.voice_setting_activity);
        initViews();

        AccessibilityManager accessibilityManager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        accessibilityEnabled = accessibilityManager.isEnabled();

        // Without extras, the three ids stay null and globalVoice stays false.
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            bookId = extras.getString("bookId");
            holdId = extras.getString("holdId");
            mediaType = extras.getString("mediaType");
            globalVoice = extras.getBoolean("isGlobalVoice", false);
        }

        pageTitle = globalVoice ? "初始播放語音設定" : "播放語音選擇";

        setToolbarTitle(pageTitle);
        ((NtlApplication)getApplication()).resetQueue(pageTitle);


        /*  抓取手機裡可用的 TTS 聲源，及目前選擇的設定 */
        voiceList = NtlApplication.instance.getVoices();

        String selectedVoice = NtlApplication.instance.getVoiceLabel();
        float voicePitch = NtlApplication.instance.getPitch();

        // Falls back to the first row when nothing matches. The loop keeps the last match, so if
        // several rows match, the later one is shown.
        int selectedIndex = 0;

        ttsConfig = loadTtsConfig();

        if (voiceList != null && voiceList.size() != 0) {
            for (int i=0;i<voiceList.size();i++) {
                // Global mode, or book mode with no saved config, matches on both the language
                // label and getSpeechRate equal to the global pitch; the float must be exactly
                // equal. Book mode matches only the language against the saved selected voice.
                if (globalVoice || ttsConfig == null) { //使用全域設定_模式
                    if (selectedVoice.equals(voiceList.get(i).getLanguage())
                            && voicePitch == voiceList.get(i).getSpeechRate()) selectedIndex = i;
                } else { //使用書籍設定_模式
                    if (voiceList.get(i).getLanguage().equals(ttsConfig.getSelectedVoice())) {
                        selectedIndex = i;
                    }
                }
            }
        }

        // The adapter is built even if voiceList is null or empty.
        voiceAdapter = new VoiceAdapter(this, voiceList);
        voiceAdapter.setSelectedIndex(selectedIndex);

        uiHandler = new Handler();
        /* 設定 ListView 事件 */
        ListView lvVoice = (ListView) findViewById(R.id.voiceListView);
        lvVoice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {

                voiceAdapter.setSelectedIndex(position);
                voiceAdapter.notifyDataSetChanged();

                final long delay = accessibilityEnabled ? 1000 : 0;

                // The row's isEnabled picks the save call and the test route. Enabled rows save
                // through savePitchSetting or the book config and speak with NtlApplication.speak.
                // Other rows use setVoicePitch in global mode and play through the cReader queue.
                if (voiceList.get(position).isEnabled()) {
                    if (globalVoice) { //全域設定模式
                        NtlApplication.getInstance().savePitchSetting(voiceList.get(position).getSpeechRate(), voiceList.get(position).getCountry(), voiceList.get(position).getLanguage(), voiceList.get(position).isEnabled());
                    } else { //書籍設定模式
                        String voice = voiceList.get(position).getLanguage();
                        // The first book-mode choice creates a config with rate 1.0 and pitch
                        // taken from the row's getSpeechRate. It is saved only when the voice
                        // label is non-empty.
                        if (ttsConfig == null) {
                            ttsConfig = new TtsConfig();
                            ttsConfig.setRate(1.0f);
                            ttsConfig.setPitch(voiceList.get(position).getSpeechRate());
                        }

                        if (!TextUtils.isEmpty(voice)) {
                            ttsConfig.setSelectedVoice(voice);
                            saveTtsConfig(ttsConfig);
                        }
                    }

                    // position is final, so the delayed runnable reads the same row that was
                    // tapped.
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            NtlApplication.speak("測試播放" + voiceList.get(position).getLanguage());
                        }
                    }, delay);
                } else {
                    if (globalVoice) { //全域設定模式
                        NtlApplication.getInstance().setVoicePitch(voiceList.get(position).getSpeechRate(), voiceList.get(position).getLanguage());
                    } else { //書籍設定模式
                        String voice = voiceList.get(position).getLanguage();
                        if (ttsConfig == null) {
                            ttsConfig = new TtsConfig();
                            ttsConfig.setRate(1.0f);
                            ttsConfig.setPitch(voiceList.get(position).getSpeechRate());
                        }
                        if (!TextUtils.isEmpty(voice)) {
                            ttsConfig.setSelectedVoice(voice);
                            saveTtsConfig(ttsConfig);
                        }
                    }

                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing the queue first makes the test phrase the only item to
                            // play.
                            NtlApplication.cReader.clearItems();
                            NtlApplication.cReader.addTTSAudioItem("測試" + voiceList.get(position).getLanguage());
                            NtlApplication.cReader.play(null);
                        }
                    }, delay);
                }

            }
        });
        lvVoice.setAdapter(voiceAdapter);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // On API 21 and above, returning to this screen switches NtlApplication back to its
        // default voice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            NtlApplication.getInstance().getDefaultVoice().getName();
            NtlApplication.instance.useDefaultVoice();
        }
    }

}
