// Stand-in for the Android support library's FragmentManager: wraps the framework's one.
package android.support.v4.app;

public final class FragmentManager {
    public final android.app.FragmentManager manager;

    public FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }
}
