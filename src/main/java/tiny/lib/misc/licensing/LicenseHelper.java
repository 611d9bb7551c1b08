/*
 * Decides whether the app counts as licensed, either through a caller-supplied callback or by
 * checking whether the package "<own package>.key" is installed. getKeyStatus loads the native
 * library and lazily starts a background HandlerThread whose handler refreshes keyStatus, through
 * the native call or the callback, at most about every 15 seconds. A broadcast receiver clears the
 * cache and queues a recheck when the key package is added, replaced or removed, or when the
 * license action arrives. The volatile static fields are shared between caller threads and that
 * handler thread.
 */
package tiny.lib.misc.licensing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import tiny.lib.log.TinyLog;
import tiny.lib.misc.InstanceFactory;
import tiny.lib.misc.embedded.MiscBase;
import tiny.lib.misc.embedded.NativeLoader;

public class LicenseHelper
{
    /**
     * Milliseconds between background checks, also used by remainingDelay.
     */
    private static final long LICENSE_CHECK_INTERVAL = 15000L;

    public interface LicenseCallback
    {
        boolean checkLicensed();

        int getKeyStatus();
    }

    public enum LicenseMode
    {
        KeyLicensed,
        SelfLicensed
    }

    private static volatile String packageKey;
    private static volatile Boolean licensedCache;
    private static volatile LicenseHandler handler;    
    private static LicenseMode licenseMode = LicenseMode.KeyLicensed;
    private static LicenseCallback selfCallback = null;
    
    private static volatile int keyStatus = 0;
    /**
     * Elapsed-realtime of the last finished background check, where 0 means none since start or
     * since resetCache.
     */
    private static volatile long lastCheck = 0;
    private static volatile long graceStart = 0;
    private static volatile int pendingStatus = -1;
    
    private static long remainingDelay()
    {
    	// With a check 6 s ago this gives 9000 ms; after more than 15 s, or when lastCheck is 0,
    	// it gives 0.
    	long diff = SystemClock.elapsedRealtime() - lastCheck;
    	return diff > LICENSE_CHECK_INTERVAL ? 0 : LICENSE_CHECK_INTERVAL - diff;
    }
    
	private static class LicenseHandler extends Handler
	{
		private BroadcastReceiver packageReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();
				Uri data = intent.getData();
				
				if (data != null && ("android.intent.action.PACKAGE_ADDED".equals(action)
						|| "android.intent.action.PACKAGE_REPLACED".equals(action)
						|| "android.intent.action.PACKAGE_REMOVED".equals(action)))
				{
					// Package broadcasts carry the package name in a package: URI. Substituting it
					// for the action lets one comparison below match the key package, and other
					// packages are ignored.
					String packageName = data.getSchemeSpecificPart();
					action = packageName;
				}

				if (getKeyName().equals(action) || InstanceFactory.getLicenseAction().equals(action))
				{
					// The delay is read before resetCache zeroes lastCheck, because afterwards it
					// would always be 0. Halving 9000 ms schedules the recheck after 4.5 s.
					long delay = remainingDelay();
					resetCache();
					handler.sendEmptyMessageDelayed(MSG_TYPE_CHECK_DELAYED, delay / 2);
				}
			}
		};
		
        private static final int MSG_TYPE_CHECK_DELAYED = 0x200;

        public LicenseHandler(Looper looper)
        {
            super(looper);

            // The package actions get their own filter with the package data scheme, since those
            // intents carry data and would not match a filter without a scheme.
            IntentFilter packageFilt = new IntentFilter(getKeyName());
            packageFilt.addAction(InstanceFactory.getLicenseAction());

            InstanceFactory.registerReceiver(packageReceiver, packageFilt);

            IntentFilter pkgFilt = new IntentFilter();
            pkgFilt.addCategory("android.intent.category.DEFAULT");
            pkgFilt.addDataScheme("package");
            pkgFilt.addAction("android.intent.action.PACKAGE_ADDED");
            pkgFilt.addAction("android.intent.action.PACKAGE_REPLACED");
            pkgFilt.addAction("android.intent.action.PACKAGE_REMOVED");

            InstanceFactory.registerReceiver(packageReceiver, pkgFilt);
        }

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what) {
                case MSG_TYPE_CHECK_DELAYED: {
                    // Runs on the key thread. removeMessages drops checks queued meanwhile, so a
                    // burst of triggers leads to one native call.
                    if (licenseMode != LicenseMode.KeyLicensed && selfCallback != null)
                    {
                        keyStatus = selfCallback.getKeyStatus();
                    }
                    else
                    {
                        keyStatus = getKeyStatusNative(InstanceFactory.getContext(), getKeyName());
                    }
                    lastCheck = SystemClock.elapsedRealtime();
                    removeMessages(MSG_TYPE_CHECK_DELAYED);
                    break;
                }
                default: {
                    super.handleMessage(msg);
                }
            }
        }  
	}
	    
    /**
     * The name is built once and reused; synchronized keeps the lazy setup from racing.
     */
    public static synchronized String getKeyName()
    {
    	if (packageKey == null) {
            packageKey = InstanceFactory.getContext().getPackageName() + ".key";
        }
        return packageKey;
    }
    
    private static void startKeyThread()
    {
    	HandlerThread staticThread = new HandlerThread("key-processing-th");
    	// The thread is started first because getLooper waits for the running thread's looper.
    	staticThread.start();
    	
    	handler = new LicenseHandler(staticThread.getLooper());
    }
    
    /**
     * The callback is used only in SelfLicensed mode. Otherwise the cached answer is reused, and
     * the PackageManager probe runs only after resetCache or on first use.
     */
    private static boolean isLicensedNow()
    {
    	if (licenseMode == LicenseMode.SelfLicensed && selfCallback != null)
    	{
            return selfCallback.checkLicensed();
    	}
    	else if (licensedCache != null)
    	{
    		return licensedCache;
    	}
    	
    	PackageManager pm = InstanceFactory.getPackageManager();
        try
        {
            pm.getPackageInfo(getKeyName(), 0);
            licensedCache = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            licensedCache = false;
        }
        return licensedCache;
    }    

    private static native int getKeyStatusNative(Context context, String keyName);
    
    public static native boolean resolveResources(Context contextRef, String[] fields, int[] values);

    public static void initSecurity() {
        NativeLoader.loadLibrary(MiscBase.class);
    }

    public static int getKeyStatus()
    {
    	// hasKey
    	if (keyStatus == 2)
    	{
    		// A status of 2 returns at once on every later call, and resetCache does not clear it.
    		return keyStatus;
    	}
    	
    	// A 0 stored by a finished background check is returned without rechecking until
    	// resetCache zeroes lastCheck.
    	if (keyStatus == 0 && lastCheck > 0)
    	{
    		return keyStatus;
    	}

    	initSecurity();

        if (handler == null)
        {
            startKeyThread();
        }

        if (lastCheck == 0) {
            // On the first pass, or after a reset, the status is seeded from package presence: 1
            // when the key package is installed, 0 when it is not.
            keyStatus = isLicensedNow() ? 1 : 0;
        }

        long currentTime = SystemClock.elapsedRealtime();

        // Queues an immediate check when none has run or the last is older than 15 s, and the
        // handler collapses repeats.
        if (lastCheck == 0 || lastCheck + LICENSE_CHECK_INTERVAL < currentTime) {
            handler.sendEmptyMessage(LicenseHandler.MSG_TYPE_CHECK_DELAYED);
        }

        if (keyStatus == 1)
        {
            if (graceStart == 0)
            {
                // resetCache does not clear graceStart, so the window counts from the first time
                // status 1 was seen in the process. If that was at 1000 s, calls before 1180 s
                // return 2 and later ones return 0.
                graceStart = currentTime;
            }

            // an installed key counts as valid for a short while until the check confirms it
            if (graceStart + 180000L > currentTime)
            {
                TinyLog.debugFormatted("keyStatus grace period");
                return 2;
            }
            return 0;
        }

        return keyStatus;
    }
    
    public static void resetCache()
    {
    	// Zeroing lastCheck makes the next getKeyStatus re-seed from the package probe and queue a
    	// check, but keyStatus itself is kept.
    	lastCheck = 0;
    	licensedCache = null;
    }
     
    public static boolean isLicenseValid()
    {
    	// Only 2 counts as valid, including the 2 returned during the grace period, and 255 raises
    	// a RuntimeException.
    	int status = getKeyStatus();
    	
        if (status == 255)
            throw new RuntimeException("Wrong version of the key");
        
        return status == 2;
    }
}
