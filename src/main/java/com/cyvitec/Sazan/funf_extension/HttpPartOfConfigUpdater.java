package com.cyvitec.Sazan.funf_extension;

import android.content.Context;

import com.cyvitec.Sazan.UserProfile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.net.ssl.HttpsURLConnection;

import edu.mit.media.funf.config.ConfigUpdater;

/**
 * A pipeline's update: fetches a config from the url (over HTTPS, trusting the app's root certificate)
 * and gives the base config with the named parts taken over from the fetched one.
 */
public class HttpPartOfConfigUpdater implements ConfigUpdater
{
        private final String m_url;
        private final JSONObject m_config;
        private final String[] m_parts;

        public HttpPartOfConfigUpdater(String url, JSONObject config, String[] parts)
        {
                m_url = url;
                m_config = config;
                m_parts = parts;
        }

        @Override
        public JSONObject getConfig(Context context) throws IOException, JSONException
        {
                HttpsURLConnection client = UserProfile.getHttpClient(context, m_url);
                if( client == null ) throw new IOException("no connection to " + m_url);

                StringBuilder fetched = new StringBuilder();
                try
                {
                        if( client.getResponseCode() != HttpsURLConnection.HTTP_OK )
                                throw new IOException("config request answered " + client.getResponseCode());
                        BufferedReader reader = new BufferedReader( new InputStreamReader( client.getInputStream(), "UTF-8" ) );
                        String line;
                        while( (line = reader.readLine()) != null ) fetched.append(line).append('\n');
                        reader.close();
                }
                finally
                {
                        client.disconnect();
                }

                JSONObject remote = new JSONObject(fetched.toString());
                JSONObject config = new JSONObject(m_config.toString());
                for( String part : m_parts )
                {
                        if( remote.has(part) ) config.put(part, remote.get(part));
                }
                return config;
        }
}
