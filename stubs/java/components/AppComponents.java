// Stand-in for the attestation SDK's app bootstrap (an outside service that can't be had here):
// initialize creates the one components container that AccountComponent.getInstance() reads.
package components;

import android.content.Context;

import w6.e_2;

public final class AppComponents {
    private AppComponents() {}

    public static void initialize(Context context) {
        e_2.initialize(context);
    }
}
