package players;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.task.LoginTask;
import host.AppHost;
import host.DownloadHost;
import tw.edu.galverex.viis.ntl_vilib.R;
import tw.edu.galverex.viis.ntl_vilib.SearchBookContentPage;

/** Steps the player tests share: start, sign in, download a format, open its chapter list. */
final class Steps {
    private Steps() {
    }

    /** Starts the app from HomeActivity and signs in as reader1 through the app's LoginTask. */
    static void start() throws InterruptedException {
        AppHost.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        LoginTask login = new LoginTask(host, "reader1", "pass1111", false, true);
        login.execute();
        AppHost.waitUntil(() -> login.getStatus() == AsyncTask.Status.FINISHED);
        // the host's TTS engine has a current voice, as a device's does
        android.speech.tts.Voice voice = new android.speech.tts.Voice("zh-TW-default", java.util.Locale.TAIWAN, 300, 200, false, null);
        tw.edu.galverex.viis.ntl_vilib.NtlApplication.textToSpeech.setVoice(voice);
        // the host's media decoder: every local file plays for 60 s
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** Opens a book's detail page as the catalogue does and waits for its formats. */
    static SearchBookContentPage detail(String bookId) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchBookContentPage.class).putExtra("bookId", bookId);
        SearchBookContentPage page = Robolectric.buildActivity(SearchBookContentPage.class, intent).setup().get();
        ListView list = page.findViewById(R.id.list_media_type);
        AppHost.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return page;
    }

    /** Clicks the first row whose first text starts with the prefix; false if there is none. */
    static boolean clickRow(ListView list, String prefix) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (firstText(row).startsWith(prefix)) {
                return list.performItemClick(row, i, list.getAdapter().getItemId(i));
            }
        }
        return false;
    }

    private static String firstText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String text = firstText(group.getChildAt(i));
                if (!text.isEmpty()) {
                    return text;
                }
            }
        }
        return "";
    }

    /**
     * Downloads one format from the book's detail page (its download row starts with the format's
     * label), plays DownloadManager's part, then opens the chapter list from the listen row.
     */
    static Activity downloadAndOpenChapters(String bookId, String label, String listenLabel) throws Exception {
        SearchBookContentPage page = detail(bookId);
        ListView list = page.findViewById(R.id.list_media_type);
        clickRow(list, label);
        AppHost.waitUntil(() -> {
            try {
                return DownloadHost.completeAll(page) > 0;
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
        AppHost.waitUntil(() -> rowExists(list, listenLabel));
        clickRow(list, listenLabel);
        return AppHost.open(shadowOf(page).getNextStartedActivity());
    }

    /** The first text of every row of a list, as its adapter binds them. */
    static java.util.List<String> rows(ListView list) {
        java.util.List<String> texts = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(firstText(list.getAdapter().getView(i, null, list)));
        }
        return texts;
    }

    static boolean rowExists(ListView list, String prefix) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (firstText(list.getAdapter().getView(i, null, list)).startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
