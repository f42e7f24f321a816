/*
 * Unchecked exception for a task that cannot finish, optionally carrying a details text that the
 * handler shows in a longer dialog.
 */
package bd.nexus.common;

public class RefCompletionException extends RuntimeException {
    private String details = null;

    public RefCompletionException(String message) {
        super(message);
    }

    public RefCompletionException(String message, String details) {
        super(message);

        this.details = details;
    }

    public RefCompletionException(Throwable throwable) {
        super(throwable);
    }

    String getDetails() {
        return details;
    }
}
