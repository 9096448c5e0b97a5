package readers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ebook.BookNcxActivity;
import ebook.VisiListenEpubActivity;
import host.Portal;
import tw.edu.galverex.viis.ntl_vilib.R;

/** An imported plain EPUB opens in BookNcxActivity and its chapter in the listen reader. */
@RunWith(RobolectricTestRunner.class)
public class NativeReaderTest {
    @BeforeClass
    public static void portal() throws Exception {
        Portal.start();
    }

    @Test
    public void importedEpubChapterOpensInListenReader() throws Exception {
        Shelf.login("reader1", "pass1111");
        android.app.Application app = RuntimeEnvironment.getApplication();
        Shelf.fetchEpub("B0009", "H0016", "external_data/");
        BookNcxActivity ncx = Shelf.openImported("B0009", "小熊的森林冒險", 2);
        ListView chapters = ncx.findViewById(R.id.listView);
        assertEquals(2, chapters.getAdapter().getCount());

        chapters.performItemClick(chapters.getAdapter().getView(1, null, chapters), 1, 1);
        Intent readerIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(VisiListenEpubActivity.class.getName(), readerIntent.getComponent().getClassName());
        assertEquals(1, readerIntent.getIntExtra("startIndex", -1));
        VisiListenEpubActivity reader = Robolectric.buildActivity(VisiListenEpubActivity.class, readerIntent).setup().get();
        assertTrue(String.join("", reader.loadSentences(1)).contains("小熊的森林冒險"));
    }
}
