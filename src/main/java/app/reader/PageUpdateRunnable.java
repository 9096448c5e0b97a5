/*
 * Runs on the UI thread for a settled page index. It updates reading progress, lets the activity
 * show the trial end notice, and then preloads that page and its neighbours through the pager.
 */
package app.reader;

public class PageUpdateRunnable implements Runnable {
    public final PageSettleThread thread;

    public PageUpdateRunnable(PageSettleThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        thread.listener.activity.updateProgress(thread.pageIndex);
        thread.listener.activity.showTrialEndNotice(thread.pageIndex);
        thread.listener.pager.preloadPages(thread.pageIndex);
    }
}
