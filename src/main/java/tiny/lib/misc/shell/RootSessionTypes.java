/*
 * Result record for one RootSession command: the command, its collected output lines, its exit
 * status and the session state.
 */
package tiny.lib.misc.shell;

import java.util.ArrayList;
import java.util.List;

public class RootSessionTypes {
public static class CommandResult {

/**
 * Command itself.
 */
public final String command;

/**
 * Lines collected from 'stdout' stream.
 */
public final List<String> stdoutLines;

/**
 * Collected from stderr stream.
 */
public final List<String> stderrLines;
public boolean sessionClosed = false;
public boolean sessionBroken = false;
/**
 * Stays -1 until a status marker is parsed; 127 marks an empty command.
 */
public int exitCode = -1;
public boolean interrupted = false;
public Process process;

public CommandResult(String cmd) {
	command = cmd;
	stdoutLines = new ArrayList<String>();
	stderrLines = new ArrayList<String>();
}

/**
 * Success needs a parsed status of 0 and neither session flag set.
 */
public boolean isSuccess() {
	return !sessionBroken && !sessionClosed && exitCode == 0;
}
}
}
