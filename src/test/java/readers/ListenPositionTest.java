package readers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import ebook.VisiListenEpubActivity;
import host.AppHost;
import host.Portal;
import tw.edu.galverex.viis.ntl_vilib.R;

/** The listen reader reads an imported book through its last chapter and keeps where it ended. */
@RunWith(RobolectricTestRunner.class)
public class ListenPositionTest {
    @BeforeClass
    public static void portal() throws Exception {
        Portal.start();
    }

    @Test
    public void listenReaderReadsOnThroughTheLastChapter() throws Exception {
        Shelf.login("reader2", "pass2222");
        Application app = RuntimeEnvironment.getApplication();
        Shelf.fetchEpub("B0009", "H0016", "external_data/");

        // the first of the book's two chapters; Robolectric's TextToSpeech ends each sentence at once
        ListView chapters = Shelf.openImported("B0009", "小熊的森林冒險", 2).findViewById(R.id.listView);
        chapters.performItemClick(chapters.getAdapter().getView(0, null, chapters), 0, 0);
        Intent readerIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(0, readerIntent.getIntExtra("startIndex", -1));
        ActivityController<VisiListenEpubActivity> screen = Robolectric.buildActivity(VisiListenEpubActivity.class, readerIntent).setup();
        VisiListenEpubActivity reader = screen.get();
        // the player starts at 2 s, turns the chapter in 1 s and closes the book 2.5 s after its end
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertTrue(AppHost.waitUntil(reader::isFinishing));
        assertEquals(1, reader.player.getChapterIndex());
        assertEquals(reader.loadSentences(1), reader.player.getPlaylist());
        screen.pause().stop().destroy();

        // the chapter list offers the last chapter as where the listening stopped
        chapters = Shelf.openImported("B0009", "小熊的森林冒險", 2).findViewById(R.id.listView);
        View row = chapters.getAdapter().getView(0, null, chapters);
        assertEquals("上次停止位置 第2段0句", ((TextView) row.findViewById(androidx.media.R.id.title)).getText().toString());
    }

    /** Play tapped as the reader opens, before its player exists: no crash, and the player then reads the book. */
    @Test
    public void playTappedAsTheReaderOpensWaitsForThePlayer() throws Exception {
        Shelf.login("reader2", "pass2222");
        Shelf.fetchEpub("B0009", "H0016", "external_data/");
        ListView chapters = Shelf.openImported("B0009", "小熊的森林冒險", 2).findViewById(R.id.listView);
        chapters.performItemClick(chapters.getAdapter().getView(0, null, chapters), 0, 0);
        Intent readerIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        VisiListenEpubActivity reader = Robolectric.buildActivity(VisiListenEpubActivity.class, readerIntent).setup().get();
        reader.playButton.performClick();
        // the player still starts at 2 s and reads both chapters through to closing the book
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertTrue(AppHost.waitUntil(reader::isFinishing));
        assertEquals(1, reader.player.getChapterIndex());
    }
}
