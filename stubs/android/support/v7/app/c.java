// Stand-in for the Android support library's AppCompatActivity (obfuscated name): c() gives the fragment manager.
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.b.o;

public class c extends Activity {
    public o c() {
        return new o(getFragmentManager());
    }
}
