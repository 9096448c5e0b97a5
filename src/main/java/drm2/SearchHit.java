package drm2;

/**
 * One search hit that TextSearchTask collects. The task only keeps them in its list.
 */
public class SearchHit {
}
