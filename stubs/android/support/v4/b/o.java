// Stand-in for the Android support library's FragmentManager (obfuscated name): wraps the framework's one.
package android.support.v4.b;

import android.app.FragmentManager;

public final class o {
    public final FragmentManager manager;

    public o(FragmentManager manager) {
        this.manager = manager;
    }
}
