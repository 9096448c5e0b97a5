/*
 * Drives the chapter page's TTS player end to end: tapping the first row opens the dialog on
 * chapter 0, the next button moves it to chapter 1 and refills its playlist, and the bookmark and
 * close buttons leave a mark that the page's tag and subtitle labels then list. The steps depend
 * on one another, since the closing list checks read the bookmark taken on chapter 1.
 */
package players;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;
import tw.edu.galverex.viis.ntl_vilib.EDotChapterListPage;
import tw.edu.galverex.viis.ntl_vilib.R;
import tw.edu.galverex.viis.ntl_vilib.TtsPlayerDialog;

/** The braille-text TTS player reads its chapter's sentences, moves on, marks, keeps its place. */
@RunWith(RobolectricTestRunner.class)
public class TtsPlayerTest {
    @Test
    public void readsChapterMovesAndBookmarks() throws Exception {
        Steps.start();
        EDotChapterListPage page = (EDotChapterListPage) Steps.downloadAndOpenChapters("B0009", "電子點字書", "聆聽電子點字書");
        ListView list = page.findViewById(R.id.listView);

        // The row view comes from the adapter so the click carries a real child view; position 0
        // is why the player is expected on chapter index 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        TtsPlayerDialog player = page.edotDialog;
        assertEquals(0, player.getCurrentChapter());
        assertTrue(player.player.getPlaylist().toString(), player.player.getPlaylist().contains("第1章"));

        player.findViewById(R.id.btn_next).performClick();
        // Polled through AppHost.waitUntil, so the chapter switch and new playlist need not be in
        // place when the click returns.
        assertTrue(AppHost.waitUntil(() -> player.getCurrentChapter() == 1 && player.player.getPlaylist().contains("第2章")));
        // the progress bar counts the chapter's sentences
        assertTrue(AppHost.waitUntil(() -> player.positionSeekBar.getMax() == player.player.getPlaylist().size()));
        // The bookmark is taken on chapter index 1, which is why the last check expects 第2章 in the
        // row text.
        player.findViewById(R.id.btn_bookmark).performClick();
        player.findViewById(R.id.btn_close).performClick();
        AppHost.waitUntil(() -> !player.isShowing());

        page.findViewById(R.id.tagLabel).performClick();
        // Exactly one row after the tag label is clicked, the single bookmark made above.
        assertEquals(1, list.getAdapter().getCount());
        page.findViewById(R.id.subTitleLabel).performClick();
        assertTrue(AppHost.waitUntil(() -> Steps.rows(list).get(0).startsWith("上次停止位置 小熊的森林冒險 第2章")));
    }
}
