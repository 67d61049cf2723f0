// Stand-in for the Android support library's Fragment, on the framework's Fragment.
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
    public boolean J;  // flag the pages set when making their view
}
