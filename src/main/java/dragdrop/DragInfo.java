package dragdrop;

/**
 * What a drag carries besides the dragged view, handed back to the source and target.
 */
public class DragInfo {
    public final Object info;

    public DragInfo(Object info) {
        this.info = info;
    }
}
