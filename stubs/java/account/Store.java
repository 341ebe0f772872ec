// Stand-in for the attestation SDK's provider of device tokens (an outside service that can't be
// had here).
package account;

import com.google.android.gms.tasks.Task;

public interface Store {
    Task<AccountToken> getToken();
}
