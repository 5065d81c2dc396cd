package oracle.oc4j.util;

/**
 * Runs tasks on threads of its own.
 */
public interface TaskLauncher {
    /**
     * Nothing is returned to the caller, so the runnable must report its own outcome.
     */
    void launch(Runnable runnable);
}
