// Stand-in for Funf's StringUtil (edu.mit.media.funf.util).
package edu.mit.media.funf.util;

public class StringUtil {
    /** The name with every character that is not safe in a file name replaced by '_'. */
    public static String simpleFilesafe(String name) {
        return name.replaceAll("[^a-zA-Z0-9_.-]", "_");
    }
}
