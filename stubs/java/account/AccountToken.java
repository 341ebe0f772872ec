// Stand-in for the attestation SDK's token (an outside service that can't be had here).
package account;

public class AccountToken {
    private final String token;
    private final long expireTimeMillis;

    public AccountToken(String token, long expireTimeMillis) {
        this.token = token;
        this.expireTimeMillis = expireTimeMillis;
    }

    public String getToken() {
        return token;
    }

    public long getExpireTimeMillis() {
        return expireTimeMillis;
    }
}
