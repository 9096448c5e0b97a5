/*
 * Puts B0003 on reader1's shelf through LibraryNavigator and checks the toast, the PatronRecord,
 * Personal's shelf badge and the shelf listing. It then toggles the book off again. Each toggle is
 * followed by polling, because both the toast and the session record are checked only after they
 * change.
 */
package mylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.download.Session;
import host.AppHost;
import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;
import tw.edu.galverex.viis.ntl_vilib.Personal;
import tw.edu.galverex.viis.ntl_vilib.R;

/** A book put on the shelf is listed under 個人書架, and comes off again. */
@RunWith(RobolectricTestRunner.class)
public class ShelfTest {
    @Test
    public void shelfToggleAddsAndRemovesBook() throws Exception {
        Activity first = AppHost.start();
        Steps.signIn(first, "reader1", "pass1111");
        // The same call adds or removes the book depending on whether it is shelved; here it
        // starts off the shelf.
        LibraryNavigator.toggleBookOnShelf(first, "B0003", "國立臺灣圖書館", null);
        assertTrue(AppHost.waitUntil(() -> "本書加入書架".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(AppHost.waitUntil(() -> Session.getInstance().getPatronRecord().containsBook("B0003")));

        first.startActivity(new Intent(first, Personal.class).putExtra("needLogin", "true"));
        Activity personal = AppHost.openNext();
        // A badge of "1" holds only if the shelf had no other book before this one.
        assertEquals("1", PersonalTest.row(personal.findViewById(R.id.login_listview), "個人書架"));
        Steps.tapRow((ListView) personal.findViewById(R.id.login_listview), "個人書架");
        Activity shelf = AppHost.openNext();
        // The shelf is checked by the book's title among the visible texts, not by its id.
        assertTrue(AppHost.waitUntil(() -> AppHost.visibleTexts(shelf).toString().contains("星空下的對話")));

        // The label now offers removal, the direction the next toggle takes.
        assertEquals("從我的書架中移除", LibraryNavigator.shelfButtonLabel("B0003"));
        LibraryNavigator.toggleBookOnShelf(first, "B0003", "國立臺灣圖書館", null);
        assertTrue(AppHost.waitUntil(() -> "本書從我的書架中移除".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(AppHost.waitUntil(() -> !Session.getInstance().getPatronRecord().containsBook("B0003")));
    }
}
