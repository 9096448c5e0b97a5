/*
 * Shows a full-screen settings dialog for the edot speech player with two bars, one for speech
 * rate and one for pitch. It also has a chooser for the forward sentence setting and a row that
 * opens VoiceSettingActivity. Rate and pitch are stored in the application's speech configuration,
 * keyed by bookId, the player's source key and the type "edot"; the sentence setting sits in the
 * "status" preferences under "sentenceOfForward". Both bars share the seekInProgress flag, so a
 * saved change on either bar blocks saving on both for 500 ms. The constructor sets bookId and
 * holdId before building the bars, because each bar reads the stored config at once.
 */
package app.tts.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import tw.edu.galverex.viis.ntl_vilib.EDotChapterListPage;
import tw.edu.galverex.viis.ntl_vilib.NtlApplication;
import tw.edu.galverex.viis.ntl_vilib.R;
import tw.edu.galverex.viis.ntl_vilib.TtsPlayerDialog;
import tw.edu.galverex.viis.ntl_vilib.VoiceSettingActivity;

public class EDotVoiceSettingDialog extends Dialog {
    /**
     * Shared by both bars: set when a user change is saved and cleared 500 ms later. While it is
     * true, user changes only update the labels.
     */
    public boolean seekInProgress;
    public TextView closeButton;
    public TextView sentenceSettingText;
    public RelativeLayout sentenceSettingLayout;
    public RelativeLayout voiceSettingLayout;
    public EDotChapterListPage chapterListPage;
    public int itemIndex;
    public int itemCount;
    /**
     * Its player field is stopped or paused around every change made here.
     */
    public TtsPlayerDialog player;
    public float pitch;
    /**
     * Stored speech rate times ten, despite the name: a rate of 1.2 gives 12 and bar progress 12.
     */
    public float volume;
    public String[] sentenceOptions = {"1", "2", "3", "5"};
    public String bookId;
    public String holdId;
    public SharedPreferences prefs;
    /**
     * Set once the voice settings activity has been requested, and reported by
     * isReturnedFromVoice.
     */
    public boolean returnedFromVoice;
    public int selectedIndex = 0;

    public EDotVoiceSettingDialog(@NonNull Context context, final Dialog dialog, int itemIndex, int itemCount) {
        super(context, android.R.style.Theme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_brl_voice_setting);
        chapterListPage = (EDotChapterListPage) context;
        this.player = (TtsPlayerDialog) dialog;
        this.itemIndex = itemIndex;
        this.itemCount = itemCount;
        bookId = player.getBookId();
        // holdId comes from the player's source key. This pair plus "edot" addresses every config
        // read and write below.
        holdId = player.getSourceKey();
        closeButton = findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dismiss();
            }

        });
        sentenceSettingText = findViewById(R.id.txt_sec_setting);
        sentenceSettingLayout = findViewById(R.id.btn_sec_setting);
        // prefs must be assigned before readSentenceSetting on the next line and before the
        // chooser can open.
        prefs = context.getSharedPreferences("status", context.MODE_PRIVATE);
        sentenceSettingText.setText(readSentenceSetting());
        sentenceSettingLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showSingleChoice(readSentenceSetting()
                        , chapterListPage.getString(R.string.about_activity_items_sentence_setting), sentenceOptions
                        , "sentenceOfForward");
            }
        });
        voiceSettingLayout = findViewById(R.id.btn_voice_setting);
        voiceSettingLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Pauses playback before handing off, then passes bookId, holdId and media type
                // "edot", so the activity receives the same keys this dialog's config is stored
                // under.
                player.player.pausePlayer();
                Intent intent = new Intent(context, VoiceSettingActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("bookId", bookId);
                bundle.putString("holdId", holdId);
                bundle.putString("mediaType", "edot");
                intent.putExtras(bundle);
                context.startActivity(intent);
                returnedFromVoice = true;
            }
        });
        initVolumeControl();
        // Both bars are built after bookId and holdId are set, because each reads the stored
        // config immediately.
        initPitchControl();
    }

    public final void initVolumeControl() {
        final DecimalFormat df = new DecimalFormat("0.0");
        final TextView volumeText = findViewById(R.id.txt_volume);
        loadVolume();
        // Rounds the ×10 rate to the nearest 0.1 step, so a stored 1.25 (12.5) becomes progress
        // 13.
        int volumeProg = Math.round(volume);
        // The initial label prints the raw float quotient, e.g. 12.0 / 10 gives "1.2倍", while
        // later labels go through df.
        volumeText.setText(volume / 10 + "\u500d");
        final SeekBar volumeBar = findViewById(R.id.volumeSeekBar);
        // Max 20 at 0.1 per step spans 0.0 to 2.0. Programmatic progress changes are ignored,
        // since only fromUser changes are handled.
        volumeBar.setMax(20);
        volumeBar.setProgress(volumeProg);
        volumeBar.invalidate();
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar bar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
                if (fromUser) {
                    if (!seekInProgress) {
                        // Disabling the bar and setting the shared flag limits saving to one
                        // change per 500 ms across both bars.
                        volumeBar.setEnabled(false);
                        seekInProgress = true;
                        // Playback is stopped both before the save and again after
                        // NtlApplication.speak is called.
                        player.player.stopPlayer();
                        // Example: progress 14 gives 1.4 and is saved, while progress 2 gives 0.2,
                        // which is raised to 0.5 before saving.
                        float rate = (float) bar.getProgress() / 10;
                        if (0.5 > rate)
                            rate = 0.5F;
                        setRate(rate);
                        // Reloads the ×10 value, so the spoken text reflects what was saved, e.g.
                        // 14.0 / 10 gives "1.4倍".
                        loadVolume();
                        String rateStr = df.format(volume / 10) + "\u500d";

                        NtlApplication.speak("語速調整為 " + rateStr);
                        player.player.stopPlayer();
                        // Re-enables the bar and clears the gate on the looper of the thread that
                        // handled the change; until then, user changes on either bar update only
                        // their label.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                volumeBar.setEnabled(true);
                                seekInProgress = false;

                            }
                        }, 500);
                    }
                    // The same 0.5 floor applies to the saved rate above and to the label, so
                    // progress 3 saves and shows 0.5倍.
                    float rate = (float) value / 10;
                    if (0.5 > rate)
                        rate = 0.5F;
                    String rateStr = df.format(rate) + "\u500d";
                    // Runs on every user change, gated or not, so the label follows the thumb even
                    // when nothing is saved.
                    volumeText.setText(rateStr);//加單位+倍

                }
            }


        });
        // On accessibility focus, shows the bar's name "播放速度" as a toast and announces it again
        // after 1000 ms. Every other event and action falls through to the default delegate.
        volumeBar.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            public void sendAccessibilityEvent(final View host, int eventType) {
                if ((host.getId() == volumeBar.getId()) && (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)) {
                    Toast.makeText(chapterListPage, "播放速度", Toast.LENGTH_SHORT).show();
                }
                super.sendAccessibilityEvent(host, eventType);
            }

            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onInitializeAccessibilityEvent(final View host, final AccessibilityEvent event) {
                super.onInitializeAccessibilityEvent(host, event);
                if ((host.getId() == volumeBar.getId()) && (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            host.announceForAccessibility("播放速度");
                        }
                    }, 1000);
                }
            }

            @Override
            public boolean performAccessibilityAction(View host, int action, Bundle args) {
                return super.performAccessibilityAction(host, action, args);
            }
        });
    }

    /**
     * Pitch bar, built like the speed bar: pitch holds the stored pitch times ten on a 0–20 bar.
     * The same shared 500 ms gate and 0.5 floor apply.
     */
    public final void initPitchControl() {
        final DecimalFormat df = new DecimalFormat("0.0");
        final TextView pitchText = findViewById(R.id.txt_pitch);
        loadPitch();
        // Same rounding as the rate bar: a stored pitch of 0.95 becomes 9.5 and then progress 10.
        int pitchProg = Math.round(pitch);
        pitchText.setText(pitch / 10 + "\u500d");
        final SeekBar pitchBar = findViewById(R.id.pitchSeekBar);
        pitchBar.setMax(20);
        pitchBar.setProgress(pitchProg);
        pitchBar.invalidate();
        pitchBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar bar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
                if (fromUser) {
                    if (!seekInProgress) {
                        pitchBar.setEnabled(false);
                        seekInProgress = true;
                        player.player.stopPlayer();
                        float pitchValue = (float) bar.getProgress() / 10;
                        if (0.5 > pitchValue)
                            pitchValue = 0.5F;
                        // Saves the floored value, then loadPitch reads it back ×10 for the spoken
                        // text.
                        setPitch(pitchValue);
                        loadPitch();
                        // Unlike the label below, the spoken value skips df and uses the raw float
                        // quotient, e.g. 11.0 / 10 gives "1.1倍".
                        String pitchStr = pitch / 10 + "\u500d";
                        NtlApplication.speak("語調調整為 " + pitchStr);
                        player.player.stopPlayer();
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                pitchBar.setEnabled(true);
                                seekInProgress = false;

                            }
                        }, 500);
                    }
                    float pitchValue = (float) value / 10;
                    if (0.5 > pitchValue)
                        pitchValue = 0.5F;
                    String pitchStr = df.format(pitchValue) + "\u500d";
                    // Updated on every user change, like the rate label, so it shows the thumb
                    // position even while saving is gated.
                    pitchText.setText(pitchStr);//加單位+倍

                }
            }


        });
        // Same focus handling as the rate bar, with the label "語調調整".
        pitchBar.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            public void sendAccessibilityEvent(final View host, int eventType) {
                if ((host.getId() == pitchBar.getId()) && (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)) {
                    Toast.makeText(chapterListPage, "語調調整", Toast.LENGTH_SHORT).show();
                }
                super.sendAccessibilityEvent(host, eventType);
            }

            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onInitializeAccessibilityEvent(final View host, final AccessibilityEvent event) {
                super.onInitializeAccessibilityEvent(host, event);
                if ((host.getId() == pitchBar.getId()) && (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            host.announceForAccessibility("語調調整");
                        }
                    }, 1000);
                }
            }

            @Override
            public boolean performAccessibilityAction(View host, int action, Bundle args) {
                return super.performAccessibilityAction(host, action, args);
            }
        });
    }

    public void loadVolume() {
        // ×10 maps the stored rate onto the 0–20 bar, so 1.0 becomes 10.
        volume = readRate() * 10;
    }

    public void loadPitch() {
        // Same scaling for pitch: 1.0 becomes 10.
        pitch = readPitch() * 10;
    }

    public boolean isReturnedFromVoice() {
        return returnedFromVoice;
    }

    public final String readSentenceSetting() {
        // Defaults to "3", one of sentenceOptions, so the chooser preselects it when nothing is
        // saved.
        return prefs.getString("sentenceOfForward", "3");
    }

    public float readRate() {
        TtsConfig config = getTtsConfig();
        if (config != null) {
            return config.getRate();
        }
        // No stored config means normal rate, 1.0; readPitch does the same for pitch.
        return 1.0F;
    }

    public float readPitch() {
        TtsConfig config = getTtsConfig();
        if (config != null) {
            return config.getPitch();
        }
        return 1.0F;
    }

    public TtsConfig getTtsConfig() {
        // Returns the application's stored config for this book under type "edot", or null; the
        // read and set methods all handle null.
        return NtlApplication.getInstance().getSpeechConfig(bookId, holdId, "edot");
    }

    public void saveTtsConfig(TtsConfig config) {
        // Writes under the same three keys that getTtsConfig reads, so the next read sees this
        // save.
        NtlApplication.getInstance().saveSpeechSetting(bookId, holdId, "edot", config, false, true);
    }

    public void setRate(float rate) {
        TtsConfig config = getTtsConfig();
        if (config == null) {
            // A fresh config gets pitch 1, so a first rate change saves a full pair; setPitch
            // mirrors this with rate 1.
            config = new TtsConfig();
            config.setPitch(1F);
        }
        config.setRate(rate);
        saveTtsConfig(config);
    }

    public void setPitch(float pitch) {
        TtsConfig config = getTtsConfig();
        if (config == null) {
            config = new TtsConfig();
            config.setRate(1F);
        }
        config.setPitch(pitch);
        saveTtsConfig(config);
    }

    public final void showSingleChoice(final String item, String title, final String[] sentences, final String settingTitle) {
        // Starts at 0 and keeps the last match. A stored value outside the options opens with "1"
        // ticked; "5" opens at index 3.
        selectedIndex = 0;
        for (int i = 0; i < sentences.length; i++)
            if (sentences[i].equals(item))
                selectedIndex = i;
        new AlertDialog.Builder(chapterListPage)
                .setTitle(title)
                .setSingleChoiceItems(sentences, selectedIndex, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectedIndex = which;
                    }
                })
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only OK persists the ticked option, updates the label and has the player
                        // reload its forward count. Cancel saves nothing.
                        prefs.edit().putString(settingTitle, sentences[selectedIndex]).apply();
                        sentenceSettingText.setText(sentences[selectedIndex]);
                        player.loadForwardCount(true);

                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
