package com.cyvitec.Sazan;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Does what Android does for the app under Robolectric: creates the services that the app binds and
 * starts, and lets the main looper and the background work run; and taps as a user does.
 */
public class Host {
    /** Starts MainActivity on the drawer row that its extras name, as LightBrowserActivity's button does. */
    public static MainActivity open(int group, int child) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.POSITION, group).putExtra(MainActivity.CHILD_POSITION, child);
        // setup() takes the activity through create, start and resume; the idle then runs what
        // those steps posted to the main looper, so the caller sees their effects.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The host's part in the app's services, as Android plays it: a service is created once, when the app
     * first binds or starts it, with its onCreate run before a connection gets its binder; each start
     * intent goes to that instance's onStartCommand on the main thread. A test names it in
     * {@code @Config(shadows = Host.Services.class)}.
     */
    @Implements(className = "android.app.ContextImpl")
    public static class Services extends ShadowContextImpl {
        /**
         * Keyed by class name: one instance per service class for a test, whatever intent reaches
         * it.
         */
        private static final Map<String, Service> created = new HashMap<>();
        private static Application application;
        /**
         * Counts starts across all services; it is pre-incremented, so the first start gets 1.
         */
        private static int startId = 0;

        @SuppressWarnings("unchecked")
        private static synchronized Service service(Intent intent) {
            if (application != RuntimeEnvironment.getApplication()) {
                // A new test's application: the services of the one before are gone with it.
                application = RuntimeEnvironment.getApplication();
                created.clear();
                startId = 0;
            }
            String name = intent.getComponent().getClassName();
            Service service = created.get(name);
            if (service == null) {
                try {
                    ServiceController<? extends Service> controller =
                            Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent);
                    // The instance is stored before create() runs. A bind or start made from its
                    // own onCreate then reaches this instance, since the lock is reentrant,
                    // instead of building a second one.
                    service = controller.get();
                    created.put(name, service);
                    controller.create();
                } catch (ClassNotFoundException e) {
                    // An explicit intent naming a class that cannot be loaded fails at once.
                    throw new IllegalStateException(e);
                }
            }
            return service;
        }

        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            // Intents without a component go to the superclass untouched. For explicit ones the
            // binder is registered first, because super.bindService hands the connection what is
            // registered for the intent.
            if (intent.getComponent() != null)
                shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                        intent, intent.getComponent(), service(intent).onBind(intent));
            return super.bindService(intent, connection, flags);
        }

        @Implementation
        @Override
        protected ComponentName startService(Intent intent) {
            // super records the start for shadowOf(...) queries. onStartCommand is posted rather
            // than called, so it runs on a later main looper idle and never inside the caller's
            // startService.
            ComponentName component = super.startService(intent);
            if (intent.getComponent() != null)
                new Handler(Looper.getMainLooper()).post(() -> service(intent).onStartCommand(intent, 0, ++startId));
            return component;
        }
    }

    /** Runs the main looper and the background work until all is done. */
    public static void settle() throws InterruptedException {
        // A fixed 20 rounds of 100 ms, about 2 s, give other threads time; nothing checks whether
        // work remains. The last idle runs what they posted during the final sleep.
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds once it has run. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds of 25 ms, about 10 s of sleeping. The condition is read only after an
        // idle, so at least one idle runs even when it already holds.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            Thread.sleep(25);
        }
        fail("timed out");
    }

    /** The texts that the window's visible views show, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is INVISIBLE or GONE hides its whole subtree. Empty texts are not listed.
        if (view.getVisibility() != View.VISIBLE)
            return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /** The dialog on top, when one shows. */
    public static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog counts: once it is dismissed this is null, even if an older one
        // still shows.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Clicks the first visible view showing the text: in a spinner's open list, the dialog on top or the activity. */
    public static boolean click(Activity activity, String text) {
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        Dialog dialog = shownDialog();
        // The search root in priority order: an open spinner list, then a showing dialog, then the
        // activity's window.
        View root = popup != null && popup.isShowing() ? popup.getListView()
                : dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        View view = find(root, text);
        // At most 50 pages; the search returns false as soon as no list can move.
        for (int page = 0; view == null && page < 50; page++) {
            // Nothing shows the text: page the lists down, as a user scrolls, and look again.
            if (!scroll(root))
                return false;
            // setSelection takes effect at the next layout. Measuring and laying out at the root's
            // current size binds the new rows before the next search.
            root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
            root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
            view = find(root, text);
        }
        if (view == null)
            return false;
        // The nearest clickable view around it; a list's row (the drawer's) is clicked by its list, as a tap would.
        for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.isClickable())
                return v.performClick();
            // Spinner is checked before AdapterView because a Spinner is one. The other order
            // would item-click instead of opening the list.
            if (v.getParent() instanceof Spinner)
                return ((Spinner) v.getParent()).performClick(); // a tap on a spinner opens its list
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                return list.performItemClick(v, position, list.getItemIdAtPosition(position));
            }
        }
        // No clickable ancestor: the view's own performClick, which is true only when a listener
        // ran.
        return view.performClick();
    }

    private static View find(View view, String text) {
        // Matches the whole text exactly, case included. The search is depth first, so the first
        // match in layout order wins.
        if (view.getVisibility() != View.VISIBLE)
            return null;
        // A checked radio button or check box is passed over: the next one showing the text is tapped.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                && !(view instanceof CompoundButton && ((CompoundButton) view).isChecked()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Moves every list that has rows below its last visible one down a page; false when none can. */
    private static boolean scroll(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return false;
        boolean moved = false;
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            // setSelection on the last visible row brings it to the top. With rows 0 to 9 shown of
            // 30, the next page starts at 9, so one row overlaps.
            if (list.getLastVisiblePosition() < list.getCount() - 1) {
                list.setSelection(list.getLastVisiblePosition());
                moved = true;
            }
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                moved |= scroll(((ViewGroup) view).getChildAt(i));
        return moved;
    }

    /** Draws the window's views into a PNG file. */
    public static void screenshot(View root, String file) throws IOException {
        // A fixed 480 by 800 pixels, whatever the device config. The view is laid out again at
        // that size and keeps it afterwards.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality value is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
