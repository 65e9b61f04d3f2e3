// Stand-in for Funf's config updater (edu.mit.media.funf.config): what a pipeline's "update" runs to get
// its new config.
package edu.mit.media.funf.config;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

public interface ConfigUpdater {
    /** The pipeline's new config; throws when it cannot be had. */
    JSONObject getConfig(Context context) throws IOException, JSONException;
}
