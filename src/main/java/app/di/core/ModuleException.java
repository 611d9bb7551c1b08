package app.di.core;

/**
 * Runtime exception carrying only a string message
 */
public final class ModuleException extends RuntimeException {
    /**
     * @param msg the error message
     */
    public ModuleException(String msg) {
        // Only a message is kept; no cause is chained to this exception.
        super(msg);
    }
}
