/*
 * Waits 200 ms off the UI thread after a page is selected, then posts a PageUpdateRunnable to the
 * activity's UI thread. An interrupt is logged and the update is still posted.
 */
package app.reader;

public class PageSettleThread extends Thread {
    public final PageChangeListener listener;
    public final int pageIndex;

    public PageSettleThread(PageChangeListener listener, int pageIndex) {
        this.listener = listener;
        this.pageIndex = pageIndex;
    }

    @Override
    public void run() {
        try {
            sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        listener.activity.runOnUiThread(new PageUpdateRunnable(this));
    }
}
