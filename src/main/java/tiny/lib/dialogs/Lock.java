/*
 * A single Lock instance and a private monitor, both created at class load.
 */
package tiny.lib.dialogs;

public final class Lock {
  public static Lock instance = null;
  private static Object lock = null;

  static {
    new Lock();
  }

  private Lock() {
    instance = this;
    lock = new Object();
  }
}
