package readers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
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

import app.download.FileRecord;
import ebook.BookNcxActivity;
import ebook.VisiListenEpubActivity;
import host.AppHost;
import host.Portal;
import tw.edu.galverex.viis.ntl_vilib.CloudResolverActivity;
import tw.edu.galverex.viis.ntl_vilib.R;

/** Job 28: the listen reader reads an imported book through its last chapter and keeps where it ended. */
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
        app.getSharedPreferences("status", Context.MODE_PRIVATE).edit().putInt("readMode", 2).apply();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showReaderHelp", false).apply();

        // the first of the book's two chapters; Robolectric's TextToSpeech ends each sentence at once
        ListView chapters = chapterList(app);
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
        chapters = chapterList(app);
        View row = chapters.getAdapter().getView(0, null, chapters);
        assertEquals("上次停止位置 第2段0句", ((TextView) row.findViewById(androidx.media.R.id.title)).getText().toString());
    }

    /** The imported book's chapter list, opened the way the cloud list opens it. */
    private static ListView chapterList(Application app) {
        CloudResolverActivity cloud = Robolectric.buildActivity(CloudResolverActivity.class).setup().get();
        FileRecord record = new FileRecord();
        record.setName("B0009");
        record.path = "B0009";
        record.checksum = "小熊的森林冒險";
        cloud.openBookNcx(record);
        Intent ncxIntent = shadowOf(app).getNextStartedActivity();
        BookNcxActivity ncx = Robolectric.buildActivity(BookNcxActivity.class, ncxIntent).setup().get();
        return ncx.findViewById(R.id.listView);
    }
}
