package app.api.errors;

/**
 * Raised when a call to the reddit API fails. The subclasses tell the kinds of failure apart.
 */
public class RedditException extends Exception {

    public RedditException(String message) {
        super(message);
    }
}
