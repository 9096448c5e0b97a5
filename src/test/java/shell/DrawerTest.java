/*
 * Walks the whole drawer menu of AboutActivity. A group with no children is tapped as a row
 * itself. Any other group is expanded, each child tapped, and collapsed again. click records the
 * started screen's simple class name plus one extra that tells entries of the same screen apart,
 * or "-" when nothing starts, and the list is compared in order. The test then opens the drawer
 * and checks that the first child of group 7 shows its address, e-mail and phone while the next
 * row hides the address.
 */
package shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.Gravity;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import host.AppHost;
import tw.edu.galverex.viis.ntl_vilib.AboutActivity;
import tw.edu.galverex.viis.ntl_vilib.R;

/** Every entry of the drawer opens its screen (registered in the manifest, and it starts). */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    @Test
    public void drawerOpensEveryScreen() throws Exception {
        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ExpandableListView menu = screen.findViewById(R.id.menu_expand);
        List<String> opened = new ArrayList<>();
        for (int g = 0; g < menu.getExpandableListAdapter().getGroupCount(); g++) {
            int children = menu.getExpandableListAdapter().getChildrenCount(g);
            // Only childless groups are tapped as rows; a group with children is only expanded, so
            // its header never adds an entry.
            if (children == 0) {
                opened.add(click(menu, ExpandableListView.getPackedPositionForGroup(g)));
            }
            menu.expandGroup(g);
            for (int c = 0; c < children; c++) {
                opened.add(click(menu, ExpandableListView.getPackedPositionForChild(g, c)));
            }
            // Collapsing before the next group keeps just one group expanded at a time.
            menu.collapseGroup(g);
        }
        assertEquals(List.of("NewsCategoryActivity", "Personal",
                "SearchBook", "SearchBookListItemPage 新書通報", "ClassificationActivity", "SearchBookListItemPage 熱門資源",
                "OnlineRadioActivity 0", "OnlineRadioActivity 1", "OnlineRadioActivity 2",
                "ExhibitionCatActivity", "ResourceCategoryPage",
                "Newspaper 聯合報", "Newspaper 自由時報", "Newspaper 中國時報", "Newspaper ETtoday新聞雲", "Newspaper 蘋果日報",
                "-", "QuestionAnswerActivity", "FeedbackActivity", "OperateDescriptionActivity",
                "AssistiveIntroduceActivity", "RegisterEventListActivity", "QuestionnaireListActivity",
                "AboutActivity"), opened);

        // 聯絡我們: the contact row shows the address, e-mail and phone; the next row hides them
        screen.drawerLayout.openDrawer(Gravity.END, false);
        menu.expandGroup(7);
        // Scrolls the row into view, then idles so the list lays it out before getChildAt reaches
        // it.
        menu.setSelection(menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(7, 0)));
        ShadowLooper.idleMainLooper();
        // getChildAt counts only rows on screen, so the flat position is shifted by the first
        // visible one; e.g. flat 12 with first visible 10 gives child 2.
        int flat = menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(7, 0)) - menu.getFirstVisiblePosition();
        String shown = "";
        for (int id : new int[] {R.id.child_item_address, R.id.child_item_email, R.id.child_item_phone}) {
            TextView text = menu.getChildAt(flat).findViewById(id);
            // Only shown fields add their text and a space, which is why the expected string ends
            // with a space.
            shown += text.isShown() ? text.getText() + " " : "";
        }
        assertEquals("示範地點 contact@mail.example +886-2-00000000 ", shown);
        assertFalse(menu.getChildAt(flat + 1).findViewById(R.id.child_item_address).isShown());
    }

    /** Taps one row; returns the screen it started ("-" for none) after starting it. */
    private static String click(ExpandableListView menu, long packed) throws Exception {
        int flat = menu.getFlatListPosition(packed);
        // Passes the on-screen row view, found by the same first-visible shift, and the adapter's
        // id for that position, as a real tap would.
        menu.performItemClick(menu.getChildAt(flat - menu.getFirstVisiblePosition()), flat, menu.getItemIdAtPosition(flat));
        ShadowLooper.idleMainLooper();
        Intent next = Steps.nextStarted();
        // A null intent means the row started nothing, recorded as "-".
        if (next == null) {
            return "-";
        }
        // resolveActivity must find the target, which fails for a screen not registered in the
        // manifest.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(next, 0));
        AppHost.open(next);
        // Drains further intents so the next row's click reads only the one its own tap started.
        while (Steps.nextStarted() != null) {
            // what the opened screen started itself
        }
        String name = next.getComponent().getClassName();
        name = name.substring(name.lastIndexOf('.') + 1);
        // The first extra present wins: "subtituteTitle", then "newsName", then the int
        // "position"; e.g. OnlineRadioActivity with position 2 is recorded as "OnlineRadioActivity
        // 2".
        Object detail = next.hasExtra("subtituteTitle") ? next.getStringExtra("subtituteTitle")
                : next.hasExtra("newsName") ? next.getStringExtra("newsName")
                : next.hasExtra("position") ? next.getIntExtra("position", -1) : null;
        return detail == null ? name : name + " " + detail;
    }
}
