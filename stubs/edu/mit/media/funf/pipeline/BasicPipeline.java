// Stand-in for Funf's BasicPipeline (edu.mit.media.funf.pipeline): keeps the pipeline's config, upload
// archive and config updater and runs "upload" and "update" (which stores the new config in FunfManager's
// PIPELINE_CONFIGS preferences). Archive files are in <path><name>/archive/ for each path
// of FileUtil.getPaths. The sensing that fills them is a device and is not rebuilt.
package edu.mit.media.funf.pipeline;

import android.content.Intent;
import android.util.Log;

import org.json.JSONObject;

import java.io.File;

import edu.mit.media.funf.FunfManager;
import edu.mit.media.funf.config.ConfigUpdater;
import edu.mit.media.funf.storage.RemoteFileArchive;
import edu.mit.media.funf.util.FileUtil;
import edu.mit.media.funf.util.StringUtil;

public class BasicPipeline implements Pipeline {
    public static final String ACTION_CHANGING_DATA_SIZE = "edu.mit.media.funf.pipeline.BasicPipeline.ChangingDataSize";
    private static final String TAG = "BasicPipeline";

    private final FunfManager m_manager;
    private final String m_name;
    private JSONObject m_config;
    private RemoteFileArchive m_upload = null;
    private ConfigUpdater m_update = null;

    public BasicPipeline(FunfManager manager, String name, JSONObject config) {
        m_manager = manager;
        m_name = name;
        m_config = config;
    }

    public RemoteFileArchive getUpload() {
        return m_upload;
    }

    public void setUpload(RemoteFileArchive upload) {
        m_upload = upload;
    }

    public ConfigUpdater getUpdate() {
        return m_update;
    }

    public void setUpdate(ConfigUpdater update) {
        m_update = update;
    }

    @Override
    public void onRun(String action, JSONObject config) {
        // Only "upload" and "update" are acted on; Funf's BasicPipeline also runs "archive" and
        // probe requests, which this stub ignores.
        if ("upload".equals(action)) {
            upload();
        } else if ("update".equals(action) && m_update != null) {
            update();
        }
    }

    private void upload() {
        broadcast("upload", "start", 0);
        int count = 0;
        for (String path : FileUtil.getPaths(m_manager)) {
            File[] files = new File(path + StringUtil.simpleFilesafe(m_name) + "/archive").listFiles();
            if (files == null || m_upload == null) continue;
            for (File file : files) {
                if (file.isFile() && m_upload.add(file) && file.delete()) count++;
            }
        }
        broadcast("upload", "end", count);
    }

    private void update() {
        try {
            m_config = m_update.getConfig(m_manager);
            m_manager.getSharedPreferences(FunfManager.PIPELINE_CONFIGS, 0).edit().putString(m_name, m_config.toString()).commit();
        } catch (Exception e) {
            Log.e(TAG, "config update of " + m_name + " failed: " + e);
        }
    }

    private void broadcast(String type, String status, int count) {
        Intent intent = new Intent(ACTION_CHANGING_DATA_SIZE);
        intent.putExtra("type", type);
        intent.putExtra("status", status);
        intent.putExtra("Count", count);
        m_manager.sendBroadcast(intent);
    }
}
