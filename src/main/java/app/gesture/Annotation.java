package app.gesture;

/**
 * A memo placed on a page of the page-image reader, as a TouchHandler finds it under a touch.
 */
public class Annotation {
}
