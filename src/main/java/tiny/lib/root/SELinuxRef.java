package tiny.lib.root;

import tiny.lib.misc.embedded.Reflector;

/**
 * The hidden {@code android.os.SELinux}, reached through reflection.
 */
public final class SELinuxRef {
    /**
     * Loaded once, when this class is first used; every call below goes through this class object.
     */
    private static final Class<?> SELINUX = Reflector.loadClass("android.os.SELinux");

    private SELinuxRef() {
    }

    /**
     * The security context of a process, or null when SELinux can't tell it.
     */
    public static String getPidContext(int pid) {
        // The method is found again on each call, and pid is boxed to match its int parameter.
        return Reflector.findMethod(SELINUX, "getPidContext", int.class).invokeSafely(null, pid);
    }
}
