/*
 * Opens Personal as reader1, taps the recommend row and the vote row, and checks the URL that each
 * WebView screen loaded. Each URL is the portal's login path with the reader id, the session
 * region as token and a URL-encoded redirect.
 */
package mylibrary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.download.Session;
import host.AppHost;
import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;
import tw.edu.galverex.viis.ntl_vilib.Personal;
import tw.edu.galverex.viis.ntl_vilib.R;

/** The recommendation and vote pages open the portal's pages signed in as the reader. */
@RunWith(RobolectricTestRunner.class)
public class RecommendTest {
    @Test
    public void recommendPagesOpenSignedIn() throws Exception {
        Activity first = AppHost.start();
        Steps.signIn(first, "reader1", "pass1111");
        first.startActivity(new Intent(first, Personal.class).putExtra("needLogin", "true"));
        Activity personal = AppHost.openNext();
        ListView menu = personal.findViewById(R.id.login_listview);
        // The prefix shared by both URLs: R0001 is reader1's id here, and each case appends its
        // own redirect.
        String signedIn = LibraryNavigator.loginPath + "?id=R0001&token=" + Session.getInstance().getRegion() + "&redirecturl=";

        Steps.tapRow(menu, personal.getString(R.string.btn_book_recommend));
        Activity recommend = AppHost.openNext();
        // The redirect path /bookrecommend appears encoded as %2Fbookrecommend.
        assertEquals(signedIn + "%2Fbookrecommend",
                shadowOf((WebView) recommend.findViewById(R.id.webview)).getLastLoadedUrl());

        Steps.tapRow(menu, personal.getString(R.string.btn_book_recommend_vote));
        Activity vote = AppHost.openNext();
        assertEquals(signedIn + "%2Fbookrecommend%2Fsubjectsuggestion",
                shadowOf((WebView) vote.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
