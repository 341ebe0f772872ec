package app.api.errors;

/**
 * Raised when reddit refuses a request as malformed (HTTP 400).
 */
public class BadRequestException extends RedditException {

    public BadRequestException(String message) {
        super(message);
    }
}
