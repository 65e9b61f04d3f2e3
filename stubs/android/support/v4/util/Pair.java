// Stand-in for the support library's v4 Pair: the framework's own Pair does the work.
package android.support.v4.util;

public class Pair<F, S> extends android.util.Pair<F, S> {
    public Pair(F first, S second) {
        super(first, second);
    }
}
