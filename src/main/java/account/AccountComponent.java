/*
 * Abstract account component that accepts a StoreProvider and returns a Task from requestToken.
 * getInstance passes e_2.l() to fromApp, which casts whatever components.j(AccountComponent.class)
 * returns.
 */
package account;

import com.google.android.gms.tasks.Task;

import e7.a_2;

import w6.e_2;

public abstract class AccountComponent implements a_2 {
    public abstract void setStoreProvider(StoreProvider provider);

    public abstract Task  requestToken(boolean forceRefresh);
    public static  AccountComponent getInstance()
    {
        e_2 components = e_2.l();
        return fromApp(components);
    }

    public static  AccountComponent fromApp(e_2 components) 
    {
        // A null result passes through the cast as null, and a result of any other type throws
        // ClassCastException here.
        return  (AccountComponent) components.j(AccountComponent.class);
    }

}
