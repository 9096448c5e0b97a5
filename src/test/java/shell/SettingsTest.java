/*
 * Tests the AboutActivity settings list by tapping rows by position through tapRow. Choosing a
 * start page from the row 3 dialog is confirmed twice: the list shows the choice's title, and the
 * next AppHost.launch returns that page. The second test registers two extra TTS voices and
 * launches the app first. It then opens the voice screen from row 6 and the asset pages from rows
 * 7 and 8. For each it checks the started intent, the URL the page loads and a visible heading.
 */
package shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.speech.tts.Voice;
import android.widget.ListView;

import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import host.AppHost;
import tw.edu.galverex.viis.ntl_vilib.AboutActivity;
import tw.edu.galverex.viis.ntl_vilib.AssetsWebViewActivity;
import tw.edu.galverex.viis.ntl_vilib.NtlApplication;
import tw.edu.galverex.viis.ntl_vilib.R;
import tw.edu.galverex.viis.ntl_vilib.SearchBookListItemPage;
import tw.edu.galverex.viis.ntl_vilib.VoiceSettingActivity;

/** Settings (AboutActivity): a chosen start page opens at the next launch; the voice and asset pages open. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static void tapRow(ListView list, int row) {
        // getChildAt counts only laid-out rows, so the first visible position is subtracted. For
        // example, with position 2 at the top, row 6 is child 4. The position is also passed as
        // the item id.
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, row);
        // Idling runs whatever the click queued on the main looper before the caller looks for a
        // dialog or a started activity.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void chosenStartPageOpensAtLaunch() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ListView list = about.findViewById(R.id.aboutListView);
        tapRow(list, 3);
        AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Choice 2 is the 新書通報 start page, as the list text and the launch below confirm.
        shadowOf(choice).clickOnItem(2);
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(AppHost.visibleTexts(about).contains("新書通報"));

        Intent first = AppHost.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(SearchBookListItemPage.class.getName(), first.getComponent().getClassName());
        // The chosen page's title travels to the launched page in the subtituteTitle extra.
        assertEquals("新書通報", first.getStringExtra("subtituteTitle"));
    }

    @Test
    public void voiceAndAssetPagesOpen() throws Exception {
        // the phone's engine has two Chinese voices beside its default
        Voice second = new Voice("zh-TW-b", Locale.TAIWAN, 300, 200, false, null);
        // This voice is kept in a variable so the selection below can be compared with the
        // engine's current voice.
        ShadowTextToSpeech.addVoice(second);
        ShadowTextToSpeech.addVoice(new Voice("zh-TW-a", Locale.TAIWAN, 300, 200, false, null));
        // The launch chain includes the TTS check, so it runs before the voice page reads the
        // engine's voices.
        AppHost.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ListView list = about.findViewById(R.id.aboutListView);
        tapRow(list, 6);
        Intent voice = Steps.nextStarted();
        assertEquals(VoiceSettingActivity.class.getName(), voice.getComponent().getClassName());
        assertTrue(voice.getBooleanExtra("isGlobalVoice", false));
        ListView voices = AppHost.open(voice).findViewById(R.id.voiceListView);
        List<String> rows = new java.util.ArrayList<>();
        for (int i = 0; i < voices.getAdapter().getCount(); i++) {
            rows.add(((android.widget.TextView) voices.getChildAt(i).findViewById(R.id.voiceTitle)).getText().toString());
        }
        // The expected order is not the order the voices were added: zh-TW-a comes before zh-TW-b,
        // and the system voice entry comes last.
        assertEquals(List.of("zh-TW-a", "zh-TW-b", NtlApplication.SYSTEM_VOICE), rows);
        // Row 1 holds zh-TW-b, the voice kept in second, so the engine's current voice must become
        // that object.
        voices.performItemClick(voices.getChildAt(1), 1, 1);
        assertEquals(second, shadowOf(NtlApplication.textToSpeech).getCurrentVoice());
        for (int row = 7; row <= 8; row++) {
            tapRow(list, row);
            Intent page = Steps.nextStarted();
            assertEquals(AssetsWebViewActivity.class.getName(), page.getComponent().getClassName());
            // Removing the asset URL prefix leaves a path AssetManager.open accepts. Opening and
            // closing it fails the test if the file is not packaged.
            String asset = page.getStringExtra("htmlUrl").replace("file:///android_asset/", "");
            about.getAssets().open(asset).close();
            AssetsWebViewActivity web = (AssetsWebViewActivity) AppHost.open(page);
            assertEquals(page.getStringExtra("htmlUrl"), shadowOf((WebView) web.findViewById(R.id.web)).getLastLoadedUrl());
            // Row 7 is the system information page and row 8 the privacy policy.
            assertTrue(AppHost.visibleTexts(web).contains(row == 7 ? "系統資訊" : "隱私權政策"));
        }
    }
}
