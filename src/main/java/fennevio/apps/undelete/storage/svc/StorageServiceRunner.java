/*
 * Hosts the storage service through SystemServiceRunner: onMain sets the log tag and level, loads
 * native libraries, then hands control to the superclass. The overridden hooks connect the runner
 * to IStorageService. asInterface wraps a binder through Stub.asInterface, getServiceVersion
 * always reports 1 without calling the service, and createService builds the StorageService
 * instance. quitService ends the process this code runs in rather than sending a request to the
 * service.
 */
package fennevio.apps.undelete.storage.svc;

import android.app.Service;
import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Process;
import android.os.RemoteException;

import tiny.lib.log.TinyLog;
import tiny.lib.misc.annotation.marker.Observable;
import tiny.lib.misc.annotation.marker.Tagged;
import tiny.lib.root.SystemServiceRunner;

@Tagged @Observable public class StorageServiceRunner extends SystemServiceRunner {
  @Override
  protected void quitService(final IInterface service) throws RemoteException {
    killService((IStorageService) service);
  }

  @Override
  protected int getServiceVersion(final IInterface service) throws RemoteException {
    return getVersion((IStorageService) service);
  }

  @Override
  protected IInterface asInterface(final IBinder service) {
    return asService(service);
  }

  protected IStorageService asService(final IBinder service) {
    return IStorageService.Stub.asInterface(service);
  }

  /**
   * Returns a constant rather than asking the remote service for its version.
   */
  protected int getVersion(final IStorageService service) throws RemoteException {
    return 1;
  }

  @Override
  protected Service createService(final Context mainContext, final int airplaneMode) {
    return new StorageService(mainContext, getPackageContext(), 1);
  }

  protected void killService(final IStorageService service) throws RemoteException {
    // Kills the calling process itself; the service argument is not used.
    Process.killProcess(Process.myPid());
  }

  @Override
  protected String getAppProcessName() {
    return "user.undeleter";
  }

  @Override
  public boolean onMain(final String[] args) {
    TinyLog.tag = "Undeleter";
    TinyLog.setLevel(20);
    // The libraries are loaded in this fixed order, all before super.onMain runs.
    loadLibrary("ext2_uuid_c");
    loadLibrary("ext2_blkid_c");
    loadLibrary("ext2_e2p_c");
    loadLibrary("ext2_com_err_c");
    loadLibrary("ext2fs_c");
    loadLibrary("diskio");
    return super.onMain(args);
  }
}
