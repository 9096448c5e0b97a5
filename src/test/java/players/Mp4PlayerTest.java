/*
 * Plays a downloaded MP4 book through the chapter list's video dialog, with ShadowVideoDecoder
 * making VideoView play files through a shadow MediaPlayer so that isPlaying and positions change.
 * It moves to the second chapter, checks that the file played is the fetched 02.mp4, and checks
 * that a bookmark made on it is listed.
 */
package players;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.AppHost;
import tw.edu.galverex.viis.ntl_vilib.EDotChapterListPage;
import tw.edu.galverex.viis.ntl_vilib.MP4PlayerDialog;
import tw.edu.galverex.viis.ntl_vilib.R;

/** The chapter list starts the MP4 player on a chapter; it moves on, plays that chapter's file, marks. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSpeedParams.class, ShadowVideoDecoder.class})
public class Mp4PlayerTest {
    @Test
    public void playsNextChapterAndBookmarks() throws Exception {
        Steps.start();
        EDotChapterListPage page = (EDotChapterListPage) Steps.downloadAndOpenChapters("B0008", "有聲書(MP4)", "聆聽有聲書(MP4)");
        ListView list = page.findViewById(R.id.listView);

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        MP4PlayerDialog player = page.videoDialog;
        assertTrue(player.isShowing());
        assertTrue(AppHost.waitUntil(() -> player.videoView.isPlaying()));

        player.findViewById(R.id.btn_next).performClick();
        assertTrue(AppHost.waitUntil(() -> player.getChapterIndex() == 1 && player.videoView.isPlaying()));
        // the portal's second file, fetched into the book's folder
        String played = shadowOf(player.videoView).getVideoPath();
        // The path must be the second file and non-empty on disk, so the player is reading the
        // downloaded chapter.
        assertTrue(played, played.endsWith("/02.mp4") && new File(played).length() > 0);

        assertTrue(AppHost.waitUntil(() -> player.getCurrentPosition() > 1000));
        player.findViewById(R.id.btn_bookmark).performClick();
        player.findViewById(R.id.btn_close).performClick();
        // The wait's result is not checked; the bookmark list is read after it either way.
        AppHost.waitUntil(() -> !player.isShowing());
        page.findViewById(R.id.tagLabel).performClick();
        assertEquals(1, list.getAdapter().getCount());
        // The tag row names the book and the chapter the mark was made on.
        assertTrue(Steps.rows(list).get(0).startsWith("標籤 '宇宙的起源 第2章'"));
    }
}
