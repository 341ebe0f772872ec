// Stand-in for the attestation SDK's components container (an outside service that can't be had
// here). l() is the instance made by AppComponents.initialize; j(Class) hands out its components.
package w6;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import account.AccountComponent;
import account.LocalAccountComponent;

public class e_2 {
    private static e_2 instance;
    private final Context context;
    private final Map<Class<?>, Object> components = new HashMap<>();

    private e_2(Context context) {
        this.context = context;
        components.put(AccountComponent.class, new LocalAccountComponent());
    }

    public static synchronized e_2 initialize(Context context) {
        if (instance == null) {
            instance = new e_2(context.getApplicationContext());
        }
        return instance;
    }

    public static synchronized e_2 l() {
        if (instance == null) {
            throw new IllegalStateException("AppComponents.initialize was not called");
        }
        return instance;
    }

    public Object j(Class<?> type) {
        return components.get(type);
    }

    public String o() {
        return context.getPackageName();
    }
}
