/*
 * Runs intents through AppHost.launch and checks which activity each one resolves to and which
 * extras it passes on. The intents are a launcher intent, custom-scheme view intents and a bare
 * NEWS_ID extra. Only the book link is opened with AppHost.open, and its page is polled with
 * Steps.waitFor until the title shows. The second test clears Session and sets auto_login before
 * launching, so the start page must still appear with no saved account behind it.
 */
package shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.download.Session;
import host.AppHost;
import tw.edu.galverex.viis.ntl_vilib.NewsContentPage;
import tw.edu.galverex.viis.ntl_vilib.NtlApplication;
import tw.edu.galverex.viis.ntl_vilib.SearchBook;
import tw.edu.galverex.viis.ntl_vilib.SearchBookContentPage;
import tw.edu.galverex.viis.ntl_vilib.SearchBookListItemPage;

/** The launch chain: permissions, update check, TTS check, then the start page, a deep link or NEWS_ID. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * This is the intent a home-screen icon sends, and both tests launch with it.
     */
    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    @Test
    public void launchOpensStartPageDeepLinksAndNews() throws Exception {
        assertEquals(SearchBook.class.getName(), AppHost.launch(launcher()).getComponent().getClassName());

        Intent book = AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("ntlviis://bookdetail?id=B0002")));
        assertEquals(SearchBookContentPage.class.getName(), book.getComponent().getClassName());
        Activity page = AppHost.open(book);
        // The page's text is not present right after open, so waitFor idles the main looper for up
        // to 10 s until the book title appears.
        assertTrue(Steps.waitFor(() -> AppHost.visibleTexts(page).toString().contains("臺灣野鳥圖鑑")));

        Intent search = AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("ntlviis://searchbook?query=小說")));
        assertEquals(SearchBookListItemPage.class.getName(), search.getComponent().getClassName());
        // The search term is handed on as the urlSchemeQuery extra rather than as intent data.
        assertEquals("小說", search.getStringExtra("urlSchemeQuery"));

        Intent news = AppHost.launch(new Intent().putExtra("NEWS_ID", "N0002"));
        assertEquals(NewsContentPage.class.getName(), news.getComponent().getClassName());
        // An intent with neither action nor data still routes by its NEWS_ID extra, which is
        // passed on as ContentId.
        assertEquals("N0002", news.getStringExtra("ContentId"));
    }

    @Test
    public void autoLoginWithNothingSavedStillOpensStartPage() {
        // Session outlives each test, so it is cleared here to leave auto login with no account to
        // restore.
        Session.getInstance().clear();
        RuntimeEnvironment.getApplication().getSharedPreferences(NtlApplication.prefFileName, Context.MODE_PRIVATE)
                .edit().putBoolean("auto_login", true).commit();
        Intent first = AppHost.launch(launcher());
        // A null result means the launch chain stopped before choosing any start page.
        assertNotNull("HomeActivity stalled: no start page", first);
        assertEquals(SearchBook.class.getName(), first.getComponent().getClassName());
    }
}
