/*
 * Lets zoom handling set the page scale and toggle rendering.
 */
package reader;

public interface ZoomListener {
    public void setScale(float scale);
    public void setRenderAllowed(boolean val);
}
