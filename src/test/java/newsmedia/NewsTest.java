/*
 * Drives the app's news screens under Robolectric against the stub portal: categories online and
 * then from the offline cache, an item opened from a push notification or from an in-app notice, a
 * keyword search narrowed to one category, and an event sign-up for two readers. Steps come from
 * Screens and AppHost. Waits idle the main looper for at most 10 s, until the portal's answer
 * lands in a list, WebView or dialog.
 */
package newsmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import firebase.MyFirebaseMessagingService;
import host.AppHost;
import tw.edu.galverex.viis.ntl_vilib.ActivitySignUpConfirmPage;
import tw.edu.galverex.viis.ntl_vilib.NewsContentPage;
import tw.edu.galverex.viis.ntl_vilib.NewsListItemPage;
import tw.edu.galverex.viis.ntl_vilib.NoticeMessageActivity;
import tw.edu.galverex.viis.ntl_vilib.R;

/** Jobs 31 (news, online and from the offline cache) and 17 (a push message that names a news item). */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    /**
     * The Robolectric application, used for system services and for the shadow that records which
     * activities were started.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void online() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo());
    }

    /**
     * Waits until the item's WebView has received HTML through loadDataWithBaseURL, then returns
     * that HTML; it fails after Screens.waitFor's 10 s if the page never loads any.
     */
    private static String shownHtml(NewsContentPage page) throws InterruptedException {
        WebView web = page.findViewById(R.id.newsContentWebView);
        Screens.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void readsANewsItemOnlineThenTheCategoriesOffline() throws Exception {
        // Group 0 of the first screen's drawer with child -1 taps the group itself, which opens
        // the news categories.
        ListView categories = Screens.fromDrawer(0, -1).findViewById(R.id.News_ListView);
        Screens.tapRow(categories, "最新消息");
        Screens.tapRow(AppHost.openNext().findViewById(R.id.News_listView_item), "新書到館通知");
        NewsContentPage page = (NewsContentPage) AppHost.openNext();
        assertTrue(shownHtml(page).contains("本月新增有聲書與電子書多種"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.newsContentDownloadFile).getVisibility());

        // offline the categories come from the cache that the item fetch left whole
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network the categories must come from what the online run stored, 2 of
        // them.
        ListView offline = Screens.fromDrawer(0, -1).findViewById(R.id.News_ListView);
        assertEquals(2, offline.getAdapter().getCount());
    }

    @Test
    public void aPushMessageWithNewsOpensThatItemThroughHome() throws Exception {
        // A Firebase message as the platform delivers it: the news extra names the item to open
        // and the notification body is the text shown.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("news", "N0001").putExtra("gcm.notification.body", "閱覽室開放時間調整");
        Robolectric.setupService(MyFirebaseMessagingService.class).handleIntent(push);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The intent wrapped in the notification's PendingIntent is what a tap on it would send.
        Intent tapped = shadowOf(shadowOf(notifications).getNotification(0).contentIntent).getSavedIntent();
        Intent first = AppHost.launch(tapped);
        // Of the screens that launching the tapped intent starts, the first must be the news
        // content page, and it must show the named item.
        assertEquals(NewsContentPage.class.getName(), first.getComponent().getClassName());
        assertTrue(shownHtml((NewsContentPage) AppHost.open(first)).contains("自七月起週一休館"));
    }

    @Test
    public void noticesOpenTheBookOrNewsItemTheyLinkTo() throws Exception {
        Screens.signIn("reader1", "pass1111");
        Activity notices = AppHost.open(new Intent(app, NoticeMessageActivity.class));
        Screens.tapRow(notices.findViewById(R.id.list_msg), "您申請郵寄的《環島旅行手記》已受理。");
        // A notice about a book starts the book page with bookId B0006; getNextStartedActivity
        // also takes that intent off the queue, so the next tap's screen is read next.
        assertEquals("B0006", shadowOf(app).getNextStartedActivity().getStringExtra("bookId"));
        Screens.tapRow(notices.findViewById(R.id.list_msg), "本館七月起週一休館。");
        AppHost.openNext();
        // The screen opened from the news notice starts the content page later, not during the
        // tap, so the test peeks without taking the intent until it appears.
        Screens.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertTrue(shownHtml((NewsContentPage) AppHost.openNext()).contains("自七月起週一休館"));
    }

    @Test
    public void aKeywordSearchFilteredToOneCategoryLeadsToTheEventSignUp() throws Exception {
        Screens.signIn("reader1", "pass1111");
        Activity categories = Screens.fromDrawer(0, -1);
        ((EditText) categories.findViewById(R.id.edit_query)).setText("歡迎");
        // The keyword search starts the item list as an intent; building that list through a
        // controller lets the test drive its lifecycle later.
        categories.findViewById(R.id.btn_keyword_query).performClick();
        ActivityController<NewsListItemPage> list = Robolectric.buildActivity(NewsListItemPage.class,
                shadowOf(app).getNextStartedActivity()).setup();
        ListView rows = list.get().findViewById(R.id.News_listView_item);
        Screens.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);

        list.get().findViewById(R.id.btn_filter).performClick();
        Activity filter = AppHost.openNext();
        ListView options = filter.findViewById(R.id.list_filter);
        // Each option row is bound afresh from the adapter, and only the row labelled 活動訊息 gets
        // its box checked.
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            View row = options.getAdapter().getView(i, null, options);
            if (Screens.texts(row).contains("活動訊息")) {
                ((CheckBox) row.findViewById(R.id.checkBox)).setChecked(true);
            }
        }
        filter.findViewById(R.id.btn_query).performClick();
        // Stands for coming back from the filter screen: stopping and restarting the list runs its
        // return path, which applies the chosen category.
        list.pause().stop().restart().start().resume();
        assertEquals("已篩選\"活動訊息\"類別", ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows.getAdapter().getCount());

        Screens.tapRow(rows, "點字閱讀推廣講座報名");
        NewsContentPage page = (NewsContentPage) AppHost.openNext();
        Screens.waitFor(() -> page.findViewById(R.id.newsContentApply).getVisibility() == View.VISIBLE);
        page.findViewById(R.id.newsContentApply).performClick();
        // signed in, the page shows the reader's data read-only; 確認報名 sends the options it shows
        ActivitySignUpConfirmPage confirm = (ActivitySignUpConfirmPage) AppHost.openNext();
        // The confirm page fills container after a portal call; the last row holds the confirm
        // button as its first child.
        Screens.waitFor(() -> confirm.container.getChildCount() > 0);
        // The dialog shown before the click is kept so that the wait below can tell a new dialog
        // from an old one by identity.
        android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        ((ViewGroup) confirm.container.getChildAt(confirm.container.getChildCount() - 1)).getChildAt(0).performClick();
        Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        assertEquals("報名成功", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void theSignUpViewStarsThePhoneButSendsItWhole() throws Exception {
        Screens.signIn("reader2", "pass2222");
        Screens.tapRow(Screens.fromDrawer(0, -1).findViewById(R.id.News_ListView), "活動訊息");
        Screens.tapRow(AppHost.openNext().findViewById(R.id.News_listView_item), "點字閱讀推廣講座報名");
        NewsContentPage page = (NewsContentPage) AppHost.openNext();
        Screens.waitFor(() -> page.findViewById(R.id.newsContentApply).getVisibility() == View.VISIBLE);
        page.findViewById(R.id.newsContentApply).performClick();
        ActivitySignUpConfirmPage confirm = (ActivitySignUpConfirmPage) AppHost.openNext();
        Screens.waitFor(() -> confirm.container.getChildCount() > 0);
        // the portal marks the phone masked in its form, and checks the number it receives
        assertTrue(AppHost.visibleTexts(confirm).contains("092233****"));
        // Reaching 報名成功 here means the portal accepted the number it received, although the page
        // showed it starred.
        android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        ((ViewGroup) confirm.container.getChildAt(confirm.container.getChildCount() - 1)).getChildAt(0).performClick();
        Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        assertEquals("報名成功", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
