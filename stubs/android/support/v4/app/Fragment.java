// Stand-in for the support library's v4 Fragment. The framework's own Fragment does the work: each
// Fragment is shown through a framework fragment (its frame) that hands the lifecycle on to it.
package android.support.v4.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    final Frame mFrame = new Frame(this);

    /** The framework fragment that hosts a Fragment; a DialogFragment so that it can show dialogs too. */
    public static class Frame extends android.app.DialogFragment {
        final Fragment mFragment;

        public Frame() {
            // A frame the framework rebuilds through this constructor wraps a plain Fragment,
            // unlike the support library, which recreates the saved Fragment subclass.
            this(new Fragment());
        }

        Frame(Fragment fragment) {
            mFragment = fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mFragment.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return mFragment.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return ((DialogFragment) mFragment).onCreateDialog(savedInstanceState);
        }

        @Override
        public void onStart() {
            super.onStart();
            mFragment.onStart();
        }

        @Override
        public void onResume() {
            super.onResume();
            mFragment.onResume();
        }

        @Override
        public void onPause() {
            mFragment.onPause();
            super.onPause();
        }

        @Override
        public void onStop() {
            mFragment.onStop();
            super.onStop();
        }

        @Override
        public void onDestroy() {
            mFragment.onDestroy();
            super.onDestroy();
        }

        @Override
        public void onDetach() {
            mFragment.onDetach();
            super.onDetach();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            mFragment.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            ((DialogFragment) mFragment).onCancel(dialog);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            ((DialogFragment) mFragment).onDismiss(dialog);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onDetach() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public FragmentActivity getActivity() {
        return (FragmentActivity) mFrame.getActivity();
    }

    public Context getContext() {
        return mFrame.getContext();
    }

    public FragmentManager getFragmentManager() {
        // Each call wraps anew and gives a different object, unlike the support library, which
        // returns the same manager.
        return new FragmentManager(mFrame.getFragmentManager());
    }

    public Resources getResources() {
        return mFrame.getResources();
    }

    public final String getString(int resId) {
        return mFrame.getString(resId);
    }

    public final String getString(int resId, Object... formatArgs) {
        return mFrame.getString(resId, formatArgs);
    }

    public Bundle getArguments() {
        return mFrame.getArguments();
    }

    public void setArguments(Bundle args) {
        mFrame.setArguments(args);
    }

    public View getView() {
        return mFrame.getView();
    }

    public boolean isAdded() {
        return mFrame.isAdded();
    }

    public String getTag() {
        return mFrame.getTag();
    }

    public void setTargetFragment(Fragment fragment, int requestCode) {
        mFrame.setTargetFragment(fragment.mFrame, requestCode);
    }

    public Fragment getTargetFragment() {
        android.app.Fragment target = mFrame.getTargetFragment();
        return target == null ? null : ((Frame) target).mFragment;
    }

    public int getTargetRequestCode() {
        return mFrame.getTargetRequestCode();
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        mFrame.startActivityForResult(intent, requestCode);
    }
}
