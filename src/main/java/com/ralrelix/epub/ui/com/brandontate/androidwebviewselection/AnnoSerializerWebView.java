/*
 * Loads book sections off screen to record where annotations fall. loadAnnotations reads the
 * unsynced annotations, groups them into bookmark and non-bookmark maps, parses any cached
 * layouts, and queues the keys whose layout is missing. startLoading then walks that queue: each
 * step posts loadCurrentPage to the UI thread, and enableSelection saves the layouts of the loaded
 * page's highlights and moves to the next entry, until the listener is told the walk has finished.
 */
package com.ralrelix.epub.ui.com.brandontate.androidwebviewselection;

import android.content.Context;
import android.util.AttributeSet;

import annotation.Annotation;
import app.epub.reader.EpubReaderActivity;
import app.reading.store.AnnoStore;
import app.reading.store.AnnotationDao;
import com.ralrelix.domain.AbstractDRMHelper;
import com.ralrelix.domain.Asset;
import pagination.PagenationListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnnoSerializerWebView extends BTWebView {

    public boolean loading = false;
    public List<String> pendingNodes = new ArrayList<String>();
    /**
     * Index into pendingNodes of the node being loaded; startLoading sets it to -1 so the first
     * loadNextNode moves it to 0.
     */
    public int loadCounter;

    public PagenationListener pagenationListener;
    public HashMap<String, List<Annotation>> bookmarkMap;
    public HashMap<String, List<Annotation>> annoMap;

    public AnnoSerializerWebView(Context context) {
        super(context);
        this.context = context;
        setup(context);
    }

    public AnnoSerializerWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        setup(context);
    }

    public AnnoSerializerWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setup(context);
    }

    @Override
    public void runSelectionUpdate() {
    }

    /**
     * Each map is cleared while its own lock is held, then its field is set to null, so both
     * getters return null until loadAnnotations builds new maps, which enableSelection needs
     * before it handles highlights.
     */
    public void clearMaps() {
        if(bookmarkMap != null) {
            synchronized (bookmarkMap) {
                if(bookmarkMap != null) {
                    bookmarkMap.clear();
                }
                bookmarkMap = null;
            }
        }

        if(annoMap != null) {
            synchronized (annoMap) {
                if(annoMap != null) {
                    annoMap.clear();
                }
                annoMap = null;
            }
        }
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean hasPendingNodes() {
        return pendingNodes.isEmpty() ? false : true;
    }

    /**
     * Example with two pending nodes: startLoading leads here with the counter moving to 0, so
     * node 0 loads; each enableSelection call moves it on, to 1 and then to 2, which equals the
     * queue size, so the listener is told and loading stops.
     */
    public final void loadNextNode() {
        if(!loading) {
            return;
        }

        final int current = pendingNodes.size();
        loadCounter++;

        if(current == 0 || current == loadCounter) {
            if(pagenationListener != null) {
                pagenationListener.onPagenationFinished();
            }
            loading = false;
            return;
        }

        // The calling thread sleeps 50 ms before the load is posted to the UI thread; exceptions
        // from loadCurrentPage are printed, not passed on.
        final Runnable function = new Runnable() {

            @Override
            public void run() {
                try {
                    AnnoSerializerWebView.this.loadCurrentPage();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        activity.runOnUiThread(function);
    }

    /**
     * Replaces the queue and both maps with new ones, so results of an earlier call are dropped.
     * An annotation with a cached layout for this screen size and text zoom gets its rects parsed
     * now; otherwise its key is queued once. Either way it is filed under that key.
     */
    public void loadAnnotations() {
        loading = false;

        AnnoStore store = new AnnoStore();
        List<Annotation> existAnnotationList = new AnnotationDao().getUnsyncedAnnotations(bookSerialId);

        pendingNodes = new ArrayList<String>();
        bookmarkMap = new HashMap<String, List<Annotation>>();
        annoMap = new HashMap<String, List<Annotation>>();

        for(Annotation annotation : existAnnotationList) {
            String fileLayoutString = store.getFileLayout(bookSerialId, annotation.getBookSerialId(),
                    annotation.getSpineId(), screenWidthPx, screenHeightPx, activity.getTextZoom());
            if(fileLayoutString != null) {
                annotation.parseRects(fileLayoutString, this.vertical, this.densityScale);
            } else {
                if(!pendingNodes.contains(annotation.getBookSerialId())) {
                    pendingNodes.add(annotation.getBookSerialId());
                }
            }

            if(annotation.getType() == Annotation.AnnotationType.Bookmark) {
                List<Annotation> existBookmarkList = bookmarkMap.get(annotation.getBookSerialId());
                if(existBookmarkList == null) {
                    existBookmarkList = new ArrayList<Annotation>();
                }
                existBookmarkList.add(annotation);
                bookmarkMap.put(annotation.getBookSerialId(), existBookmarkList);
            } else {
                List<Annotation> existAnnoList = annoMap.get(annotation.getBookSerialId());
                if(existAnnoList == null) {
                    existAnnoList = new ArrayList<Annotation>();
                }
                existAnnoList.add(annotation);
                annoMap.put(annotation.getBookSerialId(), existAnnoList);
            }
        }
    }

    /**
     * Does nothing while already loading or when the queue is empty, so loadAnnotations must run
     * first.
     */
    public void startLoading() {
        if(loading) {
            return;
        }
        loadCounter = -1;

        if(pendingNodes.size() > 0) {
            loading = true;
            loadNextNode();
        }
    }

    /**
     * Only clears the flag: the next loadNextNode returns early, but a load already posted still
     * runs.
     */
    public void stopLoading() {
        if(loading) {
            loading = false;
        }
    }

    public Map<String, List<Annotation>> getAllExistedAnnoMap() {
        return annoMap;
    }

    public Map<String, List<Annotation>> getAllExistedBookmarkMap() {
        return bookmarkMap;
    }


    /**
     * loadCounter must lie from 0 to the queue size minus one; a key not among the spine items
     * gives -1.
     */
    @Override
    public int getCurrentNode() {
        return this.asset.getOpf().getSpineItems().indexOf(pendingNodes.get(loadCounter));
    }

    @Override
    public void initializePages(Asset asset, List<String> spinePages, boolean fixedLayout, EpubReaderActivity activity, int startingNode, int startNodeIndex, boolean continuousFlow, AbstractDRMHelper drmManager) {
        super.initializePages(asset, spinePages, fixedLayout, activity, startingNode, startNodeIndex, continuousFlow, drmManager);
    }

    /**
     * For the loaded node, saves a layout for each highlight, then replaces that node's map
     * entries with this pass's highlights, split into bookmarks and others. Ending with
     * loadNextNode is what moves the queue forward.
     */
    @Override
    public void enableSelection() {
        if(highLightList != null) {
            String spineId = this.asset.getOpf().getSpineItems().get(getCurrentNode());

            List<Annotation> existBookmarks = bookmarkMap.get(spineId);
            List<Annotation> existAnnos = annoMap.get(spineId);

            List<Annotation> tempBookmarks = new ArrayList<Annotation>();
            List<Annotation> tempAnnos = new ArrayList<Annotation>();

            AnnoStore store = new AnnoStore();
            for(Annotation anno : highLightList) {
                store.saveFileLayout(bookSerialId, spineId, anno.getSpineId(), screenWidthPx, screenHeightPx,
                        activity.getTextZoom(), anno.getUserId());
                if(anno.getType() == Annotation.AnnotationType.Bookmark) {
                    tempBookmarks.add(anno);
                } else {
                    tempAnnos.add(anno);
                }
            }
            bookmarkMap.put(spineId, tempBookmarks);
            annoMap.put(spineId, tempAnnos);
        }
        loadNextNode();
    }

    public void setOnPagenationListener(PagenationListener listener) {
        this.pagenationListener = listener;
    }
}
