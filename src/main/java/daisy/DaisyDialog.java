/*
 * Shows a large-button control panel for book playback, with buttons for leave, back, bookmark,
 * rewind, play or pause, fast forward and voice settings. The constructor reads the forward-seek
 * settings from the "status" preferences, keeps the host activity when the context is an
 * EDotChapterListPage, and binds each button. Most buttons act on activity.daisyDialog only when
 * that activity is known and the type is "DAISY", and then dismiss the panel. The leave button
 * dismisses only when both conditions hold; otherwise it does nothing.
 */
package daisy;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.tts.dialog.DaisyVoiceSettingDialog;
import tw.edu.galverex.viis.ntl_vilib.EDotChapterListPage;
import tw.edu.galverex.viis.ntl_vilib.R;

public class DaisyDialog extends Dialog {
    public EDotChapterListPage activity;
    public LinearLayout leaveButton, backButton, bookmarkButton, reverseButton, fastButton, playButton, voiceButton;
    public TextView reverseText, playText, fastText;
    public ImageView playIcon;
    /**
     * Both values are kept as the strings read from preferences. Only forwardSeconds is used in
     * this class, where it is appended into the rewind and fast-forward labels.
     */
    public String forwardSeconds, forwardSentences;

    public DaisyDialog(Context context, String type) {
        super(context, android.R.style.Theme_Light_NoTitleBar);

        setContentView(R.layout.dialog_daisy_big_button);

        // The settings are stored as strings, defaulting to "5" seconds and "3"
        // sentences.
        SharedPreferences status = context.getSharedPreferences("status", Context.MODE_PRIVATE);
        forwardSeconds = status.getString("secOfForward", "5");
        forwardSentences = status.getString("sentenceOfForward", "3");

        // This must run before setLabel and updatePlayState below, because both check activity.
        // For any other context, activity stays null, every guarded action becomes a no-op, and
        // the labels keep their layout text.
        if(context instanceof EDotChapterListPage)
            activity = (EDotChapterListPage) context;

        leaveButton = (LinearLayout) findViewById(R.id.btn_leave);
        leaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The player is closed before this panel is dismissed. Without a DAISY activity,
                // the tap is ignored and the panel stays open.
                if(activity != null && "DAISY".equals(type)) {
                    activity.daisyDialog.close();
                    dismiss();
                }
            }
        });

        backButton = (LinearLayout) findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        bookmarkButton = (LinearLayout) findViewById(R.id.btn_bookmark);
        bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(activity != null && "DAISY".equals(type)) {
                    // A bookmark is added at the chapter index the player reports now. The panel
                    // is dismissed whether or not a bookmark was added.
                    activity.daisyDialog.addBookmark(activity.daisyDialog.getChapterIndex());
                }
                dismiss();
            }
        });

        reverseButton = (LinearLayout) findViewById(R.id.btn_reverse);
        reverseText = (TextView) findViewById(R.id.txt_reverse);
        // With the default forwardSeconds of "5", the label becomes "倒轉5秒".
        setLabel(type, "倒轉", reverseText);
        reverseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(activity != null && "DAISY".equals(type)) {
                    activity.daisyDialog.rewind();
                }
                dismiss();
            }
        });

        playButton = (LinearLayout) findViewById(R.id.btn_play);
        playIcon = (ImageView) findViewById(R.id.image_play);
        playText = (TextView) findViewById(R.id.txt_play);
        // Sets the icon and text from the player's paused flag as it is when the panel is built.
        updatePlayState(type);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(activity != null && "DAISY".equals(type)) {
                    // The activity's double-tap resume flag is set before play is toggled.
                    activity.setDoubleTapResume(true);
                    activity.daisyDialog.togglePlay();
                }
                dismiss();
            }
        });

        fastButton = (LinearLayout) findViewById(R.id.btn_fast);
        fastText = (TextView) findViewById(R.id.txt_fast);
        setLabel(type, "快轉", fastText);
        fastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(activity != null && "DAISY".equals(type)) {
                    activity.daisyDialog.fastForward();
                }
                dismiss();
            }
        });

        voiceButton = (LinearLayout) findViewById(R.id.btn_voice);
        voiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(activity != null) {
                    // This button is not limited to the "DAISY" type, but it still reads
                    // activity.daisyDialog to pass the player and its current chapter index to the
                    // voice settings dialog.
                    DaisyVoiceSettingDialog dialog = new DaisyVoiceSettingDialog(activity, activity.daisyDialog, activity.daisyDialog.getChapterIndex(), 0);
                    dialog.show();
                }

                dismiss();
            }
        });
    }

    /**
     * Builds the label as the prefix, then forwardSeconds, then "秒". It writes the label only in
     * DAISY mode with a known activity, so both seek buttons show the same seconds value.
     */
    public final void setLabel(String type, String buttonText, TextView forwardText) {
        String text = buttonText + forwardSeconds + "秒";
        if(activity != null && "DAISY".equals(type)) {
            forwardText.setText(text);
        }
    }

    /**
     * When paused, this shows the play icon and "播放". Otherwise it shows the pause icon and "暫停".
     * It does nothing outside DAISY mode.
     */
    public final void updatePlayState(String type) {
        if(activity != null && "DAISY".equals(type)) {
            if(activity.daisyDialog.paused) {
                playIcon.setImageResource(R.drawable.ic_listen_play);
                playText.setText("播放");
            }
            else {
                playIcon.setImageResource(R.drawable.ic_listen_pause);
                playText.setText("暫停");
            }
        }
    }
}
