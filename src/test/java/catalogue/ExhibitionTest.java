/*
 * Drives the exhibition screens and a book-collection screen through Robolectric, following each
 * tap to the screen it starts with AppHost.openNext and checking the book titles the stub portal
 * returns. The first test walks category, exhibition, subject and book list, then reuses the first
 * screen's keyword box; the second rebuilds each screen with turned so it is recreated before its
 * content is read; the third opens BookCollectionsActivity straight from an intent. Titles are
 * read with NewBooksTest.titles, which takes each row's Book item.
 */
package catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import host.AppHost;
import tw.edu.galverex.viis.ntl_vilib.BookCollectionsActivity;
import tw.edu.galverex.viis.ntl_vilib.R;
import tw.edu.galverex.viis.ntl_vilib.collection.ExhibitionCatActivity;
import tw.edu.galverex.viis.ntl_vilib.collection.ExhibitionSecondActivity;
import tw.edu.galverex.viis.ntl_vilib.collection.ExhibitionSubjectActivity;

@RunWith(RobolectricTestRunner.class)
public class ExhibitionTest {

    /** Drawer → exhibitions → 主題書展 → 閱讀經典 → 童心書展 lists that collection's books; the keyword search finds theirs. */
    @Test
    public void exhibitionSubjectListsItsBooks() throws Exception {
        // The cast fails the test if the drawer entry opens any screen other than
        // ExhibitionCatActivity.
        ExhibitionCatActivity cats = (ExhibitionCatActivity) Catalogue.drawer(Catalogue.start(), 4, -1);
        Catalogue.click(Catalogue.rows(cats, R.id.listView), 0);
        // openNext builds the screen from the start request the tap just made, so each click is
        // followed by its own openNext before the next screen is used.
        ExhibitionSecondActivity second = (ExhibitionSecondActivity) AppHost.openNext();
        Catalogue.click(Catalogue.rows(second, R.id.listView), 0);
        ExhibitionSubjectActivity subject = (ExhibitionSubjectActivity) AppHost.openNext();
        // The subject screen's title shows which exhibition row 0 of the second screen stood for.
        assertEquals("閱讀經典", ((TextView) subject.findViewById(R.id.subject_title)).getText().toString());
        Catalogue.click(Catalogue.rows(subject, R.id.listView), 0);
        List<String> titles = NewBooksTest.titles(Catalogue.rows(AppHost.openNext(), R.id.pageListView));
        // The pair of checks shows the list holds this subject's books rather than the whole
        // catalogue.
        assertTrue(titles.toString(), titles.contains("小熊的森林冒險") && !titles.contains("紅樓夢"));
        ((EditText) cats.findViewById(R.id.edit_query)).setText("三國");
        cats.findViewById(R.id.btn_keyword_query).performClick();
        // List.of equality demands exactly one result, 三國演義.
        assertEquals(List.of("三國演義"), NewBooksTest.titles(Catalogue.rows(AppHost.openNext(), R.id.pageListView)));
    }

    /** Turned (recreated), the exhibitions screen still lists the exhibitions and the subject screen still shows its note. */
    @Test
    public void exhibitionScreensKeepTheirContentWhenTurned() throws Exception {
        ExhibitionCatActivity cats = (ExhibitionCatActivity) Catalogue.drawer(Catalogue.start(), 4, -1);
        Catalogue.click(Catalogue.rows(cats, R.id.listView), 0);
        // turned builds the started screen and recreates it, so this list comes from the rebuilt
        // instance.
        ListView exhibitions = turned(ExhibitionSecondActivity.class).findViewById(R.id.listView);
        // populateItems lays out the list's rows; without child views visibleTexts would find no
        // text.
        shadowOf(exhibitions).populateItems();
        assertEquals(List.of("閱讀經典", "走讀天地"), AppHost.visibleTexts(exhibitions));
        Catalogue.click(exhibitions, 0);
        ExhibitionSubjectActivity subject = turned(ExhibitionSubjectActivity.class);
        // The note is read from the HTML the rebuilt subject screen last loaded into its web view
        // with a base URL.
        String page = shadowOf(subject.webView).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("經典文學與童話"));
    }

    /** Opens the screen the app asked to start last, then recreates it as turning the device does. */
    private static <T extends Activity> T turned(Class<T> screen) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // setup runs the activity up to resumed; recreate then destroys and rebuilds it as a
        // configuration change does, so its content must be restored or loaded again.
        T activity = Robolectric.buildActivity(screen, next).setup().recreate().get();
        // Lets work posted by the rebuilt instance run before the caller reads its views.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** A collection's page shows its text, and its book-list button lists its books. */
    @Test
    public void bookCollectionListsItsBooks() throws Exception {
        BookCollectionsActivity screen = (BookCollectionsActivity) AppHost.open(
                new Intent(RuntimeEnvironment.getApplication(), BookCollectionsActivity.class));
        ListView collections = Catalogue.rows(screen, R.id.bookCollectionListView);
        // The description of row 1 is expected on the same screen, not on a newly started one.
        Catalogue.click(collections, 1);
        assertTrue(AppHost.visibleTexts(screen).contains("歷久不衰的中外名著。"));
        // withText searches the whole window for the view showing 書單.
        Catalogue.withText(screen.getWindow().getDecorView(), "書單").performClick();
        List<String> titles = NewBooksTest.titles(Catalogue.rows(AppHost.openNext(), R.id.pageListView));
        assertTrue(titles.toString(), titles.contains("紅樓夢") && !titles.contains("小王子"));
    }
}
