// Stand-in for the support library's v4 FragmentManager: hands Fragments on to the framework's FragmentManager.
package android.support.v4.app;

public class FragmentManager {
    final android.app.FragmentManager mManager;

    FragmentManager(android.app.FragmentManager manager) {
        mManager = manager;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(mManager.beginTransaction());
    }

    public boolean executePendingTransactions() {
        return mManager.executePendingTransactions();
    }

    public Fragment findFragmentByTag(String tag) {
        Fragment.Frame frame = (Fragment.Frame) mManager.findFragmentByTag(tag);
        return frame == null ? null : frame.mFragment;
    }
}
