/*
 * Gathers diagnostic logs through a root shell when one can be opened. It writes the su version as
 * one line into the caller's writer and dumps the main logcat buffer into two files in the given
 * directory, one for stdout lines and one for stderr lines. It returns those two files, or null
 * when the session is not running.
 */
package fennevio.apps.undelete;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import fennevio.apps.undelete.util.LogCollectorKt;

import tiny.lib.misc.shell.RootSession;
import tiny.lib.misc.shell.RootSessionTypes;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

/**
 * Collects the su version and the main logcat buffer through a root shell.
 * Returns null when no root shell is running.
 */
final class SystemLogCollector implements LogCollectorKt.ICollector {
    public static final SystemLogCollector INSTANCE = new SystemLogCollector();

    @Override
    public final File[] collectLogs(File path, BufferedWriter writer) {
        RootSession.setQuiet(true);
        RootSession session = RootSession.open();
        File[] files;
        // Without a running root session, nothing is written and null tells the caller there are
        // no files.
        if (session.isRunning()) {
            File errFile = new File(path, "slogcat.err.log");
            File outFile = new File(path, "slogcat.out.log");
            try {
                RootSessionTypes.CommandResult result = session.execute("su --version");
                // Output lines are joined with commas into one SuVersion entry, with no limit on
                // how many are kept. If su prints nothing, no line is written and the writer is
                // not flushed.
                if (!result.stdoutLines.isEmpty()) {
                    StringsKt.appendln(writer.append("SuVersion="
                            + CollectionsKt.joinToString(result.stdoutLines, ",", "", "", -1, "...", null)));
                    writer.flush();
                }
            } catch (Exception e) {
            }
            try {
                // Any failure here is swallowed. If execute throws, neither file is created, yet
                // both are still returned. If writing the out file fails, the err file is skipped
                // because both writes share this try.
                RootSessionTypes.CommandResult result = session.execute("logcat -d -v time -b main");
                // try-with-resources closes each stream even when a write throws, so a partial
                // file is flushed and released.
                try (OutputStreamWriter out = new OutputStreamWriter(
                        new BufferedOutputStream(new FileOutputStream(outFile), 8192), Charset.defaultCharset())) {
                    for (String line : result.stdoutLines) {
                        StringsKt.appendln(out.append(line));
                    }
                }
                try (OutputStreamWriter err = new OutputStreamWriter(
                        new BufferedOutputStream(new FileOutputStream(errFile), 8192), Charset.defaultCharset())) {
                    for (String line : result.stderrLines) {
                        StringsKt.appendln(err.append(line));
                    }
                }
            } catch (Exception e) {
            }
            RootSession.setQuiet(true);
            // The order is fixed: stdout file first, then stderr file.
            files = new File[]{outFile, errFile};
        } else {
            files = null;
        }
        return files;
    }
}
