/*
 * Stand-in for the Luban image compression library, 1.0 line (not served by any registry): the
 * listener that Luban.launch() reports to, on the main thread.
 */
package top.zibin.luban;

import java.io.File;

public interface OnCompressListener {
    /** Called on the caller's thread before the work starts. */
    void onStart();

    /** The compressed JPEG file, on the main thread. */
    void onSuccess(File file);

    /** On the main thread when the source cannot be read, decoded or written. */
    void onError(Throwable e);
}
