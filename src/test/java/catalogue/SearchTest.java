/*
 * Exercises searching from the first screen: a simple search plus the result list's own keyword
 * filter, the QueryFilterActivity filter screen, an advanced search with NOT, and cancelling a
 * filter pick. Where a screen must react on return from another, the test builds it with an
 * ActivityController, pauses and stops it, and restarts it afterwards, as returning does. The last
 * test reads the shared QueryFilters.filters list and the "queryFilter" preferences to check that
 * a dropped pick leaves both at index 0.
 */
package catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.download.Book;
import app.library.QueryFilters;
import host.AppHost;
import tw.edu.galverex.viis.ntl_vilib.QueryFilterActivity;
import tw.edu.galverex.viis.ntl_vilib.R;
import tw.edu.galverex.viis.ntl_vilib.SearchBook;
import tw.edu.galverex.viis.ntl_vilib.SearchBookListItemPage;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /** A simple search from the first screen lists the matching book; the local filter narrows the list. */
    @Test
    public void simpleSearchListsTheBookAndFiltersByTitle() throws Exception {
        SearchBook search = Catalogue.start();
        // 小 matches several titles, so the later filter has something to narrow.
        search.simpleSearchEdit.setText("小");
        search.simpleSearchButton.performClick();
        SearchBookListItemPage list = (SearchBookListItemPage) AppHost.openNext();
        ListView rows = Catalogue.rows(list, R.id.pageListView);
        // The screen's texts serve as the failure message, showing what the list displayed.
        assertTrue(AppHost.visibleTexts(list).toString(), rows.getAdapter().getCount() >= 2);

        list.queryEditText.setText("森林");
        // The keyword filter works on the list already shown, without starting a new screen.
        list.keywordButton.performClick();
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("小熊的森林冒險", ((Book) rows.getAdapter().getItem(0)).getTitle());
    }

    /** The list's filter screen (QueryFilterActivity): unticking DAISY drops the DAISY-only book. */
    @Test
    public void filterScreenNarrowsTheResults() throws Exception {
        SearchBook search = Catalogue.start();
        // 的 matches both 宇宙的起源 and 星空下的對話, so one can be dropped while the other stays.
        search.simpleSearchEdit.setText("的");
        search.simpleSearchButton.performClick();
        Intent listIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<SearchBookListItemPage> controller =
                Robolectric.buildActivity(SearchBookListItemPage.class, listIntent).setup();
        SearchBookListItemPage list = controller.get();
        ListView rows = Catalogue.rows(list, R.id.pageListView);
        assertTrue(titles(rows).contains("宇宙的起源"));

        list.filterButton.performClick();
        // Mirrors the result list going behind the filter screen.
        controller.pause().stop();
        QueryFilterActivity filters = (QueryFilterActivity) AppHost.openNext();
        Catalogue.click(Catalogue.rows(filters, R.id.list_filter), 0);   // 資料類型, every type ticked
        Catalogue.choose(3);                                              // untick 有聲書(DAISY)
        filters.queryButton.performClick();
        // Pressing query must finish the filter screen.
        assertTrue(filters.isFinishing());

        controller.restart().start().resume();
        Catalogue.waitUntil(() -> !titles(rows).contains("宇宙的起源"));
        // The other book must remain, showing the filter narrowed the list instead of emptying it.
        assertTrue(titles(rows).contains("星空下的對話"));
    }

    /** Advanced mode: 小 NOT 熊 keeps 小王子 and drops 小熊的森林冒險. */
    @Test
    public void advancedSearchWithNot() throws Exception {
        SearchBook search = Catalogue.start();
        search.toggleAdvancedButton.performClick();
        search.searchEdit.setText("小");
        // Adds the second search line, whose field is searchEdit2.
        search.addLineButton.performClick();
        search.searchEdit2.setText("熊");
        search.symbolButton.performClick();
        Catalogue.choose(2);                                              // NOT
        search.submitButton.performClick();
        List<String> titles = titles(Catalogue.rows(AppHost.openNext(), R.id.pageListView));
        assertTrue(titles.toString(), titles.contains("小王子") && !titles.contains("小熊的森林冒險"));
    }

    /** Advanced mode: a result-filter pick undone with 取消 or with Back keeps the old choice, shown and saved. */
    @Test
    public void aCancelledFilterPickKeepsTheOldChoice() throws Exception {
        SearchBook search = Catalogue.start();
        search.toggleAdvancedButton.performClick();
        int sort = 0;
        // Finds the sort filter by its label rather than a fixed position; an absent label runs
        // past the list's end and throws.
        while (!"排序方式".equals(QueryFilters.filters.get(sort).text)) {
            sort++;
        }
        ListView filters = Catalogue.rows(search, R.id.listView);
        // The first pass dismisses with the negative button, the second with Back; both start from
        // index 0, since the first pass must leave it there.
        for (boolean back : new boolean[] {false, true}) {
            Catalogue.click(filters, sort);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ListView options = dialog.getListView();
            // Lays out the option rows so a row view exists for the click.
            shadowOf(options).populateItems();
            // Picks option 3 at position 3 with id 3 before the dialog is dismissed.
            options.performItemClick(options.getAdapter().getView(3, null, options), 3, 3);   // 熱門程度
            if (back) {
                dialog.onBackPressed();
            } else {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            }
            // Lets the dismiss handling posted to the main looper run before the state is read.
            ShadowLooper.idleMainLooper();
            // Index 0 is the choice in place before the pick.
            assertEquals(0, QueryFilters.filters.get(sort).selectedIndex);
            // selectedStatus holds one JSON array per filter; an absent key yields the default "",
            // which JSONArray cannot parse, so the assertion also needs it saved.
            String saved = search.getSharedPreferences("queryFilter", Context.MODE_PRIVATE).getString("selectedStatus", "");
            assertEquals(0, new JSONArray(saved).getJSONArray(sort).getInt(0));
        }
    }

    /**
     * Private copy of NewBooksTest.titles, reading Book items in adapter order.
     */
    private static List<String> titles(ListView rows) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            titles.add(((Book) rows.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }
}
