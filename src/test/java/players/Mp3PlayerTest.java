/*
 * Plays a downloaded MP3 book through the chapter list's player dialog under Robolectric, with
 * ShadowSpeedParams supplying playback parameters and Steps.start making every local file last 60
 * s. The first test walks through next, a speed change, a bookmark, previous, a ringing call and
 * resume, then checks that closing leaves one bookmark and a resume point on the last chapter
 * played. The second sends a media-session next while only the list is shown and checks that
 * nothing plays until a row is tapped.
 */
package players;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.session.ISessionCallback;
import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import host.AppHost;
import tw.edu.galverex.viis.ntl_vilib.EDotChapterListPage;
import tw.edu.galverex.viis.ntl_vilib.Mp3PlayerDialog;
import tw.edu.galverex.viis.ntl_vilib.R;

/** Jobs 21 and 22: the chapter list starts the MP3 player on a chapter; it moves, marks, pauses on a call, resumes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSpeedParams.class)
public class Mp3PlayerTest {
    @Test
    public void playsMovesBookmarksAndKeepsPosition() throws Exception {
        Steps.start();
        EDotChapterListPage page = (EDotChapterListPage) Steps.downloadAndOpenChapters("B0001", "有聲書(MP3)", "聆聽有聲書(MP3)");
        ListView list = page.findViewById(R.id.listView);

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Mp3PlayerDialog player = page.audioDialog;
        assertTrue(player.isShowing());
        // The wait needs a position above 0 as well as isPlaying, so the player has actually
        // advanced.
        assertTrue(AppHost.waitUntil(() -> page.mediaPlayer != null && page.mediaPlayer.isPlaying() && page.getCurrentPosition() > 0));

        player.findViewById(R.id.btn_next).performClick();
        assertTrue(AppHost.waitUntil(() -> player.getChapterIndex() == 1 && page.mediaPlayer != null && page.mediaPlayer.isPlaying()));
        // a speed change goes on with the second chapter in the same player
        DataSource second = shadowOf(page.mediaPlayer).getDataSource();
        // The speed setting lives in a dialog opened from the player.
        player.findViewById(R.id.voice_setting).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        Bundle progress = new Bundle();
        // Setting progress 15 through the accessibility action moves the SeekBar as a user would,
        // so its change listener runs.
        progress.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, 15);
        ((SeekBar) settings.findViewById(R.id.volumeSeekBar)).performAccessibilityAction(android.R.id.accessibilityActionSetProgress, progress);
        assertTrue(AppHost.waitUntil(() -> page.mediaPlayer != null && page.mediaPlayer.isPlaying() && page.getCurrentPosition() > 0));
        assertSame(player, page.audioDialog);
        // Same dialog and same data source: the speed change did not reopen the chapter.
        assertEquals(second, shadowOf(page.mediaPlayer).getDataSource());
        settings.dismiss();
        // the mark is made on the second chapter
        player.findViewById(R.id.btn_bookmark).performClick();
        // The bookmark toast names the chapter the mark was made on.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("第2章"));
        assertTrue(AppHost.waitUntil(() -> page.mediaPlayer.isPlaying()));
        player.findViewById(R.id.btn_previous).performClick();
        // Previous goes back to chapter index 0, so 第1章 is the chapter playing when the call comes
        // and when close is pressed.
        assertTrue(AppHost.waitUntil(() -> player.getChapterIndex() == 0 && page.mediaPlayer != null && page.mediaPlayer.isPlaying()));

        // a call rings: CallReceiver pauses the player
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        assertTrue(AppHost.waitUntil(() -> page.isPaused()));
        player.findViewById(R.id.btn_play).performClick();
        // After play, the position must pass 1000 ms, which shows playback resumed and advanced.
        assertTrue(AppHost.waitUntil(() -> page.mediaPlayer.getCurrentPosition() > 1000));

        player.findViewById(R.id.btn_close).performClick();
        // closing saves the position and releases the player
        assertTrue(AppHost.waitUntil(() -> page.mediaPlayer == null));
        page.findViewById(R.id.tagLabel).performClick();
        // The bookmark list holds the single mark made on chapter 2.
        assertEquals(1, list.getAdapter().getCount());
        page.findViewById(R.id.subTitleLabel).performClick();
        String resume = Steps.rows(list).get(0);
        // The resume row names 第1章, the chapter that was playing when close was pressed.
        assertTrue(resume, resume.startsWith("上次停止位置 小王子 第1章"));
    }

    @Test
    public void remoteNextBeforeThePlayerOpensLeavesTheList() throws Exception {
        Steps.start();
        EDotChapterListPage page = (EDotChapterListPage) Steps.downloadAndOpenChapters("B0001", "有聲書(MP3)", "聆聽有聲書(MP3)");
        // a paired controller's "next" reaches the page's active session while only the list shows:
        // the host's part, the system's media service handing the command on
        ISessionCallback session = ReflectionHelpers.getField(page.mediaSession.getMediaSession(), "mCbStub");
        session.onNext("com.android.bluetooth", 0, 1002);
        // Idling the looper runs any handler the command posted before the check.
        ShadowLooper.idleMainLooper();
        // Either no player exists yet or it is not playing: the next command did not start a
        // chapter.
        assertTrue(page.mediaPlayer == null || !page.mediaPlayer.isPlaying());

        ListView list = page.findViewById(R.id.listView);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(page.audioDialog.isShowing());
        assertTrue(AppHost.waitUntil(() -> page.mediaPlayer != null && page.mediaPlayer.isPlaying()));
        // Tapping row 0 opens chapter index 0, so the earlier next left no offset behind.
        assertEquals(0, page.audioDialog.getChapterIndex());
    }
}
