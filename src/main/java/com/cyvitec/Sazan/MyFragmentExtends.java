package com.cyvitec.Sazan;

import android.support.v4.app.Fragment;

/**
 * Base of the screens shown in MainActivity's content area; name() tags the fragment there.
 */
public abstract class MyFragmentExtends extends Fragment {
    protected abstract String name();
}
