/*
 * Runs the profile screen of a data-collection app. It shows the EULA until it is accepted, checks
 * for a network and Google Play services, and gets a GCM registration id. It then loads a server
 * form page in a WebView, with the id and app version in the query and an Accept-Language header,
 * and binds the FunfKeeper service. Settings live in the "Sazan" shared preferences: they are read
 * in onCreate and written by the EULA result, the upload-mode spinner and the upload button.
 * Broadcasts from the data pipeline re-enable the upload button and refresh the archive size shown
 * on it. Static helpers build HTTPS connections that trust only a bundled root certificate and
 * count archived data files. The nested WebView client opens market links, downloads update APKs
 * and installs them only when their signature matches, and checks SSL errors against the bundled
 * certificates.
 */
package com.cyvitec.Sazan;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import edu.mit.media.funf.util.FileUtil;
import edu.mit.media.funf.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.NameValuePair;

/**
 * Several fields below are static so the static nested web client and the static download receiver
 * can reach them. They therefore hold whatever the most recently created instance stored.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class UserProfile extends MyFragmentExtends {

    /**
     * Request code given to the EULA dialog through setTargetFragment; onActivityResult acts only
     * on results carrying it.
     */
    public static final int EULA_REQUEST = 2;
    /**
     * Boolean saved as true once the dialog returns EULA_OK == 1. EulaIsAgreed also requires the
     * separately stored "EULA_VERSION" to be at least 2.
     */
    public static final String prefAgree = "Agree";
    /**
     * Stored as an index into R.array.lcode, not as a code; both readers default to index 2, so
     * they always pick the same entry.
     */
    public static final String prefLng = "Language";
    public static final String prefUrl = "URL";
    public static final String prefUrlReset = "URLReset";
    public static final String prefUrlUpload = "URLUpload";

    public static final String prefLoc = "Location";
    /**
     * Stored as DataTransferMode.value, which is then used both as an index into values() and as a
     * spinner position. Each mode's value must therefore equal its ordinal and its position in
     * R.array.uploadModes.
     */
    public static final String prefUpload = "Upload";
    public static final String prefAgreeDate = "AgreeDate";
    /**
     * A fresh random UUID is written every time the EULA is accepted, replacing any earlier one.
     */
    public static final String prefUuid = "UUID";

    /**
     * Written as false when the user starts a manual upload.
     */
    public static final String prefUploadStatus = "UploadStatus";
    public static final String prefLastUploadTime = "LastUploadTime";
    public static final String prefLastUploadReminderTime = "LastUploadReminderTime";

    boolean bRes = false;
    /**
     * Application context cached in onCreate. Binding, receiver registration and their undo calls
     * all use it, so each unbind or unregister must go through this same object.
     */
    Context m_context;
    private GoogleCloudMessaging gcm;
    /**
     * Three states drive onCreateView: null when Play services were unavailable (never assigned),
     * "" when no registration is stored yet, otherwise the GCM id.
     */
    private String regid;
    private WebView webView;
    private Spinner uploadModesSpinner;
    private TextView uploadModeText;
    protected static final String APP_PREFERENCES = "Sazan";
    private String mUrl;
    /**
     * Cache filled by getUploadUrl each time it is called.
     */
    private static String mUrlUpload;
    private String mUrlReset;
    /**
     * Index into mLangCodes; static so the web client can add the matching Accept-Language header
     * to every page it loads.
     */
    private static int mLang;
    private static String[] mLangCodes;
    private static boolean mLoc;
    private static FunfKeeper.DataTransferMode mUpload;
    private static final String TAG = "Sazan_Demo";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private UUID mUuid;

    /**
     * GCM sender ID (the project number from the API Console).
     */
    private static final String SENDER_ID = "YOUR_SENDER_ID";
    /**
     * Static so the service callback, the broadcast receiver and the static web client can toggle
     * it. It points at the button of the last inflated view.
     */
    private static Button uploadButton;

    /**
     * versionCode sent to the server as sazan_ver.
     */
    private int sVersion;

    private CustomSwipeRefreshLayout swipeLayout;
    /**
     * Set by the web client after it registers onDownloadComplete on the application context;
     * onStop unregisters the receiver only while this is true, then clears it.
     */
    private static boolean bNeedUnregister = false;
    /**
     * True once bindFunfKeeper has run, so onDestroy unbinds only a binding this instance made.
     */
    private boolean bBound = false;
    /**
     * Id of the latest enqueued update download. Each new enqueue overwrites it, so completions of
     * older downloads are ignored by the receiver.
     */
    private static long downloadId;
    /**
     * When a download finishes, queries DownloadManager for the tracked id. If the status is
     * successful and the downloaded APK matches this app's package and signatures, it launches the
     * system installer; a mismatch is only logged.
     */
    private static BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //check if the broadcast message is for our Enqueued download
            long referenceId = intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID);

            if (downloadId == referenceId) {
                Log.v(TAG, "Our download has completed.");

                DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                // The cursor is empty if the download entry was removed; it is closed whether or
                // not a row was found.
                Cursor c = dm.query(query);
                if (c.moveToFirst()) {
                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                        String uriFile = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        // COLUMN_LOCAL_URI holds a file URI; its path is what PackageManager needs
                        // to read the archive.
                        if (uriFile != null && hasSameSignature(context, Uri.parse(uriFile).getPath())) {
                            Intent promptInstall = new Intent(Intent.ACTION_VIEW);
                            promptInstall.setDataAndType(Uri.parse(uriFile),"application/vnd.android.package-archive");
                            // NEW_TASK is needed because the activity is started from a receiver
                            // context, not from an activity.
                            promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(promptInstall);
                        } else {
                            Log.e(TAG, "Downloaded package does not match the installed application.");
                        }
                    }
                }
                c.close();
            }
        }
    };

    /**
     * Returns true only when the archive parses, has the same package name as the running app, and
     * its signature array equals the installed one element by element. For example, an APK signed
     * with a different key yields unequal arrays and false, so no installer is launched. Installed
     * signatures that are null or empty also give false.
     */
    private static boolean hasSameSignature(Context context, String archivePath) {
        if (archivePath == null) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(archivePath, PackageManager.GET_SIGNATURES);
        if (archive == null || !context.getPackageName().equals(archive.packageName) || archive.signatures == null) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null && installed.signatures.length > 0
                    && Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Set by CONNECTOR on connect and cleared on disconnect; the click listener, spinner listener
     * and web client test it for null before use.
     */
    static FunfKeeper funfKeeper = null;

    /**
     * Needs both the agreement flag and a stored EULA version of 2 or more. For example, flag true
     * with version 1 returns false, so onCreate shows the dialog again.
     */
    public static boolean EulaIsAgreed(Context context) {
        SharedPreferences pref = getGcmPreferences(context);
        return pref.getBoolean(prefAgree, false) && pref.getInt("EULA_VERSION", 0) >= 2;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_context = getActivity().getApplicationContext();
        boolean agreedToEula = UserProfile.EulaIsAgreed(m_context);
        SharedPreferences pref = getGcmPreferences(m_context);
        // Default index 2, matching getLanguage.
        mLang = pref.getInt(prefLng, 2);
        mLoc = pref.getBoolean(prefLoc, true);
        try {
            // getInt throws ClassCastException when the key holds a non-int. That case resets to
            // EACH_2_HOURS and rewrites the key as an int, so the next read succeeds. The int is
            // used as an index into values(), so it must lie within the enum's range.
            mUpload = FunfKeeper.DataTransferMode.values()[pref.getInt(prefUpload, FunfKeeper.DataTransferMode.EACH_2_HOURS.value)];
        } catch (ClassCastException e) {
            mUpload = FunfKeeper.DataTransferMode.values()[FunfKeeper.DataTransferMode.EACH_2_HOURS.value];
            SharedPreferences.Editor ed = pref.edit();
            ed.putInt(prefUpload, mUpload.value);
            ed.commit();
        }

        // With no connection the activity is finished and the GCM, URL and language setup below is
        // skipped.
        if (!isOnline()) {
            Toast.makeText(m_context, this.getResources().getString(R.string.txt_checkinet), Toast.LENGTH_LONG).show();
            getActivity().finish();
            return;
        }

        // regid is read only when Play services are present; otherwise it stays null, which
        // onCreateView and onActivityResult treat as fatal.
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(m_context);
            regid = getRegistrationId(m_context);
        } else {
            Log.e(TAG, "No valid Google Play Services APK found.");
        }

        sVersion = getAppVersion(m_context);
        // Base form URL; the uid and sazan_ver query is appended once registration is known.
        mUrl = pref.getString(prefUrl, "https://203.0.113.10:8081/forms/api/form");
        mUrlReset = pref.getString(prefUrlReset, "https://203.0.113.10:8081/forms/api/reset_campaigns");
        // Codes indexed by mLang for the Accept-Language header.
        mLangCodes = getResources().getStringArray(R.array.lcode);

        // The dialog reports back through onActivityResult with EULA_REQUEST.
        if (!agreedToEula) {
            ShowEulaDialog();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.user_profile, container, false);

        uploadModeText = (TextView) rootView.findViewById(R.id.uploadModeText);
        ArrayAdapter<CharSequence> uploadModesAdapter = ArrayAdapter.createFromResource(
                m_context, R.array.uploadModes, R.layout.spinner_layout);
        uploadModesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        uploadModesSpinner = (Spinner) rootView.findViewById(R.id.uploadModeSpinner);
        uploadModesSpinner.setAdapter(uploadModesAdapter);
        // Selection uses the stored mode's value as the position; the listener maps a position
        // back through values()[position].
        uploadModesSpinner.setSelection(mUpload.value);
        uploadModesSpinner.setOnItemSelectedListener(new UploadModeSelectedListener());

        uploadButton = (Button) rootView.findViewById(R.id.uploadButton);
        uploadButton.setOnClickListener(new UpdateButtonClickListener());

        webView = (WebView) rootView.findViewById(R.id.webView);
        // The client receives the hosting activity's context and uses it for resources, the
        // download manager and receiver registration.
        webView.setWebViewClient(new UserProfileWebClient(this.getContext()));
        webView.getSettings().setJavaScriptEnabled(true);

        swipeLayout = (CustomSwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        // Lets the swipe layout start a refresh only when the WebView is scrolled to the top.
        swipeLayout.setCanShildScrollUpCallback(new UserProfileScrollUpCallback());
        swipeLayout.setOnRefreshListener(new UserProfileRefreshListener());

        // Tests only the boolean, not the EULA version that EulaIsAgreed also checks.
        Boolean agreedToEula = getGcmPreferences(m_context).getBoolean(UserProfile.prefAgree, false);
        if (agreedToEula) {
            // A null regid means Play services were missing, so the screen shows txt_gms and
            // closes. An empty one starts asynchronous registration, whose completion loads the
            // page and binds the service. A stored id loads the page and binds right away.
            if (regid == null) {
                Toast.makeText(m_context, m_context.getResources().getString(R.string.txt_gms), Toast.LENGTH_LONG).show();
                getActivity().finish();
                return rootView;
            } else if (regid.isEmpty()) {
                registerInBackground();
            } else {
                Log.v(TAG, "bindFunfKeeper");
                // For example, regid "abc" and version 12 give "<base>?uid=abc&sazan_ver=12".
                mUrl += ("?uid=" + regid + "&sazan_ver=" + Integer.toString(sVersion));
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Accept-Language", mLangCodes[mLang]);
                webView.loadUrl(mUrl, headers);
                bindFunfKeeper();
            }
        }

        return rootView;
    }

    /**
     * Targets this fragment so the EULA dialog's result reaches onActivityResult with
     * EULA_REQUEST.
     */
    private void ShowEulaDialog() {
        DialogFragment dialog = new EULA();
        dialog.setTargetFragment(this, EULA_REQUEST);
        dialog.show(getFragmentManager(), dialog.getClass().getName());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-checked on every start so a dialog or finish happens if Play services became
        // unavailable; the return value is not used here.
        checkPlayServices();
    }

    /**
     * On connect, keeps the service's manager in the static field and enables the upload button
     * from its upload status. It then calls update and passes on the stored location flag.
     */
    private ServiceConnection CONNECTOR = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.v(TAG, "onServiceConnected");
            funfKeeper = ((FunfKeeper.LocalBinder)service).getManager();
            uploadButton.setEnabled(funfKeeper.getUploadStatus());
            funfKeeper.update();
            funfKeeper.enableLocation(mLoc);
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            funfKeeper = null;
        }
    };

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");

        // Only this instance's own bind is released. funfKeeper is static and may come from
        // another instance.
        if (bBound) {
            // Unbinds with the same application context and connection object used in
            // bindFunfKeeper.
            m_context.unbindService(CONNECTOR);
        }
        super.onDestroy();
    }

    @Override
    public void onStop() {
        Log.v(TAG, "onStop");
        // Unregisters the update-download receiver only if the web client registered it.
        if (bNeedUnregister) {
            m_context.unregisterReceiver(onDownloadComplete);
            bNeedUnregister = false;
        }
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only EULA results with data are handled; a dismissal without data leaves the agreement
        // unsaved.
        if ((data != null) && (EULA_REQUEST == requestCode)) {
            int result = data.getIntExtra("EULA_OK", -1);
            // Result 1 means accepted. A null regid finishes the activity before the agreement is
            // saved. An empty one starts registration, and the agreement below is still saved.
            if (result == 1) {
                if (regid == null) {
                    Toast.makeText(m_context, m_context.getResources().getString(R.string.txt_gms), Toast.LENGTH_LONG).show();
                    getActivity().finish();
                    return;
                } else if (regid.isEmpty()) {
                    registerInBackground();
                }

                SharedPreferences pref = getGcmPreferences(m_context);
                SharedPreferences.Editor ed = pref.edit();
                ed.putBoolean(UserProfile.prefAgree, true);
                // Missing extra gives 0, which fails EulaIsAgreed's check of 2 or more.
                int euVer = data.getIntExtra("EULA_VERSION", 0);
                ed.putInt("EULA_VERSION", euVer);
                java.util.Calendar c = Calendar.getInstance();
                // Calendar.toString is a dump of the calendar's fields, not a formatted date.
                ed.putString(UserProfile.prefAgreeDate, c.toString());
                mUuid = UUID.randomUUID();
                ed.putString(UserProfile.prefUuid, mUuid.toString());
                ed.commit();
            }
        }
    }

    /**
     * Joins pairs as name=value separated by "&", each side URL-encoded in UTF-8. For example,
     * [("a","x y"),("b","1&2")] gives "a=x+y&b=1%262"; an empty list gives "".
     */
    public static String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (NameValuePair pair : params)
        {
            if (first)
                first = false;
            else
                result.append("&");
            result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }
        return result.toString();
    }

    /**
     * Parses one X.509 certificate from the named asset; a missing asset throws IOException and
     * malformed content throws CertificateException.
     */
    public static X509Certificate getCert(Context context, String fileName) throws CertificateException, IOException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");

        InputStream caInput = context.getAssets().open(fileName);
        X509Certificate cert;
        cert = (X509Certificate) cf.generateCertificate(caInput);
        caInput.close();
        return cert;
    }

    /**
     * Builds an in-memory keystore holding only rootCA.crt, so the resulting trust managers accept
     * only chains that end at that root, not the system CAs.
     */
    public static TrustManagerFactory getTMF(Context context) throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException {
        X509Certificate ca = getCert(context, "rootCA.crt");
        // Create a KeyStore containing our trusted CAs
        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // load(null, null) initialises an empty keystore; entries cannot be set before it.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);

        // Create a TrustManager that trusts the CAs in our KeyStore
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(keyStore);
        return tmf;
    }

    /**
     * Opens, without connecting, an HTTPS connection whose sockets trust only the bundled root.
     * Each checked exception listed is printed and makes the method return null, so callers must
     * test for null.
     */
    public static HttpsURLConnection getHttpClient(Context context, String stringURL) {
        try {
            TrustManagerFactory tmf = getTMF(context);
            // Create an SSLContext that uses the TrustManagerFactory
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), null);

            // Tell the URLConnection to use a SocketFactory from our SSLContext
            URL url = new URL(stringURL);
            // The cast needs an https URL; any other scheme makes it fail with ClassCastException,
            // which is not caught here.
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
            Log.d(TAG, "Returned HttpsURLConnection: " + stringURL);
            return urlConnection;
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "ERROR: could not return HttpsURLConnection: " + stringURL);
        return null;
    }

    /**
     * Off the main thread, sums the sizes of the regular files directly inside each archive
     * directory (no recursion). It converts bytes to megabytes by dividing by 1024 twice, so
     * 3,145,728 bytes become 3.0. The result is written into the upload button's label.
     */
    public void calcDataArchivesSizeMb() {
        new AsyncTask<Void, Void, Float>() {
            @Override
            protected Float doInBackground(Void... params) {
                List<String> archivesPaths = new ArrayList<>();
                for (String path : FileUtil.getPaths(m_context)) {
                    // Each storage path gets the directory of the "default" pipeline, made
                    // file-safe.
                    String pipelineName = StringUtil.simpleFilesafe("default");
                    archivesPaths.add(path + pipelineName + "/");
                }
                long size = 0;
                for (String archivePath : archivesPaths) {
                    File archiveDataPath = new File(archivePath + "archive");
                    if (archiveDataPath.exists()) {
                        for (File file : archiveDataPath.listFiles()) {
                            if (file.isFile()) { size += file.length(); }
                        }
                    }
                }

                return size/1024f/1024f;
            }

            @Override
            protected void onPostExecute(Float sizeMb) {
                super.onPostExecute(sizeMb);
                // Skips the label update if the fragment was detached while the task ran, since
                // getString needs an attached fragment.
                if (UserProfile.this.isAdded()) {
                    uploadButton.setText(String.format(getString(R.string.btn_upload), sizeMb));
                }
            }
        }.execute();
    }

    protected void bindFunfKeeper() {
        Intent intent = new Intent(m_context, FunfKeeper.class);
        // BIND_AUTO_CREATE starts the service if it is not running; CONNECTOR receives the binder.
        m_context.bindService(intent, CONNECTOR, Context.BIND_AUTO_CREATE);
        bBound = true;
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        // Returns false in both failure cases; an unrecoverable error also finishes the activity.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(m_context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, getActivity(), PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.e(TAG, "This device is not supported.");
                getActivity().finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Reads the stored language index and returns the matching code from R.array.lcode; an index
     * past the array's end throws.
     */
    public static String getLanguage(Context context)
    {
        SharedPreferences pref = getGcmPreferences(context);
        int iLang = pref.getInt(prefLng, 2);
        String [] codes = context.getResources().getStringArray(R.array.lcode);
        return codes[iLang];
    }

    /**
     * Returns the stored upload URL or the default, also caching it in mUrlUpload.
     */
    public static String getUploadUrl(Context context)
    {
        SharedPreferences pref = getGcmPreferences(context);
        mUrlUpload = pref.getString(prefUrlUpload, "https://203.0.113.10:8081/userdata/api/dataCollected");
        return mUrlUpload;
    }

    /**
     * Counts every entry, files and subdirectories alike, in each archive directory, unlike
     * calcDataArchivesSizeMb, which sizes only regular files.
     */
    public static int getFilesCount(Context context)
    {
        int nCount = 0;
        List<String> archivesPaths = new ArrayList<>();
        for (String path : FileUtil.getPaths(context)) {
            String pipelineName = StringUtil.simpleFilesafe("default");
            archivesPaths.add(path + pipelineName + "/");
        }
        for (String archivePath : archivesPaths) {
            File archiveDataPath = new File(archivePath + "archive");
            if (archiveDataPath.exists()) {
                nCount += archiveDataPath.listFiles().length;
            }
        }
        return nCount;
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        // Empty ids are not saved, so getRegistrationId keeps returning "" and registration is
        // attempted again later.
        if (!regId.isEmpty()) {
            final SharedPreferences prefs = getGcmPreferences(context);
            int appVersion = getAppVersion(context);
            Log.i(TAG, "Saving regId on app version " + appVersion);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PROPERTY_REG_ID, regId);
            // Version code saved alongside the id.
            editor.putInt(PROPERTY_APP_VERSION, appVersion);
            editor.commit();
        }
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    public static String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGcmPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MAX_VALUE);
        int currentVersion = getAppVersion(context);
        return registrationId;
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    public void registerInBackground() {
        // gcm.register is a blocking network call, so it runs in doInBackground. regid is set on
        // the worker thread and read in onPostExecute on the UI thread. On IOException regid keeps
        // its prior value, and an empty value makes onPostExecute skip the page load.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    // Created here if onCreate did not already create it.
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(m_context);
                    }
                    regid = gcm.register(SENDER_ID);
                    msg = "Device registered";

                    // Persist the regID - no need to register again.
                    storeRegistrationId(m_context, regid);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                super.onPostExecute(msg);
                Log.i(TAG, msg);

                // Same sequence as the stored-id path in onCreateView: append the query, send the
                // language header, load, then bind the service.
                if (!regid.isEmpty()) {
                    mUrl += ("?uid=" + regid + "&sazan_ver=" + Integer.toString(sVersion));
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Accept-Language", mLangCodes[mLang]);
                    webView.loadUrl(mUrl, headers);
                    bindFunfKeeper();
                }
            }
        }.execute();
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    public static int getAppVersion(Context context) {
        try {
            // Flags 0 suffice because only versionCode is needed; failure is rethrown unchecked.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    public static SharedPreferences getGcmPreferences(Context context) {
        // A single private preference file named "Sazan" holds every key used in this class, not
        // just GCM data.
        return context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Disables the button, saves the upload status as false and asks the service to send data. The
     * pipeline's "upload"/"end" or "archive" broadcast re-enables the button. Nothing happens
     * while the service is not connected.
     */
    private class UpdateButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (funfKeeper != null) {
                uploadButton.setEnabled(false);
                SharedPreferences pref = getGcmPreferences(m_context);
                SharedPreferences.Editor ed = pref.edit();
                ed.putBoolean(prefUploadStatus, false);
                ed.commit(); // Apply changes
                funfKeeper.sendData();
            }
        }

    }

    /**
     * Maps the chosen position to a DataTransferMode and saves its value so onCreate restores it
     * next time. If the service is bound, the new mode is pushed to it at once.
     */
    private class UploadModeSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
            SharedPreferences pref = getGcmPreferences(m_context);
            SharedPreferences.Editor ed = pref.edit();
            mUpload = FunfKeeper.DataTransferMode.values()[selectedItemPosition];
            ed.putInt(prefUpload, mUpload.value);
            ed.commit(); // Apply changes
            if (funfKeeper != null) {
                funfKeeper.setUploadMode(mUpload);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    }

    /**
     * Handles navigation, update downloads, load errors, a progress bar and SSL errors. Being
     * static, it uses the outer class's static fields for the language, service, button, receiver
     * and download id.
     */
    public static class UserProfileWebClient extends WebViewClient {
        Context m_context;
        private DownloadManager dm;

        public UserProfileWebClient(Context context) {
            m_context = context;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // market: links open the store app. If no activity handles them, the Play Store web
            // page for this package opens instead. The WebView's context must be an Activity for
            // the casts.
            if (Uri.parse(url).getScheme().equals("market")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    Activity host = (Activity) view.getContext();
                    host.startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.cyvitec.Sazan"));
                    Activity host = (Activity) view.getContext();
                    host.startActivity(intent);
                    return true;
                }
            } else {
                // Links ending in "getupdate" download an APK named Sazan.apk into the public
                // Downloads directory. The completion receiver is registered on the application
                // context and the flag is set so onStop unregisters it.
                if (url.endsWith("getupdate")) {
                    m_context.getApplicationContext().registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager
                            .ACTION_DOWNLOAD_COMPLETE));
                    bNeedUnregister = true;
                    Uri source = Uri.parse(url);
                    DownloadManager.Request request = new DownloadManager.Request(source);
                    request.setDescription("Latest version of Sazan");
                    request.setTitle("Sazan.apk");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        request.allowScanningByMediaScanner();
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    }

                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Sazan.apk");
                    dm = (DownloadManager) m_context.getSystemService(Context.DOWNLOAD_SERVICE);
                    // Replaces the tracked id, so only this newest download triggers the install
                    // prompt.
                    downloadId = dm.enqueue(request);
                    return true;
                } else {
                    // Other links load in the same WebView with the language header. The bounds
                    // check leaves the header out when the codes are unset or the index is out of
                    // range. Returning true stops the WebView's own load, since loadUrl already
                    // started one.
                    Map<String, String> headers = new HashMap<String, String>();
                    if ((mLangCodes != null) && (mLang >= 0) && (mLang < mLangCodes.length)) {
                        headers.put("Accept-Language", mLangCodes[mLang]);
                    }
                    view.loadUrl(url, headers);
                    return true;
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.i(TAG, "WebView error code: " + errorCode);
            // Replaces the failed page with the txt_connerror string; the base URL is null.
            view.loadDataWithBaseURL(null, m_context.getResources().getString(R.string.txt_connerror), "text/text", "UTF-8", null);

            // Restores the button state from the service, since a failed page may leave it
            // disabled.
            if ((funfKeeper != null) && (uploadButton != null)) {
                uploadButton.setEnabled(funfKeeper.getUploadStatus());
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (view != null) {
                // findViewById on the WebView searches only the WebView and its children; when no
                // progress bar is found there, this is only logged.
                View progress_bar = view.findViewById(R.id.progress1);
                if (progress_bar != null) {
                    progress_bar.setVisibility(View.VISIBLE);
                } else {
                    Log.e(TAG, "COULDN'T FIND PROGRESS BAR for "+view.getTitle());
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (view != null) {
                View progress_bar = view.findViewById(R.id.progress1);
                if (progress_bar != null) {
                    progress_bar.setVisibility(View.GONE);
                } else {
                    Log.e(TAG, "COULDN'T FIND PROGRESS BAR for "+view.getTitle());
                }
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The certificate is taken as DER bytes from SslCertificate's saved-state bundle;
            // missing bytes leave xCert null and the request is cancelled.
            Bundle sIssuedToBundle = SslCertificate.saveState(error.getCertificate());
            X509Certificate xCert = null;
            byte[] bytes = sIssuedToBundle.getByteArray("x509-certificate");
            if (bytes != null) {
                try {
                    CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                    xCert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(bytes));
                } catch (CertificateException e) {
                    Log.d(TAG, "onReceivedSslError: CertificateException 0: " + e.getMessage());
                    handler.cancel();
                    return;
                }
            }

            if (xCert == null) {
                Log.d(TAG, "onReceivedSslError: xCert is null");
                handler.cancel();
            } else {
                try {
                    TrustManagerFactory tmf = getTMF(m_context);
                    X509TrustManager xtm = null;
                    // Keeps the last X509TrustManager returned; with none, the request is
                    // cancelled.
                    for (TrustManager tm : tmf.getTrustManagers()) {
                        if (tm instanceof X509TrustManager) {
                            xtm = (X509TrustManager) tm;
                        }
                    }
                    if (xtm == null) {
                        Log.d(TAG, "onReceivedSslError: xtm is null");
                        handler.cancel();
                        return;
                    }
                    // Rebuilds the chain from the server's leaf certificate and the bundled
                    // intermediateCA.crt, ignoring any intermediate the server sent.
                    X509Certificate[] certs = new X509Certificate[2];
                    certs[0] = xCert;
                    certs[1] = getCert(m_context, "intermediateCA.crt");
                    // Throws CertificateException if the chain does not verify up to the bundled
                    // root; handler.proceed runs only when it returns normally.
                    xtm.checkServerTrusted(certs, "RSA");
                    Log.d(TAG, "onReceivedSslError: certificate is valid");
                    handler.proceed();
                } catch (CertificateException e) {
                    Log.d(TAG, "onReceivedSslError: CertificateException 1: " + e.getMessage());
                } catch (IOException e) {
                    Log.d(TAG, "onReceivedSslError: IOException: " + e.getMessage());
                } catch (KeyStoreException e) {
                    Log.d(TAG, "onReceivedSslError: KeyStoreException: " + e.getMessage());
                } catch (NoSuchAlgorithmException e) {
                    Log.d(TAG, "onReceivedSslError: NoSuchAlgorithmException: " + e.getMessage());
                }
                handler.cancel();
            }
        }


    }


    private class UserProfileRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            // The spinner is stopped at once; the WebView client's progress bar shows loading
            // instead.
            swipeLayout.setRefreshing (false);
            webView.reload();
        }
    }

    private class UserProfileScrollUpCallback implements CustomSwipeRefreshLayout.CanChildScrollUpCallback {
        @Override
        public boolean canSwipeRefreshChildScrollUp() {
            // True while the WebView is scrolled down, so a downward swipe scrolls its content
            // instead of refreshing.
            return webView.getScrollY() > 0;
        }
    }

    @Override
    protected String name() {
        return TAG;
    }

    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager)m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline.
        return netInfo != null && netInfo.isConnected();
    }

    @Override
    public void onPause() {
        // Undoes the registration made in onResume; the two calls must stay paired.
        m_context.unregisterReceiver(m_buttonStatusProcessing);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputed on resume because archives may change while the screen is paused.
        calcDataArchivesSizeMb();
        m_context.registerReceiver(m_buttonStatusProcessing, new IntentFilter("edu.mit.media.funf.pipeline.BasicPipeline.ChangingDataSize"));
    }

    /**
     * Reacts to the pipeline's data-size broadcasts. "upload" disables the button until status is
     * "end", and "archive" enables it. Any other type leaves the button alone, but every matching
     * broadcast recomputes the archive size.
     */
    BroadcastReceiver m_buttonStatusProcessing = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("edu.mit.media.funf.pipeline.BasicPipeline.ChangingDataSize")) {
                String type = intent.getStringExtra("type");
                Log.d(TAG, "Catch Action of Pipeline: " + action + ":" + type);

                switch (type) {
                    case "upload":
                        String status = intent.getStringExtra("status");
                        if (status.equals("end")) { uploadButton.setEnabled(true); }
                        else { uploadButton.setEnabled(false); }
                        break;
                    case "archive":
                        uploadButton.setEnabled(true);
                        break;
                }

                calcDataArchivesSizeMb();
            }
        }
    };
}
