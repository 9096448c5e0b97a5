/*
 * Signs in reader1, opens Personal through the drawer entry at position 1 and compares two menu
 * badges with the counts in the session's PatronRecord. The row helper returns a menu entry's
 * subtitle and is also used by ShelfTest.
 */
package mylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.download.PatronRecord;
import app.download.Session;
import data.EntryItem;
import host.AppHost;
import tw.edu.galverex.viis.ntl_vilib.BaseDrawerActivity;
import tw.edu.galverex.viis.ntl_vilib.Personal;
import tw.edu.galverex.viis.ntl_vilib.R;

/** The personal menu, opened from the drawer, shows the signed-in reader's counts. */
@RunWith(RobolectricTestRunner.class)
public class PersonalTest {
    @Test
    public void drawerOpensPersonalMenuWithCounts() throws Exception {
        BaseDrawerActivity first = (BaseDrawerActivity) AppHost.start();
        Steps.signIn(first, "reader1", "pass1111");
        // Position 1 with id 1 in the drawer menu is expected to open Personal, which the
        // instanceof check confirms.
        first.menuList.performItemClick(null, 1, 1);
        Activity personal = AppHost.openNext();
        assertTrue(personal instanceof Personal);
        ListView list = personal.findViewById(R.id.login_listview);
        // the badges are the portal's counts: mails sent + in process (reader1 has a sent one), topics
        PatronRecord record = Session.getInstance().getPatronRecord();
        assertTrue(record.getSentCount() >= 1);
        String posts = String.valueOf(record.getSentCount() + record.getProcessingCount());
        // Polled because the badge may be filled after the screen opens; for example, 1 sent and 0
        // in process must show "1".
        assertTrue(AppHost.waitUntil(() -> posts.equals(row(list, "郵包處理進度"))));
        assertEquals(String.valueOf(record.getTopicCount()), row(list, "我的興趣主題"));
    }

    /**
     * Returns the subtitle of the first EntryItem whose title is exactly equal, or null when none
     * matches; every adapter item must be an EntryItem, or the cast fails.
     */
    static String row(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            EntryItem item = (EntryItem) list.getAdapter().getItem(i);
            if (item.title.equals(title)) {
                return item.subtitle;
            }
        }
        return null;
    }
}
