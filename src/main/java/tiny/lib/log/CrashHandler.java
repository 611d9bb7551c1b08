/*
 * Installs itself as the process-wide default uncaught-exception handler and, on a crash or an
 * explicit report, writes a timestamped dump directory. That directory holds a main log (package
 * info, Build fields, subject thread, exception chain, all thread stacks when fatal, TinyLog's
 * in-memory entries and recent logcat) plus files returned by registered extra reporters and a
 * build-info file. A fatal report then posts a notification that opens the report UI and kills the
 * process. A non-fatal one starts the report activity directly. Shared static state ties this
 * together: instance and installed are set by the constructor, appContext is set once by install
 * with a non-null context, and handlingCrash blocks re-entry.
 */
package tiny.lib.log;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.LongSparseArray;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import tiny.lib.misc.InstanceFactory;
import tiny.lib.misc.embedded.ResourceUtils;
import tiny.lib.misc.stream.Utf8FileWriter;

/**
 * Only install constructs this class, and the constructor also records the instance used by the
 * reportCrash entry points.
 */
final class CrashHandler implements Thread.UncaughtExceptionHandler {

    static int maxLines = 500;
    private static CrashHandler instance;
    /**
     * Set by the constructor; install checks it so repeated calls do not register another handler.
     */
    private static boolean installed;
    /**
     * Set on the first uncaught exception and never cleared, so any later uncaught exception (for
     * example one thrown while dumping) is ignored until the process is killed.
     */
    private static boolean handlingCrash;
    /**
     * Application context, set only by initContext the first time install receives a non-null
     * context; while it is null no notification or report activity is shown.
     */
    private static Context appContext;
    private static NotificationManager notificationManager;
    /**
     * Reporter classes run by writeReport in hash-set order; registering the same class twice
     * keeps a single entry.
     */
    private static HashSet<Class<?>> extraReporters = new HashSet<Class<?>>();

    /**
     * Writes the text "null" instead of throwing on null strings, so report code can pass
     * getMessage(), getFileName(), versionName and similar values without checks.
     */
    final class NullSafeWriter extends BufferedWriter {
        public NullSafeWriter(Writer out) {
            super(out, 8192);
        }

        @Override
        public void write(String s) throws IOException {
            if (s == null) {
                s = "null";
            }
            super.write(s);
        }

        @Override
        public void write(String s, int offset, int count) throws IOException {
            // offset and count index into the substituted text when s is null.
            super.write(s == null ? "null" : s, offset, count);
        }
    }

    static {
        // Runs on first use of the class and registers the handler without a context; a later
        // install(context) supplies the context.
        install(null);
    }

    private CrashHandler() {
        installed = true;
        instance = this;
        // Called for its side effect of creating the crash directory; the returned File is
        // discarded.
        getCrashDir();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Re-entry guard: a crash inside the handler itself returns here instead of recursing.
        if (handlingCrash) {
            return;
        }
        handlingCrash = true;
        TinyLog.errorWithThrowableFormatted("uncaughtException on [%s-%d]!!!", throwable, thread.getName(),
                thread.getId());
        // fatal is true, so dumpAndNotify ends by killing the process.
        dumpAndNotify(thread, throwable, true);
    }

    /**
     * Fatal reports post a notification for later, while non-fatal ones start the report activity
     * immediately. UI is attempted only when files were written and a context exists. Every
     * exception from writing or UI is swallowed so the kill below still runs.
     */
    private void dumpAndNotify(Thread thread, Throwable throwable, boolean fatal) {
        try {
            File[] files = writeCrashFiles(thread, throwable, fatal);
            if (files != null && appContext != null) {
                if (fatal) {
                    showCrashNotification(files, fatal);
                } else {
                    startReportActivity(files, fatal);
                }
            }
        } catch (Exception ex) {
        }
        if (fatal) {
            TinyLog.errorFormatted("killing self");
            // Ends the process; for fatal reports nothing after this point runs.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Same as dumpAndNotify except the non-fatal branch starts the report activity with the
     * no_desc extra set to true.
     */
    private void dumpAndStartActivity(Thread thread, Throwable throwable, boolean fatal) {
        try {
            File[] files = writeCrashFiles(thread, throwable, fatal);
            if (files != null && appContext != null) {
                if (fatal) {
                    showCrashNotification(files, fatal);
                } else {
                    startReportActivityNoDesc(files, fatal, true);
                }
            }
        } catch (Exception ex) {
        }
        if (fatal) {
            TinyLog.errorFormatted("killing self");
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Returns false for null or an already registered class. Usable classes either implement
     * TinyLog.LogFileWriter with a public no-arg constructor or declare a static File[] method
     * taking (File, BufferedWriter); see runExtraReporter.
     */
    static boolean registerExtraReporter(Class<?> reporterClass) {
        if (reporterClass == null) {
            return false;
        }
        return extraReporters.add(reporterClass);
    }

    /**
     * Only the first non-null context is kept; later contexts are ignored. The handler is created
     * at most once because the constructor sets installed.
     */
    static void install(Context context) {
        if (appContext == null && context != null) {
            initContext(context);
        }
        if (!installed) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        }
    }

    /**
     * Non-fatal: the report activity is started and the process keeps running.
     */
    static void reportCrash(Context context, Throwable throwable) {
        reportCrashQuietly(context, throwable, false);
    }

    /**
     * Installs lazily, then returns without writing anything if no context is known yet. Despite
     * the name, passing fatal=true still kills the process.
     */
    static void reportCrashQuietly(Context context, Throwable throwable, boolean fatal) {
        if (instance == null) {
            install(context);
        }
        if (appContext != null && instance != null) {
            instance.dumpAndNotify(Thread.currentThread(), throwable, fatal);
        }
    }

    /**
     * Like reportCrashQuietly but goes through dumpAndStartActivity, so a non-fatal report opens
     * the UI with no_desc set.
     */
    static void reportCrashWithUi(Context context, Throwable throwable, boolean fatal) {
        if (instance == null) {
            install(context);
        }
        if (appContext != null && instance != null) {
            instance.dumpAndStartActivity(Thread.currentThread(), throwable, fatal);
        }
    }

    private static void initContext(Context context) {
        // The application context is kept instead of the given one, so the static field does not
        // hold on to a caller's Activity.
        appContext = context.getApplicationContext();
        if (notificationManager == null) {
            notificationManager = (NotificationManager) appContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }

    }

    private static Intent buildReportIntent(File[] files, boolean fatal) {
        return buildReportIntentWithDesc(files, fatal, false);
    }

    /**
     * The report UI class is looked up by name at run time; without it an empty Intent is
     * returned. Otherwise the extras carry the main log path (files[0]), its dump directory, the
     * fatal and noDesc flags, URIs for files[1..] and the notification id used by
     * showCrashNotification. For example, files = {crash log, db dump, build-info.txt} gives two
     * entries in crash_streams.
     */
    private static Intent buildReportIntentWithDesc(File[] files, boolean fatal, boolean noDesc) {
        Class<?> cl = null;
        Intent intent = null;
        try {
            cl = Class.forName("tiny.lib.log.ui.CrashReportActivity");
        } catch (ClassNotFoundException ex) {
        }

        if (cl != null) { // we have ui plugin, start it
            // The class returned by resolveImpl replaces cl; a null result falls through to the
            // empty-intent branch.
            cl = InstanceFactory.resolveImpl(cl);
        }
        if (cl == null) { // start empty intent
            intent = new Intent();
        } else { // we have cl
            /* start report ui */
            intent = new Intent(appContext, cl);
            // NEW_TASK is required because startActivity is called on the application context
            // rather than on an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("crash_file", files[0].getAbsolutePath());
            intent.putExtra("crash_dir", files[0].getParent());
            intent.putExtra("crash_fatal", fatal);
            intent.putExtra("no_desc", noDesc);
            if (files.length > 1) {
                ArrayList<Uri> streams = new ArrayList<Uri>(files.length - 1);
                for (int i = 1; i < files.length; i++) {
                    streams.add(Uri.fromFile(files[i]));
                }
                intent.putParcelableArrayListExtra("crash_streams", streams);
            }
            intent.putExtra("crash_notify_id", 0x0002FFFF);
        }
        return intent;
    }

    /**
     * Looks a string up by resource name so the host app can override the texts. It returns
     * defaultValue when there is no context or no such resource (identifier 0).
     */
    private static String getStringResource(String key, String defaultValue) {
        String result = defaultValue;
        if (appContext != null) {
            int id = ResourceUtils.getIdentifierFor(appContext, "string", key);
            if (id != 0) {
                result = appContext.getString(id);
            }
        }
        return result;
    }

    private static void showCrashNotification(File[] files, boolean fatal) {
        TinyLog.errorFormatted("adding crash notification");
        // An app-supplied drawable with this name overrides the icon; otherwise the system error
        // icon is used.
        int iconResId = ResourceUtils.getIdentifierFor(appContext, "drawable",
                "log_override_notify_icon");
        if (iconResId == 0) {
            iconResId = android.R.drawable.stat_notify_error;
        }
        ApplicationInfo info = appContext.getApplicationInfo();
        CharSequence appName = info.loadLabel(appContext.getPackageManager());
        if (appName == null) {
            appName = "TinyApp";
        }
        // The resource text must contain one %s for the app name, e.g. "MyApp crashed".
        String tickerText = String.format(getStringResource("lib_log_notify_ticker_message",
                "%s crashed"), appName);
        Intent intent = buildReportIntent(files, fatal);
        // FLAG_CANCEL_CURRENT replaces a pending intent left by an earlier crash, so the new file
        // extras are delivered.
        PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext);
        builder.setSmallIcon(iconResId).setTicker(tickerText)
                .setContentTitle(appName)
                .setContentText(getStringResource("lib_log_notify_content_message",
                        "I have crashed, select to send report"))
                .setContentIntent(pendingIntent);
        // A fixed id means a newer crash notification replaces the previous one instead of
        // stacking.
        notificationManager.notify(0x0002FFFF, builder.build());
    }

    private static void startReportActivity(File[] files, boolean fatal) {
        if (appContext == null || files == null) {
            return;
        }
        Intent intent = buildReportIntent(files, fatal);
        appContext.startActivity(intent);
    }

    private static void startReportActivityNoDesc(File[] files, boolean fatal, boolean force) {
        if (appContext == null || files == null) {
            return;
        }
        Intent intent = buildReportIntentWithDesc(files, fatal, force);
        appContext.startActivity(intent);
    }

    /**
     * Creates dump-<hex millis> under the crash directory and a crash-<seconds>…log file inside
     * it. Returns the main log first, followed by any extra files, or null if any step fails.
     * TinyLog's pending error is set for the duration of the write and cleared in finally.
     */
    private File[] writeCrashFiles(Thread thread, Throwable throwable, boolean fatal) {
        OutputStream os = null;
        File[] resultFiles = null;

        File dumpDir = createDumpDir(getCrashDir());

        if (dumpDir == null) {
            return null;
        }

        File crashFile = createCrashFile(dumpDir);
        if (crashFile == null) {
            return null;
        }

        try {
            TinyLog.setPendingError(throwable, fatal);
            os = new FileOutputStream(crashFile);
            NullSafeWriter wr = new NullSafeWriter(new OutputStreamWriter(os));
            File[] extraFiles = writeReport(dumpDir, wr, thread, throwable, fatal);
            // Closing flushes the 8 KB buffer before the file is handed out and closes os too; the
            // close in finally only matters when an exception skipped this line.
            wr.close();
            // E.g. two extra files give an array of three, with the crash log at index 0.
            resultFiles = new File[extraFiles != null ? extraFiles.length + 1 : 1];
            resultFiles[0] = crashFile;
            if (extraFiles != null) {
                int dest = 1;
                for (File f : extraFiles) {
                    resultFiles[dest++] = f;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            resultFiles = null;
        } catch (Throwable tx) {
            // Errors such as OutOfMemoryError raised while writing are also absorbed, so the
            // caller still reaches its kill step.
            resultFiles = null;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Throwable tx) {
                }
            }
            TinyLog.setPendingError(null, false);
        }
        return resultFiles;
    }

    /**
     * Two reporter forms are tried in order: a LogFileWriter instance, then a static File[] method
     * taking (File, BufferedWriter). Both write into bw, which is the main crash log, and may
     * return extra files.
     */
    private File[] runExtraReporter(Class<?> cl, File dumpDir, BufferedWriter bw) {
        File[] res = null;
        if (cl == null) {
            return null;
        }
        if (TinyLog.LogFileWriter.class.isAssignableFrom(cl)) {
            try {
                Constructor<?> ctor = cl.getConstructor();
                ctor.setAccessible(true);
                TinyLog.LogFileWriter writer = (TinyLog.LogFileWriter) ctor.newInstance();
                // A writer that is not ready contributes nothing and the static form is not tried;
                // only an exception falls through to the method scan.
                return writer.isReady() ? writer.writeLogs(dumpDir, bw) : null;
            } catch (Throwable tx) {
                tx.printStackTrace();
                /*
                 * gonna try static reporter
                 */
            }
        }
        // getDeclaredMethods has no defined order, so with several matching static methods which
        // one runs is not fixed.
        for (Method method : cl.getDeclaredMethods()) {
            // this guy can only run static methods
            if ((method.getModifiers() & Modifier.STATIC) == 0) {
                continue;
            }
            if (method.getReturnType() != File[].class)
                continue;
            Class<?>[] params = method.getParameterTypes();
            /*
             * expected form: static File[] anyName(File dumpDir, BufferedWriter
             * bw);
             */
            if (params == null || params.length != 2 || params[0] != File.class
                    || params[1] != BufferedWriter.class) {
                continue;
            }
            /* gonna call this thing */
            try {
                Object[] args = {
                        dumpDir, bw
                };
                Object ret = method.invoke(null, args);
                res = ret != null && ret instanceof File[] ? (File[]) ret : null;
                // The loop stops after the first invocation that does not throw, even if it
                // returned null or a non-array.
                break; // first successful method wins
            } catch (Throwable tx) {
                tx.printStackTrace();
                /*
                 * we catch both user and internal exceptions
                 */
            }
        }
        return res;
    }

    private File[] writeReport(File dumpDir,
            NullSafeWriter writer,
            Thread thread,
            Throwable throwable,
            boolean fatal) throws IOException, IllegalAccessException {
        PackageInfo pkg = null;
        if (appContext != null) {
            PackageManager pm = appContext.getPackageManager();
            try {
                pkg = pm.getPackageInfo(appContext.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException ex) {
                ex.printStackTrace();
            }
        }

        // E.g. versionCode 42 and versionName "1.3" give "42-1.3".
        String verLine = pkg != null ? pkg.versionCode + "-" + pkg.versionName : null;

        // A LogException with a message marks a user-triggered report; it gets a header such as
        // "TRIGERR-42-1.3: message" followed by a blank line.
        if (throwable instanceof TinyLog.LogException && throwable.getMessage() != null) {
            /* add user specific event trigger message */
            writer.write("TRIGERR");
            if (verLine != null) {
                writer.write("-");
                writer.write(verLine);
            }
            writer.write(": ");
            writer.write(throwable.getMessage());
            writer.newLine();
            writer.newLine();
            // verLine is rewritten so the first line of build-info.txt carries the same trigger
            // message.
            verLine = "TRIGERR-" + verLine + ": " + throwable.getMessage();
        }

        if (pkg != null) {
            writePackageInfo(writer, "", pkg);
        }
        writer.write(String.format("subject thread [%s-%s]", thread.getName(), thread.getId()));
        writer.newLine();

        writeBuildInfo(writer);
        writer.newLine();

        writeThreadInfo(writer, thread);
        writer.newLine();

        // User events get only their message; real exceptions get the full class, message, stack
        // and cause chain.
        if (throwable != null && !(throwable instanceof TinyLog.LogException)) {
            writeException(writer, "", throwable);
        } else {
            writer.write("UserEvent with message " + throwable.getMessage());
        }
        writer.newLine();

        // The all-threads dump is written only for fatal reports, and any failure while taking it
        // is ignored.
        if (fatal) {
            // write stacktraces, only when this is really fatal error
            // which triggers external crash handling
            try {
                writer.write("===== Threads stacks =====\n");
                Map<Thread, StackTraceElement[]> map = Thread.getAllStackTraces();
                for (Thread mThread : map.keySet()) {
                    writeThreadInfo(writer, mThread);
                    writer.newLine();
                    writeStackTrace(writer, "  ", map.get(mThread));
                    writer.newLine();
                    writer.newLine();
                }
                writer.write("===== end of threads =====\n");
            } catch (Throwable tx) {
                // ignore error
            }
        }

        // let the plugins write deeper logs, like database
        ArrayList<File> resultFiles = new ArrayList<File>();
        // Each reporter appends to the main log through the same writer; files they return are
        // gathered for the report intent.
        if (extraReporters.size() > 0) {
            for (Class<?> reporterClass : extraReporters) {
                File[] extraFiles = runExtraReporter(reporterClass, dumpDir, writer);
                // process resulting array
                if (extraFiles != null && extraFiles.length > 0) {
                    for (File extra : extraFiles) {
                        resultFiles.add(extra);
                    }
                }
            }
        }

        try {
            // build-info.txt holds verLine on its first line and then the Build fields, written
            // through Utf8FileWriter. Failures are ignored so the main log still completes, and
            // the file is added after all reporter files.
            File buildInfo = new File(dumpDir, "build-info.txt");
            NullSafeWriter fname = new NullSafeWriter(Utf8FileWriter
                    .openFile(buildInfo.getAbsolutePath()));
            fname.write(verLine);
            fname.newLine();
            writeBuildInfo(fname);
            fname.close();
            resultFiles.add(buildInfo);
        } catch (Throwable tx) {
            // ignore
        }
        // Copied to an array before the internal log is written.
        File[] extraFiles = resultFiles.toArray(new File[resultFiles.size()]);
        /*
         * write our own log to crash first
         */
        writer.newLine();
        writer.write("======Internal log:");
        writer.newLine();
        // Collects each distinct thread id in TinyLog.entries with its name and upper-case hex
        // form, tracking the widest hex length.
        int len = 0;
        LongSparseArray<String> threadNames = new LongSparseArray<String>();
        LongSparseArray<String> threadHexNames = new LongSparseArray<String>();
        for (TinyLog.LogEntry entry : TinyLog.entries) {
            int idx = threadNames.indexOfKey(entry.threadId);
            if (idx < 0) {
                threadNames.put(entry.threadId, entry.threadName);
                String thid = String.format("%X", entry.threadId);
                threadHexNames.put(entry.threadId, thid);
                len = Math.max(len, thid.length());
            }
        }
        // expand all hexid's to same length
        StringBuilder sb = new StringBuilder(len + 1);
        // Both sparse arrays have the same key set and keep keys sorted, so index i refers to the
        // same thread in each. Shorter ids are left-padded with zeros: ids 0x1 and 0x1A3 give len
        // 3, so "1" becomes "001".
        for (int i = 0; i < threadHexNames.size(); i++) {
            String value = threadHexNames.valueAt(i);
            if (value.length() < len) {
                sb.setLength(0);
                for (int i2 = 0, pad = len - value.length(); sb.length() < pad; i2++) {
                    sb.append('0');
                }
                sb.append(value);
                threadHexNames.setValueAt(i, sb.toString());
            }
        }
        writer.write("Thread names:");
        writer.newLine();
        for (int i = 0; i < threadNames.size(); i++) {
            writer.write(threadHexNames.valueAt(i));
            writer.write(": ");
            writer.write(threadNames.valueAt(i));
            writer.newLine();
        }
        // Each entry line is prefixed with its thread's padded hex id, matching the Thread names
        // table above.
        for (TinyLog.LogEntry entry : TinyLog.entries) {
            writer.write(threadHexNames.get(entry.threadId));
            writer.write(" ");
            writer.write(entry.toString());
            writer.newLine();
        }
        writer.newLine();

        writeLogcat(writer);

        // Returns null rather than an empty array when there are no extra files, which
        // writeCrashFiles relies on to size its result.
        return extraFiles.length == 0 ? null : extraFiles;
    }

    /**
     * Only fields declared directly on cl are read, not inherited ones. With obj null, instance
     * fields are skipped and static values are read.
     */
    private void dumpFields(NullSafeWriter writer, Class<?> cl, Object obj)
            throws IOException {
        Field[] clazzFields;
        if (cl == null && obj == null) {
            return;
        } else if (cl == null && obj != null) {
            cl = obj.getClass();
        }
        clazzFields = cl.getDeclaredFields();
        for (Field fl : clazzFields) {
            Object value = null;
            // obj is null for Build and Build.VERSION, so only their static fields are read.
            if (obj == null && !java.lang.reflect.Modifier.isStatic(fl.getModifiers()))
                continue;
            try {
                value = fl.get(obj);
                writer.write(" ");
                writer.write(fl.getName());
                writer.write("=");
                if (value == null) {
                    writer.write("null");
                } else if (value.getClass().isArray()) {
                    Class<?> elType = value.getClass().getComponentType();
                    boolean isPrimitive = elType.isPrimitive();
                    if (isPrimitive) {
                        // this is fast but ugly cast
                        if (elType == byte.class) {
                            writer.write(Arrays.toString((byte[]) value));
                        } else if (elType == boolean.class) {
                            writer.write(Arrays.toString((boolean[]) value));
                        } else if (elType == char.class) {
                            writer.write(Arrays.toString((char[]) value));
                        } else if (elType == short.class) {
                            writer.write(Arrays.toString((short[]) value));
                        } else if (elType == int.class) {
                            writer.write(Arrays.toString((int[]) value));
                        } else if (elType == long.class) {
                            writer.write(Arrays.toString((long[]) value));
                        } else if (elType == float.class) {
                            writer.write(Arrays.toString((float[]) value));
                        } else if (elType == double.class) {
                            writer.write(Arrays.toString((double[]) value));
                        }
                    } else {
                        Object[] arr = (Object[]) value;
                        writer.write(Arrays.toString(arr));
                    }
                } else {
                    // The device serial is masked with a placeholder instead of being written.
                    if ("SERIAL".equals(fl.getName())) {
                        value = "xxx"; // hide the device serial
                    }
                    writer.write(value.toString());
                }
                writer.newLine();
            } catch (IllegalAccessException e) {
            }

            /*
             * TBD: handle superclass, inner class etc
             */
        }
    }

    /**
     * Used both for the main log and for build-info.txt, listing Build fields and then
     * Build.VERSION fields.
     */
    private void writeBuildInfo(NullSafeWriter writer) throws IOException {
        writer.write("Build info:");
        writer.newLine();
        dumpFields(writer, Build.class, null);
        writer.write("Version:");
        writer.newLine();
        dumpFields(writer, Build.VERSION.class, null);
    }

    private void writePackageInfo(NullSafeWriter writer, String padding, PackageInfo pkg)
            throws IOException {
        writer.write(padding);
        writer.write("package: ");
        writer.write(pkg.packageName);
        writer.write(" [");
        writer.write(Integer.toString(pkg.versionCode));
        writer.write(", ");
        writer.write(pkg.versionName);
        writer.write("]");
        writer.newLine();
    }

    /**
     * Writes e.g. Thread "main", id=1, group=main RUNNABLE with no trailing newline; callers add
     * it.
     */
    private void writeThreadInfo(NullSafeWriter writer, Thread thread) throws IOException {
        writer.write("Thread \"");
        writer.write(thread.getName());
        writer.write("\", id=");
        writer.write(Long.toString(thread.getId()));
        writer.write(", group=");
        ThreadGroup grp = thread.getThreadGroup();
        writer.write(grp != null ? grp.getName() : "null");
        writer.write(" ");
        Thread.State state = thread.getState();
        String state_s = state != null ? state.toString() : "unknown";
        writer.write(state_s.toUpperCase());
    }

    /**
     * Null file names come out as "null" through NullSafeWriter; line numbers are printed as
     * returned, including negative values.
     */
    private void writeStackTrace(NullSafeWriter writer, String padding, StackTraceElement[] element)
            throws IOException {
        writer.write(padding);
        writer.write("Stack trace:");
        writer.newLine();
        for (StackTraceElement el : element) {
            writer.write(padding);
            writer.write(" ");
            writer.write("at ");
            writer.write(el.getClassName());
            writer.write(".");
            writer.write(el.getMethodName());
            writer.write("(");
            writer.write(el.getFileName());
            writer.write(":");
            writer.write(Integer.toString(el.getLineNumber()));
            writer.write(")");
            writer.newLine();
        }
    }

    /**
     * Recurses into the cause chain, prefixing each cause with "in case of" and adding one space
     * of padding per level.
     */
    private void writeException(NullSafeWriter writer, String padding, Throwable throwable)
            throws IOException {
        writer.write("Exception ");
        writer.write(throwable.getClass().getName());
        writer.write(" with message '");
        writer.write(throwable.getMessage());
        writer.write("'");
        writer.newLine();
        writeStackTrace(writer, padding, throwable.getStackTrace());
        Throwable cause = throwable.getCause();
        if (cause != null) {
            writer.write(padding);
            writer.write(" ");
            writer.write("in case of ");
            writeException(writer, padding + " ", cause);
        }
    }

    /**
     * logcat -d dumps the main buffer in time format and exits. Only the most recent 5000 lines
     * are kept, and any failure leaves just the header.
     */
    private void writeLogcat(NullSafeWriter writer) throws IOException {
        Process process = null;
        BufferedReader br = null;
        writer.write("======Logcat log:");
        writer.newLine();
        try {
            String[] cmd = {
                    "logcat", "-d", "-v", "time", "-b", "main", "*:V"
            };
            process = Runtime.getRuntime().exec(cmd);
            br = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
            String line;
            /*
             * we're in deadly problem now so limit buffer to 5000 entries, this
             * shouldnt be much
             */
            LinkedList<String> lines = new LinkedList<String>();
            while ((line = br.readLine()) != null) {
                lines.add(line);
                while (lines.size() > 5000) {
                    lines.removeFirst();
                }
            }
            for (String entry : lines) {
                writer.write(entry);
                writer.newLine();
            }
        } catch (Exception ex) {
            /*
             * logcat output is optional, ignore failures
             */
        } finally {
            if (br != null)
                try {
                    br.close();
                } catch (Exception ex) {
                }
            if (process != null)
                try {
                    process.destroy();
                } catch (Exception ex) {
                }
        }
    }

    /* package */static File getCrashDir() {
        // Returns <data dir>/cache/crash_dump, creating it if missing. It returns null when no
        // data directory is found, when that path exists as a non-directory, or when a
        // SecurityException is thrown.
        File result = null;
        File dataDir = ProcessInfo.findDataDirectory(appContext);
        if (dataDir != null) {
            dataDir = new File(dataDir, "cache/crash_dump");
            try {
                boolean isDir = dataDir.exists();
                if ((!isDir || dataDir.isDirectory())) {
                    if (!isDir) {
                        dataDir.mkdirs();
                    }
                    result = dataDir;
                }
            } catch (SecurityException ex) {
                // ignore, fatal
                ex.printStackTrace();
            }
        }
        return result;
    }

    private static File createDumpDir(File parentDir) {
        File result = null;
        if (parentDir != null && (!parentDir.exists() || parentDir.isDirectory())) {
            // The name comes from the current time in hex milliseconds; an existing directory with
            // that name is reused.
            File fl = new File(parentDir, "dump-" + Long.toHexString(System.currentTimeMillis()));
            boolean canContinue = !fl.exists() || fl.isDirectory();
            if (canContinue && (fl.exists() || fl.mkdirs())) {
                result = fl;
            }
        }
        return result;
    }

    private static File createCrashFile(File dumpDir) {
        File resFile = null;
        if (dumpDir != null) {
            // The prefix carries Unix seconds; createTempFile adds a unique part before ".log", so
            // two reports within the same second still get separate files.
            String prefix = "crash-" + Long.toString(System.currentTimeMillis() / 1000);
            try {
                resFile = File.createTempFile(prefix, ".log", dumpDir);
            } catch (IOException ex) {
                // fatal!
                ex.printStackTrace();
            }
        }
        return resFile;
    }
}
