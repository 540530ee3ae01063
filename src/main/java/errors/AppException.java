package errors;

public class AppException extends RuntimeException {

    // Every variant wraps the cause the same way.
    public AppException(Throwable cause, int variant) {
        super(cause);
    }

    /**
     * Builds the exception from a message alone, with no cause.
     */
    public AppException(String message) {
        super(message);
    }
}
