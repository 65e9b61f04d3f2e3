/*
 * Copies bundled assets into the app's private directory under /data/data/<package>/ and reads
 * text back from assets or from files there. Each path is built by joining the package name, a
 * folder name and a file name with "/". Directory copies recurse through the asset tree: a path
 * whose listing is empty is copied as a file, and any other path becomes a directory whose
 * children are copied in turn. Reads collect the whole content in memory before returning it.
 * Failures are logged and turned into null or empty results, or are rethrown as IOException,
 * depending on the method.
 */
package com.cyvitec.Sazan.db_provider;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.util.zip.GZIPInputStream;

public class FileCopier {
        static final String TAG = "FileCopier";


        /**
         * Size in bytes of the chunk used for every stream copy in this class.
         */
        static final int COPY_BUFFER_SIZE = 10240;  //10kb

        /**
         * Checks for folder/db_file_name under the app's data directory, for example
         * /data/data/<package>/profiles/x; it does not check whether that path is a file or a
         * directory.
         */
        public static boolean isFileExist(Context Cont, String folder, String db_file_name) {
            String InDbFile = "/data/data/" + Cont.getPackageName() +"/"+ folder +"/"+ db_file_name;
            File dbFile = new File(InDbFile);
            boolean ret = dbFile.exists();
            Log.d(TAG, "file: " + InDbFile + " is exist: " + ret);
            return ret;
        }

        /**
         * Same path rule as isFileExist, but without a file name, so it reports whether the folder
         * itself is present.
         */
        public static boolean isDirExist(Context Cont, String folder){
            String InDbFile = "/data/data/" + Cont.getPackageName() +"/"+ folder ;
            File dbFile = new File(InDbFile);
            boolean ret = dbFile.exists();
            Log.d(TAG, "directory: " + InDbFile + " is exist: " + ret);
            return ret;
        }

        /**
         * Returns the names that AssetManager.list gives for the folder, or null if listing throws
         * IOException; the result holds both files and subfolders.
         */
        public static String[] getFilesAssetsFolder (Context Cont, String FolderName) {
            String[] Files = null;
            try {
                Files = Cont.getAssets().list(FolderName);
                Log.d(TAG, "into dir:"+ FolderName + " could find files: " + Files);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return Files;
        }

    /**
     * Does the same AssetManager.list call as getFilesAssetsFolder, so the names it returns can be
     * files as well as folders.
     */
    public static String[] getListOfFoldersInAssetsFolder(Context Cont, String FolderName) {
        String[] Folders = null;
        try {
            Folders = Cont.getAssets().list(FolderName);
            Log.d(TAG, "into dir:"+ FolderName + " could find folders: " + Folders);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return  Folders;
    }

    /**
     * Opens a gzip-compressed asset, decodes it as UTF-8 and returns its lines; if any IOException
     * occurs the result stays the empty array it starts as.
     */
    public static String[] readStringFromIntgModelFile(Context Cont,String fullFileName){
        String[] vocab = {};
        InputStream fileIS = null;
        Reader fileReader = null;
        GZIPInputStream GzipIS = null;
        try {
            fileIS = Cont.getAssets().open(fullFileName);
            // available() is measured on the compressed asset stream, so it does not give the size
            // of the decompressed text.
            Log.d("MODEL OPEN","size of model: "+fileIS.available());
            GzipIS = new GZIPInputStream(fileIS);
            fileReader = new InputStreamReader(GzipIS, "UTF-8");
            StringWriter writer = new StringWriter();
            int BUFFER_SIZE = 10240; // 10kb
            char[] buffer = new char[BUFFER_SIZE];
            int n;
            while ((n = fileReader.read(buffer)) > 0) {
                writer.write(buffer, 0, n);
            }
            // String.split drops trailing empty strings, so "a\nb\n\n" gives two entries, not
            // four.
            vocab = writer.toString().split(System.lineSeparator());


        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            if(fileIS!=null)
            try {
                fileIS.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if(GzipIS!=null){
                try {
                GzipIS.close();
            } catch (IOException e) {
                e.printStackTrace();
            }}
            if(fileReader!=null)
            try {
                fileReader.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Only the line count is checked: exactly four lines are logged at debug level, and any
        // other count, including zero after a failure, is logged as an error; the array is
        // returned either way.
        if (vocab.length!=4)
            Log.e(TAG,"ModelFactory.readStringFromIntgModelFile:length:"+vocab.length);
        else
            Log.d(TAG,"ModelFactory.readStringFromIntgModelFile:length:"+vocab.length);
        return vocab;

    }

        /**
         * Reads a file at an absolute path into one String and returns null if it cannot be opened
         * or read; the Context argument is not used.
         */
        public static String readStringFromFile(Context Cont,String fullFileName){
            Log.d(TAG,"Read file: "+fullFileName);
            Reader fileReader = null;
            try {
                fileReader = new FileReader(fullFileName);
                StringWriter writer = new StringWriter();
                int BUFFER_SIZE = 10240; // 10kb
                char[] bufferFR = new char[BUFFER_SIZE];
                int n;
                while ((n = fileReader.read(bufferFR)) > 0) {
                    writer.write(bufferFR, 0, n);
                }
                return writer.toString();
            } catch (IOException e) {
                Log.e(TAG,"NotExist file: "+fullFileName);
                e.printStackTrace();
            } finally {
                if (fileReader!=null){
                    try {
                        fileReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        /**
         * Builds the path /data/data/<package>/folderName/db_file_name and reads it through the
         * absolute-path overload.
         */
        public static String readStringFromFile(Context Cont,String folderName,String db_file_name){
            String fullFileName = "/data/data/" + Cont.getPackageName() +"/"+ folderName +"/"+ db_file_name;
            return readStringFromFile(Cont,fullFileName);
        }

        /**
         * Copies every entry of the "profiles" asset folder into /data/data/<package>/profiles
         * once; because an existing directory causes an early return, files that failed on an
         * earlier run are not retried.
         */
        public static void copyLanguageAssets(Context Cont) {

            // Create the directory.
            File InDBLangDir = new File("/data/data/" + Cont.getPackageName() + "/profiles");

            // Exit if the directory already exists.
            if (InDBLangDir.exists()) {
                return;
            }

            // mkdir creates only the last path segment, and on failure nothing is copied.
            if (!InDBLangDir.mkdir()) {
                return;
            }

            AssetManager assetManager = Cont.getAssets();

            String[] files = null;

            try {
                files = assetManager.list("profiles");
            } catch (IOException e) {
                Log.e(TAG, "Failed to get asset file list.", e);
                return;
            }

            // A failure on one file is logged and the loop continues, so other profiles can still
            // be copied.
            for (String filename : files) {

                InputStream in = null;
                OutputStream out = null;

                try {
                    in = assetManager.open("profiles/" + filename);
                    File outFile = new File("/data/data/" + Cont.getPackageName() + "/profiles/", filename);
                    out = new FileOutputStream(outFile);
                    copyFile(in, out);
                } catch (IOException e) {
                    Log.e(TAG, "Failed to copy asset file: " + filename, e);
                } finally {
                    try {
                        if (in != null) {
                            in.close();
                        }
                        if (out != null) {
                            out.flush();
                            out.close();
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "Failed to close input/output stream " + e);
                    }
                }
            }
        }

        /**
         * Streams until read returns -1; the caller owns both streams and closes them.
         */
        private static void copyFile(InputStream in, OutputStream out) throws IOException {
            byte[] buffer = new byte[COPY_BUFFER_SIZE];
            int read;

            while((read = in.read(buffer)) != -1){
                out.write(buffer, 0, read);
            }
        }

        public static void copyAssetsDir(Context Cont, String db_file_name) throws IOException {
            copyFileOrDir(Cont,db_file_name);
        }
        /**
         * Recursively mirrors an asset path into the data directory; a path that lists no children
         * is treated as a file, and an empty asset directory is treated the same way.
         */
        private static void copyFileOrDir(Context Cont, String path) throws IOException {
            AssetManager assetManager = Cont.getAssets();
            String assets[];
            assets = assetManager.list(path);
            if (assets.length == 0) {
                copyFile(Cont, path);
            } else {
                String fullPath = "/data/data/" + Cont.getPackageName()+"/" + path;

                File outDir = new File(fullPath);
                // The directory must exist before its children are written, which is why it is
                // created before the recursive calls.
                if (!outDir.exists())
                    outDir.mkdir();

                for (int i = 0; i < assets.length; ++i) {
                    copyFileOrDir(Cont,path + "/" + assets[i]);
                }
            }
        }
        /**
         * Writes the asset to the same relative path under /data/data/<package>/; the parent
         * directory has to exist already, which copyFileOrDir ensures.
         */
        private static void copyFile(Context Cont, String filename) throws IOException {
            AssetManager assetManager = Cont.getAssets();

            InputStream in = null;
            OutputStream out = null;
            try {
                in = assetManager.open(filename);
                String newFileName = "/data/data/" + Cont.getPackageName() + "/" + filename;
                out = new FileOutputStream(newFileName);

                byte[] buffer = new byte[COPY_BUFFER_SIZE];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                in.close();
                out.flush();
                out.close();

            } catch (IOException e) {
                // Any IOException from open, write or close ends here: open streams are closed and
                // a new IOException is thrown instead.
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
                throw new IOException("Failed to close input/output stream");
            }

        }

        /**
         * Copies one asset into /data/data/<package>/folderName/file_name, overwriting any
         * existing file; the asset subfolder is used only to find the source.
         */
        public static void copyAssetFile(Context Cont,  String file_name, String path_assets,String folderName) throws IOException {

            // Example: file_name "a.bin" with path_assets "models" reads asset "models/a.bin";
            // with null or "" it reads "a.bin".
            String fullFileName = path_assets==null || path_assets.isEmpty() ? file_name: path_assets + File.separator + file_name;
            InputStream in = Cont.getAssets().open(fullFileName);


            File OdrDir = new File("/data/data/" + Cont.getPackageName()+"/"+folderName);
            if (!OdrDir.exists()){
                if (!OdrDir.mkdir()){
                    // mkdir can fail even though the directory now exists, so the error is raised
                    // only when the path is still not a directory; the asset stream is closed
                    // first.
                    if(!OdrDir.isDirectory()){
                        in.close();
                        throw new IOException("Failed to create directory");
                    }
                }
            }



            String outFileNameWordmap = "/data/data/" + Cont.getPackageName()+"/"+folderName+"/" + file_name;
            OutputStream out;
            try {
                // If the output file cannot be opened, the already opened asset stream is closed
                // before the exception is rethrown.
                out = new FileOutputStream(outFileNameWordmap);
            } catch (IOException e) {
                in.close();
                throw e;
            }

            byte[] buffer = new byte[COPY_BUFFER_SIZE];
            try {
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }

            } finally {
                // Output is flushed and closed before input; a failure in either close is reported
                // as a new IOException.
                try {
                    if (out != null) {
                        out.flush();
                        out.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    throw new IOException("Failed to close input/output stream");
                }

            }
        }
}
