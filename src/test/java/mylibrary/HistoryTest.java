package mylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import host.AppHost;
import tw.edu.galverex.viis.ntl_vilib.BorrowHistoryActivity;
import tw.edu.galverex.viis.ntl_vilib.Personal;
import tw.edu.galverex.viis.ntl_vilib.R;

/** Borrow history loads from the portal, filters by title and offers a book's formats. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    @Test
    public void historyListsFiltersAndOffersFormats() throws Exception {
        Activity first = AppHost.start();
        Steps.signIn(first, "reader1", "pass1111");
        first.startActivity(new Intent(first, Personal.class).putExtra("needLogin", "true"));
        Activity personal = AppHost.openNext();
        Steps.tapRow((ListView) personal.findViewById(R.id.login_listview), personal.getString(R.string.lend_list_unreadable));
        BorrowHistoryActivity history = (BorrowHistoryActivity) AppHost.openNext();
        ListView list = history.findViewById(R.id.pageListView);
        assertTrue(AppHost.waitUntil(() -> list.getCount() > 0));

        ((EditText) history.findViewById(R.id.edit_query)).setText("三國");
        history.findViewById(R.id.btn_keyword_query).performClick();
        assertEquals(1, list.getCount());
        assertEquals("三國演義", history.adapter.getBorrowRecords().get(0).getBranch());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("三國演義", dialog.getTitle().toString());
        assertTrue(dialog.getItems()[0].toString().startsWith("下載"));
    }
}
