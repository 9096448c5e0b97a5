/*
 * Calls NtlApplication and TextSplitter directly, with no screen involved. Per-book speech
 * settings are looked up by book, hold and media type, while pitch and voice label are read back
 * as single values. Download tracking keys a book by its name, type and session. Each chapter
 * completes on its own, and the book stays pending until its last chapter reports completion.
 */
package stores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ralrelix.frontepub.TtsConfig;

import app.download.TransferItem;
import app.welderia.TextSplitter;
import tw.edu.galverex.viis.ntl_vilib.NtlApplication;

/** The core rules of NtlApplication and TextSplitter that players and downloads rest on. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    @Test
    public void speechSettingsAreKeptPerBookAndGlobally() {
        NtlApplication app = NtlApplication.getInstance();
        TtsConfig config = new TtsConfig();
        config.setRate(1.5f);
        app.saveSpeechSetting("B0003", "H0005", "edot", config, false, false);
        app.savePitchSetting(1.2f, "TW", NtlApplication.SYSTEM_VOICE, true);
        assertEquals(1.5f, app.getSpeechConfig("B0003", "H0005", "edot").getRate(), 0f);
        // Same book and hold, but with mp3 instead of edot, finds nothing, because the setting was
        // saved only under edot.
        assertNull(app.getSpeechConfig("B0003", "H0005", "mp3"));
        assertEquals(1.2f, app.getPitch(), 0f);
        assertEquals(NtlApplication.SYSTEM_VOICE, app.getVoiceLabel());
    }

    @Test
    public void textSplitsIntoSentencesAndClauses() {
        String text = " 你好，世界。今天天氣好！\n再見";
        // Full-width commas become ASCII commas inside a sentence. 。, ！ and the newline end
        // sentences, and the leading space is dropped.
        assertEquals(Arrays.asList("你好,世界", "今天天氣好", "再見"), TextSplitter.splitSentences(text));
        // Clause splitting also breaks at the comma, so the same text gives four pieces instead of
        // three.
        assertEquals(Arrays.asList("你好", "世界", "今天天氣好", "再見"), TextSplitter.splitClauses(text));
    }

    @Test
    public void aBookStaysDownloadingUntilItsLastChapterArrives() {
        NtlApplication app = NtlApplication.getInstance();
        TransferItem first = chapter("01.mp3");
        TransferItem second = chapter("02.mp3");
        app.saveDownloadingFiles(Arrays.asList(first, second));
        // Download id 7 is tied only to the first chapter; the second chapter completes under id 0
        // below.
        app.addDownloadRecord(7L, first);
        assertTrue(app.isDownloadPending("B0005", "mp3", "S1"));
        assertNotNull(app.getBookId(7L));

        // The key is the chapter's name, fileName and mimeType joined by semicolons, and the file
        // name matches the chapter's url.
        app.onDownloadComplete("B0005;mp3;S1", "01.mp3", 7L);
        assertTrue(app.isBookDownloaded(first));
        assertFalse(app.isBookDownloaded(second));
        assertTrue(app.isDownloadPending("B0005", "mp3", "S1"));
        // getBookId found id 7 before completion, but popBookId now returns null, so completion
        // has already dropped that id's record.
        assertNull(app.popBookId(7L));

        app.onDownloadComplete("B0005;mp3;S1", "02.mp3", 0L);
        // Only after both chapters have completed does the book stop counting as downloading.
        assertTrue(app.isNotDownloading("B0005", "mp3", "S1"));
    }

    /** A chapter as ResourceDownloader queues it: name the book, fileName the type, mimeType the session key. */
    private static TransferItem chapter(String file) {
        TransferItem item = new TransferItem();
        item.name = "B0005";
        item.fileName = "mp3";
        item.mimeType = "S1";
        // url holds the file name that onDownloadComplete receives as its second argument.
        item.url = file;
        return item;
    }
}
