/*
 * Shows a full-screen settings dialog over the MP4 chapter player with a forward-skip seconds
 * picker and a speech-rate slider. The constructor reads the book and chapter ids from the MP4
 * player host, wires the close and seconds buttons, and then builds the slider. The seconds value
 * is kept in the "status" preferences under "secOfForward", and the host reloads it after a choice
 * is confirmed. The rate is stored per book and chapter under the "MP4" type. Each user drag reads
 * the video position, restarts the chapter, saves and announces the rate, then plays again from
 * the saved position.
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

import tw.edu.galverex.viis.ntl_vilib.EDotChapterListPage;
import tw.edu.galverex.viis.ntl_vilib.MP4PlayerDialog;
import tw.edu.galverex.viis.ntl_vilib.NtlApplication;
import tw.edu.galverex.viis.ntl_vilib.R;

public class Mp4VoiceSettingDialog extends Dialog
{
    public String bookId;
    public String fileId;
    public TextView btnClose;
    public TextView secSettingText;
    public RelativeLayout secSettingButton;
    public SharedPreferences prefs;
    public EDotChapterListPage chapterListPage;
    /**
     * Index of the highlighted seconds option. It is shared between the picker's list listener and
     * its confirm button.
     */
    public int selectedIndex = 0;
    /**
     * Forward-skip choices in seconds. The picker writes the chosen string as is.
     */
    public String[] options = new String[]{"3", "5", "7", "10", "12"};

    public float rateScaled; //語速乘以10，對應0~20之間的刻度
    public int chapterIndex;
    /**
     * Position to resume from after a rate change. It is replaced by the video's current position
     * whenever that is above zero.
     */
    public int savedPosition;
    public MP4PlayerDialog host; //EDot MP4播放器Dialog

    /**
     * context must be an EDotChapterListPage and host an MP4PlayerDialog, or the casts throw
     * ClassCastException. bookId and fileId are read from host once here.
     */
    public Mp4VoiceSettingDialog(@NonNull Context context, Dialog host, int chapterIndex, int savedPosition)
    {
        super(context, android.R.style.Theme);
        // requestWindowFeature must run before setContentView, and the view lookups below need the
        // content view set first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_general_voice_setting);
        this.chapterListPage = (EDotChapterListPage) context;
        this.host = (MP4PlayerDialog) host;
        this.chapterIndex = chapterIndex;
        this.savedPosition = savedPosition;
        // These ids key every rate lookup and save, so they must be set before initVolumeSlider is
        // called at the end.
        bookId = this.host.getBookId();
        fileId = this.host.getChapterId();

        btnClose = findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });

        secSettingText = findViewById(R.id.txt_sec_setting);
        secSettingButton = findViewById(R.id.btn_sec_setting);
        // prefs must be assigned before the next line, where getSecOfForward reads it.
        prefs = context.getSharedPreferences("status", Context.MODE_PRIVATE);
        secSettingText.setText(getSecOfForward());
        secSettingButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The stored value is passed in so the picker opens with it highlighted.
                showOptionDialog(getSecOfForward(), chapterListPage.getString(R.string.about_activity_items_sec_setting), options, "secOfForward");
            }
        });

        //語速調整
        initVolumeSlider();
    }

    public final String getSecOfForward()
    {
        // Returns "5" when nothing has been saved yet.
        return prefs.getString("secOfForward", "5");
    }

    /**
     * 取得TTS設定
     *
     * @return TTS設定
     */
    public TtsConfig getTtsConfig()
    {
        // Uses the "MP4" type, so this rate is stored separately from the "mp3" one for the same
        // book and chapter.
        return NtlApplication.getInstance().getSpeechConfig(bookId, fileId, "MP4");
    }

    public float getCurrentRate()
    {
        TtsConfig config = getTtsConfig();
        // With no stored config the rate counts as 1.0, so the slider starts at 10.
        return config == null ? 1f : config.getRate();
    }

    /**
     * selectedIndex is reset on each opening. If lastOption matches no option, for example "4",
     * the first option "3" is preselected.
     */
    public final void showOptionDialog(String lastOption, String title, final String[] options, final String lastOptionName)
    {
        selectedIndex = 0;
        for (int i = 0; i < options.length; i++)
        {
            if (options[i].equals(lastOption))
            {
                selectedIndex = i;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(chapterListPage).setTitle(title).
                setSingleChoiceItems(options, selectedIndex, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        selectedIndex = which;
                    }
                }).
                setPositiveButton("確定", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Only the confirm button writes. Cancel has a null listener, so it just
                        // closes the picker.
                        prefs.edit().putString(lastOptionName, options[selectedIndex]).apply();
                        secSettingText.setText(options[selectedIndex]);
                        //呼叫loadSeekSetting 重新讀取Prefs
                        host.loadSeekSetting();
                    }
                }).
                setNegativeButton("取消", null);

        builder.show();
    }

    /**
     * 儲存TTS設定
     *
     * @param ttsConfig TTS config
     */
    public void saveTtsConfig(TtsConfig ttsConfig)
    {
        NtlApplication.getInstance().saveSpeechSetting(bookId, fileId, "MP4", ttsConfig, false, false);
    }

    /**
     * 設定閱讀速度
     *
     * @param rate rate speed rate
     */
    public void setRate(float rate)
    {
        // An existing config keeps its pitch. Only a missing one is created with pitch 1.0.
        TtsConfig ttsConfig = getTtsConfig();
        if (ttsConfig == null)
        {
            ttsConfig = new TtsConfig();
            ttsConfig.setPitch(1.0f);
        }
        ttsConfig.setRate(rate);
        saveTtsConfig(ttsConfig);
    }

    /**
     * Max 20 in tenths gives rates 0.5 to 2.0. A stored rate of 1.25 starts at Math.round(12.5) =
     * 13.
     */
    public final void initVolumeSlider()
    {
        final DecimalFormat df = new DecimalFormat("0.0");
        final TextView txt_volume = this.findViewById(R.id.txt_volume);
        refreshRate();
        int progress = Math.round(rateScaled);
        // This label uses float concatenation, not df, so a stored 1.25 shows "1.25倍". Labels set
        // after a drag use one decimal.
        txt_volume.setText(rateScaled / 10 + "倍");
        final SeekBar sb = this.findViewById(R.id.volumeSeekBar);
        // Setting the max first means the start progress is checked against 0 to 20. A rate above
        // 2.0 leaves the thumb at 20.
        sb.setMax(20);
        sb.setProgress(progress);
        sb.invalidate();

        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only user drags act. The initial setProgress call arrives with fromUser false and
                // saves nothing.
                if (fromUser)
                {
                    // The position is read from the host's video view. Only a value above 0
                    // replaces savedPosition.
                    int currentPosition = host.videoView.getCurrentPosition();
                    if (currentPosition > 0)
                    {
                        savedPosition = currentPosition;
                    }
                    // The chapter is restarted at 0 before the new rate is saved and spoken. There
                    // is no pause check here.
                    host.playChapter(chapterIndex, 0);
                    float rate = Math.max(0.5f, seekBar.getProgress() / 10.0f);
                    setRate(rate);
                    refreshRate();
                    String message = df.format(rateScaled / 10) + "倍";
                    NtlApplication.speak("語速調整為 " + message);
                    // Plays the chapter again from savedPosition once the rate has been stored.
                    host.playChapter(chapterIndex, savedPosition);
                    // The label never shows less than 0.5, so progress 3 shows "0.5倍". The saved
                    // rate uses the same floor.
                    float value = (float) progress / 10;
                    if (0.5 > value)
                    {
                        value = 0.5f;
                    }
                    txt_volume.setText(df.format(value) + "倍");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        sb.setAccessibilityDelegate(new View.AccessibilityDelegate()
        {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            public void onInitializeAccessibilityEvent(final View host, AccessibilityEvent event)
            {
                super.onInitializeAccessibilityEvent(host, event);
                if (host.getId() == sb.getId())
                {
                    if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
                    {
                        // On accessibility focus, "播放速度" is announced one second later on the
                        // current thread's looper.
                        new Handler().postDelayed(new Runnable()
                        {
                            public void run()
                            {
                                host.announceForAccessibility("播放速度");
                            }
                        }, 1000);
                    }
                }
            }

            @Override
            public boolean performAccessibilityAction(View host, int action, Bundle args)
            {
                // Passes the action unchanged to the default delegate.
                return super.performAccessibilityAction(host, action, args);
            }

            @Override
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            public void sendAccessibilityEvent(View host, int eventType)
            {
                if (host.getId() == sb.getId())
                {
                    if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
                    {
                        // A toast appears on accessibility focus, and the event still goes to
                        // super after this block.
                        Toast.makeText(chapterListPage, "播放速度", Toast.LENGTH_SHORT).show();
                    }
                }
                super.sendAccessibilityEvent(host, eventType);
            }

        });
    }

    /**
     * 重新讀取語速
     */
    public void refreshRate()
    {
        // For example, a stored rate of 1.3 gives 13, and no stored config gives 10.
        rateScaled = getCurrentRate() * 10;
    }
}
