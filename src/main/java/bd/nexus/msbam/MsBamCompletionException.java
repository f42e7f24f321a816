package bd.nexus.msbam;

/**
 * Run-time exception that is thrown at completion
 */
class MsBamCompletionException extends RuntimeException {

    /** Additional details of the reason for completion */
    private String details = null;

    /**
     * @param message
     * The reason for completion
     */
    MsBamCompletionException(String message) {
        super(message);
    }

    /**
     * @param details
     * Additional details of the reason for completion (e.g. underlying
     * exception details)
     */
    MsBamCompletionException(String message, String details) {
        // Only this constructor sets details; for the other two, getDetails() returns null.
        super(message);
        this.details = details;
    }

    /**
     * @param throwable
     * Throwable to use as reason for completion
     */
    MsBamCompletionException(Throwable throwable) {
        // The message comes from the throwable's toString(), as with any RuntimeException built
        // from a cause.
        super(throwable);
    }

    /**
     * @return the additional details of the reason for completion (e.g. underlying
     * exception details)
     */
    String getDetails() {
        return details;
    }

}
