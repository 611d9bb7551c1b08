/*
 * Runs commands in one long-lived shell process, by default `su -c sh`, through its stdin, stdout
 * and stderr. create starts the process, and attachProcess probes it with `echo 1`. Each later
 * execute writes the command plus an echo of its exit status wrapped in SIGNATURE, then reads
 * stdout lines until that marker line arrives, draining stderr while stdout is idle. The process,
 * the stream wrappers, pushedBack and the flags are shared by every call with no synchronization,
 * so commands must go one at a time.
 */
package tiny.lib.misc.shell;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import tiny.lib.log.TinyLog;
import tiny.lib.misc.embedded.StringUtils;
import tiny.lib.misc.core.value.ValueHolder;

public class RootSession {

/**
 * Brackets the exit status echoed after each command, so the status line can be told apart from
 * ordinary output.
 */
private static final String SIGNATURE = "AC0UmBcQL1Jp5SXT1lAmT42K7Dxu9yxs3C75mHa0AcZ0h0sicBAIyOFP";

/**
 * ISO-8859-1 maps each byte to exactly one char, so byte values 0-255 come back unchanged from the
 * per-char reads of binary data.
 */
private static final Charset charset = Charset.forName("ISO-8859-1");

private static boolean quiet = false;

/**
 * Process object for the underlying shell.
 */
private Process process;

/**
 * When the shell exits, the value will be set here.
 */
private Integer exitCode;

private boolean broken;
private boolean closed;
/**
 * Set when the last command was written without the status marker; close then skips sending exit,
 * because that output was never consumed.
 */
private boolean detached;

private OutputStreamWriter stdinRaw;

/**
 * Buffered writer for stdin of the shell.
 */
private BufferedWriter stdin;

/**
 * Buffered reader for stdout of the shell.
 */
private InputStreamReader stdoutRaw;
private BufferedReader stdout;

/**
 * Buffered reader for stderr of the shell.
 */
private InputStreamReader stderrRaw;
private BufferedReader stderr;

/**
 * Holds one character that readLine read ahead, kept for its next call; -1 means none.
 */
private int pushedBack = -1;

private boolean markerEnabled;

public static void setQuiet(boolean q) { quiet = q; }

private RootSession(boolean marker){
	this.markerEnabled = marker;
}
private RootSession() {
	this(true);
}

private boolean isLineBreak(int ch) {
	return ch == 0x0d || ch == 0x0a;
}

/**
 * Reads whatever is available without blocking. A line ends at a single line
 * break or at a pair of two different breaks; a repeated break starts a new line.
 */
@SuppressWarnings("null")
private String readLine(BufferedReader rd) throws IOException {
	// Example: for input a LF LF b, the first call reads 'a' and LF, sees an equal LF, pushes it
	// back and returns "a". The next call starts from that LF, meets 'b', pushes 'b' back and
	// returns "". For a CR LF b, the unequal pair ends the line.
	int last = -1;
	StringBuilder sb = new StringBuilder();
	boolean res = false;
	if (pushedBack >= 0) {
		last = pushedBack;
		if (!isLineBreak(last)) {
			sb.append((char)pushedBack);
		}
		res = true;
		pushedBack = -1;
	}
	for (;;) {
		if (!rd.ready()) {
			break;
		}
		int curr = rd.read();
		if (curr < 0) {
			break;
		}
		if (isLineBreak(curr)) {
			if (!isLineBreak(last)) {
				res = true;
				last = curr;
				continue;
			}
			if (last == curr) {
				pushedBack = curr;
				break;
			}
			// last is different from curr
			// CRLF found
			break;
		}
		else {
			if (!isLineBreak(last)) {
				sb.append((char)curr);
				res = true;
				last = curr;
				continue;
			}
			pushedBack = curr;
			break;
		}
	}
	return res ? sb.toString() : null;
}

private RootSessionTypes.CommandResult executeWithBinary(String command, ValueHolder<byte[]> binary) {
	return execCommandInternal(command, binary, markerEnabled);
}

/**
 * Writes the command. When dataReceiving is true, it then reads up to the marker line and fills
 * the result's output lists, exitCode and session flags; attachProcess calls it directly to probe
 * the shell.
 */
private RootSessionTypes.CommandResult execCommandInternal(String command, ValueHolder<byte[]> binary, boolean dataReceiving) {
	RootSessionTypes.CommandResult res = new RootSessionTypes.CommandResult(command);
	try {
		boolean ostreamOk = true;
		try {
			if (!quiet) {
				TinyLog.errorWithArg("[RootSession.execCommandInternal] exec '%s'", command);
			}
			res.process = this.process;
			stdin.write(command);
			if (!dataReceiving) {
				stdin.write("\n");
				stdin.flush();
				// Output is never read in this mode, so the result keeps exitCode -1.
				detached = true;
				return res;
			}
			detached = false;
			stdin.write("; echo "+SIGNATURE+"$?"+SIGNATURE);
			stdin.write("\n");
			stdin.flush();
		} catch(IOException e) {
			TinyLog.errorWithThrowable("[RootSession.execCommandInternal] write error", e);
			ostreamOk = false;
		}
		if (ostreamOk) {
			for (;;) {
				// While stdout has nothing to read, stderr is drained, so a command that fills the
				// stderr pipe before it ends its output cannot stall the shell.
				while (!stdout.ready() && isRunning()) {
					String errline = readLine(stderr);
					if (errline == null) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
							break;
						}
					} else {
						addStderrLine(res, errline);
					}
				}
				String line = stdout.readLine();
				boolean flagFound = false;
				if (line != null) {
					// Example: output "abc" with no newline arrives as
					// "abc"+SIGNATURE+"0"+SIGNATURE. The trailing marker is cut, the backward scan
					// over digits and '-' takes "0" as the status, the leading marker is cut, and
					// "abc" is kept. A bare marker line leaves "" and breaks before it is
					// recorded.
					if (line.endsWith(SIGNATURE)) {
						String rawLine = line;
						line = line.substring(0, line.length()-SIGNATURE.length());
						int num;
						String rc;
						int pos = line.length();
						for (--pos; pos >= 0; --pos) {
							char cc = line.charAt(pos);
							if (!Character.isDigit(cc) && cc != '-') {
								break;
							}
						}
						++pos;
						rc = line.substring(pos);
						line = line.substring(0, pos);
						try {
							num = Integer.parseInt(rc);
							res.exitCode = num;
						} catch(NumberFormatException e) {
							TinyLog.errorWithThrowable("[RootSession.execCommandInternal] retCode error", e);
							num = -1;
							res.exitCode = num;
						}
						// Without the leading marker, the line is dropped and reading stops, but
						// the parsed status is kept.
						if (!line.endsWith(SIGNATURE)) {
							TinyLog.errorWithArg("[RootSession.execCommandInternal] signature begin not found, '%s'", rawLine);
							break;
						}
						line = line.substring(0, line.length()-SIGNATURE.length());
						if (StringUtils.isEmpty(line)) {
							break;
						}
						flagFound = true;
					} else if (binary != null && line.startsWith("BIN DATA:")) {
						String blen = line.substring("BIN DATA:".length());
						int len = StringUtils.parseIntOr(blen, 0);
						if (len > 0) {
							byte[] buffer = new byte[len];
							for (int i = 0; i < buffer.length; ++i) {
								buffer[i] = (byte)stdout.read();
							}
							binary.setValue(buffer);
						}
					}
				} else {
					break;
				}
				if (!quiet) {
					TinyLog.errorFormatted("[RootSession.execCommandInternal][stdout]: %s", line);
				}
				res.stdoutLines.add(line);
				// Thread.interrupted clears the flag; an interrupt closes the whole session and
				// returns what was collected so far.
				if (Thread.interrupted()) {
					TinyLog.errorFormatted("[RootSession.execCommandInternal]: we got interrupted.");
					res.interrupted = true;
					res.sessionClosed = true;
					closed = true;
					closeResources();
					return res;
				}
				if (flagFound) {
					break;
				}
			}
			// readLine stops as soon as stderr is not ready, so this collects only what is already
			// buffered.
			for (;;) {
				String errline = readLine(stderr);
				if (errline == null) {
					break;
				}
				addStderrLine(res, errline);
			}
		}
		if (!quiet) {
			TinyLog.errorFormatted("[RootSession.execCommandInternal]: returned value: %d", res.exitCode);
		}
		Integer rv = null;
		try {
			if (!ostreamOk) {
				try {
					this.process.waitFor();
				} catch(InterruptedException e) {}
			}
			rv = Integer.valueOf(this.process.exitValue());
		} catch(IllegalThreadStateException e) {}
		// Records the shell's exit when it has ended or when no status was parsed. A nonzero shell
		// exit or a missing status marks the result's session as closed.
		if (rv != null || res.exitCode == -1) {
			exitCode = rv;
			if (!quiet) {
				TinyLog.errorFormatted("[RootSession.execCommandInternal] shell exit = %s", rv);
			}
			if ((rv != null && rv.intValue() != 0) || res.exitCode == -1) {
				res.sessionClosed = true;
			}
		}
	} catch(IOException e) {
		TinyLog.errorWithThrowable("[RootSession.execCommandInternal]: IOException", e);
		res.sessionClosed = true;
	}
	return res;
}

/**
 * Leading empty stderr lines are dropped; once one non-empty line is kept, later empty lines are
 * kept too.
 */
private void addStderrLine(RootSessionTypes.CommandResult res, String errline) {
	if (res.stderrLines.size() != 0 || errline.length() != 0) {
		if (!quiet) {
			TinyLog.errorWithArg("[RootSession.execCommandInternal][stderr]: %s", errline);
		}
		res.stderrLines.add(errline);
	}
}

private void attachProcess(Process proc) {
	process = proc;
	stdinRaw = new OutputStreamWriter(process.getOutputStream(), charset);
	stdin = new BufferedWriter(stdinRaw, 1024);
	stdoutRaw = new InputStreamReader(process.getInputStream(), charset);
	stdout = new BufferedReader(stdoutRaw, 1024);
	stderrRaw = new InputStreamReader(process.getErrorStream(), charset);
	stderr = new BufferedReader(stderrRaw, 1024);
	// The probe always uses the marker, even when markerEnabled is false; a shell that has already
	// exited or gives no status closes the session at once.
	RootSessionTypes.CommandResult state = execCommandInternal("echo 1", null, true);
	if (exitCode != null || state.sessionClosed) {
		closed = true;
		closeResources();
	}
}

/**
 * The process is destroyed first. An IOException skips the remaining closes, but finally still
 * nulls every field, so isRunning reports false afterwards.
 */
private void closeResources() {
	try {
		if (process != null) {
			process.destroy();
		}
		if (stdin != null) {
			stdin.close();
		}
		if (stdinRaw != null) {
			stdinRaw.close();
		}
		if (stdout != null) {
			stdout.close();
		}
		if (stdoutRaw != null) {
			stdoutRaw.close();
		}
		if (stderr != null) {
			stderr.close();
		}
		if (stderrRaw != null) {
			stderrRaw.close();
		}
	} catch(IOException e) {
		TinyLog.errorWithThrowable("[RootSession.closeResources]", e);
	} finally {
		process = null;
		stdin = null;stdinRaw = null;
		stdout = null;stdoutRaw = null;
		stderr = null;stderrRaw = null;
	}
}

public static RootSession open() {
	return create(true, "su", "-c", "sh");
}
/**
 * Never returns null: if exec fails, the session comes back with broken set.
 */
public static RootSession create(boolean markerEnabled, String cmd, String ... args) {
	RootSession rv = new RootSession(markerEnabled);
	Process proc;
	String commands[] = new String[args.length + 1];
	System.arraycopy(args, 0, commands, 1, args.length);
	commands[0] = cmd;
	
	try {
		if (!quiet) {
			TinyLog.errorFormatted("[RootSession.create]");
		}
		proc = Runtime.getRuntime().exec(commands);
	} catch(IOException e) {
		if (!quiet) {
			TinyLog.errorWithThrowable("[RootSession.create]: failed getting runtime", e);
		}
		rv.broken = true;
		return rv; 
	}
	if (proc != null) {
		rv.attachProcess(proc);
	} else {
		if (!quiet) {
			TinyLog.errorFormatted("[RootSession.create]: error! we don't have root.");
		}
		rv.broken = true;
	}
	return rv;
}
/**
 * Executes a command in the session shell.
 */
public RootSessionTypes.CommandResult execute(String command) {
	RootSessionTypes.CommandResult res;
	// An empty command runs nothing and reports 127; a session that is down returns exitCode -1
	// with its closed and broken flags copied.
	if (!isRunning() || StringUtils.isEmpty(command)) {
		res = new RootSessionTypes.CommandResult(command);
		res.sessionClosed = this.closed;
		res.sessionBroken = this.broken;
		if (StringUtils.isEmpty(command)) {
			res.exitCode = 127;
		}
	} else {
		res = executeWithBinary(command, null);
	}
	return res;
}

public void close() {
	Throwable ex = null;
	try {
		// exit goes through the marker path and is skipped for a detached session. Any error is
		// rethrown only after the resources are released.
		if (!detached && this.isRunning()) {
			executeWithBinary("exit", null);
		}
	} catch (Throwable e) {
		ex = e;
	}
	closeResources();
	if (ex != null) {
		throw new RuntimeException(ex);
	}
}

public boolean isClosed() {
	return closed;
}

public boolean isBroken() {
	return broken;
}

public boolean isRunning() {
	// exitValue returning instead of throwing means the process ended although exitCode was never
	// recorded.
	boolean rv = !closed && !broken && process != null && exitCode == null;
	if (rv) {
		try {
			process.exitValue();
			rv = false;
		} catch(IllegalThreadStateException ex) {/* still running */}
	}
	return rv;
}
}
