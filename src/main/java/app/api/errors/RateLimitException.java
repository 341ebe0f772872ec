package app.api.errors;

/**
 * Raised when reddit answers that too many requests were made (HTTP 429).
 */
public class RateLimitException extends RedditException {

    public RateLimitException(String message) {
        super(message);
    }
}
