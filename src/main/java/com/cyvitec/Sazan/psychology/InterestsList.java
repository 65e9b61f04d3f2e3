/*
 * Loads a flat JSON asset, mapping each id to an object of named numeric values, on a background
 * thread and serves those values per id through a lazily created singleton. The constructor starts
 * an Initializer thread that fills m_nodes and m_nodeNumbers and then notifies the shared monitor.
 * get() blocks on that monitor until the thread has ended, while getNodes() returns the key set
 * without waiting. Log lines use the same tag as InterestsGraph.
 */
package com.cyvitec.Sazan.psychology;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterestsList {
	final static String TAG = "InterestsGraph";
	 static InterestsList mInstance = null;
	    private InterestsList(Context context)
	    {
	        mContext = context;
	        if(intializer == null)
	        {
	            intializer = new Initializer();
	            intializer.start();
	        }
	    }
	    /**
	     * Only the context from the first call is kept; later calls return the same instance
	     * whatever context they pass.
	     */
	    public static InterestsList instance(Context context)
	    {
	        if(mInstance == null)
	        {
	            mInstance = new InterestsList(context);
	        }
	        return mInstance;
	    }
	    Context mContext = null;
	    Initializer intializer = null;
	    Object monitor = new Object();
    	Map<String, NodeData> m_nodes = new HashMap<String, NodeData>();
	    Map<Integer, String> m_nodeNumbers = new HashMap<Integer, String>();
	    /**
	     * Holds one entry's raw JSON and its fields as doubles keyed by field name.
	     */
	    public class NodeData {
	        Map<String, Double> scales = new HashMap<String, Double>();
	        JSONObject data;
	        public Map<String, Double> getScales() {
	            return scales;
	        }
	        public JSONObject getData() {
	            return data;
	        }
	        NodeData(JSONObject dat) {
	            data = dat;
	            try {
	                JSONArray names = dat.names();
	                // Every field must be numeric: the first non-numeric value throws, and the
	                // fields after it in names() order are left out of scales.
	                for( int i = 0; i!= names.length(); ++i){
	                    String name = names.getString(i);
	                    scales.put(name, dat.getDouble(name));
	                }
	            } catch (JSONException e) {
	                e.printStackTrace();
	            }
	        }
	        @Override
	        public String toString() {
	            return data.toString();
	        }
	    }

	    public  Set<String> getNodes()
	    {
	        return m_nodes.keySet();
	    }
	    public NodeData get(String answer)
	    {
	        synchronized(monitor)
	        {
	            // Waits in one-second slices while the loader thread is alive, and is woken early
	            // by the notifyAll after loading.
	            while(intializer != null && intializer.isAlive())
	            {
	                try {
	                    monitor.wait(1000);
	                } catch (InterruptedException e) {
	                    e.printStackTrace();
	                }
	            }
	        }
	        // Returns null for an unknown id, and for every id if the asset could not be parsed.
	        NodeData v = m_nodes.get(answer);
	        if( v == null )
	            Log.d(TAG,"we dont have node - "+answer);
	        else
	            Log.d(TAG,answer+" looks: "+v.toString());
	        return v;
	    }

	
	    class Initializer extends Thread{
	        @Override
	        public void run() {
	            init(mContext);
	            synchronized(monitor)
	            {
	                Log.d(TAG, "Graph have been initialised");

	                monitor.notifyAll();
	            }

	        }
	        
	        private void init(Context mContext) {
	            try {
	                String data = readFile(mContext);
	                // An empty string makes the JSONObject constructor below throw, so nothing is
	                // loaded.
	                if ( data.isEmpty() )
	                    Log.e(TAG,"couldn't read anything...");
	                JSONObject jGraph = new JSONObject(data);
	                // Top-level keys are the node ids; m_nodeNumbers records each id's position in
	                // names() order.
	                JSONArray nodes = jGraph.names();
	                for (int i = 0; i !=   nodes.length(); ++i){
	                    final String nId = nodes.getString(i);
	                    JSONObject node =   jGraph.getJSONObject(nId);
	                    m_nodes.put(nId, new NodeData(node));
	                    m_nodeNumbers.put(i, nId);
	                }
	                Log.d(TAG, "our Graph: nodes- "+ m_nodes.size());

	            } catch (JSONException e) {
	                // A parse error keeps the entries added before it.
	                Log.e(TAG, "get exception during creating Graph: "+e.getMessage());
	                e.printStackTrace();
	            }
	        }
	        private String readFile(Context context) {
	            String res="";
	            BufferedReader reader=null;
	            try {
	                reader = new BufferedReader(
	                        new InputStreamReader(context.getAssets().open("echelon-classes_norm.json")));

	                // do reading, usually loop until end of file reading
	                String mLine;
	                // Lines are concatenated without separators; an IOException returns whatever
	                // was read, possibly the empty string.
	                while ((mLine = reader.readLine()) != null) {
	                    res+=mLine;
	                }
	            } catch (IOException e) {
	                Log.e(TAG, "get exception during reading Graph: "+e.getMessage());
	                e.printStackTrace();
	            } finally {
	                if (reader != null) {
	                    try {
	                        reader.close();
	                    } catch (IOException e) {
	                    }
	                }
	            }
	            return res;
	        }

	    }
	    

}
