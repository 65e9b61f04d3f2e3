package com.cyvitec.Sazan.funf_extension;

import android.content.Context;
import android.util.Log;

import com.cyvitec.Sazan.FunfKeeper;
import com.cyvitec.Sazan.UserProfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import edu.mit.media.funf.storage.RemoteFileArchive;

/**
 * The pipeline's upload: POSTs each archive file to the data server's archive address (over HTTPS,
 * trusting the app's root certificate), named by the device's uid and the file's name.
 */
public class HttpS3Archive implements RemoteFileArchive
{
        private static final String TAG = "HttpS3Archive";
        private Context m_context = null;

        public void setContext(Context context)
        {
                m_context = context;
        }

        @Override
        public boolean add(File file)
        {
                HttpsURLConnection client = null;
                try
                {
                        String url = UserProfile.getGcmPreferences(m_context).getString("URLEchelon", FunfKeeper.ECHELON_BASE_SSL_URL) +
                                        "/userdata/api/archive?uid=" + URLEncoder.encode(UserProfile.getRegistrationId(m_context), "UTF-8") +
                                        "&name=" + URLEncoder.encode(file.getName(), "UTF-8");
                        client = UserProfile.getHttpClient(m_context, url);
                        if( client == null ) return false;

                        client.setRequestMethod("POST");
                        client.setDoOutput(true);
                        client.setRequestProperty("Content-Type", "application/octet-stream");
                        client.setFixedLengthStreamingMode(file.length());

                        OutputStream os = client.getOutputStream();
                        InputStream in = new FileInputStream(file);
                        byte[] buffer = new byte[8192];
                        int n;
                        while( (n = in.read(buffer)) > 0 ) os.write(buffer, 0, n);
                        in.close();
                        os.close();

                        int code = client.getResponseCode();
                        Log.d(TAG, "Sent " + file.getName() + ", response code: " + code);
                        return code == HttpsURLConnection.HTTP_OK;
                }
                catch (IOException e)
                {
                        Log.d(TAG, "ERROR: sending " + file.getName() + ": " + e);
                        return false;
                }
                finally
                {
                        if( client != null ) client.disconnect();
                }
        }
}
