package app.api.errors;

/**
 * Raised when the access token is rejected and can not be refreshed.
 */
public class TokenException extends RedditException {

    public TokenException(String message) {
        super(message);
    }
}
