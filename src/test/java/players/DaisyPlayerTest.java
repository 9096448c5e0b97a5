package players;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import daisy.LorlaZoDialog;
import host.AppHost;
import lorlazo.LorlaZoService;
import tw.edu.galverex.viis.ntl_vilib.EDotChapterListPage;
import tw.edu.galverex.viis.ntl_vilib.R;

/** A downloaded DAISY book lists its chapters; the player opens on one, serves the book, marks, moves. */
@RunWith(RobolectricTestRunner.class)
public class DaisyPlayerTest {
    @Test
    public void playsChapterFromLocalServer() throws Exception {
        Steps.start();
        EDotChapterListPage page = (EDotChapterListPage) Steps.downloadAndOpenChapters("B0002", "有聲書(DAISY)", "聆聽有聲書(DAISY)");
        ListView list = page.findViewById(R.id.listView);
        // DaisyImportTask unpacks the book and lists the ncc.html headings as chapters
        assertTrue(AppHost.waitUntil(() -> { page.loadChapters(); return page.getChapters() != null; }));
        assertEquals("第一章", Steps.rows(list).get(1));

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        LorlaZoDialog player = page.daisyDialog;
        WebView web = player.findViewById(R.id.html_player);
        assertEquals("file:///android_asset/lorlazo/daisytest.html?ncc=localhost:5001/B0002_DAISY_H0004/ncc.html",
                Shadows.shadowOf(web).getLastLoadedUrl());
        // the system starts the service the dialog asked for; its LocalServer serves the book
        Intent started = Shadows.shadowOf(page.getApplication()).getNextStartedService();
        LorlaZoService service = Robolectric.buildService(LorlaZoService.class, started).create().startCommand(0, 1).get();
        // isAlive() holds from the listener thread's start, before the socket is bound
        assertTrue(AppHost.waitUntil(() -> LorlaZoService.getServer(service).getListeningPort() == 5001));
        try (InputStream in = new URL("http://localhost:5001/B0002_DAISY_H0004/ncc.html").openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("第一章"));
        }

        // the page reports chapter 1 at 12 s of 60 s, as daisytest.html does
        player.jsBridge.chapterInfo("1", "12", "60");
        player.findViewById(R.id.btn_bookmark).performClick();
        player.findViewById(R.id.btn_previous).performClick();
        assertTrue(AppHost.waitUntil(() -> "javascript:onItemChange(0);".equals(Shadows.shadowOf(web).getLastLoadedUrl())));
        player.findViewById(R.id.btn_close).performClick();
        service.onDestroy();

        page.findViewById(R.id.tagLabel).performClick();
        assertEquals(1, list.getAdapter().getCount());
        page.findViewById(R.id.subTitleLabel).performClick();
        assertTrue(AppHost.waitUntil(() -> Steps.rows(list).get(0).startsWith("上次停止位置 臺灣野鳥圖鑑")));
    }
}
