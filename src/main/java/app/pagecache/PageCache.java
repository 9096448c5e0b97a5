/*
 * Keeps one process-wide cache of rendered page bitmaps and the PdfPageRenderer behind each one.
 * init must be called first to create the maps and index list, setPageIndexes then names the pages
 * that are wanted, and loadPages runs a background task. That task evicts unwanted pages, renders
 * missing ones and finally notifies the adapter or listener on the main thread. The task holds the
 * cache's own lock while it works, as do releaseAll and destroy. destroy drops every structure and
 * the singleton, so the next getInstance starts a new, uninitialised cache.
 */
package app.pagecache;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.ralrelix.domain.AbstractDRMHelper;
import com.ralrelix.domain.Asset;

import app.reader.AssetPager;
import app.reader.PdfPageRenderer;
import reader.ReaderFlowAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PageCache {

    /**
     * Created lazily by getInstance and cleared by destroy.
     */
    private static PageCache INSTANCE;

    public static String tag;

    private Asset book;

    // 檔案相對於OPF資料夾裡面的 index
    private List<Integer> pageIndexes;
    /**
     * Page index to rendered bitmap; null before init and after destroy, which the getters report
     * as a missing page.
     */
    private Map<Integer, Bitmap> bitmaps;
    /**
     * Page index to the renderer that produced the bitmap; renderers are closed when their page is
     * evicted or released.
     */
    private Map<Integer, PdfPageRenderer> loaders;

    private boolean drmEnabled = false;
    private AbstractDRMHelper drmHelper;

    private ReaderFlowAdapter adapter;
    private AssetPager listener;
    
    private class PageLoadTask extends AsyncTask<Integer, Integer, Void> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Integer... index) {
            // Returns without work when init has not run or destroy has cleared the indexes.
            synchronized (PageCache.this) {
            if (pageIndexes == null) {
                return null;
            }
            // The lock keeps setPageIndexes from changing the wanted set mid-walk. bitmaps and
            // loaders are guarded by the lock on this cache.
            synchronized (pageIndexes) {
                List<Integer> delete = new ArrayList<>();
                // Collected first and removed afterwards, since removing while iterating the key
                // set would fail.
                for (Integer idx : bitmaps.keySet()) {
                    if (!pageIndexes.contains(idx)) {
                        delete.add(idx);
                    }
                }
                for (Integer i : delete) {
                    Bitmap b = bitmaps.remove(i);
                    PdfPageRenderer l = loaders.remove(i);
                    if (l != null) {
                        l.close();
                    }
                }
                for (Integer idx : pageIndexes) {
                    if (getBitmap(idx) == null) {
                        try {
                            // The path is the OPF title concatenated directly with the guide item
                            // at this index; no separator is inserted.
                            String fileName = book.getOpf().getTitle()+book.getOpf().getGuideItems().get(idx);
                            File file = new File(fileName);
                            PdfPageRenderer loader = new PdfPageRenderer(drmEnabled, drmHelper);
                            // putPage does not replace an existing entry, so this renderer is kept
                            // only if it became the stored loader; otherwise the finally block
                            // closes it, even when rendering throws.
                            boolean kept = false;
                            try {
                                Bitmap bitmap = loader.loadBitmap(file);
                                putPage(idx, bitmap, loader);
                                kept = getLoader(idx) == loader;
                            } finally {
                                if (!kept) {
                                    loader.close();
                                }
                            }
                        } catch (Exception e) {
                            // Each page's failure is caught on its own, so the remaining pages
                            // still load.
                            e.printStackTrace();
                        }
                    }
                }
            }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void a) {
            // Runs on the main thread after the load; the adapter takes precedence, and the
            // listener is told only when no adapter is set.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            } else {
                if (listener != null) {
                    listener.refreshBitmaps();
                }
            }
        }
    }

    public static PageCache getInstance() {
        // A second call after destroy builds a new instance, which needs init again.
        if (INSTANCE == null) {

            INSTANCE = new PageCache();
        }
        return INSTANCE;
    }

    private void putPage(Integer index, Bitmap page, PdfPageRenderer loader) {
        // Keeps any existing entry, so a page already present is never overwritten.
        if (getBitmap(index) == null) {
            bitmaps.put(index, page);
        }
        if (getLoader(index) == null) {
            loaders.put(index, loader);
        }
    }

    public void setPageIndexes(List<Integer> list) {
        // Has no effect before init, because the list exists only after init.
        if (pageIndexes != null) {
            synchronized (pageIndexes) {
                pageIndexes.clear();
                pageIndexes.addAll(list);
            }
        }
    }

    public void loadPages() {
        PageLoadTask task = new PageLoadTask();
        task.execute();
    }

    /**
     * Synchronized on the cache, so it waits for a running load to finish before releasing.
     */
    public synchronized void releaseAll() {
        recycleBitmaps();
        releaseLoaders();
        clearPageIndexes();
    }

    public void recycleBitmaps() {
        if (bitmaps != null) {
            synchronized (bitmaps) {
                for (Bitmap b : bitmaps.values()) {
                    if (b != null) {
                        b.recycle();
                    }
                }
                // Every value is set to null before the map is cleared.
                for (int i : bitmaps.keySet()) {
                    bitmaps.put(i, null);
                }
                bitmaps.clear();
            }
        }
    }

    public void releaseLoaders() {
        if (loaders != null) {
            synchronized (loaders) {
                for (PdfPageRenderer l : loaders.values()) {
                    l.close();
                }
                loaders.clear();
            }
        }
    }

    public void clearPageIndexes() {
        if (this.pageIndexes != null) {
            synchronized (this.pageIndexes) {
                this.pageIndexes.clear();
            }
        }
    }

    public synchronized void destroy() {
        recycleBitmaps();
        releaseLoaders();
        clearPageIndexes();

        // The adapter, book and singleton are dropped along with the collections; getBitmap and
        // getLoader return null until init runs again.
        pageIndexes = null;
        loaders = null;
        bitmaps = null;
        adapter = null;
        book = null;
        INSTANCE = null;
    }

    public Bitmap getBitmap(Integer i) {
        if (bitmaps == null) {
            return null;
        }
        return bitmaps.get(i);
    }

    public PdfPageRenderer getLoader(Integer i) {
        if (loaders == null) {
            return null;
        }
        return loaders.get(i);
    }

    public void init(Asset book, boolean enabledDRM, AbstractDRMHelper drm) {
        this.book = book;
        bitmaps = new HashMap<>();
        loaders = new HashMap<>();
        pageIndexes = new ArrayList<>();
        drmEnabled = enabledDRM;
        drmHelper = drm;
    }

    public void setAdapter(ReaderFlowAdapter adapter) {
        this.adapter = adapter;
    }

    public void setListener(AssetPager listener) {
        // Clearing the adapter makes onPostExecute notify this listener instead.
        this.adapter = null;
        this.listener = listener;
    }

}
