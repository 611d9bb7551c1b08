/*
 * Reads the process name from the first token of /proc/self/cmdline and finds a data directory:
 * the parent of the context's cache directory, or /data/data/<process name> when no context is
 * given. Both methods return null when nothing usable is found.
 */
package tiny.lib.log;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class ProcessInfo {
    public static String readProcessName() {
        String result = null;
        FileInputStream fin = null;
        try {
            fin = new FileInputStream("/proc/self/cmdline");
            byte[] buf = new byte[1024];
            // A single read takes at most 1024 bytes; at end of stream len is -1, so the loop
            // never runs and null is returned.
            int len = fin.read(buf);
            int pos = 0;
            // Stops at the first NUL, space or other byte at or below ' '. Because Java bytes are
            // signed, bytes of 0x80 and above also stop it. For "com.app\0..." pos ends at 7.
            while (pos < len && buf[pos] > ' ') {
                pos++;
            }
            int nameLen = pos;
            if (nameLen > 0) {
                result = new String(buf, 0, nameLen, "US-ASCII");
            }
        } catch (IOException iex) {
            iex.printStackTrace();
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (Throwable th2) {
                }
            }
        }
        return result;
    }

    public static File findDataDirectory(Context context) {
        File result = null;
        File possibleResult = null;
        if (context != null) {
            possibleResult = context.getCacheDir().getParentFile();
        } else {
            String name = readProcessName();
            if (name != null && name.length() > 0) {
                File dataParent = new File("/data/data");
                possibleResult = new File(dataParent, name);
            }
        }
        try {
            // Accepts the candidate only if it exists as a directory. A SecurityException from
            // these checks leaves null.
            if (possibleResult != null && possibleResult.exists()
                    && possibleResult.isDirectory()) {
                result = possibleResult;
            }
        } catch (SecurityException sex) {
        }
        return result;
    }
}
