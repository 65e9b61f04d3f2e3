// Stand-in for the support library's v4 DialogFragment: its frame, the framework's DialogFragment, shows the dialog.
package android.support.v4.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class DialogFragment extends Fragment {
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // No theme is passed, unlike the support library, which uses getTheme().
        return new Dialog(getActivity());
    }

    public void onCancel(DialogInterface dialog) {
    }

    public void onDismiss(DialogInterface dialog) {
    }

    public void show(FragmentManager manager, String tag) {
        mFrame.show(manager.mManager, tag);
    }
}
