/*
 * Runs a signed-in reader through the interest-topic flow: the Personal menu starts the topic
 * list, its add button opens AddInterestingTopicActivity, and the list is checked after the add
 * and again after a delete. The list screen is built by hand with an ActivityController so it can
 * be paused and stopped while the add screen runs and restarted afterwards, as Android does when
 * the screen on top finishes; the same list view is then polled for its new count. indexOf finds a
 * menu row by its text.
 */
package catalogue;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import host.AppHost;
import tw.edu.galverex.viis.ntl_vilib.AddInterestingTopicActivity;
import tw.edu.galverex.viis.ntl_vilib.InterestingTopicActivity;
import tw.edu.galverex.viis.ntl_vilib.Personal;
import tw.edu.galverex.viis.ntl_vilib.R;
import tw.edu.galverex.viis.ntl_vilib.SearchBook;

@RunWith(RobolectricTestRunner.class)
public class InterestTopicTest {

    /** From Personal, add an interest topic (科學), list it, see its books, then delete it. */
    @Test
    public void addListBrowseAndDeleteATopic() throws Exception {
        SearchBook search = Catalogue.start();
        // The personal menu and topics belong to a user, so login comes before the drawer.
        Catalogue.login(search, "reader3", "pass3333");
        Personal personal = (Personal) Catalogue.drawer(search, 1, -1);
        ListView menu = Catalogue.rows(personal, R.id.login_listview);
        // The row is found by its text, not a fixed position in the menu.
        Catalogue.click(menu, indexOf(menu, "我的興趣主題"));
        Intent topicsIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<InterestingTopicActivity> controller =
                Robolectric.buildActivity(InterestingTopicActivity.class, topicsIntent).setup();
        InterestingTopicActivity topics = controller.get();
        ListView list = topics.findViewById(R.id.interestingTopicListView);
        Catalogue.withText(topics.getWindow().getDecorView(), "新增興趣主題").performClick();
        // Mirrors the list going behind the add screen, so the restart below runs its return path.
        controller.pause().stop();

        AddInterestingTopicActivity add = (AddInterestingTopicActivity) AppHost.openNext();
        View root = add.getWindow().getDecorView();
        Catalogue.withText(root, "選擇主題").performClick();
        Catalogue.choose(1);                                           // 科學
        Catalogue.withText(root, "送出").performClick();
        // Waits until the reply to the submit shows as a dialog with a message.
        Catalogue.waitUntil(() -> Catalogue.dialogMessage().length() > 0);
        Catalogue.confirm();
        // Confirming that reply must finish the add screen.
        assertTrue(add.isFinishing());

        controller.restart().start().resume();
        // A count of exactly 1 holds only if the reader had no topics before this test.
        Catalogue.waitUntil(() -> list.getAdapter().getCount() == 1);
        Catalogue.click(list, 0);
        List<String> titles = NewBooksTest.titles(Catalogue.rows(AppHost.openNext(), R.id.pageListView));
        assertTrue(titles.toString(), titles.contains("宇宙的起源") && !titles.contains("紅樓夢"));

        // Creates the row views so the edit button inside row 0 can be found.
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.editBtn).performClick();
        Catalogue.choose(1);                                           // 刪除
        Catalogue.confirm();
        // The delete must leave the list empty.
        Catalogue.waitUntil(() -> list.getAdapter().getCount() == 0);
    }

    private static int indexOf(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row, so rows need not be laid out
            // first.
            View row = list.getAdapter().getView(i, null, list);
            if (Catalogue.withText(row, title) != null) {
                return i;
            }
        }
        // Fails with the missing title instead of returning a position.
        throw new AssertionError(title);
    }
}
