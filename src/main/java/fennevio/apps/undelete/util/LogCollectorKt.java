/*
 * Keeps a process-wide registry of log collectors and merges what they return: addCollector
 * registers one, and collect asks each registered collector for log files given the same file and
 * writer, then joins every returned array into one.
 */
package fennevio.apps.undelete.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import tiny.lib.log.TinyLog;
import tiny.lib.misc.annotation.marker.Keep;
import tiny.lib.misc.annotation.marker.KeepName;

@Keep
public abstract class LogCollectorKt {
    /**
     * A HashSet, so adding an equal collector twice keeps one entry and collect visits collectors
     * in no fixed order.
     */
    private static final Set<ICollector> collectors = new HashSet();

    @Keep
    @KeepName
    public interface ICollector {
        @Keep
        @KeepName
        File[] collectLogs(File file, BufferedWriter bufferedWriter);
    }

    @Keep
    @KeepName
    public static void addCollector(ICollector collector) {
        collectors.add(collector);
        TinyLog.warnWithArgs("L", "Adding collector %s", new Object[]{collector});
    }

    @Keep
    @KeepName
    public static File[] collect(File file, BufferedWriter writer) throws IOException {
        ArrayList arrayList = new ArrayList();
        for (ICollector collector : collectors) {
            // A collector that has nothing (no root shell) answers null and adds no files
            File[] files = collector.collectLogs(file, writer);
            if (files != null) {
                arrayList.addAll(Arrays.asList(files));
            }
        }
        // With no collectors, or with all of them answering null, the result is an empty array.
        return (File[]) arrayList.toArray(new File[arrayList.size()]);
    }

    @Keep
    @KeepName
    public abstract File[] collectLogs(File file, BufferedWriter bufferedWriter);
}
