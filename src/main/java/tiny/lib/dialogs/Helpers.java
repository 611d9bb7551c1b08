package tiny.lib.dialogs;

import android.os.Build;

/**
 * Singleton giving the platform version checks and the shared thread pools.
 */
public final class Helpers {
  public static Helpers instance = null;

  static {
    // Running the constructor here sets instance as the class loads, before any static access
    // returns.
    new Helpers();
  }

  private final Version version = new Version();

  private Helpers() {
    instance = this;
  }

  public final Version getVersion() {
    return version;
  }

  public final ThreadPools getThreads() {
    return ThreadPools.instance;
  }

  public static final class Version {
    public final int getApiLevel() {
      return Build.VERSION.SDK_INT;
    }

    /** True when the running platform is at least the given API level. */
    public final boolean isSupported(int apiLevel) {
      return Build.VERSION.SDK_INT >= apiLevel;
    }
  }
}
