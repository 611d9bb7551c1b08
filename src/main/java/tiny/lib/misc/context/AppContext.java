/*
 * Static access point to one shared Android Context that forwards resource, string, service,
 * package and activity calls to it and builds a package-scoped licence broadcast action.
 */
package tiny.lib.misc.context;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;

public class AppContext {
/**
 * Not assigned here, and every accessor dereferences it, so any call made before a subclass or
 * same-package code sets it throws NullPointerException.
 */
protected static Context context;
public static Context getContext() { return context; }
public static Resources getResources() { return context.getResources(); }
public static ContentResolver getContentResolver() { return context.getContentResolver(); }
/**
 * The cast is unchecked, so a wrong T only fails with ClassCastException where the caller uses the
 * result.
 */
public static <T> T getSystemService(String name) { return (T)context.getSystemService(name); }
public static void startActivity(Intent intent) { context.startActivity(intent); }
public static Intent registerReceiver(BroadcastReceiver broadcastReceiver, IntentFilter filter) { return context.registerReceiver(broadcastReceiver, filter); }
public static String getString(int resId) { return context.getString(resId); }
public static PackageManager getPackageManager(){return context.getPackageManager();}
public static String getFormattedString(int resId, Object ... original) { return context.getString(resId, original);}
public static String getPackageName(){return context.getPackageName();}
/** Broadcast action that asks LicenseHelper to check the licence again. */
public static String getLicenseAction(){return context.getPackageName()+".action.LICENSE_CHANGED";}
}
