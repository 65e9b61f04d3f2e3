package com.cyvitec.Sazan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/** The profile screen as MainActivity opens it by default (drawer group 0, child 0). */
@RunWith(RobolectricTestRunner.class)
public class UserProfileTest {
    /**
     * The same address is stored as prefUrl in setUp and given as the failing URL in the SSL
     * checks.
     */
    private static final String FORM_URL = "https://127.0.0.1:8081/forms/api/form";

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("Sazan", Context.MODE_PRIVATE);
        // commit writes at once, so every test's activity finds the addresses.
        prefs.edit().putString(UserProfile.prefUrl, FORM_URL)
                .putString(UserProfile.prefUrlReset, "https://127.0.0.1:8081/forms/api/reset_campaigns")
                .putString(UserProfile.prefUrlUpload, "https://127.0.0.1:8081/userdata/api/dataCollected").commit();
        // AsyncTask background work runs on the calling thread at execute. What it posts back
        // still needs a main looper idle.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    @After
    public void tearDown() {
        // funfKeeper is static; it is cleared so the next test starts without a keeper.
        UserProfile.funfKeeper = null;
    }

    private MainActivity openProfile() {
        // No extras: the default drawer row, which is the profile.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void answerEula(MainActivity activity, int button) {
        // The EULA is a framework DialogFragment, so it is found in getFragmentManager, not the
        // support manager, under EULA's class name.
        android.app.DialogFragment frame =
                (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag(EULA.class.getName());
        ((AlertDialog) frame.getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WebView webView(MainActivity activity) {
        return (WebView) activity.findViewById(R.id.webView);
    }

    @Test
    @Config(shadows = Host.Services.class)
    public void acceptingTheEulaRegistersLoadsTheFormAndBindsFunfKeeper() throws InterruptedException {
        prefs.edit().putString("URLEchelon", "https://127.0.0.1:8081").commit();
        MainActivity activity = openProfile();

        answerEula(activity, AlertDialog.BUTTON_POSITIVE);

        assertTrue(UserProfile.EulaIsAgreed(app));
        assertTrue(prefs.getInt("EULA_VERSION", 0) >= 2);
        assertNotNull(prefs.getString(UserProfile.prefAgreeDate, null));
        assertNotNull(prefs.getString(UserProfile.prefUuid, null));
        String regid = UserProfile.getRegistrationId(app);
        assertFalse(regid.isEmpty());
        WebView webView = webView(activity);
        // The form is loaded with the registration id and the app version as query parameters.
        assertEquals(FORM_URL + "?uid=" + regid + "&sazan_ver=" + UserProfile.getAppVersion(app),
                shadowOf(webView).getLastLoadedUrl());
        assertEquals(app.getResources().getStringArray(R.array.lcode)[2],
                shadowOf(webView).getLastAdditionalHttpHeaders().get("Accept-Language"));
        assertNotNull(UserProfile.funfKeeper);

        // FunfKeeper, created when the profile bound it, read the stored id: its upload mode task runs.
        ((Spinner) activity.findViewById(R.id.uploadModeSpinner)).setSelection(FunfKeeper.DataTransferMode.AT_NIGHT.value);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // await keeps idling until the day-long alarm shows; 24 * 3600 * 1000 = 86,400,000 ms.
        Host.await(() -> shadowOf(alarms).getScheduledAlarms().stream()
                .anyMatch(alarm -> alarm.getIntervalMs() == 24 * 3600 * 1000L));
        // Exactly one alarm: choosing the mode leaves no other alarm scheduled.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(24 * 3600 * 1000L, shadowOf(alarms).getScheduledAlarms().get(0).getIntervalMs());
    }

    /** A finger drawn down over three quarters of the view, as a pull to refresh. */
    private static void pull(View view) {
        // All three events share one down time and are 100 ms apart. On an 800 px tall view the
        // finger moves from y 0 to 600.
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, x, view.getHeight() * 0.75f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, x, view.getHeight() * 0.75f, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @Config(shadows = Host.Services.class)
    public void aPullReloadsTheFormOnlyWhenItIsScrolledToTheTop() {
        MainActivity activity = openProfile();
        answerEula(activity, AlertDialog.BUTTON_POSITIVE);
        WebView webView = webView(activity);
        View swipe = activity.findViewById(R.id.swipe_container);

        // 300 px down the page a pull must not reload; back at 0 the same pull reloads once.
        webView.scrollTo(0, 300);
        pull(swipe);
        assertEquals(0, shadowOf(webView).getReloadInvocations());

        webView.scrollTo(0, 0);
        pull(swipe);
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void decliningTheEulaLeavesTheAppUnagreed() {
        MainActivity activity = openProfile();

        answerEula(activity, AlertDialog.BUTTON_NEGATIVE);

        assertFalse(UserProfile.EulaIsAgreed(app));
        assertNull(shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void withoutANetworkTheProfileAsksToCheckItAndCloses() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network means no connection at all.
        shadowOf(cm).setActiveNetworkInfo(null);
        UserProfile.funfKeeper = Robolectric.buildService(FunfKeeper.class).get(); // bound by an earlier profile

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        assertEquals(app.getString(R.string.txt_checkinet), ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());
        controller.destroy();
        // This list records connections passed to unbindService; empty means destroying the
        // activity unbound nothing.
        assertTrue(shadowOf(app).getUnboundServiceConnections().isEmpty());
    }

    @Test
    public void withoutPlayServicesAcceptingTellsSoAndCloses() {
        PackageInfo services = new PackageInfo();
        services.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(services);
        // The package exists but is disabled, so the services check fails once the EULA is
        // accepted.
        app.getPackageManager().setApplicationEnabledSetting("com.google.android.gms",
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        MainActivity activity = openProfile();

        answerEula(activity, AlertDialog.BUTTON_POSITIVE);

        assertEquals(app.getString(R.string.txt_gms), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // A failed check does not store the agreement.
        assertFalse(UserProfile.EulaIsAgreed(app));
    }

    /** Calls the client's SSL error handling for a server certificate; true when it lets the load go on. */
    private boolean sslErrorProceeds(X509Certificate serverCert) {
        // An array, because the anonymous handler can only set state through a final reference.
        final boolean[] proceeded = {false};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0] = true;
            }

            @Override
            public void cancel() {
            }
        };
        // No WebView is passed, so the client's check must work from the error alone.
        new UserProfile.UserProfileWebClient(app).onReceivedSslError(null, handler,
                new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(serverCert), FORM_URL));
        return proceeded[0];
    }

    @Test
    public void sslErrorIsAcceptedOnlyForAChainToTheBundledRoot() throws Exception {
        KeyStore server = KeyStore.getInstance("PKCS12");
        try (InputStream in = new java.io.FileInputStream("stubs/server/server.p12")) {
            server.load(in, "sazan".toCharArray());
        }
        // The server keystore's own certificate must let the load go on; a certificate from
        // elsewhere must not.
        assertTrue(sslErrorProceeds((X509Certificate) server.getCertificate("server")));

        X509Certificate other;
        try (InputStream in = getClass().getResourceAsStream("other_server.crt")) {
            other = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        assertFalse(sslErrorProceeds(other));
    }

    /** Follows the page's update link, lets the download finish and returns what was started then. */
    private Intent finishUpdateDownload(MainActivity activity, Signature archiveSignature) {
        WebView webView = webView(activity);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://127.0.0.1:8081/getupdate");

        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Ids are taken to follow enqueue order from 0, so count - 1 is the request just made.
        long id = shadowOf(dm).getRequestCount() - 1;
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[]{archiveSignature};
        // The archive at the download's path reports this package name and the given signature,
        // for the app to compare with its own.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(shadowOf(request).getDestination().getPath(), archive);

        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        // null when the completed download started no activity.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void downloadedUpdateIsOfferedForInstallOnlyWithTheAppsSignature() {
        // The installed app's signature. The first archive carries the same one, the second a
        // different one.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("0a0b0c")};
        MainActivity activity = openProfile();

        Intent install = finishUpdateDownload(activity, new Signature("0a0b0c"));
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());

        // A second download in the same activity, with a foreign signature, starts nothing.
        assertNull(finishUpdateDownload(activity, new Signature("0d0e0f")));
    }

    private void addViewer(String packageName, String scheme) {
        ComponentName viewer = new ComponentName(packageName, packageName + ".View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void marketLinkOpensTheStoreOrElseItsWebAddress() {
        MainActivity activity = openProfile();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String market = "market://details?id=com.cyvitec.Sazan";
        // With checks on, starting an activity that no installed app handles throws instead of
        // being recorded.
        shadowOf(app).checkActivities(true);
        addViewer("web.browser", "https");

        // Only an https viewer is known, so the market link falls back to the web address.
        assertTrue(client.shouldOverrideUrlLoading(webView, market));
        assertEquals("https", shadowOf(app).getNextStartedActivity().getData().getScheme());

        addViewer("store.app", "market");
        // Once a market viewer exists, the market link itself is started.
        assertTrue(client.shouldOverrideUrlLoading(webView, market));
        assertEquals(Uri.parse(market), shadowOf(app).getNextStartedActivity().getData());
    }
}
