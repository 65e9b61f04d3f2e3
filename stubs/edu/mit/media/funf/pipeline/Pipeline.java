// Stand-in for Funf's Pipeline (edu.mit.media.funf.pipeline): a set of data-collection actions run by name.
package edu.mit.media.funf.pipeline;

import org.json.JSONObject;

public interface Pipeline {
    void onRun(String action, JSONObject config);
}
