package com.cyvitec.Sazan;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.cyvitec.Sazan.history.BrowserHistoryProvider;
import com.cyvitec.Sazan.server.DataServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): runs MainActivity under Robolectric doing only the host's part. It opens
 * the drawer row given by -Dposition and -Dchild (default: what the app opens on), clicks the texts
 * given by -Dclicks (comma separated) in turn as a user would, prints the texts on the screen and writes
 * target/screen.png (and target/dialog.png when a dialog shows). It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Host.Services.class)
public class Start {
    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // The data server and the browser's history are stand-ins (stubs/); the app's addresses point at the server.
        // Host.Services creates the app's services when the app binds or starts them.
        DataServer server = DataServer.start();
        String base = server.baseUrl();
        // commit, not apply, so the addresses are written before the activity is built and reads
        // them.
        application.getSharedPreferences("Sazan", Context.MODE_PRIVATE).edit()
                .putString(UserProfile.prefUrl, base + "/forms/api/form")
                .putString(UserProfile.prefUrlReset, base + "/forms/api/reset_campaigns")
                .putString(UserProfile.prefUrlUpload, base + "/userdata/api/dataCollected")
                .putString("URLPlugins", base + "/plugins/api/list")
                .putString("URLEchelon", base)
                .commit();
        // Registered under its authority, so the app's resolver queries for that authority reach
        // this provider.
        Robolectric.buildContentProvider(BrowserHistoryProvider.class).create(BrowserHistoryProvider.AUTHORITY);

        Intent intent = new Intent(application, MainActivity.class);
        // Extras are added only when -Dposition is given; -Dchild then defaults to 0.
        if (System.getProperty("position") != null) {
            intent.putExtra(MainActivity.POSITION, Integer.parseInt(System.getProperty("position")));
            intent.putExtra(MainActivity.CHILD_POSITION, Integer.parseInt(System.getProperty("child", "0")));
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        // Lets bound services and background loads settle before the first click.
        Host.settle();
        // With no -Dclicks the split yields one empty string, which is skipped like empty items
        // between commas. A text that holds a comma cannot be given.
        for (String text : System.getProperty("clicks", "").split(",")) {
            if (text.isEmpty())
                continue;
            System.out.println("click \"" + text + "\": " + (Host.click(activity, text) ? "done" : "not on the screen"));
            // Settling after each click lets the next one see its result.
            Host.settle();
        }

        System.out.println("== screen ==");
        Host.texts(activity.getWindow().getDecorView()).forEach(System.out::println);
        // The texts are listed before the screenshot, because the screenshot lays the window out
        // again at 480 by 800.
        Host.screenshot(activity.getWindow().getDecorView(), "target/screen.png");
        Dialog dialog = Host.shownDialog();
        if (dialog != null) {
            System.out.println("== dialog ==");
            Host.texts(dialog.getWindow().getDecorView()).forEach(System.out::println);
            Host.screenshot(dialog.getWindow().getDecorView(), "target/dialog.png");
        }
        server.stop();
    }
}
