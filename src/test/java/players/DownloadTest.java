/*
 * Checks that an MP3 book downloaded from the portal shows both chapters, leaves no chapter
 * downloading and appears in the Loans list.
 */
package players;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ebook.LendListActivity;
import host.AppHost;
import tw.edu.galverex.viis.ntl_vilib.EDotChapterListPage;
import tw.edu.galverex.viis.ntl_vilib.NtlApplication;

/** A book downloaded from the portal is listed in Loans and in its chapter list. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Test
    public void downloadedMp3BookIsInLoansAndChapterList() throws Exception {
        Steps.start();
        // Downloads the MP3 format of B0005, with DownloadManager's part completed by the host,
        // then opens its chapter list.
        EDotChapterListPage chapters = (EDotChapterListPage) Steps.downloadAndOpenChapters("B0005", "有聲書(MP3)", "聆聽有聲書(MP3)");

        List<String> texts = AppHost.visibleTexts(chapters);
        assertTrue(texts.toString(), texts.contains("養生保健一本通 第1章"));
        assertTrue(texts.toString(), texts.contains("養生保健一本通 第2章"));
        // every file arrived: no chapter still reports downloading
        assertFalse(texts.toString(), texts.contains("下載中，仍可線上聆聽"));
        // B0005 has exactly 2 chapters, the two titles checked above.
        assertEquals(2, chapters.getChapters().size());
        // and the book is no longer downloading
        assertTrue(NtlApplication.getInstance().isNotDownloading("B0005", "mp3", chapters.getHoldId()));

        Activity loans = AppHost.open(new Intent(RuntimeEnvironment.getApplication(), LendListActivity.class));
        // The wait's result is ignored; the assertion below repeats the check and prints every
        // visible text if the loan never appears.
        AppHost.waitUntil(() -> AppHost.visibleTexts(loans).contains("養生保健一本通"));
        assertTrue(AppHost.visibleTexts(loans).toString(), AppHost.visibleTexts(loans).contains("養生保健一本通"));
    }
}
