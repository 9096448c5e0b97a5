/*
 * Shows a full-screen settings dialog for DAISY playback, with a speed bar and a chooser for the
 * forward skip seconds. Speed is read from and written to the application's speech configuration
 * for this book, keyed by bookId, holdId and the type "DAISY". The skip seconds live in the
 * "status" preferences under "secOfForward". After each change the dialog passes it on to the
 * reader dialog: speed through playFasterByRank or playSlowerByRank, and seconds through
 * loadForwardSeconds.
 */
package app.tts.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.ralrelix.frontepub.TtsConfig;

import java.text.DecimalFormat;

import daisy.LorlaZoDialog;
import tw.edu.galverex.viis.ntl_vilib.EDotChapterListPage;
import tw.edu.galverex.viis.ntl_vilib.NtlApplication;
import tw.edu.galverex.viis.ntl_vilib.R;

/**
 * Speed and skip-seconds settings for DAISY playback. The context must be an EDotChapterListPage
 * and the dialog a LorlaZoDialog. The book version serves as holdId.
 */
public class DaisyVoiceSettingDialog extends Dialog {
    public TextView closeButton;
    public TextView secSettingText;
    public RelativeLayout secSettingLayout;
    public EDotChapterListPage chapterListPage;
    /**
     * Holds the speech rate multiplier despite its name, as set by loadRate. onProgressChanged
     * compares the new bar position against it to choose between faster and slower.
     */
    public float volume;
    public int itemIndex;
    public int itemCount;
    public SeekBar volumeSeekBar;
    public LorlaZoDialog reader;
    /**
     * Choices offered by the seconds chooser; the stored string must equal one of them to be
     * preselected.
     */
    public String[] secOptions = {"3", "5", "7", "10", "12"};
    public String bookId;
    public String holdId;
    public SharedPreferences prefs;
    /**
     * Index of the ticked chooser row. showSingleChoice resets it on each open, and the OK button
     * saves the option at this index.
     */
    public int selectedIndex = 0;

    public DaisyVoiceSettingDialog(@NonNull Context context, final Dialog dialog, int itemIndex, int itemCount) {
        super(context, android.R.style.Theme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_daisy_voice_setting);
        // Both casts throw ClassCastException for any other types, before any listener is
        // attached.
        chapterListPage = (EDotChapterListPage) context;
        reader = (LorlaZoDialog) dialog;
        this.itemIndex = itemIndex;
        this.itemCount = itemCount;
        bookId = reader.getBookId();
        // bookId and holdId must be set before initVolumeControl runs below, because every config
        // read and write is keyed by them.
        holdId = (reader.getBookVersion());
        closeButton = findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }

        });
        secSettingText = findViewById(R.id.txt_sec_setting);
        secSettingLayout = findViewById(R.id.btn_sec_setting);
        // prefs must be assigned before readSecSetting runs on the next line and before the
        // chooser handler can fire.
        prefs = context.getSharedPreferences("status", context.MODE_PRIVATE);
        secSettingText.setText(readSecSetting());
        secSettingLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passes the value stored now rather than the label text, so the chooser opens on
                // what was last saved.
                showSingleChoice(readSecSetting()
                        , chapterListPage.getString(R.string.about_activity_items_sec_setting), secOptions
                        , "secOfForward");
            }
        });
        initVolumeControl();
    }

    public void loadRate() {
        // Refreshes the cached rate from the stored config. Calling it after setRate makes the
        // next comparison in onProgressChanged use the saved step.
        volume = readRate();
    }

    /**
     * Defaults to "5", one of secOptions, so the chooser preselects it.
     */
    public final String readSecSetting() {
        return prefs.getString("secOfForward", "5");
    }

    public TtsConfig loadTtsConfig() {
        // Returns the application's stored config for this book under type "DAISY", or null when
        // none is stored; readRate and setRate both handle null.
        return NtlApplication.getInstance().getSpeechConfig(bookId, holdId, "DAISY");
    }

    public float readRate() {
        TtsConfig config = loadTtsConfig();
        if (config != null) {
            return config.getRate();
        }
        // No stored config means normal speed, 1.0.
        return 1.0F;
    }

    public final void showSingleChoice(final String item, String title, final String[] seconds, final String settingTitle) {
        // Starts at 0 and keeps the last match. A stored value outside the options, such as "4",
        // opens with "3" ticked; "10" opens at index 3.
        selectedIndex = 0;
        for (int i = 0; i < seconds.length; i++)
            if (seconds[i].equals(item))
                selectedIndex = i;
        new AlertDialog.Builder(chapterListPage)
                .setTitle(title)
                .setSingleChoiceItems(seconds, selectedIndex, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectedIndex = which;
                    }
                })
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only OK persists: it writes the ticked option under the given key,
                        // updates the label, then has the reader reload the seconds. Cancel leaves
                        // the stored value as it was.
                        prefs.edit().putString(settingTitle, seconds[selectedIndex]).apply();
                        secSettingText.setText(seconds[selectedIndex]);
                        reader.loadForwardSeconds();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    public void saveTtsConfig(TtsConfig config) {
        NtlApplication.getInstance().saveSpeechSetting(bookId, holdId, "DAISY", config, false, false);
    }

    public void setRate(float rate) {
        TtsConfig config = loadTtsConfig();
        if (config == null) {
            // A fresh config gets pitch 1, so the first speed change saves pitch 1 alongside the
            // new rate.
            config = new TtsConfig();
            config.setPitch(1F);
        }
        config.setRate(rate);
        saveTtsConfig(config);
    }

    public final void initVolumeControl() {
        final DecimalFormat df = new DecimalFormat("0.0");
        final TextView volumeText = findViewById(R.id.txt_volume);
        loadRate();
        // each seek bar step is 0.5x speed
        int volumeProg = (int) Math.round(volume / 0.5);
        // The initial label prints the raw float, e.g. "1.5倍", while later labels go through df.
        // The progress just above is the rate over 0.5 rounded: 1.5 gives step 3, and 1.25 gives
        // round(2.5) = 3.
        volumeText.setText(volume + "\u500d");
        volumeSeekBar = findViewById(R.id.volumeSeekBar);
        // Max 4 at 0.5 per step spans rates 0.0 to 2.0. The progress is set before the listener is
        // attached, so this initial value triggers no change.
        volumeSeekBar.setMax(4);
        volumeSeekBar.setProgress(volumeProg);
        volumeSeekBar.invalidate();
        volumeSeekBar.setEnabled(true);
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar bar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
                // Not gated on fromUser, so any progress change runs the whole sequence.
                // toggleFromHeadset is called once now and once more 1500 ms later, if reader is
                // still set.
                reader.toggleFromHeadset(0, 0);

                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (reader != null) {
                            reader.toggleFromHeadset(0, 0);
                        }
                    }
                }, 1500);

                // volume / 0.5 is the previous step. With a stored 1.0 (step 2), moving to 3 calls
                // playFasterByRank; moving to 1, or to any value not above 2, calls
                // playSlowerByRank.
                if (volume / 0.5 < bar.getProgress()) {
                    reader.playFasterByRank(1);
                } else {
                    reader.playSlowerByRank(1);
                }

                // Converts the progress back to a rate, e.g. 3 × 0.5 = 1.5.
                float rate = (float) bar.getProgress() * 0.5F;

                // Saves first, then calls loadRate, so volume tracks the new step for the next
                // comparison.
                setRate(rate);
                loadRate();
                // The floor is applied after setRate, so progress 0 stores 0.0 while the label and
                // the spoken message read 0.5倍.
                if (0.5 > rate)
                    rate = 0.5F;
                String rateStr = df.format(rate) + "\u500d";
                NtlApplication.speak("語速調整為 " + rateStr);
                volumeText.setText(rateStr);//加單位+倍
            }

        });
        volumeSeekBar.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            public void sendAccessibilityEvent(final View host, int eventType) {
                // Shows the bar's name as a toast whenever the bar takes accessibility focus, then
                // forwards the event unchanged.
                if ((host.getId() == volumeSeekBar.getId()) && (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)) {
                    Toast.makeText(chapterListPage, "播放速度", Toast.LENGTH_SHORT).show();
                }
                super.sendAccessibilityEvent(host, eventType);
            }

            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onInitializeAccessibilityEvent(final View host, final AccessibilityEvent event) {
                super.onInitializeAccessibilityEvent(host, event);
                // Announces the same name again 1000 ms after focus is initialized, posted on a
                // Handler bound to the calling thread's looper.
                if ((host.getId() == volumeSeekBar.getId()) && (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            host.announceForAccessibility("播放速度");
                        }
                    }, 1000);
                }
            }

            @Override
            public boolean performAccessibilityAction(View host, int action, Bundle args) {
                // Adds nothing; every action goes to the default handling.
                return super.performAccessibilityAction(host, action, args);
            }
        });
    }
}
