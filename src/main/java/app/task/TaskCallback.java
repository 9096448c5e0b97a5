/*
 * Single callback, onComplete, with no arguments and no result.
 */
package app.task;

public interface TaskCallback {
	void onComplete();
}
