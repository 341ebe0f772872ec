// Stand-in for the attestation SDK's device-integrity provider factory (an outside service that
// can't be had here). Its Store issues a fresh random token valid for an hour; no device is checked.
package store;

import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

import account.AccountToken;

public final class StoreProvider {
    private StoreProvider() {}

    public static account.StoreProvider get() {
        return components -> () -> Tasks.forResult(
                new AccountToken(UUID.randomUUID().toString(), System.currentTimeMillis() + 3600_000L));
    }
}
