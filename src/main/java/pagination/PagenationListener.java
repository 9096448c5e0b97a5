package pagination;

/**
 * Told by the pagination and search web views as they work through the spine: a spine item has
 * been paginated (its index and page count), progress over the spine, and the end of the run.
 * A listener that has no use for the per-item calls leaves them out.
 */
public interface PagenationListener {

    default void onNodePaginated(int spineIndex, int pageCount) {
    }

    void onPagenationFinished();

    default void onPagenationProgress(int index, int count) {
    }
}
