/*
 * Opens one root shell session, runs a series of commands on it in order, and checks each result's
 * stdout lines, stderr lines and exit code before closing it; the test only passes where root can
 * be obtained.
 */
package tiny.lib.misc.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class RootSessionTest {
    @Test(timeout = 60000)
    public void commandsRunAsRootWithTheirOutputAndExitCode() {
        RootSession.setQuiet(true);
        RootSession session = RootSession.open();
        assertTrue(session.isRunning());

        // id -u prints 0 only for the root user, so this proves the commands run as root.
        RootSessionTypes.CommandResult id = session.execute("id -u");
        assertEquals(Arrays.asList("0"), id.stdoutLines);
        assertTrue(id.isSuccess());

        // output without a line end shares its line with the exit-code marker
        RootSessionTypes.CommandResult partial = session.execute("printf partial; (exit 3)");
        assertEquals(Arrays.asList("partial"), partial.stdoutLines);
        assertEquals(3, partial.exitCode);
        assertFalse(partial.isSuccess());

        // more on stderr than a pipe holds, before the command's output ends
        RootSessionTypes.CommandResult noisy = session.execute("yes e | head -n 50000 >&2; echo done");
        assertEquals(Arrays.asList("done"), noisy.stdoutLines);
        assertTrue(noisy.stderrLines.contains("e"));

        // An empty command is expected to report 127, the shell's command-not-found status.
        assertEquals(127, session.execute("").exitCode);
        session.close();
        assertFalse(session.isRunning());
    }
}
