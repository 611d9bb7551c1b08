/*
 * Loads the native library and exposes native calls for walking processes, killAll, renaming,
 * reading and changing file owner and mode, and reading or setting process user ids. loadLibrary
 * must run first, or the native methods throw UnsatisfiedLinkError. visitProcesses hands its
 * ProcessVisitor to native code, which calls onVisit once per process.
 */
package tiny.lib.natives;

import tiny.lib.misc.annotation.marker.Callback;
import tiny.lib.misc.annotation.marker.Cacheable;
import tiny.lib.misc.annotation.marker.Exported;
import tiny.lib.misc.annotation.marker.Threadsafe;

public final class NativeUtils {
	
	/**
	 * System.loadLibrary maps this name to a platform file name, such as libnutils.so on Linux.
	 */
	public static final String LIBRARY_NAME = "nutils";

	/**
	 * Same permission values as the constants in FileNativeUtils.
	 */
	public static final int S_IRWXU = 00700;
	public static final int S_IRUSR = 00400;
	public static final int S_IWUSR = 00200;
	public static final int S_IXUSR = 00100;

	public static final int S_IRWXG = 00070;
	public static final int S_IRGRP = 00040;
	public static final int S_IWGRP = 00020;
	public static final int S_IXGRP = 00010;

	public static final int S_IRWXO = 00007;
	public static final int S_IROTH = 00004;
	public static final int S_IWOTH = 00002;
	public static final int S_IXOTH = 00001;
	
	@Exported
	@Threadsafe
	@Cacheable
	public static interface ProcessVisitor
	{
		// Invoked from native code for each visited process
		@Callback
		public boolean onVisit(int pid, String name);
	}
	
	public static void loadLibrary() {
		System.loadLibrary(LIBRARY_NAME);
	}
	
	public static boolean visitProcesses(ProcessVisitor visitor) {
		return nativeVisitProcesses(visitor);
	}
	
	/**
	 * The parameter is declared as Object; visitProcesses is the typed entry point that always
	 * passes a ProcessVisitor.
	 */
	private static native boolean nativeVisitProcesses(Object visitor);

	public static native int killAll(String filters, int sid);
	public static native int rename(String from, String to);
	public static native int getFileUserId(String path);
	public static native int getFileGroupId(String path);
	public static native int statMode(String path);
	public static native boolean setUid(int rid, int eid, int sid);
	public static native boolean chmodFile(String f, int mod);
	public static native boolean chownFile(String f, int uid, int gid);
	
	public static native int getEUid();
	public static native int getUid();

	
}
