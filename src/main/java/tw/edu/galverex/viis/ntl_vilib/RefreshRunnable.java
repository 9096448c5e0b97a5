/*
 * Redraws the chapter list of the page that is reached through the DownloadCallback's confirm
 * listener.
 */
package tw.edu.galverex.viis.ntl_vilib;

public class RefreshRunnable implements Runnable {

        public final DownloadCallback callback;

        public RefreshRunnable(DownloadCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            callback.confirmListener.page.chapterAdapter.notifyDataSetChanged();
        }
    }
