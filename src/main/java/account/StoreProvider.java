/*
 * Returns a Store for a given e_2; AccountComponent.setStoreProvider takes an implementation.
 */
package account;

import w6.e_2;

public interface StoreProvider {
    Store getStore(e_2 components);
}
