package state;

import androidx.annotation.NonNull;

/**
 * This interface is used for any class to pass information outside of the current scope.
 */
public interface StateListener<StateT> {
    /**
     * The state is annotated non-null, so implementations need not check it.
     */
    void onStateChanged(@NonNull StateT state);
}
