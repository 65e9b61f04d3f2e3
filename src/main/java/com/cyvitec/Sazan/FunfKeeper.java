package com.cyvitec.Sazan;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;
import android.util.Log;

import com.cyvitec.Sazan.funf_extension.DelayedSheduler;
import com.cyvitec.Sazan.funf_extension.HttpPartOfConfigUpdater;
import com.cyvitec.Sazan.funf_extension.HttpS3Archive;

import edu.mit.media.funf.FunfManager;
import edu.mit.media.funf.Schedule;
import edu.mit.media.funf.pipeline.BasicPipeline;
import edu.mit.media.funf.pipeline.Pipeline;
import edu.mit.media.funf.storage.RemoteFileArchive;
import edu.mit.media.funf.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FunfKeeper extends Service
{
        /**
         * This stays empty until a registration id exists. Pipeline tasks do not run while it is
         * empty.
         */
        private String regid = new String();

        AsyncTask<Integer, Void, Void> m_uploader = null;
        BroadcastReceiver m_uploadStatusProcessing = new BroadcastReceiver()
        {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                        if( intent.getAction().equals("edu.mit.media.funf.pipeline.BasicPipeline.ChangingDataSize") == true )
                        {
                                String type = intent.getStringExtra("type");
                                SharedPreferences pref = getSharedPreferences( "Sazan", MODE_PRIVATE );
                                SharedPreferences.Editor ed = pref.edit();
                                switch( type )
                                {
                                case  "archive":
                                        ed.putBoolean("UploadStatus", true);
                                        ed.commit();
                                        break;
                                case  "upload":
                                        Log.d(TAG, "ACTION_UPLOAD");
                                        if( intent.getStringExtra("status").equals("end"))
                                        {
                                                ed.putBoolean("UploadStatus", true);
                                                ed.commit();

                                                final  int nCount = intent.getIntExtra("Count", 0);

                                                // Only one report task runs at a time. If the
                                                // previous one is still RUNNING, this report is
                                                // skipped.
                                                if( (m_uploader == null) || (m_uploader.getStatus().equals(AsyncTask.Status.RUNNING) == false) )
                                                {
                                                                m_uploader = new AsyncTask<Integer, Void, Void>()
                                                                {
                                                                        @Override
                                                                        protected Void doInBackground(Integer... nCount)
                                                                        {
                                                                                Log.d(TAG, "ACTION_UPLOAD get HttpClient");
                                                                                // The nCount varargs parameter shadows the outer
                                                                                // count; nCount[0] is the value passed to execute().
                                                                                HttpsURLConnection client = UserProfile.getHttpClient( context, UserProfile.getUploadUrl(FunfKeeper.this) );
                                                                                try
                                                                                {
                                                                                        client.setRequestMethod("POST");

                                                                                        client.setDoInput(true);
                                                                                        client.setDoOutput(true);

                                                                                        List<NameValuePair> params = new ArrayList<NameValuePair>();
                                                                                        params.add( new BasicNameValuePair("uid", regid ) );

                                                                                        int nVersion  = UserProfile.getAppVersion(FunfKeeper.this);
                                                                                        params.add( new BasicNameValuePair("data_collected", Integer.toString(nCount[0])) );
                                                                                        params.add( new BasicNameValuePair("sazan_ver", Integer.toString(nVersion)) );

                                                                                        OutputStream os = client.getOutputStream();
                                                                                        BufferedWriter writer = new BufferedWriter( new OutputStreamWriter( os, "UTF-8" ) );
                                                                                        writer.write( UserProfile.getQuery( params ) );
                                                                                        writer.flush();
                                                                                        writer.close();
                                                                                        os.close();

                                                                                        // Opening the input stream sends the already written
                                                                                        // POST body and waits for the response. The body
                                                                                        // itself is not read, only the status code.
                                                                                        InputStream in = new BufferedInputStream( client.getInputStream() );

                                                                                        int code = client.getResponseCode();
                                                                                        Log.d(TAG, "Response code: " + code );

                                                                                        in.close();

                                                                                        client.disconnect();
                                                                                }
                                                                                catch( ProtocolException e)
                                                        {
                                                                e.printStackTrace();
                                                        Log.d(TAG, "ERROR: ACTION_UPLOAD");
                                                        return null;
                                                }
                                                catch (IOException e)
                                                {
                                                        e.printStackTrace();
                                                        Log.d(TAG, "ERROR: ACTION_UPLOAD");
                                                        return null;
                                                }

                                                Log.d(TAG, "SUCCESS: ACTION_UPLOAD");
                                                return null;
                                            }
                                        }.execute(nCount);
                                    }
                                }
                                else
                                {
                                    // Any upload broadcast whose status is not "end" marks the
                                    // status false and records LastUploadTime. onStartCommand uses
                                    // that time for the seven-day reminder.
                                    ed.putBoolean("UploadStatus", false );
                                   ed.putLong("LastUploadTime", Calendar.getInstance().getTimeInMillis());
                                   ed.commit();
                                }
                                break;
                    }
                }
                }
        };

        private static final String TAG = "FunfKeeper";
        public static final String ECHELON_PROTOCOL = "http";
    public static final String ECHELON_ADDRESS = "203.0.113.10";
    public static final String ECHELON_PORT = "8080";
    public static final String ECHELON_BASE_URL = ECHELON_PROTOCOL + "://" + ECHELON_ADDRESS + ":" + ECHELON_PORT;

        public static final String ECHELON_SSL_PROTOCOL = "https";
        public static final String ECHELON_SSL_PORT = "8081";
        public static final String ECHELON_BASE_SSL_URL = ECHELON_SSL_PROTOCOL + "://" + ECHELON_ADDRESS + ":" + ECHELON_SSL_PORT;


        /**
         * A fixed id makes each new reminder replace the previous one instead of stacking.
         */
        private static final int NOTIFICATION_ID = 2;

    // TODO: create class for each thread -- Model\Loader\Keeper
        /*Model*/
        private String lastExceptionLine = null;
        private FunfManager funfMgr = null;
        private boolean isUpdating = false;
        /**
         * This is static, so it is shared by all instances. It guards ready, regid, isUpdating,
         * isSending and the two upload-mode flags.
         */
        private static final Object monitor = new Object();
        private boolean mLoc;

        /*Loader*/
        Boolean ready = false;

        public class LocalBinder extends Binder
        {
                public FunfKeeper getManager()
                {
                        return FunfKeeper.this;
                }
        }

        @Override
        public IBinder onBind(Intent intent)
        {
                return new LocalBinder();
        }

        @Override
        public void onCreate()
        {
                super.onCreate();
                TimerTask timerTask = new EnsureAndLogTask();
                Timer timer = new Timer();
                // The first check runs immediately, then every 240000 ms (4 minutes), on the
                // Timer's own thread.
                timer.scheduleAtFixedRate( timerTask, new Date(), 240000); //TODO: make a constant
                Log.d(TAG, "Creating FunfKeeper Service and binding FunfManager");


                // The id is loaded under the monitor and waiters are notified, since PipelineTask
                // threads block while regid is empty.
                synchronized( monitor )
                {
                        regid = UserProfile.getRegistrationId(this);
                        monitor.notifyAll();
                }


                SharedPreferences pref = getSharedPreferences( "Sazan", MODE_PRIVATE );

                mLoc = pref.getBoolean("Location", true);

                bindService( new Intent(this, FunfManager.class), funfMgrConn, BIND_AUTO_CREATE );

                registerReceiver(m_uploadStatusProcessing, new IntentFilter("edu.mit.media.funf.pipeline.BasicPipeline.ChangingDataSize"));
        }

        @Override
        public void onDestroy()
        {
                // Unbind from the service     
                if ( funfMgrConn != null )
                {
                        Log.d(TAG, "Destroy FunfKeeper Service");
                        unbindService( funfMgrConn );
                        Log.d(TAG, "                and unbind FunfManager");
                }

                unregisterReceiver(m_uploadStatusProcessing);
                // The Wi-Fi receiver is registered only in VIA_WIFI mode, so it is unregistered
                // only when the flag says it is.
                if( isRegistered == true ) unregisterReceiver( m_wifiSanding );

                super.onDestroy();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId)
        {
        	if(UserProfile.EulaIsAgreed(this) == true && intent != null)
            {
                    String action = intent.getAction();
                    // Intents without an action do nothing but still ask for redelivery.
                    if( action == null ) return Service.START_REDELIVER_INTENT;

                    Log.d(TAG, "onStart FunfKeeper Service with Intent: " + intent.getAction());

                    SharedPreferences pref = getSharedPreferences("Sazan", MODE_PRIVATE);
                    long nLastUploadTime = pref.getLong("LastUploadTime", 0);
                    long nLastReminderTime = pref.getLong("LastUploadReminderTime", 0);
                    long nCurrentTime = Calendar.getInstance().getTimeInMillis();

                    // Remind about uploading when nothing was uploaded for 7 days, at most once per 11 hours
                    if(Math.abs(nCurrentTime - nLastUploadTime) > DateUtils.WEEK_IN_MILLIS &&
                            Math.abs(nCurrentTime - nLastReminderTime) > 11*60*60*1000)
                    {
                            // The reminder time is saved before notifying, so further start
                            // commands within 11 hours do not notify again.
                            pref.edit().putLong("LastUploadReminderTime", nCurrentTime).commit();

                            String msg = this.getResources().getString(R.string.txt_uploadreminder);
                            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                            PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                                            new Intent(this, MainActivity.class), 0);

                            NotificationCompat.Builder mBuilder =
                                            new NotificationCompat.Builder(this)
                                            .setSmallIcon(R.drawable.ic_stat_gcm)
                                            .setContentTitle("Sazan Notification")
                                            .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                                            .setContentText(msg)
                                            .setAutoCancel(true)
                                            .setTicker("Sazan");

                            mBuilder.setContentIntent(contentIntent);
                            notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
                    }

                    if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE") == true )
                    {
                            ConnectivityManager conMan = (ConnectivityManager) getSystemService( Context.CONNECTIVITY_SERVICE );
                            if(conMan != null && conMan.getActiveNetworkInfo() != null)
                            {
                                    NetworkInfo info = conMan.getActiveNetworkInfo();
                                    if( info != null && info.isConnected() == true )
                                    {
                                            Log.d(TAG, "get access for the Internet; Checking update configuration");
                                            update();
                                    }
                            }
                    }
            }

            return Service.START_REDELIVER_INTENT;
    }

    private boolean isServiceRunning(Class<?> serviceClass)
    {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE lists all running services. The match is by class name only.
        List<ActivityManager.RunningServiceInfo> listOfRunningService = manager.getRunningServices( Integer.MAX_VALUE );
            
        if(listOfRunningService != null)
        {
                for (ActivityManager.RunningServiceInfo service : listOfRunningService)
                {
                        if (serviceClass.getName().equals(service.service.getClassName()))
                        {
                                return true;
                        }
                }
            }

        return false;
    }

    public boolean isFunfRunning()
    {
        return isServiceRunning( FunfManager.class );
    }

    public void LaunchFunf()
    {
        Intent intent = new Intent(this, FunfManager.class);
        startService(intent);
    }

    public void ensureThatFunfIsRunning()
    {
        if (!isFunfRunning())
        {
        	LaunchFunf();
        }
    }

    private BufferedReader executeAndListen( String... command ) throws IOException
    {
            // Only the process's standard output is returned; the caller closes the reader.
            Process process = Runtime.getRuntime().exec(command); 
            return new BufferedReader( new InputStreamReader( process.getInputStream() ) );
    }
    
    public void enableLocation( boolean value )
    {
    	// The value is kept even without a manager, so onServiceConnected can apply it after
    	// binding.
    	mLoc = value;
		if(funfMgr != null)
    	{
        	BasicPipeline pipeline = ((BasicPipeline)funfMgr.getRegisteredPipeline("default"));
    		if(pipeline != null)
        	{
        		// The upload archive is saved before the location change. The pipeline is then
        		// looked up again, not reused, and the archive is set on it, so the configured
        		// upload carries over to whatever pipeline is registered afterwards.
        		RemoteFileArchive upl      = pipeline.getUpload();

        		funfMgr.enableLocation( value );

        		if(upl != null)
        		{
        			pipeline = ((BasicPipeline)funfMgr.getRegisteredPipeline("default"));
            		if(pipeline != null) pipeline.setUpload(upl);
        		}
        	}
    	}
    }

    public void writeLogcatToFile(boolean initialliWriteFullLog)
    {
        String fullWord = initialliWriteFullLog == true ? "full_" : "";
        // The file name includes the current millis, so each run writes a new file. Full dumps get
        // the "full_" prefix.
        String filePath = FileUtil.getSdCardPath(this) + "logcat_" + fullWord + System.currentTimeMillis() + ".txt";
        try
        {
                Log.d(TAG, "Writing logs to " + filePath);
                StringBuilder log = new StringBuilder();

                File logFile = new File(filePath);
                FileWriter fileWriter = new FileWriter(logFile);
                
                boolean somethingWritten = false;
                BufferedReader bufferedReader;
                if(initialliWriteFullLog)
                        bufferedReader = executeAndListen("logcat", "-d", "-v", "time");
                else 
                        bufferedReader = executeAndListen("logcat", "-d", "-v", "time", "*:E");
                boolean needToWriteFullLog = false;
                String curLastExceptionLine = null;
                
                String line = "";
                while ((line = bufferedReader.readLine()) != null)
                {
                        // Filtered mode keeps only error-level lines that mention the package.
                        // Full mode keeps every line.
                        if(!initialliWriteFullLog && !line.contains("com.cyvitec.Sazan")) continue;
                        fileWriter.append(line + "\n");
                        // Header lines alone do not count as content, so a log holding only them
                        // is deleted below.
                        if(!line.contains("beginning of /dev/log/main"))
                        {
                                somethingWritten = true;
                                if(!initialliWriteFullLog)
                                {
                                        String lineLowered = line.toLowerCase();
                                        // An exception-like line keeps the logcat buffer (no
                                        // "logcat -c") so that the full dump below still contains
                                        // its context.
                                        if(lineLowered.contains("exception") || lineLowered.contains("fatal") || lineLowered.contains("terminated"))
                                        {
                                                curLastExceptionLine = line;
                                                needToWriteFullLog = true;
                                        }
                                }
                        }
                }
                bufferedReader.close();
                
                if(!needToWriteFullLog)
                        Runtime.getRuntime().exec("logcat -c");
                
                fileWriter.close();
                
                if(!somethingWritten)
                {
                        logFile.delete();
                        Log.d(TAG, "Log is empty");
                }
                else Log.d(TAG, "Done");
                
                // The full dump runs once per distinct last exception line, so the same error does
                // not produce repeated full files. The recursion goes only one level deep, because
                // full mode never sets needToWriteFullLog.
                if(needToWriteFullLog && !curLastExceptionLine.equals(lastExceptionLine))
                {
                        lastExceptionLine = curLastExceptionLine;
                        writeLogcatToFile(true);
                }
        } 
        catch (IOException e)
        {
                Log.e(TAG, "Can't write logs: " + e);
                e.printStackTrace();
        }
    }

	public void update()
	{
		Log.d(TAG, "get event for UPDATE");
		synchronized( monitor )
		{
            ConnectivityManager conMan = (ConnectivityManager) getSystemService( Context.CONNECTIVITY_SERVICE );

			// isUpdating keeps a single Updater thread at a time. PipelineTask.run clears it when
			// that thread ends.
			if( isUpdating == false && conMan.getActiveNetworkInfo().isConnectedOrConnecting() == true )
            {
                Log.d(TAG, "IsOnline So try to Update");
				Updater updater = new Updater(this);
				updater.start();
                isUpdating = true;
				Log.d(TAG, "starting UPDATE");
			}
			else
			{
				Log.d(TAG, "tried to start UPDATE when it was already started.");
			}

			monitor.notifyAll();
		}
	}
	
	String tail()
	{
		// This builds a JSON "update" fragment that points at the plain-HTTP base URL with the
		// registration id appended.
		return 	"\"update\": {\n" +
                "                \"@type\": \"edu.mit.media.funf.config.HttpConfigUpdater\",\n" +
                "                \"url\": \"" + ECHELON_BASE_URL + "/configs/api/config/" + regid + "\"\n" +
                "         } ";
	}

	// Defines callbacks for service binding, passed to bindService()
	private ServiceConnection funfMgrConn = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{

			Log.d(TAG, "onServiceConnected ... ");
			// We've bound to FunfManager, cast the IBinder and get
			// the FunfManager instance
			FunfManager.LocalBinder binder = (FunfManager.LocalBinder) service;
			funfMgr = binder.getManager();

			synchronized (monitor)
            {
                    // Setting ready releases PipelineTask threads waiting for the binding. This
                    // must happen before setUploadMode below, whose worker waits on it.
                    ready = true;
                    monitor.notifyAll();
            }

            DataTransferMode mode;
            try
            {
                    // The stored int is used as an index into values(), so each enum value must
                    // equal its ordinal. A preference stored with another type throws
                    // ClassCastException and falls back to EACH_2_HOURS.
                    mode = DataTransferMode.values()[getSharedPreferences( "Sazan", MODE_PRIVATE ).getInt("Upload", DataTransferMode.EACH_2_HOURS.value)];
            }
            catch(ClassCastException e)
            {
                    mode = DataTransferMode.values()[DataTransferMode.EACH_2_HOURS.value];
            }

            // mLoc may have been set before the binding existed, so it is applied once the manager
            // is available.
            enableLocation(mLoc);
            setUploadMode(mode);
        }

		@Override
		public void onServiceDisconnected(ComponentName className)
		{

			Log.d(TAG, "onServiceDisconnected ... ");
			// ready is cleared so that new pipeline tasks block until the rebind below reconnects.
			funfMgr = null;
			ready = false;
			bindService (new Intent(getApplicationContext(), FunfManager.class), funfMgrConn, BIND_AUTO_CREATE );
        }
	};
    public boolean getUploadStatus()
    {
            // This defaults to true when no upload status has been recorded yet.
            return getSharedPreferences( "Sazan", MODE_PRIVATE ).getBoolean("UploadStatus", true);
    }

		// TODO: should be replace with enum in to UserProfile
    public enum DataTransferMode
    {
            /**
             * The value field must match the ordinal, because the "Upload" preference is read back
             * with values()[stored int].
             */
            EACH_2_HOURS(0), AT_NIGHT(1), VIA_WIFI(2), MANUALLY(3);

            public final int value;

            DataTransferMode(int value)
            {
                    this.value = value;
            }
    };

    // TODO: create class for each thread -- Model\Loader\Keeper
        /*Loader*/
	final String PIPELINE_NAME = "default";

    boolean isRegistered = false;
    boolean isSetUploadModeProcessing = false;
    boolean isSetUploadModeWaitinging = false;
    DataTransferMode m_requestedUploadMode = null;

    BroadcastReceiver m_wifiSanding = new BroadcastReceiver()
    {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                    if( intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE") == true )
                    {
                            ConnectivityManager conMan = (ConnectivityManager) getSystemService( Context.CONNECTIVITY_SERVICE );
                            if( conMan != null )
                            {
                                    NetworkInfo info = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                                    if( info != null && info.isConnected() == true )
                                    {
                                            Log.d(TAG, "get connect via WIFI so send data now and will be sending every 2 hour while this connect will be available");
                                            sendData();
                                            // _setUploadMode is called here rather than
                                            // setUploadMode because the public method would
                                            // unregister this very receiver. A Wi-Fi connection
                                            // switches uploads to the two-hour schedule after an
                                            // immediate send. Any other connectivity change falls
                                            // back to MANUALLY, which has no schedule.
                                            _setUploadMode( DataTransferMode.EACH_2_HOURS);
                                            return;
                                    }
                            }
                            _setUploadMode( DataTransferMode.MANUALLY);
                    }
            }
    };

        public void setUploadMode(DataTransferMode uploadMode)
        {
                // The Wi-Fi receiver is registered only in VIA_WIFI mode. isRegistered keeps
                // registration and unregistration paired, because unregistering a receiver that is
                // not registered throws.
                if( uploadMode == DataTransferMode.VIA_WIFI)
                {
                        if( isRegistered == false )
                        {
                                registerReceiver(m_wifiSanding, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
                                isRegistered = true;
                }
                }
                else
                if( isRegistered == true )
                {
                        unregisterReceiver( m_wifiSanding );
                        isRegistered = false;
                }

                _setUploadMode(uploadMode);
        }
        private void _setUploadMode(DataTransferMode uploadMode)
        {
                try
                {
                        synchronized( monitor )
                        {
                                m_requestedUploadMode = uploadMode;
                                if( isSetUploadModeWaitinging == false)
                {
                                // Only the first caller after a worker has been started waits
                                // here. Later callers just overwrite m_requestedUploadMode and
                                // return, so several quick requests collapse into one run that
                                // applies the latest mode. The caller's thread blocks in
                                // monitor.wait() until the previous SetUploadMode run clears
                                // isSetUploadModeProcessing.
                                isSetUploadModeWaitinging = true;
                                        while( isSetUploadModeProcessing == true ) monitor.wait();

                                isSetUploadModeProcessing = true;

                                SetUploadMode updater = new SetUploadMode(uploadMode);
                                        updater.start();
                }
                }
                }
                catch (InterruptedException e)
                {
                        e.printStackTrace();
                }
        }

    class Updater extends PipelineTask
    {
            Context mContext = null;

            Updater(Context context)
            {
                    mContext = context;
            }

            @Override
            protected void action()
            {
                    update();
            }

            private void update()
            {
                Log.d(TAG, "UPDATING Start... " );
                ConnectivityManager conMan = (ConnectivityManager) mContext.getSystemService( Context.CONNECTIVITY_SERVICE );
                    if( conMan != null && conMan.getActiveNetworkInfo() != null && conMan.getActiveNetworkInfo().isConnectedOrConnecting() == true )
                    {
                        // So if there is no configured update yet - setUpdate

                            if( ((BasicPipeline)pipeline).getUpdate() == null )
                        {
                                int nVersion  = UserProfile.getAppVersion(FunfKeeper.this);
                                int	nCount = UserProfile.getFilesCount(FunfKeeper.this);
                                
                                // The "URLEchelon" preference overrides the default SSL base URL.
                                // The query carries the registration id, app version and pending
                                // file count.
                                String URL = getSharedPreferences("Sazan", MODE_PRIVATE).getString("URLEchelon", ECHELON_BASE_SSL_URL) + "/configs/api/config?uid=" + regid +
                                                                         "&sazan_ver="        + Integer.toString(nVersion) +
                                                                         "&files_to_send="    + Integer.toString(nCount);

                                String config = FunfKeeper.this.getResources().getString(R.string.default_pipeline);
                                HttpPartOfConfigUpdater updater = new HttpPartOfConfigUpdater(URL, funfMgr.getPipelineConfigFromJSONString( config ), new String[] {"data"});
                                Log.d(TAG, "set URL: " + URL );
                                Log.d(TAG, "pipeline set http updater");
                                ((BasicPipeline)pipeline).setUpdate(updater);
                        }

                        if( pipeline != null )
                        {
                                Log.d(TAG, "Set Update for FUNF.");
                               pipeline.onRun("update", null);
                        }
                    }
            }
    }

        public void sendData()
    {
            synchronized( monitor )
            {
                    // isSending allows one SendData thread at a time. It is cleared after
                    // onRun("upload") returns, or by PipelineTask when the pipeline is missing.
                    if( isSending == false )
                    {
                            isSending = true;

                            SendData sender = new SendData();
                    sender.start();
                    }
            }
    }

        boolean isSending = false;
        class SendData extends PipelineTask
        {
                public void sendData()
                {
                        Log.d(TAG, "Sending Data...");

                        BasicPipeline pp = (BasicPipeline)funfMgr.getRegisteredPipeline(PIPELINE_NAME);
                        pp.onRun("upload", null);
                        isSending = false;
                }

                @Override
                protected void action()
                {
                        sendData();
                }
        };
        class SetUploadMode extends PipelineTask
        {
                DataTransferMode m_uploadMode = DataTransferMode.EACH_2_HOURS;

                SetUploadMode(DataTransferMode uploadMode)
                {
                        m_uploadMode = uploadMode;
                }

                private void setUploadMode()
                {
                        synchronized (monitor)
                        {
                                Log.d(TAG, "SetUploadMode wait for binding ... ");
                                // Clearing this flag before doing the work lets the next
                                // _setUploadMode call queue another worker, which then waits for
                                // isSetUploadModeProcessing to drop.
                                isSetUploadModeWaitinging = false;
                                // The constructor argument is replaced by the most recent request,
                                // because requests that arrive while this worker waits only update
                                // m_requestedUploadMode.
                                m_uploadMode = m_requestedUploadMode;

                                BasicPipeline pipeline = (BasicPipeline)funfMgr.getRegisteredPipeline(PIPELINE_NAME);
                                // Re-install upload
                                if( pipeline != null && pipeline.getUpload() != null )
                                {
                                        // The old upload action and archive are removed first so
                                        // that registering a schedule below replaces the previous
                                        // one instead of adding a second.
                                        funfMgr.unregisterPipelineAction(pipeline, "upload");
                                        pipeline.setUpload( null );
                                        Log.d(TAG, "Upload disabled");
                                }

                                // Set new uploader
                                HttpS3Archive uploader = new HttpS3Archive();
                                uploader.setContext( FunfKeeper.this.getApplicationContext() );
                                pipeline.setUpload(uploader);
                                Log.d(TAG, "Upload each 2 hours enabled");

                                // VIA_WIFI and MANUALLY register no schedule. The archive is still
                                // installed, so uploads happen only when sendData triggers
                                // onRun("upload").
                                switch( m_uploadMode )
                                {
                                        case AT_NIGHT:
                                        {
                                                // These values are seconds: 86400 for a day and 600
                                                // for ten minutes.
                                                final BigDecimal INTERVAL_ONE_DAY      = BigDecimal.valueOf(24L * 3600L);
                                                final BigDecimal INTERVAL_TEN_MINUTES  = BigDecimal.valueOf(10L * 60L);

                                                // This moves the clock to hour 0 of the next day but
                                                // keeps minutes and seconds. At 14:35:20, h becomes
                                                // 10 and the result is 00:35:20 next day. At 00:10,
                                                // h is 24, so the result is 00:10 a full day later.
                                                Calendar cl = Calendar.getInstance();
                                                long currentTime = cl.getTimeInMillis();
                                                int h = cl.get(Calendar.HOUR_OF_DAY);
                                                h = 24 - h;
                                                cl.add(Calendar.HOUR_OF_DAY, h);
                                                Log.d("FunfKeeper", "Now: " + currentTime + " alarm set to:" + cl.getTimeInMillis() + " so works via " + ((cl.getTimeInMillis() - currentTime)/1000) + "s");
                                                // The schedule works in seconds, so the epoch millis
                                                // are divided by 1000, the same unit as the
                                                // intervals above.
                                                BigDecimal delayedTime = BigDecimal.valueOf(cl.getTimeInMillis() / 1000L);

                                                Schedule schedule = new DelayedSheduler(INTERVAL_ONE_DAY, INTERVAL_TEN_MINUTES, true, true, delayedTime);
                                                funfMgr.registerPipelineAction(pipeline, "upload", schedule);

                                                Log.d(TAG, "Upload at night");
                                                break;
                                        }

                                        case EACH_2_HOURS:
                                        {
                        // These values are seconds: 7200 for two hours and 60 for one minute.
                        final BigDecimal INTERVAL_2_HOURS = BigDecimal.valueOf(3600 * 2);
                        final BigDecimal INTERVAL_1_MINUTE = BigDecimal.valueOf(60);
                        Schedule schedule = new Schedule.BasicSchedule(INTERVAL_2_HOURS, INTERVAL_1_MINUTE, true, true);
                        funfMgr.registerPipelineAction(pipeline, "upload", schedule);

                                                Log.d(TAG, "Upload each 2 hours enabled");
                                                break;
                                        }
                    	}

                                    // PipelineTask.run calls notifyAll after action() returns,
                                    // which wakes any _setUploadMode caller waiting for this flag.
                                    isSetUploadModeProcessing = false;
                    }
                }

                @Override
                protected void action()
            {
                setUploadMode();
            }
        };

    abstract class PipelineTask extends Thread
    {
            protected Pipeline pipeline = null;

            @Override
            public void run()
            {
                    try
                    {
                            // Every task waits first for the FunfManager binding and then for a
                            // non-empty registration id. The id is re-read from UserProfile on
                            // each wake. Wakes come from notifyAll in onCreate, update,
                            // onServiceConnected and the end of other tasks.
                            synchronized (monitor)
                    {
                                    Log.d(TAG, "PipelineTask wait binding ... ");
                                    while (ready == false) monitor.wait();
                            }
                            synchronized (monitor)
                            {
                                    Log.d(TAG, "wait registaration id ... current id: " + regid);
                                    while( (regid = UserProfile.getRegistrationId(FunfKeeper.this)).isEmpty() == true ) monitor.wait();
                    }

                            pipeline = funfMgr.getRegisteredPipeline(PIPELINE_NAME);
                            // If the pipeline is missing, the busy flag owned by this task type is
                            // reset so that later sendData or setUploadMode calls are not locked
                            // out.
                            if( pipeline == null )
                        {
                                    Log.e(TAG, "pipeline " + PIPELINE_NAME + " was not created.");
                                    synchronized (monitor)
                                    {
                                            if( this instanceof SendData ) isSending = false;
                                            if( this instanceof SetUploadMode ) isSetUploadModeWaitinging = isSetUploadModeProcessing = false;
                                    }
                        }
                            else action();
                            synchronized (monitor) {monitor.notifyAll();}
                    }
                    catch (InterruptedException e)
                    {
                            e.printStackTrace();
                    }

                    // This runs even after an interruption, so a failed Updater still allows the
                    // next update() to start one.
                    synchronized (monitor) { if( this instanceof Updater ) isUpdating = false; }
                    Log.d(TAG, "updating thread is finish ... ");
            }

            protected abstract void action() ;
    }
	
	
	/*Keeper*/
	
	class EnsureAndLogTask extends TimerTask
	{
		@Override
		public void run()
		{
			ensureThatFunfIsRunning();
    	}
	}
}
