package players;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import host.AppHost;
import tw.edu.galverex.viis.ntl_vilib.EDotChapterListPage;
import tw.edu.galverex.viis.ntl_vilib.NtlApplication;
import tw.edu.galverex.viis.ntl_vilib.R;
import tw.edu.galverex.viis.ntl_vilib.TtsPlayerDialog;
import tw.edu.galverex.viis.ntl_vilib.VoiceSettingActivity;

/** The TTS player's voice settings (speed, then the voice list) set what the player speaks with. */
@RunWith(RobolectricTestRunner.class)
public class VoiceSettingsTest {
    @Test
    public void playerSpeaksAtTheChosenSpeed() throws Exception {
        Steps.start();
        EDotChapterListPage page = (EDotChapterListPage) Steps.downloadAndOpenChapters("B0009", "電子點字書", "聆聽電子點字書");
        ListView list = page.findViewById(R.id.listView);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        TtsPlayerDialog player = page.edotDialog;

        player.findViewById(R.id.voice_setting).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        // a screen reader sets the speed bar to 1.5x
        Bundle progress = new Bundle();
        progress.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, 15);
        SeekBar speed = settings.findViewById(R.id.volumeSeekBar);
        assertTrue(speed.performAccessibilityAction(android.R.id.accessibilityActionSetProgress, progress));

        settings.findViewById(R.id.btn_voice_setting).performClick();
        VoiceSettingActivity voices = (VoiceSettingActivity) AppHost.open(shadowOf(page).getNextStartedActivity());
        ListView voiceList = voices.findViewById(R.id.voiceListView);
        // the voice list, opened from the dialog, keeps the system voice for this book
        voiceList.performItemClick(voiceList.getAdapter().getView(0, null, voiceList), 0, 0);
        voices.finish();
        ShadowTextToSpeech engine = shadowOf(NtlApplication.textToSpeech);
        int spoken = engine.getSpokenTextList().size();
        settings.findViewById(R.id.btn_close).performClick();

        // the player, built anew from the saved settings, reads its chapter again (a chapter file opens with the title), at 1.5x
        assertTrue(AppHost.waitUntil(() -> engine.getSpokenTextList().subList(spoken, engine.getSpokenTextList().size()).contains("小熊的森林冒險")));
        // the parameters that the platform TextToSpeech hands its engine with every utterance
        Bundle speaking = ReflectionHelpers.getField(NtlApplication.textToSpeech, "mParams");
        assertEquals(150, speaking.getInt(android.speech.tts.TextToSpeech.Engine.KEY_PARAM_RATE));
    }
}
