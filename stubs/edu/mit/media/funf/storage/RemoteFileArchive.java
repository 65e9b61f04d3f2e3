// Stand-in for Funf's RemoteFileArchive (edu.mit.media.funf.storage): where a pipeline's "upload" sends
// its archive files.
package edu.mit.media.funf.storage;

import java.io.File;

public interface RemoteFileArchive {
    /** Sends the file; true when the remote end has taken it. */
    boolean add(File file);
}
