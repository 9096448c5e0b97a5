package shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import host.AppHost;
import tw.edu.galverex.viis.ntl_vilib.R;
import tw.edu.galverex.viis.ntl_vilib.SearchBook;

/**
 * The screens within three touches of the start on a phone of 360 by 740 dp, drawn natively. The
 * walk goes on by taps at a control's centre only; on each screen every view that the app's
 * layouts name and that shows a control, a text, a picture or a group has a size, lies on the
 * screen (or in a list or scroller) and, if it takes taps, is the one a tap at its centre reaches.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class ScreenWalkTest {
    @Test
    public void screensNearTheStartFitAPhone() throws Exception {
        SearchBook search = (SearchBook) AppHost.start();
        assertTrue(Steps.waitFor(() -> search.simpleSearchFieldButton.getText().length() > 0));
        View screen = search.getWindow().getDecorView();
        check(screen);
        ListView filters = search.findViewById(R.id.listView);
        tap(screen, filters.getChildAt(0));                   // 資料類型: its choices
        check(shownDialog().getWindow().getDecorView());
        shownDialog().cancel();

        search.simpleSearchEdit.setText("小");
        tap(screen, search.simpleSearchButton);               // the results, then a book
        Activity results = AppHost.openNext();
        ListView rows = results.findViewById(R.id.pageListView);
        assertTrue(Steps.waitFor(() -> rows.getChildCount() > 0));
        check(results.getWindow().getDecorView());
        tap(results.getWindow().getDecorView(), rows.getChildAt(0));
        Activity book = AppHost.openNext();
        assertTrue(Steps.waitFor(() -> AppHost.visibleTexts(book).toString().contains("作者")));
        check(book.getWindow().getDecorView());

        tap(screen, search.findViewById(R.id.btn_toggle_advanced));
        check(screen);
        tap(screen, search.findViewById(R.id.home_icon));    // the drawer and its sign-in dialog
        assertTrue(Steps.waitFor(() -> drawn(screen) && search.drawerLayout.isDrawerOpen(Gravity.END)));
        check(screen);
        tap(screen, search.findViewById(R.id.btn_login));
        AlertDialog login = (AlertDialog) shownDialog();
        check(login.getWindow().getDecorView());
        tap(login.getWindow().getDecorView(), login.getButton(AlertDialog.BUTTON_NEGATIVE));
        ExpandableListView menu = search.findViewById(R.id.menu_expand);
        tap(screen, row(menu, "網路報紙"));                   // a newspaper
        tap(screen, row(menu, "聯合報"));
        Activity paper = AppHost.openNext();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        check(paper.getWindow().getDecorView());
    }

    /** Draws a frame, as a display does: the drawer slides open frame by frame. */
    private static boolean drawn(View root) {
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        return true;
    }

    private static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }

    private static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHost.visibleTexts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Taps the view at its centre with a real touch, after checking that the tap reaches it. */
    private static void tap(View root, View view) {
        Rect at = rectIn(root, view);
        assertTrue(name(view) + " is not reached by a tap", !at.isEmpty() && reaches(root, view, at.centerX(), at.centerY()));
        long time = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, at.centerX(), at.centerY(), 0));
        root.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, at.centerX(), at.centerY(), 0));
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    private static void check(View root) {
        ShadowLooper.idleMainLooper();
        List<String> faults = new ArrayList<>();
        check(root, root, false, faults);
        assertEquals(List.of(), faults);
    }

    private static void check(View root, View view, boolean scrolled, List<String> faults) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        boolean shows = view instanceof ViewGroup || view.isClickable()
                || view instanceof TextView && ((TextView) view).length() > 0
                || view instanceof ImageView && ((ImageView) view).getDrawable() != null;
        if (view.getId() > 0 && shows && view.getResources().getResourcePackageName(view.getId()).equals(view.getContext().getPackageName())) {
            Rect at = rectIn(root, view);
            if (at.isEmpty()) {
                faults.add(name(view) + " is 0 px");
            } else if (!scrolled && !new Rect(0, 0, root.getWidth(), root.getHeight()).contains(at)) {
                faults.add(name(view) + " is off the screen");
            } else if (view.isClickable() && !scrolled && !reaches(root, view, at.centerX(), at.centerY())) {
                faults.add(name(view) + " is not reached by a tap");
            }
        }
        if (view instanceof ViewGroup) {
            boolean scroller = scrolled || view instanceof AbsListView || view instanceof ScrollView;
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                // an open drawer covers the screen under it
                if (!(view instanceof DrawerLayout && ((DrawerLayout) view).isDrawerOpen(Gravity.END)
                        && ((DrawerLayout.LayoutParams) child.getLayoutParams()).gravity == Gravity.NO_GRAVITY)) {
                    check(root, child, scroller, faults);
                }
            }
        }
    }

    /** Whether a touch at (x, y) goes to the view, into it, or to the list it is a row of. */
    private static boolean reaches(View root, View view, int x, int y) {
        View taker = taker(root, root, x, y);
        return taker != null && (inside(taker, view) || taker instanceof AbsListView && inside(view, taker));
    }

    private static boolean inside(View view, View group) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v == group) {
                return true;
            }
        }
        return false;
    }

    /** The view that takes a touch at (x, y): children before their parent, the last drawn first. */
    private static View taker(View root, View view, int x, int y) {
        if (view.getVisibility() != View.VISIBLE || !rectIn(root, view).contains(x, y)) {
            return null;
        }
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View taker = taker(root, ((ViewGroup) view).getChildAt(i), x, y);
                if (taker != null) {
                    return taker;
                }
            }
        }
        return view.isClickable() || view.isLongClickable() || view instanceof AbsListView ? view : null;
    }

    private static Rect rectIn(View root, View view) {
        int[] rootAt = new int[2];
        int[] at = new int[2];
        root.getLocationInWindow(rootAt);
        view.getLocationInWindow(at);
        int left = at[0] - rootAt[0];
        int top = at[1] - rootAt[1];
        return new Rect(left, top, left + view.getWidth(), top + view.getHeight());
    }

    private static String name(View view) {
        return view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : view.toString();
    }
}
