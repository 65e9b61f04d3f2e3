/*
 * Loads a node-and-link graph from a bundled JSON asset on a background thread and serves per-node
 * personality scores from it through a lazily created singleton. The constructor starts an
 * Initializer thread. That thread reads the asset, fills m_nodes (id to NodeData) and
 * m_nodeNumbers (array position to id), wires up the links, and then tallies per-scale totals in
 * counting(). Callers of get() block on the shared monitor until that thread has ended, so lookups
 * see the finished maps. getNodes() returns the key set directly without waiting.
 */
package com.cyvitec.Sazan.psychology;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterestsGraph {
	final static String TAG = "InterestsGraph";
	 static InterestsGraph mInstance = null;
	    private InterestsGraph(Context context)
	    {
	        mContext = context;
	        if(intializer == null)
	        {
	            intializer = new Initializer();
	            intializer.start();
	        }
	    }
	    /**
	     * Lazily creates the single instance; only the context passed on the first call is kept,
	     * and later contexts are ignored.
	     */
	    public static InterestsGraph instance(Context context)
	    {
	        if(mInstance == null)
	        {
	            mInstance = new InterestsGraph(context);
	        }
	        return mInstance;
	    }
	    Context mContext = null;
	    Initializer intializer = null;
	    Object monitor = new Object();
    	Map<String, NodeData> m_nodes = new HashMap<String, NodeData>();
	    Map<Integer, String> m_nodeNumbers = new HashMap<Integer, String>();
	    /**
	     * One graph node: the raw JSON object, the ids of the nodes it links to, and three integer
	     * scores that default to 0.
	     */
	    public class NodeData {
	        public List<String> links = new ArrayList<String>();
	        public JSONObject data;
	        public int extraversion = 0;
	        public int neuroticism = 0;
	        public int psychoticism = 0;
	        NodeData(JSONObject dat) {
	            data = dat;
	            // Scores are read in order, so a missing or non-integer key stops the rest:
	            // without "neuroticism", extraversion is set but the other two stay 0.
	            try {
	                extraversion = dat.getInt("extraversion");
	                neuroticism = dat.getInt("neuroticism");
	                psychoticism = dat.getInt("psychoticism");
	            } catch (JSONException e) {
	                e.printStackTrace();
	            }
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
	            // Waits in one-second slices while the loader thread is alive; the notifyAll at
	            // the end of loading wakes it early, and the loop re-checks isAlive before
	            // leaving.
	            while(intializer != null && intializer.isAlive())
	            {
	                try {
	                    monitor.wait(1000);
	                } catch (InterruptedException e) {
	                    e.printStackTrace();
	                }
	            }
	        }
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
	                // An empty string still reaches the JSONObject constructor, which throws, so
	                // nothing is loaded and the catch below logs it.
	                if ( data.isEmpty() )
	                    Log.e(TAG,"couldn't read anything...");
	                JSONObject jGraph = new JSONObject(data);
	                JSONArray nodes = jGraph.getJSONArray("nodes");
	                // Each node's position i in the "nodes" array is recorded so that links, which
	                // refer to nodes by index, can be resolved to ids.
	                for (int i = 0; i !=   nodes.length(); ++i){
	                    JSONObject node =  nodes.getJSONObject(i);
	                    m_nodes.put(node.getString("id"), new NodeData(node));
	                    m_nodeNumbers.put(i, node.getString("id"));
	                }
	                JSONArray edges = jGraph.getJSONArray("links");
	                Log.d(TAG, "JSON Graph: nodes- "+ nodes.length()+" edges - "+edges.length());
	                for (int i = 0; i !=   edges.length(); ++i){
	                    JSONObject edge =  edges.getJSONObject(i);

	                    // Each link adds the target's id to the source node's list, so links are
	                    // directed: {"source":0,"target":2} appends the id of node 2 to node 0's
	                    // links only.
	                    final InterestsGraph.NodeData source = m_nodes.get(m_nodeNumbers.get(edge.getInt("source")));
	                    source.links.add(m_nodeNumbers.get(
	                            edge.getInt("target")));
	                }

	                Log.d(TAG, "our Graph: nodes- "+ m_nodes.size());

	            } catch (JSONException e) {
	                // A parse error leaves in place whatever nodes and links were added before it.
	                Log.e(TAG, "get exception during creating Graph: "+e.getMessage());
	                e.printStackTrace();
	            }

				// Runs even after a parse error, so the totals reflect only the nodes that were
				// loaded.
				counting();
	        }
	        private String readFile(Context context) {
	            String res="";
	            BufferedReader reader=null;
	            try {
	                reader = new BufferedReader(
	                        new InputStreamReader(context.getAssets().open("YandexCategory_psicholojy_translated.json")));

	                // do reading, usually loop until end of file reading
	                String mLine;
	                // Lines are joined without separators, which is enough for JSON parsing; on an
	                // IOException the text read so far, possibly empty, is returned.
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
	    int m_scaleSizeExtraversion = 0;
	    int m_scaleSizeNeuroticism = 0;
	    int m_scaleSizePsychoticism = 0;



		int m_countExtraversion = 0;
	    int m_countNeuroticism = 0;
	    int m_countPsychoticism = 0;
	    /**
	     * Per scale, the scaleSize fields count nodes whose score is exactly 1 and the count
	     * fields count nodes with any non-zero score; for three nodes with extraversion 1, -1 and
	     * 0 that gives m_scaleSizeExtraversion 1 and m_countExtraversion 2.
	     */
	    private void counting() {
	        for( NodeData n : m_nodes.values())
	        {
	            if( n.extraversion == 1 )
	                m_scaleSizeExtraversion += n.extraversion;
	            if( n.neuroticism == 1 )
	                m_scaleSizeNeuroticism += n.neuroticism;
	            if( n.psychoticism == 1 )
	                m_scaleSizePsychoticism += n.psychoticism;

	            if( n.extraversion != 0 )
	                m_countExtraversion++;
	            if( n.neuroticism != 0 )
	                m_countNeuroticism++;
	            if( n.psychoticism != 0 )
	                m_countPsychoticism++;

	        }
	    }


}
