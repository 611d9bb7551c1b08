/*
 * Shows a crash or debug-log dialog for the app and turns the crash log file it is given into a
 * text report plus attachments that can be sent through an email app. onCreate reads the intent
 * extras, or the saved state, and onResume starts CollectTask. CollectTask runs prepareReport on a
 * background thread (createStreamsDir, buildReport, cleanupCrashFiles) and then builds and shows
 * CrashDialog through setupDialog. CrashDialog passes each button press to the activity's onClick,
 * which closes the activity, sends the report with sendReport, or expands the full report text.
 * The activity and the dialog share logText, streams, streamsDir and dialog.
 */
package tiny.lib.log.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import tiny.lib.log.TinyLog;
import tiny.lib.misc.app.DialogHelper;
import tiny.lib.misc.app.DialogHelper.BaseAlertDialog;
import tiny.lib.misc.embedded.ResourceUtils;
import tiny.lib.misc.layout.LayoutBuilder;
import tiny.lib.misc.stream.IteratorReader;

public class CrashReportActivity extends Activity implements
		DialogInterface.OnClickListener {

	/**
	 * Fallback English texts, keyed by resource name. localize first looks for a string resource
	 * with the same key. Texts containing %s are filled with the application label through
	 * String.format.
	 */
	private static final HashMap<String, String> defaultStrings = new HashMap<String, String>();
	static {
		defaultStrings.put("lib_log_crashdialog_title_appcrash",
				"%s crashed");
		defaultStrings.put("lib_log_crashdialog_title_appcrash_non_fatal",
				"%s debug log");
		defaultStrings.put("lib_log_crashdialog_message_appcrash",
				"Sorry, but %s was crashed.");
		defaultStrings.put("lib_log_crashdialog_message_appcrash_non_fatal",
				"%s want to send the debug log.");
		defaultStrings.put("lib_log_crashdialog_button_close", "Close");
		defaultStrings.put("lib_log_crashdialog_button_view_report", "View report");
		defaultStrings.put("lib_log_crashdialog_button_send_report", "Send report");
		defaultStrings.put("lib_log_crashdialog_collecting_message",
				"Gathering data, please wait");
		defaultStrings.put("lib_log_appcrash_text_wtf", "WTF!");
		defaultStrings.put("lib_log_appcrash_default_email",
				"noreply");
		defaultStrings.put("lib_log_appcrash_email_chooser_title",
				"Which email program to use");
		defaultStrings.put("lib_log_appcrash_mail_subj_text",
				"Error report for %s");
		defaultStrings.put("lib_log_notify_ticker_message",
				"%s crashed");
		defaultStrings.put("lib_log_notify_content_message",
				"I have crashed, select to send report");
        defaultStrings.put("lib_log_crashdialog_description_hint", "Describe the problem please");
        defaultStrings.put("lib_log_crashdialog_description_missing", "Description of the problem required!");
	}

	/**
	 * Passes the fallback text, or the key itself when no fallback exists, to
	 * ResourceUtils.getCachedString. A null result falls back to the key, so an unknown key shows
	 * its own name instead of null.
	 */
	String localize(String key) {
		String candidate = defaultStrings.get(key);
		final String res = ResourceUtils.getCachedString(this, key, candidate == null ? key : candidate);
		return res != null ? res : key;
	}

    /**
     * Path read from the "crash_file" extra. buildReport parses this file, and cleanupCrashFiles
     * later deletes its whole parent directory.
     */
    private String crashFile;
    private String crashDir;
	private CrashDialog dialog;
    /**
     * Report text. onCreate sets it to "" only to mark that a crash file was given, and
     * prepareReport replaces it with buildReport's result. A null value makes onCreate finish the
     * activity.
     */
    private String logText;
	private boolean fatal;
    /**
     * Set when the dialog was restored from saved state, so onResume does not collect the report a
     * second time.
     */
    private boolean dialogShown;
	/**
	 * On entry, extra attachment Uris from the intent, each read as a file path. After buildReport
	 * it holds the Uris of the produced zip files, which sendReport attaches.
	 */
	private ArrayList<Uri> streams;
    /**
     * Per-report output directory from createStreamsDir. It is null when that directory could not
     * be created.
     */
    private File streamsDir;
    private boolean noDescription;
    /**
     * Stays non-null once started, so later onResume calls do not launch a second collection.
     */
    private CollectTask collectTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        dialogShown = false;
		// Restored state already holds the finished report. The dialog is therefore rebuilt and
		// shown at once, without collecting again.
		if (savedInstanceState != null) {
			fatal = savedInstanceState.getBoolean("crash_fatal", true);
            noDescription = savedInstanceState.getBoolean("no_desc", false);
			logText = savedInstanceState.getString("log");
            streams = savedInstanceState.getParcelableArrayList("streams");
            final String descr = savedInstanceState.getString("descr");
			setupDialog(this);
            // setupDialog creates a fresh CrashDialog, so the saved description must be put back
            // after it, not before.
            if (descr != null && !TextUtils.isEmpty(descr)) {
                dialog.descriptionEdit.setText(descr);
            }
            dialogShown = true;
            dialog.show();
		} else {
			Intent intent = getIntent();

			fatal = intent.getBooleanExtra("crash_fatal", true);
            crashFile = intent.getStringExtra("crash_file");
            crashDir = intent.getStringExtra("crash_dir");
            noDescription = intent.getBooleanExtra("no_desc", false);
            streams = intent.getParcelableArrayListExtra("crash_streams");
            TinyLog.errorWithArg("crash file=%s", crashFile);

			// dismiss notification
			int nid = intent.getIntExtra("crash_notify_id", -1);
			if (nid >= 0)
				cancelNotification(this, nid);
            // Without a crash_file extra, logText stays null and the check below finishes the
            // activity at once.
            if (crashFile != null) logText = "";
		}
		if (logText == null) {
			finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs every time the activity returns to the foreground. This guard limits
        // report collection to one run.
        if (!dialogShown && collectTask == null) {
            collectTask = new CollectTask();
            collectTask.execute();
        }
    }

    /**
     * Returns true in every case. If the output directory cannot be created, buildReport is
     * skipped and logText keeps the "" set in onCreate. The crash files are deleted in both cases.
     */
    private boolean prepareReport() {
        streamsDir = createStreamsDir();
        if (streamsDir != null) {
            TinyLog.debugWithArg("Streams basedir=%s", streamsDir.getAbsolutePath());
            // A directory on the internal data partition is not readable by other apps.
            // makeAccessible opens each level up to the package directory so an email app can read
            // the attachments.
            if (streamsDir.getAbsolutePath().startsWith("/data/"))
                makeAccessible(streamsDir, getPackageName());
            logText = buildReport();
        }
        cleanupCrashFiles();
        return true;
    }

	/**
	 * Cancel notification identified with id(if it was created beforehand)
	 */
	private void cancelNotification(Context ctx, int notifyId) {
		// Uses the activity's own getSystemService; ctx is not consulted.
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		mNotificationManager.cancel(notifyId);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores what the restore branch of onCreate reads back, including the description typed
		// so far.
		outState.putBoolean("crash_fatal", fatal);
		outState.putBoolean("no_desc", noDescription);
		outState.putString("log", logText);
        outState.putParcelableArrayList("streams", streams);
        outState.putString("descr", getDescription());
		super.onSaveInstanceState(outState);
	}

	/**
	 * Empty on purpose: the back key does nothing, so the dialog buttons are the only way out.
	 */
	@Override
	public void onBackPressed() {
		// prevent back key press
	}

	/**
	 * which is the button code that CrashDialog stored in the pressed button's tag. Negative
	 * deletes the attachment directory and closes. Positive closes only when sendReport actually
	 * launched a chooser. Neutral replaces the short message with the full report.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// this will be used by dialog on button pressed
		// finish activity after dialog close
		if (which == DialogInterface.BUTTON_NEGATIVE) {
            deleteStreams();
			finish();
        } else if (which == DialogInterface.BUTTON_POSITIVE) {
			if (sendReport(this))
				finish(); // first attempt to send report
        } else if (which == BaseAlertDialog.BUTTON_NEUTRAL && this.dialog != null && this.dialog.messageView != null) {
            // neutral button: view report
            if (this.dialog.reportButton != null)
                this.dialog.reportButton.setVisibility(View.GONE);
			final TextView tv = this.dialog.messageView;
			// prepare display for log report
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
			tv.setHorizontallyScrolling(true);
			tv.setText(logText != null ? logText : localize("lib_log_appcrash_text_wtf"));
            tv.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void finish() {
		// Exceptions from dismiss are ignored so that super.finish is always reached.
		// CrashDialog.onStop also calls finish, so this method can run while the dialog is already
		// closing.
		try {
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
		} catch (Exception ignore) {
        }
		super.finish();
	}

	/**
	 * This will send a report using email-enable applications.
	 *
	 * @param ctx
	 *            current context
	 *
	 * @return true if will attempt to send, otherwise false
	 */
    private boolean sendReport(Context ctx) {
		// Returns false without sending when there is no report or the description is too short.
		// It returns true only after the chooser activity has been started.
		if (ctx != null && logText != null) {
			if (isDescriptionVisible()) {
                final String descr = getDescription().trim();
                // The trimmed description needs at least 5 characters. For example, "bug " trims
                // to 3 characters, a reminder dialog opens, and false keeps the activity open for
                // another try.
                if (descr.length() < 5) {
                    TinyLog.debugWithArg("DESCR: '%s'", getDescription());
                    DialogHelper.BaseAlertDialog dlg = new DialogHelper.BaseAlertDialog(CrashReportActivity.this, true);
                    dlg.setButtonLabel(DialogInterface.BUTTON_POSITIVE, localize("lib_log_crashdialog_button_close"));
                    dlg.setMessage(localize("lib_log_crashdialog_description_missing"));
					dlg.show();
					return false;
				}
            }

			ApplicationInfo ai = getApplicationInfo();
			String appName = ai.loadLabel(getPackageManager()).toString();
			Intent it = new Intent(Intent.ACTION_SEND_MULTIPLE);

			// message/rfc822 limits the chooser to email apps. When attachments exist, the type
			// becomes multipart/mixed below.
			it.setType("message/rfc822");
            // The user's description goes ahead of the report with a "DESCR: " prefix and a blank
            // line after it.
            final String descript = isDescriptionVisible() ? "DESCR: " + getDescription() + "\n\n" : null;
            it.putExtra(Intent.EXTRA_TEXT, descript == null ? logText : descript + logText);
			if (streams != null && streams.size() > 0) {
				it.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
				it.setType("multipart/mixed");

				if (TinyLog.debugEnabled) {
					// show attach info
					for (Uri i : streams)
						TinyLog.debugWithArg("crash attached stream %s", i.toString());
				}
			}
			// The recipient comes from the app's "log_appcrash_report_email" resource when
			// present, otherwise from the localized default.
			it.putExtra(
					Intent.EXTRA_EMAIL,
					new String[] { ResourceUtils.getStringOr(ctx,
							"log_appcrash_report_email",
							localize("lib_log_appcrash_default_email")) });
			// The subject comes from a format resource applied to the app label, with the
			// localized "Error report for %s" text as the fallback.
			it.putExtra(Intent.EXTRA_SUBJECT, ResourceUtils.getStringFormat(
					ctx, "log_appcrash_report_email_subject",
					String.format(localize("lib_log_appcrash_mail_subj_text"), appName),
					appName));
			// set up the intent
			Intent chooser = Intent.createChooser(it, localize(
					"lib_log_appcrash_email_chooser_title"));
			if (chooser != null) {
				// force window, required to run from other context (from app)
				chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ctx.startActivity(chooser);
				return true;
			}
		}
		return false;
    }

    private boolean isDescriptionVisible() {
        // True only after setupDialog made the description box visible, which happens for
        // non-fatal reports without no_desc.
        return dialog != null && dialog.descriptionContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns "" when there is no dialog or no text. sendReport and onSaveInstanceState can then
     * call methods on the result without a null check.
     */
    private String getDescription() {
        String descr = "";
        if (dialog != null && dialog.descriptionEdit != null) {
            final Editable ed = dialog.descriptionEdit.getText();
            if (ed != null) {
                descr = ed.toString();
            }
        }
        return descr;
    }

    /**
     * Deletes a file, or for a directory deletes its contents and subdirectories but leaves the
     * directory itself. deleteStreams removes the top directory afterwards itself.
     */
    private void deleteRecursively(File basedir) {
        if (basedir != null && basedir.exists()) {
            if (basedir.isFile()) {
                basedir.delete();
            } else {
                for (File f : basedir.listFiles()) {
                    if (f.isFile()) {
                        f.delete();
                    } else if (f.isDirectory() && !".".equals(f.getName()) && !"..".equals(f.getName())) {
                        deleteRecursively(f);
                        f.delete();
                    }
                }
            }
        }
    }

    private void cleanupCrashFiles() {
        // Removes the entire directory holding the crash file, then the TinyLog log file.
        deleteRecursively((new File(crashFile)).getParentFile());
        deleteRecursively(TinyLog.getLogFile());
    }

    private void deleteStreams() {
        if (streamsDir != null) {
            deleteRecursively(streamsDir);
            streamsDir.delete();
        }
    }

    /**
     * Uses the app's cache on external storage when it is mounted, otherwise the package's cache
     * under the data directory. Wipes that crash_log folder and creates a subfolder named by the
     * current time in hex; for example, 4096 ms gives "1000". Returns null if the folder cannot be
     * created.
     */
    private File createStreamsDir() {
        File basedir;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            basedir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + getPackageName() + "/cache/crash_log");
        } else {
            basedir = new File(Environment.getDataDirectory(), "data/" + getPackageName() + "/cache/crash_log");
        }
        String nowtime = Long.toHexString(System.currentTimeMillis());
        // Clearing the parent first leaves only one report's files on disk.
        deleteRecursively(basedir);  // delete all old files
        basedir = new File(basedir, nowtime);
        if (basedir.exists() || basedir.mkdirs()) {
            return basedir;
        }
        TinyLog.errorWithArg("Can't create streams directory %s", basedir.getAbsolutePath());
        return null;
    }

    /**
     * Returns the number of characters copied, or -1 when reading fails. Because it delegates to
     * copyReaderToFile, an output name ending in ".zip" produces a zip archive.
     */
    private static long copyStreamToFile(File inFile, File outFile) {
        long rv;
        FileInputStream inputStream;
        TinyLog.debugWithArgs("Copy stream %s => %s", inFile.getAbsolutePath(), new Object[]{outFile.getAbsolutePath()});
        inputStream = null;
        try {
            inputStream = new FileInputStream(inFile);
            rv = copyReaderToFile(new BufferedReader(new InputStreamReader(inputStream)), outFile);
        } catch (Exception e) {
            TinyLog.errorWithThrowable("Error reading from stream", e);
            rv = -1L;
        }
        try {
            if (inputStream != null) inputStream.close();
        } catch (IOException e) {
            // ignore
        }
        return rv;
    }

    /**
     * Adds the file as one entry named toName and returns the character count, or -1 on failure.
     * The input stream is closed here; the zip stream is left open.
     */
    private static long copyFileToZip(File inFile, ZipOutputStream out, String toName) {
        long rv;
        FileInputStream inputStream;
        TinyLog.debugWithArgs("Copy stream %s => zip(%s)", inFile.getAbsolutePath(), new Object[]{toName});
        inputStream = null;
        try {
            inputStream = new FileInputStream(inFile);
            rv = copyReaderToZip(new BufferedReader(new InputStreamReader(inputStream)), out, toName);
        } catch (Exception e) {
            TinyLog.errorWithThrowable("Error reading from stream", e);
            rv = -1L;
        }
        try {
            if (inputStream != null) inputStream.close();
        } catch (IOException e) {
            // ignore
        }
        return rv;
    }

    /**
     * Writes one zip entry. The writer is only flushed, not closed, because closing it would close
     * the ZipOutputStream that later entries still need.
     */
    private static long copyReaderToZip(BufferedReader reader, ZipOutputStream out, String toName) {
        long rv;
        TinyLog.debugWithArg("Copy stream XX => zip(%s)", toName);
        try {
            out.putNextEntry(new ZipEntry(toName));
            rv = copyChars(reader, new BufferedWriter(new OutputStreamWriter(out)));
            out.closeEntry();
        } catch (Exception e) {
            TinyLog.errorWithThrowable("Error writing to stream", e);
            rv = -1L;
        }
        return rv;
    }

    /**
     * When outFile's name ends in ".zip", the text is written as a single entry named without that
     * suffix; for example, "logint.txt.zip" holds the entry "logint.txt". Otherwise the text is
     * written as is. Returns the character count, or -1.
     */
    private static long copyReaderToFile(BufferedReader reader, File outFile) {
        long rv;
        FileOutputStream outputStream;
        ZipOutputStream zipOutputStream;
        boolean zipped;

        TinyLog.debugWithArg("Copy stream XX => %s", outFile.getAbsolutePath());
        zipOutputStream = null;
        outputStream = null;
        zipped = outFile.getName().endsWith(".zip");
        try {
            outputStream = new FileOutputStream(outFile);
            if (zipped) {
                zipOutputStream = new ZipOutputStream(outputStream);
                final String inName = outFile.getName();
                final Pattern reg = Pattern.compile("\\.zip$");
                final String entryName = reg.matcher(inName).replaceAll("");
                zipOutputStream.putNextEntry(new ZipEntry(entryName));
                rv = copyChars(reader, new BufferedWriter(new OutputStreamWriter(zipOutputStream)));
                zipOutputStream.closeEntry();
            } else {
                rv = copyChars(reader, new BufferedWriter(new OutputStreamWriter(outputStream)));
            }
        } catch (Exception e) {
            TinyLog.errorWithThrowable("Error writing to stream", e);
            rv = -1L;
        }
        try {
            // The zip stream is closed before the underlying file stream so that the zip finishes
            // writing its trailing data first.
            if (zipOutputStream != null) zipOutputStream.close();
        } catch (IOException e) {
            // ignore
        }
        try {
            if (outputStream != null) outputStream.close();
        } catch (IOException e) {
            // ignore
        }

        return rv;
    }

    /**
     * Copies in 1024-character blocks until read returns -1, counting characters, not bytes. Any
     * exception returns -1. The final flush matters because some callers never close the writer.
     */
    private static long copyChars(BufferedReader reader, BufferedWriter writer) {
        long rv;
        try {
            char[] buf = new char[1024];
            int len;
            rv = 0L;
            while ((len = reader.read(buf)) > 0) {
                writer.write(buf, 0, len);
                rv += len;
            }
            writer.flush();
        } catch (Exception e) {
            rv = -1L;
        }
        return rv;
    }

    private static void makeReadable(File file) {
        // File.setReadable and File.setExecutable need API 9 (Gingerbread). Directories get
        // execute permission for everyone; files get read permission.
        if (file != null && file.exists() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            if (file.isDirectory())
                file.setExecutable(true, false);
            else
                file.setReadable(true, false);
        }
    }

    /**
     * Walks from basedir up through its parents, opening each level to everyone. It stops after
     * the level whose name equals accessUntil, compared case-insensitively. For example,
     * .../pkg/cache/crash_log/1000 opens 1000, crash_log, cache and pkg, then stops. With no
     * matching ancestor, the walk continues up to the root.
     */
    private static void makeAccessible(File basedir, String accessUntil) {
        boolean stop;
        if (basedir != null && basedir.exists() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            if (accessUntil != null) accessUntil = accessUntil.toLowerCase();
            stop = false;
            while (!stop && basedir != null && basedir.exists()) {
                if (basedir.isDirectory())
                    basedir.setExecutable(true, false);
                else
                    basedir.setReadable(true, false);
                stop = accessUntil != null && accessUntil.equals(basedir.getName().toLowerCase());
                basedir = basedir.getParentFile();
            }
        }
    }

    /**
     * One attachment, backed either by a file on disk or by lines held in memory. name is the zip
     * entry name, or the base name of the separate zip file.
     */
    private static class CrashAttachment {

        public final File file;
        public final List<String> lines;
        public final String name;
        public final boolean hasContent;

        public CrashAttachment(File file) {
            this.file = file;
            this.lines = null;
            this.name = file.getName();
            // A file of 4 bytes or less counts as empty and is skipped.
            this.hasContent = file.isFile() && file.length() > 4L;
        }

        public CrashAttachment(String name, List<String> lines) {
            this.file = null;
            this.lines = lines;
            this.name = name;
            this.hasContent = !lines.isEmpty();
        }

        /**
         * Reports success only when more than 4 characters were written. A failed copy returns -1
         * and therefore counts as no success.
         */
        public boolean addToZip(ZipOutputStream zip) {
            long sz = 0L;
            if (hasContent) {
                sz = file != null ? copyFileToZip(file, zip, name) : copyReaderToZip(new BufferedReader(new IteratorReader(lines.iterator())), zip, name);
            }
            return sz > 4L;
        }

        /**
         * Saves the attachment as a separate "name.zip" file. Output under 5 characters is deleted
         * and null is returned, so the caller attaches nothing.
         */
        public File saveTo(File outDir) {
            File rv = null;
            if (hasContent) {
                File outFile = new File(outDir, name + ".zip");
                long sz = file != null ? copyStreamToFile(file, outFile) : copyReaderToFile(new BufferedReader(new IteratorReader(lines.iterator())), outFile);
                if (sz < 5L)
                    outFile.delete();
                else
                    rv = outFile;
            }
            return rv;
        }
    }

    /**
     * Splits the crash file at two marker lines. Everything up to and including the
     * "======Internal log:" line goes straight into the report. Lines after it go into errLog
     * until the "======Logcat log:" line. The text after that marker becomes logcat.txt. Returns
     * null if any exception occurs.
     */
    private String buildReport() {
        File logFile;
        BufferedReader reader;
        FileInputStream inputStream;
        InputStreamReader bufferedInputStream;
        String rv = null;
        logFile = null;
        bufferedInputStream = null;
        inputStream = null;
        reader = null;
        if (crashFile != null) {
            try {
                // build report
                final ArrayList<Uri> foundStreams = new ArrayList<Uri>();
                final ArrayList<String> errLog = new ArrayList<String>();
                inputStream = new FileInputStream(crashFile);
                bufferedInputStream = new InputStreamReader(inputStream);
                reader = new BufferedReader(bufferedInputStream);
                StringBuilder sb = new StringBuilder();
                // get stacktraces and runtime log
                String line;
                // read out errLog part of crash log
                while ((line = reader.readLine()) != null) {
                    if (!line.equals("======Logcat log:")) {
                        if (!errLog.isEmpty()) {
                            errLog.add(line + "\n");
                        } else {
                            sb.append(line).append("\n");
                            // The empty placeholder makes errLog non-empty, so every following
                            // line goes to errLog instead of the report. Index 0 is therefore
                            // always this "".
                            if (line.equals("======Internal log:"))
                                errLog.add("");  // make non empty
                        }
                    } else {
                        break;
                    }
                }
                if (!errLog.isEmpty()) {
                    // put errors to main report
                    sb.append(errLog.get(0)).append("\n");
                    int sz = errLog.size();
                    int[] chunks;
                    // Long internal logs are shortened to their first and last 10 entries. For
                    // example, sz = 25 gives chunks {0,10,15,25}: entries 0–9, a "..." line, then
                    // 15–24. With 20 entries or fewer, all of them are appended.
                    if (sz > 20)
                        chunks = new int[]{0, 10, sz - 10, sz};
                    else
                        chunks = new int[]{0, sz};
                    for (int i = 0; i < chunks.length; i += 2) {
                        if (i > 0) sb.append("...\n");
                        for (int j = chunks[i]; j < chunks[i + 1]; j++) {
                            sb.append(errLog.get(j));
                        }
                    }
                }
                // The reader is positioned just after the logcat marker, so logcat.txt receives
                // the rest of the crash file. Under 5 characters it is deleted and left out.
                logFile = new File(streamsDir, "logcat.txt");
                if (copyReaderToFile(reader, logFile) < 5L) {
                    logFile.delete();
                    logFile = null;
                }
                final ArrayList<CrashAttachment> attaches = new ArrayList<CrashAttachment>();
                if (!errLog.isEmpty())
                    attaches.add(new CrashAttachment("logint.txt", errLog));
                if (logFile != null)
                    attaches.add(new CrashAttachment(logFile));
                if (streams != null) {
                    for (Uri uri : streams) {  // streams
                        // Each passed-in Uri is opened as a plain file through its scheme-specific
                        // part.
                        attaches.add(new CrashAttachment(new File(uri.getSchemeSpecificPart())));
                    }
                }
                // zipOk becomes true only if opening dump.zip and adding every attachment raised
                // no IOException. dump.zip is attached only when at least one entry wrote more
                // than 4 characters.
                boolean zipOk = false;
                ZipOutputStream zip = null;
                File dumpFile = null;
                try {
                    // zip all attachments together
                    dumpFile = new File(streamsDir, "dump.zip");
                    zip = new ZipOutputStream(new FileOutputStream(dumpFile));
                    int added = 0;
                    for (CrashAttachment att : attaches) {
                        if (att.addToZip(zip))
                            added++;
                    }
                    if (added > 0)
                        foundStreams.add(Uri.fromFile(dumpFile));
                    zipOk = true;
                } catch (IOException e) {
                    // ignore
                } finally {
                    if (zip != null) try { zip.close(); } catch (Exception e) {}
                }
                if (zipOk) {
                    // everything is packed into dump.zip
                } else {
                    // fall back to copying each file separately
                    if (dumpFile != null) dumpFile.delete();
                    for (int i = 0; i < attaches.size(); i++) {
                        File file = attaches.get(i).saveTo(streamsDir);
                        if (file != null) foundStreams.add(Uri.fromFile(file));
                    }
                }
                // logcat.txt is now inside dump.zip or its own zip, so the plain copy is removed.
                if (logFile != null) logFile.delete();
                // all attachments will be readable by other apps
                for (Uri uri :foundStreams)
                    makeReadable(new File(uri.getPath()));
                // From here on, streams holds the produced files. These are what sendReport
                // attaches and what deleteStreams removes along with streamsDir.
                streams = foundStreams;
                // store files, create report
                if (!foundStreams.isEmpty()) {
                    sb.append("\n");
                    sb.append("Attaches:").append("\n");
                    for (Uri uri : foundStreams) {
                        String fname = (new File(uri.getPath())).getName();
                        sb.append(" - ").append(fname).append("\n");
                    }
                }
                // Any exception above skips this, so null is returned and logText becomes null.
                // sendReport then sends nothing, and the view button shows the fallback text.
                rv = sb.toString();
            } catch (Exception ignore) {
            } finally {
                try {
                    if (reader != null) reader.close();
                    if (bufferedInputStream != null) bufferedInputStream.close();
                    if (inputStream != null) inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return rv;
    }

	/**
	 * Creates a new CrashDialog on every call. The title and message depend on fatal, and the
	 * description box is shown only for non-fatal reports without no_desc.
	 */
	private void setupDialog(final Activity activity) {

		ApplicationInfo ai = getApplicationInfo();
		String appName = ai.loadLabel(getPackageManager()).toString();
		String tt = String.format(localize(fatal ? "lib_log_crashdialog_title_appcrash"
                : "lib_log_crashdialog_title_appcrash_non_fatal"), appName);

		dialog = new CrashDialog(activity);
        dialog.setTitle(tt);
        dialog.setDialogListener(this);
        dialog.setButtonLabel(DialogInterface.BUTTON_NEGATIVE, localize("lib_log_crashdialog_button_close"));
        dialog.setButtonLabel(BaseAlertDialog.BUTTON_NEUTRAL, localize("lib_log_crashdialog_button_view_report"));
        dialog.setButtonLabel(DialogInterface.BUTTON_POSITIVE, localize("lib_log_crashdialog_button_send_report"));
		dialog.setCancelable(false);
		tt = String.format(localize(fatal ? "lib_log_crashdialog_message_appcrash"
                : "lib_log_crashdialog_message_appcrash_non_fatal"), appName);
		// A localized message that is empty or only whitespace hides the message view instead of
		// showing a blank area.
		if (tt.trim().length() > 0) {
			dialog.messageView.setText(tt);
            dialog.messageView.setVisibility(View.VISIBLE);
		} else {
            dialog.messageView.setVisibility(View.GONE);
		}
        if (!fatal && !noDescription) {
			// non-fatal report: ask for a problem description
            dialog.descriptionContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows a non-cancelable progress dialog on the UI thread, runs prepareReport in the
	 * background, then shows the crash dialog or finishes.
	 */
	class CollectTask extends AsyncTask<Void, Void, Boolean> {

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(CrashReportActivity.this, BaseAlertDialog.themeWithTitle);
            progressDialog.setMessage(localize("lib_log_crashdialog_collecting_message"));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return collect(voids);
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            showResult(ok);
        }

        @Override
        protected void onCancelled() {
            try {
                if (progressDialog.isShowing())
                    progressDialog.cancel();
            } catch (Exception ignore) {}
        }

        protected Boolean collect(Void... voids) {
            try {
                // Pauses 500 ms before and after the work; interruptions are ignored.
                Thread.sleep(500);
            } catch (Exception ignore){}
            boolean ok = prepareReport();
            try {
                Thread.sleep(500);
            } catch (Exception ignore){}
            return ok;
        }

        protected void showResult(Boolean ok) {
            // prepareReport always returns true, so the crash dialog is shown. Exceptions are
            // swallowed, for example when the activity is already finishing.
            if (ok != null && ok) {
                try {
                    setupDialog(CrashReportActivity.this);
                    dialog.show();
                } catch (Exception ignore) {}
            } else {
                try { finish(); } catch (Exception ignore) {}
            }
            try {
                if (progressDialog.isShowing())
                    progressDialog.cancel();
            } catch (Exception ignore) {}
        }
	}

	/**
	 * Dialog with a scrollable message, a hidden description box, and its own "view report" button
	 * placed in the body in place of the standard neutral button. Button presses reach the
	 * listener carrying the button code stored in each button's tag.
	 */
	class CrashDialog extends BaseAlertDialog {

		Button reportButton;
        TextView messageView;
        LinearLayout descriptionContainer;
        EditText descriptionEdit;

        LinearLayout root;
        private OnClickListener clickListener;

        public CrashDialog(Context ctx) {
            super(ctx, true);

            Context extC = getContext();
            root = new LinearLayout(extC);
            root.setOrientation(LinearLayout.VERTICAL);
            // The scroll view gets weight 1, so a long report scrolls instead of pushing the
            // description box and the report button off screen.
            root.setLayoutParams(LayoutBuilder.linearMatchParent().getParams());

            ScrollView sv = new ScrollView(extC);
            DisplayMetrics metrics = extC.getResources().getDisplayMetrics();
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, metrics);
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, metrics);
            root.addView(sv, LayoutBuilder.linear(LayoutBuilder.MATCH_PARENT, LayoutBuilder.MATCH_PARENT).setWeight(1).setMargins(0, margin, 0, margin).getParams());

            messageView = new TextView(extC);
            messageView.setTextAppearance(extC, android.R.attr.textAppearanceMedium);
            messageView.setPadding(padding, margin, padding, margin);
            sv.addView(messageView, LayoutBuilder.linear(LayoutBuilder.MATCH_PARENT, LayoutBuilder.WRAP_CONTENT).getParams());
            descriptionContainer = new LinearLayout(extC);
            descriptionContainer.setVisibility(View.GONE);
            root.addView(descriptionContainer, LayoutBuilder.linear(LayoutBuilder.MATCH_PARENT, LayoutBuilder.WRAP_CONTENT).getParams());
            descriptionEdit = new EditText(extC);
            descriptionEdit.setMaxLines(5);
            descriptionEdit.setMinLines(3);
            descriptionEdit.setGravity(Gravity.TOP);
            descriptionEdit.setHint(localize("lib_log_crashdialog_description_hint"));
            descriptionContainer.addView(descriptionEdit, LayoutBuilder.linear(LayoutBuilder.MATCH_PARENT, LayoutBuilder.WRAP_CONTENT).setMargins(margin, 0, margin, 0).getParams());
            reportButton = new Button(extC);
            reportButton.setSingleLine();
            root.addView(reportButton, LayoutBuilder.linear(LayoutBuilder.MATCH_PARENT, LayoutBuilder.WRAP_CONTENT).setMargins(margin, 0, margin, 0).getParams());

            setView(root);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Keeps the keyboard hidden when the dialog opens, and resizes the layout when the
			// keyboard appears.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

		@Override
		public Button getButton(int whichButton) {
			// Returns reportButton for the neutral code, so onStart wires it exactly like the
			// built-in buttons.
			return whichButton == BaseAlertDialog.BUTTON_NEUTRAL ? reportButton : super.getButton(whichButton);
		}

		public void setDialogListener(DialogInterface.OnClickListener listener) {
			clickListener = listener;
		}

		@Override
		public void setButtonLabel(int whichButton, final CharSequence text) {

			// Only the neutral label goes to reportButton. The other buttons are registered with
			// no listener; their clicks are wired in onStart.
			if (whichButton == BaseAlertDialog.BUTTON_NEUTRAL) {
				reportButton.setText(text);
			} else
				super.setButton(whichButton, text,
						(DialogInterface.OnClickListener) null);
			}

			@Override
			protected void onStart() {
				super.onStart();
				// The dialog's button views exist only once it has been created, so each one gets
				// its code tag and the shared handler here.
				setupButton(BUTTON_NEGATIVE,
						getButton(DialogInterface.BUTTON_NEGATIVE),
						buttonClickHandler);
				setupButton(BUTTON_NEUTRAL,
						getButton(BaseAlertDialog.BUTTON_NEUTRAL),
						buttonClickHandler);
				setupButton(BUTTON_POSITIVE,
						getButton(DialogInterface.BUTTON_POSITIVE),
						buttonClickHandler);
			}

			@Override
			protected void onStop() {
				super.onStop();
				// Whenever the dialog leaves the screen, the activity ends with it.
				CrashReportActivity.this.finish();
			}

			private View.OnClickListener buttonClickHandler = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With no listener set, a press just dismisses the dialog. Otherwise the tag
					// set in setupButton supplies the button code passed to the listener.
					if (clickListener == null)
						dismiss();
					else {
						// call listener with the button id
						int buttonType = (Integer) v.getTag();
						clickListener.onClick(CrashDialog.this, buttonType);
					}
				}
			};

			private void setupButton(int which, Button b,
					View.OnClickListener ocl) {
				if (b != null) {
					b.setTag(which);
					b.setOnClickListener(ocl);
				}
			}
	}
}
