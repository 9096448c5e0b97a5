package catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import host.AppHost;
import tw.edu.galverex.viis.ntl_vilib.ClassificationActivity;
import tw.edu.galverex.viis.ntl_vilib.R;
import tw.edu.galverex.viis.ntl_vilib.SearchBookListItemPage;

@RunWith(RobolectricTestRunner.class)
public class ClassificationTest {

    /** Drawer → classification → 主題分類 → 文學 → 小說 → 華文小說 lists the books of that class. */
    @Test
    public void browsingDownTheTreeListsTheClassBooks() throws Exception {
        ClassificationActivity screen = (ClassificationActivity) Catalogue.drawer(Catalogue.start(), 2, 2);
        ListView list = Catalogue.rows(screen, R.id.book_list_view);
        assertEquals(2, list.getAdapter().getCount());                  // 主題分類, 讀者對象
        Catalogue.click(list, 0);
        Catalogue.waitUntil(() -> list.getAdapter().getCount() == 3);  // 文學, 科學, 生活
        down(list, 0);                                                  // 文學, asks: 下一細項分類
        down(list, 0);                                                  // 小說, asks: 下一細項分類
        Catalogue.click(list, 0);                                       // 華文小說, a leaf
        SearchBookListItemPage books = (SearchBookListItemPage) AppHost.openNext();
        List<String> titles = NewBooksTest.titles(Catalogue.rows(books, R.id.pageListView));
        assertTrue(titles.toString(), titles.contains("三國演義") && titles.contains("紅樓夢") && !titles.contains("小王子"));
    }

    /** 生活 → 飲食, a class without sub-classes after 旅遊, which has some: the tap opens 飲食's book list. */
    @Test
    public void aClassWithoutSubclassesOpensItsBookList() throws Exception {
        ClassificationActivity screen = (ClassificationActivity) Catalogue.drawer(Catalogue.start(), 2, 2);
        ListView list = Catalogue.rows(screen, R.id.book_list_view);
        Catalogue.click(list, 0);                                       // 主題分類
        Catalogue.waitUntil(() -> list.getAdapter().getCount() == 3);  // 文學, 科學, 生活
        down(list, 2);                                                  // 生活: 健康醫療, 旅遊, 飲食
        Catalogue.click(list, 2);                                       // 飲食, no books and no sub-classes
        assertEquals(3, list.getAdapter().getCount());                  // not 旅遊's 國內旅遊
        assertTrue(AppHost.openNext() instanceof SearchBookListItemPage);
    }

    /** Taps class i; a class with a code and children asks, and 下一細項分類 goes a level down. */
    private static void down(ListView list, int i) {
        Catalogue.click(list, i);
        android.app.Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ((android.app.AlertDialog) ask).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
