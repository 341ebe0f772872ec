// Stand-in for the attestation SDK's implementation of AccountComponent (an outside service that
// can't be had here). It keeps a token from the installed Store until it expires.
package account;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import w6.e_2;

public class LocalAccountComponent extends AccountComponent {
    private StoreProvider storeProvider;
    private AccountToken cached;

    @Override
    public void setStoreProvider(StoreProvider provider) {
        storeProvider = provider;
    }

    @Override
    public synchronized Task<AccountToken> requestToken(boolean forceRefresh) {
        if (storeProvider == null) {
            return Tasks.forException(new IllegalStateException("No StoreProvider installed"));
        }
        if (!forceRefresh && cached != null && cached.getExpireTimeMillis() > System.currentTimeMillis()) {
            return Tasks.forResult(cached);
        }
        Task<AccountToken> task = storeProvider.getStore(e_2.l()).getToken();
        if (task.isComplete() && task.isSuccessful()) {
            cached = task.getResult();
        }
        return task;
    }
}
