// Stand-in for the support library's v7 ActionBarActivity: the framework's Activity with its action bar does the work.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class ActionBarActivity extends FragmentActivity {
}
