// Stand-in for the support library's v4 FragmentActivity: the framework's Activity and FragmentManager do the work.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
    public FragmentManager getSupportFragmentManager() {
        // Each call gives a new wrapper, unlike the support library, which returns one manager.
        return new FragmentManager(getFragmentManager());
    }
}
