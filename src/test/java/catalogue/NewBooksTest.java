/*
 * Checks that the drawer's new-books and popular-resources entries, the NewBook screen and the
 * library-info menu open the expected lists or screens. titles is shared with the other catalogue
 * tests: it reads the adapter's items rather than row views, so it works on lists that were never
 * laid out.
 */
package catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.download.Book;
import host.AppHost;
import tw.edu.galverex.viis.ntl_vilib.ClassificationActivity;
import tw.edu.galverex.viis.ntl_vilib.LibraryInfoActivity;
import tw.edu.galverex.viis.ntl_vilib.NewBook;
import tw.edu.galverex.viis.ntl_vilib.R;
import tw.edu.galverex.viis.ntl_vilib.SearchBook;
import tw.edu.galverex.viis.ntl_vilib.SearchBookListItemPage;

@RunWith(RobolectricTestRunner.class)
public class NewBooksTest {

    /**
     * Casts each item to Book, so any other item type throws ClassCastException; an empty adapter
     * gives an empty list, in adapter order otherwise.
     */
    static List<String> titles(ListView rows) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            titles.add(((Book) rows.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    /** The drawer's new books and popular resources open their book lists. */
    @Test
    public void drawerOpensNewBooksAndPopularResources() throws Exception {
        SearchBook search = Catalogue.start();
        // The same first screen serves both drawer calls, the second with entry 2, 3.
        SearchBookListItemPage newBooks = (SearchBookListItemPage) Catalogue.drawer(search, 2, 1);
        List<String> titles = titles(Catalogue.rows(newBooks, R.id.pageListView));
        assertTrue(titles.toString(), titles.contains("小王子") && !titles.contains("紅樓夢"));

        SearchBookListItemPage popular = (SearchBookListItemPage) Catalogue.drawer(search, 2, 3);
        // The popular list is checked only for being non-empty, not for particular titles.
        assertTrue(Catalogue.rows(popular, R.id.pageListView).getAdapter().getCount() > 0);
        // Compares with the app's own string resource for the popular-resource button label.
        assertTrue(AppHost.visibleTexts(popular).contains(popular.getString(R.string.btn_popular_resource)));
    }

    /** NewBook's 本館 entry lists this library's new books only. */
    @Test
    public void newBookLocalListHoldsLocalBooks() throws Exception {
        NewBook screen = (NewBook) AppHost.open(new Intent(RuntimeEnvironment.getApplication(), NewBook.class));
        // Row 0 is the 本館 entry.
        Catalogue.click(Catalogue.rows(screen, R.id.book_list_view), 0);
        List<String> titles = titles(Catalogue.rows(AppHost.openNext(), R.id.pageListView));
        assertTrue(titles.toString(), titles.contains("小王子"));
        // Finding no 養生保健一本通 shows the list is narrowed rather than the whole catalogue.
        assertFalse(titles.toString(), titles.contains("養生保健一本通"));
    }

    /** The library-info menu leads to search, new books and classification. */
    @Test
    public void libraryInfoOpensItsThreeScreens() throws Exception {
        LibraryInfoActivity info = (LibraryInfoActivity) AppHost.open(
                new Intent(RuntimeEnvironment.getApplication(), LibraryInfoActivity.class));
        ListView features = Catalogue.rows(info, R.id.feature_listview);
        // Exactly three entries are expected; the one at position 2 opens classification.
        assertEquals(3, features.getAdapter().getCount());
        Catalogue.click(features, 2);
        assertTrue(AppHost.openNext() instanceof ClassificationActivity);
    }
}
