// Stand-in for Funf's FileUtil (edu.mit.media.funf.util): the folders where pipelines keep their files.
package edu.mit.media.funf.util;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileUtil {
    /** The app's folder on the external storage, ending in '/'; the internal one when there is none. */
    public static String getSdCardPath(Context context) {
        File dir = context.getExternalFilesDir(null);
        return (dir != null ? dir : context.getFilesDir()).getAbsolutePath() + "/";
    }

    /** Every folder, ending in '/', that may hold a pipeline's files: external storage and internal. */
    public static List<String> getPaths(Context context) {
        List<String> paths = new ArrayList<>();
        paths.add(getSdCardPath(context));
        String internal = context.getFilesDir().getAbsolutePath() + "/";
        if (!paths.contains(internal)) paths.add(internal);
        return paths;
    }
}
