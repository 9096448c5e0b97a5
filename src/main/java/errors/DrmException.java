package errors;

/**
 * A DRM call that failed; the message is the status code (for example A007).
 */
public class DrmException extends Exception {
    public DrmException(String message) {
        super(message);
    }
}
