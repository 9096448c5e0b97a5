/*
 * Four tests over the newspaper, radio and online-resource screens. Most reach them through
 * Screens.fromDrawer with a drawer position and a sub-item, and some open RadioListItemActivity
 * directly. The newspaper tests tap a section, wait for a headline and check the article text
 * loaded into a WebView. The radio tests read the programme shown and check the news button, the
 * download target and the programme list. The last test starts a download from an online resource,
 * completes it through DownloadHost, and expects a second tap to open the chapter list.
 */
package newsmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.AppHost;
import host.DownloadHost;
import tw.edu.galverex.viis.ntl_vilib.EDotChapterListPage;
import tw.edu.galverex.viis.ntl_vilib.NewspaperDetailPage;
import tw.edu.galverex.viis.ntl_vilib.ProgramListActivity;
import tw.edu.galverex.viis.ntl_vilib.R;
import tw.edu.galverex.viis.ntl_vilib.RadioListItemActivity;

/** Jobs 32 (newspapers), 33 (radio) and 34 (online resources), each from the drawer or its caller. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    @Test
    public void opensANewspaperArticle() throws Exception {
        Screens.signIn("reader1", "pass1111");
        // Drawer entry 6, sub-item 0; the list first shows sections, then headlines after a
        // section is tapped.
        ListView list = Screens.fromDrawer(6, 0).findViewById(R.id.newspaperListView);
        Screens.tapRow(list, "要聞");
        Screens.waitFor(() -> Screens.texts(list).contains("夏季用電創新高"));
        Screens.tapRow(list, "夏季用電創新高");
        NewspaperDetailPage page = (NewspaperDetailPage) AppHost.openNext();
        WebView web = page.findViewById(R.id.newsContentWebView);
        // The article arrives through loadDataWithBaseURL, so the test waits until the shadow has
        // recorded such a call before reading its data.
        Screens.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("全台用電量再創新高"));
    }

    @Test
    public void theOtherPapersAndTheNewsChannelsNewsButtonOpenArticles() throws Exception {
        Screens.signIn("reader2", "pass2222");
        String[][] papers = {{"社會", "捷運新站今日通車"}, {"科技", "語音助理支援臺語"}, {"娛樂", "國家音樂廳夏日音樂會"}};
        for (int i = 0; i < papers.length; i++) {
            // Sub-items 2, 3 and 4 for i from 0 to 2; the lambda below uses the effectively final
            // copy article, since it cannot capture the loop index.
            ListView list = Screens.fromDrawer(6, 2 + i).findViewById(R.id.newspaperListView);
            Screens.tapRow(list, papers[i][0]);
            String article = papers[i][1];
            Screens.waitFor(() -> Screens.texts(list).contains(article));
        }
        Activity channels = AppHost.open(new Intent(RuntimeEnvironment.getApplication(), RadioListItemActivity.class));
        Screens.tapRow(channels.findViewById(R.id.list_radio), "即時新聞台");
        Activity radio = AppHost.openNext();
        TextView programme = radio.findViewById(R.id.online_book_name);
        Screens.waitFor(() -> programme.getText().length() > 0);
        radio.findViewById(R.id.btn_get_news).performClick();
        WebView web = AppHost.openNext().findViewById(R.id.newsContentWebView);
        Screens.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        // The news page is expected to quote the programme title followed by a full-width colon.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(programme.getText() + "："));
    }

    @Test
    public void showsARadioChannelsProgrammeAndSchedule() throws Exception {
        Screens.signIn("reader3", "pass3333");
        Activity channels = AppHost.open(new Intent(RuntimeEnvironment.getApplication(), RadioListItemActivity.class));
        Screens.tapRow(channels.findViewById(R.id.list_radio), "一般成人頻道");
        Activity radio = AppHost.openNext();
        TextView programme = radio.findViewById(R.id.online_book_name);
        Screens.waitFor(() -> programme.getText().length() > 0);
        // Either of the two programme names is accepted.
        assertTrue(programme.getText().toString().matches("文學夜話|健康生活家"));
        assertTrue(((TextView) radio.findViewById(R.id.online_num)).getText().toString().startsWith("線上收聽人數："));
        // play starts the programme on air: the download button still opens that one
        radio.findViewById(R.id.btn_download).performClick();
        // A download tap before play records which bookId is offered; after play is pressed, the
        // second download must offer the same one.
        String onAir = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("bookId");
        radio.findViewById(R.id.btn_play_pause).performClick();
        radio.findViewById(R.id.btn_download).performClick();
        assertEquals(onAir, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("bookId"));
        radio.findViewById(R.id.btn_program_list).performClick();
        assertEquals(ProgramListActivity.class, AppHost.openNext().getClass());
    }

    @Test
    public void downloadsAnOnlineResourceToListen() throws Exception {
        AppHost.start(); // from the start, as the host hands out download ids from 1
        Screens.signIn("reader1", "pass1111");
        // Drawer entry 5 with -1 as its sub-item; the taps then lead from a category to one
        // resource.
        Screens.tapRow(Screens.fromDrawer(5, -1).findViewById(R.id.News_ListView), "藝文講座");
        Screens.tapRow(AppHost.openNext().findViewById(R.id.pageListView), "音樂欣賞講座");
        Activity content = AppHost.openNext();
        assertEquals("音樂欣賞講座", ((TextView) content.findViewById(R.id.txt_book_title)).getText().toString());
        TextView listen = content.findViewById(R.id.media_type_name);
        assertEquals("下載視障資源", listen.getText().toString());
        listen.performClick();
        // Polls up to 100 rounds, each a looper pass and a 100 ms sleep, so about ten seconds in
        // all, until completeAll returns a nonzero result.
        int done = 0;
        for (int i = 0; i < 100 && done == 0; i++) {
            Screens.waitFor(() -> true);
            Thread.sleep(100);
            done = DownloadHost.completeAll(content);
        }
        assertTrue(done > 0);
        Screens.waitFor(() -> true); // the work the receivers posted runs
        // With the download completed, the same button is expected to open EDotChapterListPage
        // instead of downloading again.
        listen.performClick();
        assertEquals(EDotChapterListPage.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
