/*
 * Checks where the drawer's help pages and an about page load from. loadedPage expands a drawer
 * group, turns the (group, child) pair into a flat list position and taps it. It then follows the
 * started screen and returns the URL its WebView last loaded. fetch requests that URL and requires
 * HTTP 200. The drawer test expects portal URLs whose pages carry the right headings; the about
 * test expects an asset URL and a non-empty asset file.
 */
package services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import host.AppHost;
import tw.edu.galverex.viis.ntl_vilib.AboutActivity;
import tw.edu.galverex.viis.ntl_vilib.AssetsWebViewActivity;
import tw.edu.galverex.viis.ntl_vilib.AssistiveIntroduceActivity;
import tw.edu.galverex.viis.ntl_vilib.BaseDrawerActivity;
import tw.edu.galverex.viis.ntl_vilib.OperateDescriptionActivity;
import tw.edu.galverex.viis.ntl_vilib.QuestionAnswerActivity;
import tw.edu.galverex.viis.ntl_vilib.R;

/** The help, Q&A and assistive-device pages load from the portal; the about pages from the assets. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    private static String loadedPage(BaseDrawerActivity from, int group, int child, Class<? extends Activity> screen,
            int webViewId) throws Exception {
        ExpandableListView menu = from.menuList;
        // The group is expanded and the looper idled first, because a child of a collapsed group
        // has no flat position to tap.
        menu.expandGroup(group);
        ShadowLooper.idleMainLooper();
        // The packed (group, child) pair becomes an index that counts every group header and
        // expanded child row above it, e.g. (7, 3) gives the flat row of the fourth child of group
        // 7.
        int flat = menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        menu.performItemClick(null, flat, 0);
        Activity page = Ui.follow(from, screen);
        return shadowOf((WebView) page.findViewById(webViewId)).getLastLoadedUrl();
    }

    private static String fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Fails with the URL as the message on any status other than 200, so a failing page names
        // itself.
        assertEquals(url, 200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void drawerPagesLoadFromThePortal() throws Exception {
        // The started screen is cast to BaseDrawerActivity to reach its menuList.
        BaseDrawerActivity start = (BaseDrawerActivity) AppHost.start();
        String base = System.getProperty("ntl.baseUrl");

        // Group 7 child 3 is the help entry, whose URL must be exactly the portal base plus
        // "/help?isApp=Y"; the other two pages are checked only by their content.
        String help = loadedPage(start, 7, 3, OperateDescriptionActivity.class, R.id.od_webview);
        assertEquals(base + "/help?isApp=Y", help);
        assertTrue(fetch(help).contains("使用說明"));
        String qa = loadedPage(start, 7, 1, QuestionAnswerActivity.class, R.id.qa_webview);
        assertTrue(fetch(qa).contains("常見問題"));
        String assistive = loadedPage(start, 8, 0, AssistiveIntroduceActivity.class, R.id.ai_webview);
        assertTrue(fetch(assistive).contains("輔具介紹"));
    }

    @Test
    public void aboutPagesLoadFromTheAssets() throws Exception {
        AboutActivity about = Ui.open(AboutActivity.class);
        ListView items = about.findViewById(R.id.aboutListView);
        // Row 7 of the about list is the entry expected to open cp_sysInfo.html.
        items.performItemClick(null, 7, 7);
        AssetsWebViewActivity page = Ui.follow(about, AssetsWebViewActivity.class);
        String url = shadowOf((WebView) page.findViewById(R.id.web)).getLastLoadedUrl();
        assertEquals("file:///android_asset/cp_sysInfo.html", url);
        try (InputStream in = page.getAssets().open("cp_sysInfo.html")) {
            // Reading one byte proves the asset exists and is not empty.
            assertTrue(in.read() != -1);
        }
    }
}
