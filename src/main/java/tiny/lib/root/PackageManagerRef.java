package tiny.lib.root;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.InstrumentationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.UserHandle;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import tiny.lib.log.TinyLog;
import tiny.lib.misc.embedded.Reflector;

/**
 * {@link PackageManager} implementation using the internal hidden APIs to
 * provide builtin functionality instead the not existent APIs to get
 * information about application packages and it's components e.g. activities
 * and services.
 */
public final class PackageManagerRef extends PackageManager {

  private final static Object LOCK = new Object();

  private final Class<?> loadedApkClass;
  private final Context context;
  private final int userId;
  private final Object service;

  private MethodCache serviceReflector;
  private MethodCache activityThreadReflector;

  private int safeModeCache = -1;

  /**
   * Both caches are static, so they are shared by every instance whatever its user id, and guarded
   * by the static LOCK.
   */
  private static HashMap<ResourceKey, WeakReference<Drawable.ConstantState>> drawableCache = new HashMap<ResourceKey, WeakReference<Drawable.ConstantState>>();
  private static HashMap<ResourceKey, WeakReference<CharSequence>> textCache = new HashMap<ResourceKey, WeakReference<CharSequence>>();

  public PackageManagerRef(Context context) {
    this(context, 0);
  }

  /**
   * The service proxy and the reflectors are built once here; if the "package" binder or the
   * hidden classes cannot be found, construction fails at this point rather than on a later call.
   */
  public PackageManagerRef(Context context, int userId) {
    this.context = context;
    IBinder binder = ServiceManagerRef.getService("package");
    Class<?> stubClass = Reflector.loadClass("android.content.pm.IPackageManager$Stub");
    service = Reflector.findMethod(stubClass, "asInterface", IBinder.class)
        .invokeSafely(stubClass, binder);
    this.serviceReflector = new MethodCache(service.getClass());
    activityThreadReflector = new MethodCache(
        Reflector.loadClass("android.app.ActivityThread"));
    loadedApkClass = Reflector.loadClass("android.app.LoadedApk");
    this.userId = userId;
  }

  protected int getUserId() {
    return userId;
  }

  @Override
  public PackageInfo getPackageInfo(final String packageName, int flags)
      throws NameNotFoundException {
    try {
      // Tries the per-user service method first, then the legacy one.
      final Object packageInfo = serviceReflector
          .firstOf()
          .method("getPackageInfo", String.class, int.class, int.class)
          .args(packageName, flags, getUserId())
          .method("getPackageInfo", String.class, int.class).args(packageName, flags)
          .invoke(service);
      return (PackageInfo) packageInfo;
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "getPackageInfo()",
          e);
    }
    // Any failure, including a lookup error from the proxy, is logged and reported as
    // NameNotFoundException. A null result from the service, though, is returned as is.
    throw new NameNotFoundException(packageName);
  }

  @Override
  public String[] currentToCanonicalPackageNames(String[] names) {
    try {
      final Object result = serviceReflector
          .getMethod("currentToCanonicalPackageNames", String[].class)
          .invokeOrThrow(service, new Object[]{names});
      return (String[]) result;
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef",
          "currentToCanonicalPackageNames()", e);
    }
    return null;
  }

  @Override
  public String[] canonicalToCurrentPackageNames(String[] names) {
    try {
      final Object result = serviceReflector
          .getMethod("canonicalToCurrentPackageNames", String[].class)
          .invokeOrThrow(service, new Object[]{names});
      return (String[]) result;
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef",
          "canonicalToCurrentPackageNames()", e);
    }
    return null;
  }

  @Override
  public Intent getLaunchIntentForPackage(String packageName) {
    Intent launchIntent = new Intent(Intent.ACTION_MAIN);
    // CATEGORY_INFO activities are preferred; CATEGORY_LAUNCHER is tried only when the info query
    // gives null or an empty list.
    launchIntent.addCategory(Intent.CATEGORY_INFO);
    launchIntent.setPackage(packageName);

    List<ResolveInfo> resolveInfos = queryIntentActivities(launchIntent, 0);
    if (resolveInfos == null || resolveInfos.size() <= 0) {
      launchIntent.removeCategory(Intent.CATEGORY_INFO);
      launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
      launchIntent.setPackage(packageName);

      resolveInfos = queryIntentActivities(launchIntent, 0);
    }

    Intent intentToLaunch = null;
    if (resolveInfos != null && resolveInfos.size() > 0) {
      // The launch intent is a copy of the query intent, with the first match set as its explicit
      // class. Its category is INFO or LAUNCHER, whichever query found it.
      intentToLaunch = new Intent(launchIntent);
      intentToLaunch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intentToLaunch.setClassName(resolveInfos.get(0).activityInfo.packageName,
          resolveInfos.get(0).activityInfo.name);
    }

    return intentToLaunch;
  }

  @Override
  public Intent getLeanbackLaunchIntentForPackage(String packageName) {
    return null;
  }

  @Override
  public int[] getPackageGids(String packageName)
      throws NameNotFoundException {
    try {
      final Object result = serviceReflector.getMethod("getPackageGids", String.class)
          .invokeOrThrow(service, packageName);
      final int[] gids = (int[]) result;
      // Only a non-empty array, or a null one, is returned; a zero-length gid array falls through
      // to NameNotFoundException.
      if (gids == null || gids.length > 0) {
        return gids;
      }
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "getPackageGids()",
          e);
    }
    throw new NameNotFoundException(packageName);
  }

  @Override
  public PermissionInfo getPermissionInfo(String name, int flags)
      throws NameNotFoundException {
    try {
      final Object result = serviceReflector
          .getMethod("getPermissionInfo", String.class, int.class)
          .invokeOrThrow(service, name, flags);
      final PermissionInfo permissionInfo = (PermissionInfo) result;
      if (permissionInfo != null) {
        return permissionInfo;
      }
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef",
          "getPermissionInfo()", e);
    }
    throw new NameNotFoundException(name);
  }

  @Override
  public List<PermissionInfo> queryPermissionsByGroup(String group, int flags)
      throws NameNotFoundException {
    try {
      final Object result = serviceReflector
          .getMethod("queryPermissionsByGroup", String.class, int.class)
          .invokeOrThrow(service, group, flags);
      @SuppressWarnings("unchecked")
      final List<PermissionInfo> permissionInfos = (List<PermissionInfo>) result;

      if (permissionInfos != null) {
        return permissionInfos;
      }
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef",
          "queryPermissionsByGroup()", e);
    }
    throw new NameNotFoundException(group);
  }

  @Override
  public PermissionGroupInfo getPermissionGroupInfo(String name, int flags)
      throws NameNotFoundException {
    try {
      final Object result = serviceReflector
          .getMethod("getPermissionGroupInfo", String.class, int.class)
          .invokeOrThrow(service, name, flags);
      final PermissionGroupInfo permissionInfo = (PermissionGroupInfo) result;
      if (permissionInfo != null) {
        return permissionInfo;
      }
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef",
          "getPermissionGroupInfo()", e);
    }
    throw new NameNotFoundException(name);
  }

  @Override
  public List<PermissionGroupInfo> getAllPermissionGroups(int flags) {
    try {
      final Object result = serviceReflector
          .getMethod("getAllPermissionGroups", int.class).invokeOrThrow(service, flags);
      @SuppressWarnings("unchecked")
      final List<PermissionGroupInfo> permissionInfos = (List<PermissionGroupInfo>) result;
      return permissionInfos;
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef",
          "getAllPermissionGroups()", e);
    }
    return null;
  }

  @Override
  public ApplicationInfo getApplicationInfo(String packageName, int flags)
      throws NameNotFoundException {
    try {
      // Every exception from the per-user lookup is logged here and rethrown as a new
      // NameNotFoundException with this package name.
      return getApplicationInfoAsUser(packageName, flags, getUserId());
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef",
          "getApplicationInfo()", e);
    }
    throw new NameNotFoundException(packageName);
  }

  public ApplicationInfo getApplicationInfoAsUser(String packageName,
      int flags, int userId) throws NameNotFoundException {
    try {
      final Object applicationInfo = serviceReflector
          .firstOf()
          .method("getApplicationInfo", String.class, int.class, int.class)
          .args(packageName, flags, userId)
          .method("getApplicationInfo", String.class, int.class)
          .args(packageName, flags).invoke(service);
      // A null result from the service means the package is unknown and becomes
      // NameNotFoundException, like a failed call.
      if (applicationInfo != null) {
        return (ApplicationInfo) applicationInfo;
      }
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef",
          "getApplicationInfo()", e);
    }
    throw new NameNotFoundException(packageName);
  }

  @Override
  public ActivityInfo getActivityInfo(ComponentName component, int flags)
      throws NameNotFoundException {
    try {
      final Object info = serviceReflector
          .firstOf()
          .method("getActivityInfo", ComponentName.class, int.class, int.class)
          .args(component, flags, getUserId())
          .method("getActivityInfo", ComponentName.class, int.class)
          .args(component, flags).invoke(service);
      if (info != null) {
        return (ActivityInfo) info;
      }
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef",
          "getActivityInfo()", e);
    }
    // component must be non-null here: toString() on a null component throws NullPointerException
    // out of this method.
    throw new NameNotFoundException(component.toString());
  }

  @Override
  public ActivityInfo getReceiverInfo(ComponentName component, int flags)
      throws NameNotFoundException {
    try {
      final Object info = serviceReflector
          .firstOf()
          .method("getReceiverInfo", ComponentName.class, int.class, int.class)
          .args(component, flags, getUserId())
          .method("getReceiverInfo", ComponentName.class, int.class)
          .args(component, flags).invoke(service);
      if (info != null) {
        return (ActivityInfo) info;
      }
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef",
          "getReceiverInfo()", e);
    }
    throw new NameNotFoundException(component.toString());
  }

  @Override
  public ServiceInfo getServiceInfo(ComponentName component, int flags)
      throws NameNotFoundException {
    try {
      final Object info = serviceReflector
          .firstOf()
          .method("getServiceInfo", ComponentName.class, int.class, int.class)
          .args(component, flags, getUserId())
          .method("getServiceInfo", ComponentName.class, int.class)
          .args(component, flags).invoke(service);
      if (info != null) {
        return (ServiceInfo) info;
      }
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef",
          "getServiceInfo()", e);
    }
    throw new NameNotFoundException(component.toString());
  }

  @Override
  public ProviderInfo getProviderInfo(ComponentName component, int flags)
      throws NameNotFoundException {
    try {
      final Object info = serviceReflector
          .firstOf()
          .method("getProviderInfo", ComponentName.class, int.class, int.class)
          .args(component, flags, getUserId())
          .method("getProviderInfo", ComponentName.class, int.class)
          .args(component, flags).invoke(service);
      if (info != null) {
        return (ProviderInfo) info;
      }
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef",
          "getProviderInfo()", e);
    }
    throw new NameNotFoundException(component.toString());
  }

  @Override
  public String[] getSystemSharedLibraryNames() {
    try {
      final Object info = serviceReflector.getMethod("getSystemSharedLibraryNames")
          .invokeOrThrow(service);
      return (String[]) info;
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef",
          "getSystemSharedLibraryNames()", e);
    }
    return null;
  }

  @Override
  public FeatureInfo[] getSystemAvailableFeatures() {
    try {
      final Object info = serviceReflector.getMethod("getSystemAvailableFeatures").invokeOrThrow(
          service);
      return (FeatureInfo[]) info;
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef",
          "getSystemAvailableFeatures()", e);
    }
    return null;
  }

  @Override
  public boolean hasSystemFeature(String name) {
    try {
      final Object result = serviceReflector
          .getMethod("hasSystemFeature", String.class).invokeOrThrow(service, name);
      // Unboxing a null result throws and lands in the catch, so a missing answer reads as false.
      return (Boolean) result;
    } catch (Exception e) {
      TinyLog
          .errorWithArgAndThrowable("PackageManagerRef", "hasSystemFeature()",
              e);
    }
    return false;
  }

  @Override
  public int checkPermission(String permName, String pkgName) {
    try {
      final Object result = serviceReflector
          .getMethod("checkPermission", String.class, String.class)
          .invokeOrThrow(service, permName, pkgName);
      // On failure the permission is reported as denied rather than raising an error.
      return (Integer) result;
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "checkPermission()",
          e);
    }
    return PackageManager.PERMISSION_DENIED;
  }

  @Override
  public boolean isPermissionRevokedByPolicy(String permName, String pkgName) {
    try {
      final Object result = serviceReflector
          .getMethod("isPermissionRevokedByPolicy", String.class, String.class)
          .invokeOrThrow(service, permName, pkgName);
      return (Boolean) result;
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef",
          "isPermissionRevokedByPolicy()", e);
    }
    return false;
  }

  @Override
  public boolean addPermission(PermissionInfo info) {
    try {
      final Object result = serviceReflector
          .getMethod("addPermission", PermissionInfo.class).invokeOrThrow(service, info);
      return (Boolean) result;
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "addPermission()",
          e);
    }
    return false;
  }

  @Override
  public boolean addPermissionAsync(PermissionInfo info) {
    try {
      final Object result = serviceReflector
          .getMethod("addPermissionAsync", PermissionInfo.class).invokeOrThrow(service, info);
      return (Boolean) result;
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef",
          "addPermissionAsync()", e);
    }
    return false;
  }

  @Override
  public void removePermission(String name) {
    try {
      serviceReflector.getMethod("removePermission", String.class).invokeOrThrow(service, name);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "removePermission()",
          e);
    }
  }

  @Override
  public int checkSignatures(String pkg1, String pkg2) {
    try {
      final Object result = serviceReflector
          .getMethod("checkSignatures", String.class, String.class)
          .invokeOrThrow(service, pkg1, pkg2);
      return (Integer) result;
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "checkSignatures()",
          e);
    }
    // Any failure reads as SIGNATURE_NO_MATCH, the same value as a real mismatch.
    return PackageManager.SIGNATURE_NO_MATCH;
  }

  @Override
  public int checkSignatures(int uid1, int uid2) {
    try {
      // The uid overload calls the service method under a different name, checkUidSignatures.
      final Object result = serviceReflector
          .getMethod("checkUidSignatures", int.class, int.class).invokeOrThrow(service, uid1, uid2);
      return (Integer) result;
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "checkSignatures()",
          e);
    }
    return PackageManager.SIGNATURE_NO_MATCH;
  }

  @Override
  public String[] getPackagesForUid(int uid) {
    try {
      final Object result = serviceReflector
          .getMethod("getPackagesForUid", int.class).invokeOrThrow(service, uid);
      return (String[]) result;
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef",
          "getPackagesForUid()", e);
    }
    return null;
  }

  @Override
  public String getNameForUid(int uid) {
    try {
      final Object result = serviceReflector.getMethod("getNameForUid", int.class).invokeOrThrow(
          service, uid);
      return (String) result;
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "getNameForUid()",
          e);
    }
    return null;
  }

  @Override
  public List<PackageInfo> getInstalledPackages(int flags) {
    return getInstalledPackagesAsUser(flags, getUserId());
  }

  @Override
  public List<PackageInfo> getPackagesHoldingPermissions(String[] permissions,
      int flags) {
    return null;
  }

  public List<PackageInfo> getInstalledPackagesAsUser(int flags, int userId) {
    try {
      List<PackageInfo> infos = new ArrayList<PackageInfo>();
      Class<?> packageListSlice = Reflector
          .loadClass("android.content.pm.ParceledListSlice");
      Reflector.ReflectedMethod populateList = Reflector.getMethod(packageListSlice,
          "populateList", List.class, Parcelable.Creator.class);
      Reflector.ReflectedMethod isLastSlice = Reflector.getMethod(packageListSlice,
          "isLastSlice");

      // The service returns the list in slices; each request continues after
      // the last item of the previous slice.
      PackageInfo lastItem = null;
      Object result = null;
      do {
        String lastKey = null;
        if (lastItem != null) {
          lastKey = lastItem.packageName;
        }
        result = serviceReflector
            .firstOf()
            .method("getInstalledPackages", int.class, String.class, int.class)
            .args(flags, lastKey, userId)
            .method("getInstalledPackages", int.class, String.class)
            .args(flags, lastKey).invoke(service);
        // populateList appends this slice's items to infos and returns the last one, whose package
        // name becomes the resume key for the next request. The first request passes a null key.
        lastItem = (PackageInfo) populateList.invokeOrThrow(result, infos,
            PackageInfo.CREATOR);
      } while (!(Boolean) isLastSlice.invokeOrThrow(result));
      return infos;
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef",
          "getInstalledPackages()", e);
    }
    // Failure returns an immutable empty list, while success returns a mutable ArrayList.
    return Collections.emptyList();
  }

  @Override
  public List<ApplicationInfo> getInstalledApplications(int flags) {
    try {
      List<ApplicationInfo> infos = new ArrayList<ApplicationInfo>();
      Class<?> packageListSlice = Reflector
          .loadClass("android.content.pm.ParceledListSlice");
      Reflector.ReflectedMethod populateList = Reflector.getMethod(packageListSlice,
          "populateList", List.class, Parcelable.Creator.class);
      Reflector.ReflectedMethod isLastSlice = Reflector.getMethod(packageListSlice,
          "isLastSlice");

      // Unlike the packages variant, this always queries for the instance's own user id.
      ApplicationInfo lastItem = null;
      Object result = null;
      do {
        String lastKey = null;
        if (lastItem != null) {
          lastKey = lastItem.packageName;
        }
        result = serviceReflector
            .firstOf()
            .method("getInstalledApplications", int.class, String.class, int.class)
            .args(flags, lastKey, getUserId())
            .method("getInstalledApplications", int.class, String.class)
            .args(flags, lastKey).invoke(service);
        // Same slicing scheme as getInstalledPackagesAsUser; the last package name of each slice
        // becomes the key for the next.
        lastItem = (ApplicationInfo) populateList.invokeOrThrow(result, infos,
            ApplicationInfo.CREATOR);
      } while (!(Boolean) isLastSlice.invokeOrThrow(result));
      return infos;
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef",
          "getInstalledApplications()", e);
    }
    return Collections.emptyList();
  }

  @Override
  public ResolveInfo resolveActivity(Intent intent, int flags) {
    // Resolution always uses this instance's user id; resolveActivityAsUser2 takes another.
    return resolveActivityAsUser2(intent, flags, getUserId());
  }

  public ResolveInfo resolveActivityAsUser2(Intent intent, int flags,
      int userId) {
    ResolveInfo result = null;
    try {
      result = (ResolveInfo) serviceReflector
          .firstOf()
          .method("resolveIntent", Intent.class, String.class, int.class, int.class)
          .args(intent, intent.resolveTypeIfNeeded(context.getContentResolver()),
              flags, userId)
          .method("resolveIntent", Intent.class, String.class, int.class)
          .args(intent, intent.resolveTypeIfNeeded(context.getContentResolver()),
              flags).invoke(service);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef",
          "resolveActivityAsUser()", e);
    }
    return result;
  }

  @Override
  public List<ResolveInfo> queryIntentActivities(Intent intent, int flags) {
    return queryIntentActivitiesAsUser2(intent, flags, getUserId());
  }

  @SuppressWarnings("unchecked")
  public List<ResolveInfo> queryIntentActivitiesAsUser2(Intent intent,
      int flags, int userId) {
    List<ResolveInfo> result = null;
    try {
      result = (List<ResolveInfo>) serviceReflector
          .firstOf()
          .method("queryIntentActivities", Intent.class, String.class, int.class,
              int.class)
          .args(intent, intent.resolveTypeIfNeeded(context.getContentResolver()),
              flags, userId)
          .method("queryIntentActivities", Intent.class, String.class, int.class)
          .args(intent, intent.resolveTypeIfNeeded(context.getContentResolver()),
              flags).invoke(service);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef",
          "queryIntentActivitiesAsUser()", e);
    }
    return result;
  }

  @SuppressWarnings("unchecked")
  @Override
  public List<ResolveInfo> queryIntentActivityOptions(ComponentName caller,
      Intent[] specifics, Intent intent, int flags) {

    final ContentResolver resolver = context.getContentResolver();

    // Array entries line up with specifics by index; entries with no resolvable type stay null.
    // The array is created only once some type is found, so it stays null when none resolves.
    String[] specificTypes = null;
    if (specifics != null) {
      final int N = specifics.length;
      for (int i = 0; i < N; i++) {
        Intent sp = specifics[i];
        if (sp != null) {
          String t = sp.resolveTypeIfNeeded(resolver);
          if (t != null) {
            if (specificTypes == null) {
              specificTypes = new String[N];
            }
            specificTypes[i] = t;
          }
        }
      }
    }

    List<ResolveInfo> result = null;
    try {
      final Object opResult = serviceReflector
          .firstOf()
          .method("queryIntentActivityOptions", ComponentName.class, Intent[].class,
              String[].class, Intent.class, String.class, int.class, int.class)
          .args(caller, specifics, specificTypes, intent,
              intent.resolveTypeIfNeeded(resolver), flags, getUserId())
          .method("queryIntentActivityOptions", ComponentName.class, Intent[].class,
              String[].class, Intent.class, String.class, int.class)
          .args(caller, specifics, specificTypes, intent,
              intent.resolveTypeIfNeeded(resolver), flags).invoke(service);
      result = (List<ResolveInfo>) opResult;
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef",
          "queryIntentActivityOptions()", e);
    }
    return result;
  }

  @SuppressWarnings("unchecked")
  public List<ResolveInfo> queryBroadcastReceiversAsUser(Intent intent,
      int flags, int userId) {
    List<ResolveInfo> result = null;
    try {
      result = (List<ResolveInfo>) serviceReflector
          .firstOf()
          .method("queryIntentReceivers", Intent.class, String.class, int.class,
              int.class)
          .args(intent, intent.resolveTypeIfNeeded(context.getContentResolver()),
              flags, userId)
          .method("queryIntentReceivers", Intent.class, String.class, int.class)
          .args(intent, intent.resolveTypeIfNeeded(context.getContentResolver()),
              flags).invoke(service);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef",
          "queryBroadcastReceivers()", e);
    }
    return result;
  }

  @Override
  public List<ResolveInfo> queryBroadcastReceivers(Intent intent, int flags) {
    return queryBroadcastReceiversAsUser(intent, flags, getUserId());
  }

  @Override
  public ResolveInfo resolveService(Intent intent, int flags) {
    ResolveInfo result = null;
    try {
      result = (ResolveInfo) serviceReflector
          .firstOf()
          .method("resolveService", Intent.class, String.class, int.class, int.class)
          .args(intent, intent.resolveTypeIfNeeded(context.getContentResolver()),
              flags, getUserId())
          .method("resolveService", Intent.class, String.class, int.class)
          .args(intent, intent.resolveTypeIfNeeded(context.getContentResolver()),
              flags).invoke(service);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "resolveService()",
          e);
    }
    return result;
  }

  @SuppressWarnings("unchecked")
  public List<ResolveInfo> queryIntentServicesAsUser2(Intent intent,
      int flags, int userId) {
    List<ResolveInfo> result = null;
    try {
      result = (List<ResolveInfo>) serviceReflector
          .firstOf()
          .method("queryIntentServices", Intent.class, String.class, int.class,
              int.class)
          .args(intent, intent.resolveTypeIfNeeded(context.getContentResolver()),
              flags, userId)
          .method("queryIntentServices", Intent.class, String.class, int.class)
          .args(intent, intent.resolveTypeIfNeeded(context.getContentResolver()),
              flags).invoke(service);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef",
          "queryIntentServicesAsUser()", e);
    }
    return result;
  }

  @Override
  public List<ResolveInfo> queryIntentServices(Intent intent, int flags) {
    return queryIntentServicesAsUser2(intent, flags, getUserId());
  }

  @Override
  public List<ResolveInfo> queryIntentContentProviders(Intent intent, int flags) {
    return null;
  }

  @Override
  public ProviderInfo resolveContentProvider(String name, int flags) {
    ProviderInfo result = null;
    try {
      result = (ProviderInfo) serviceReflector
          .firstOf()
          .method("resolveContentProvider", String.class, int.class, int.class)
          .args(name, flags, getUserId())
          .method("resolveContentProvider", String.class, int.class).args(name, flags)
          .invoke(service);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef",
          "resolveContentProvider()", e);
    }
    return result;
  }

  @Override
  public List<ProviderInfo> queryContentProviders(String processName, int uid,
      int flags) {
    try {
      final Object result = serviceReflector
          .getMethod("queryContentProviders", String.class, int.class, int.class)
          .invokeOrThrow(service, processName, uid, flags);
      @SuppressWarnings("unchecked")
      final List<ProviderInfo> allProviders = (List<ProviderInfo>) result;
      return allProviders;
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef",
          "queryContentProviders()", e);
    }
    return Collections.emptyList();
  }

  @Override
  public InstrumentationInfo getInstrumentationInfo(ComponentName name,
      int flags) throws NameNotFoundException {
    try {
      final Object result = serviceReflector
          .getMethod("getInstrumentationInfo", ComponentName.class, int.class)
          .invokeOrThrow(service, name, flags);
      final InstrumentationInfo instInfo = (InstrumentationInfo) result;
      if (instInfo != null) {
        return instInfo;
      }
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef",
          "getInstrumentationInfo()", e);
    }
    throw new NameNotFoundException(name.toString());
  }

  @Override
  public List<InstrumentationInfo> queryInstrumentation(
      String targetPackage, int flags) {
    try {
      final Object result = serviceReflector
          .getMethod("queryInstrumentation", String.class, int.class)
          .invokeOrThrow(service, targetPackage, flags);
      @SuppressWarnings("unchecked")
      final List<InstrumentationInfo> infos = (List<InstrumentationInfo>) result;
      return infos;
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef",
          "queryInstrumentation()", e);
    }
    return Collections.emptyList();
  }

  @Override
  public Drawable getDrawable(String packageName, int resourceId,
      ApplicationInfo appInfo) {
    // The cache is checked before appInfo is examined, so a cached drawable comes back even for a
    // package that no longer resolves.
    final ResourceKey key = new ResourceKey(packageName, resourceId);
    Drawable dr = getCachedDrawable(key);
    if (dr != null) {
      return dr;
    }
    Resources r = null;
    if (appInfo == null) {
      try {
        appInfo = getApplicationInfo(packageName, 0);
      } catch (NameNotFoundException e) {
        return null;
      }
    }
    try {
      r = getResourcesForApplication(appInfo);
      dr = r.getDrawable(resourceId);
      // Only successfully loaded drawables are cached; failures are logged and give null, so they
      // are retried on every call.
      cacheDrawable(key, dr);
      return dr;
    } catch (NameNotFoundException e) {
      Log.w(
          "PackageManager",
          "Failure retrieving resources for" + appInfo.packageName);
    } catch (Resources.NotFoundException e) {
      Log.w(
          "PackageManager",
          "Failure retrieving resources for" + appInfo.packageName + ": "
              + e.getMessage());
    } catch (RuntimeException e) {
      Log.w(
          "PackageManager",
          "Failure retrieving icon 0x" + Integer.toHexString(resourceId)
              + " in package " + packageName, e);
    }
    return null;
  }

  @Override
  public Drawable getActivityIcon(ComponentName activityName)
      throws NameNotFoundException {
    // loadIcon calls back into this manager, which runs it through getDrawable and its cache.
    return getActivityInfo(activityName, 0).loadIcon(this);
  }

  @Override
  public Drawable getActivityIcon(Intent intent)
      throws NameNotFoundException {
    if (intent.getComponent() != null) {
      return getActivityIcon(intent.getComponent());
    }

    // Without an explicit component, only activities matching MATCH_DEFAULT_ONLY count. No match
    // raises NameNotFoundException carrying the intent's URI.
    ResolveInfo info = resolveActivity(intent,
        PackageManager.MATCH_DEFAULT_ONLY);
    if (info != null) {
      return info.activityInfo.loadIcon(this);
    }

    throw new NameNotFoundException(intent.toUri(0));
  }

  @Override
  public Drawable getActivityBanner(ComponentName activityName)
      throws NameNotFoundException {
    return null;
  }

  @Override
  public Drawable getActivityBanner(Intent intent)
      throws NameNotFoundException {
    return null;
  }

  @Override
  public Drawable getDefaultActivityIcon() {
    return Resources.getSystem().getDrawable(
        android.R.drawable.sym_def_app_icon);
  }

  @Override
  public Drawable getApplicationIcon(ApplicationInfo info) {
    return info.loadIcon(this);
  }

  @Override
  public Drawable getApplicationIcon(String packageName)
      throws NameNotFoundException {
    return getApplicationIcon(getApplicationInfo(packageName, 0));
  }

  @Override
  public Drawable getApplicationBanner(ApplicationInfo info) {
    return null;
  }

  @Override
  public Drawable getApplicationBanner(String packageName)
      throws NameNotFoundException {
    return null;
  }

  @Override
  public Drawable getActivityLogo(ComponentName activityName)
      throws NameNotFoundException {
    return getActivityInfo(activityName, 0).loadLogo(this);
  }

  @Override
  public Drawable getActivityLogo(Intent intent) throws NameNotFoundException {
    if (intent.getComponent() != null) {
      return getActivityLogo(intent.getComponent());
    }

    final ResolveInfo info = resolveActivity(intent,
        PackageManager.MATCH_DEFAULT_ONLY);
    if (info != null) {
      return info.activityInfo.loadLogo(this);
    }

    throw new NameNotFoundException(intent.toUri(0));
  }

  @Override
  public Drawable getApplicationLogo(ApplicationInfo info) {
    return info.loadLogo(this);
  }

  @Override
  public Drawable getApplicationLogo(String packageName)
      throws NameNotFoundException {
    return getApplicationLogo(getApplicationInfo(packageName, 0));
  }

  @Override
  public Drawable getUserBadgedIcon(Drawable drawable, UserHandle user) {
    return null;
  }

  @Override
  public Drawable getUserBadgedDrawableForDensity(Drawable drawable,
      UserHandle user, Rect badgeLocation, int badgeDensity) {
    return null;
  }

  @Override
  public CharSequence getUserBadgedLabel(CharSequence label, UserHandle user) {
    return null;
  }

  @Override
  public Resources getResourcesForActivity(ComponentName activityName)
      throws NameNotFoundException {
    // Resources come from the activity's owning application, not from the activity itself.
    return getResourcesForApplication(getActivityInfo(activityName, 0).applicationInfo);
  }

  @Override
  public Resources getResourcesForApplication(ApplicationInfo app)
      throws NameNotFoundException {
    try {
      // The pseudo package "system" is answered with the framework resources and never goes
      // through the main-thread lookup.
      if (app.packageName.equals("system")) {
        return Resources.getSystem();
      }
      // An app running under this process's uid gets its full sourceDir; any other app gets only
      // publicSourceDir.
      boolean sameUid = (app.uid == android.os.Process.myUid());
      // Reads the hidden main-thread object from the Context by field name; if the Context class
      // has no such field the lookup fails, the catch logs it and the method ends in
      // NameNotFoundException.
      Object obj = Reflector.findField(context.getClass(), "mMainThread").get(context);
      // The third parameter type is passed as null to the cached method lookup, and the matching
      // argument is null as well; the last argument is this app's own package info, fetched
      // through the service.
      Object resources = activityThreadReflector
          .getMethod("getTopLevelResources", String.class, int.class, null, loadedApkClass)
          .invokeOrThrow(obj,
              (sameUid ? app.sourceDir : app.publicSourceDir), 0, null,
              getPackageInfo(context.getPackageName(), 0));
      if (resources != null) {
        return (Resources) resources;
      }
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef",
          "getResourcesForApplication()", e);
    }

    // Every failure path ends here, including a null result from the service; the message names
    // the public source dir.
    throw new NameNotFoundException("Unable to open " + app.publicSourceDir);
  }

  @Override
  public Resources getResourcesForApplication(String appPackageName)
      throws NameNotFoundException {
    return getResourcesForApplication(getApplicationInfo(appPackageName, 0));
  }

  @Override
  public boolean isSafeMode() {
    try {
      // Safe mode is asked of the service once and kept as 0 or 1; -1 means not yet known. A
      // failed call leaves it at -1, so the next call asks again.
      if (safeModeCache < 0) {
        final Object result = serviceReflector.getMethod("isSafeMode").invokeOrThrow(service);
        // Unboxing throws NullPointerException on a null result, and the catch then reports false.
        safeModeCache = (Boolean) result ? 1 : 0;
      }
      return safeModeCache != 0;
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "isSafeMode()", e);
    }
    return false;
  }

  @Override
  public PackageInstaller getPackageInstaller() {
    return null;
  }

  private Drawable getCachedDrawable(ResourceKey key) {
    synchronized (LOCK) {
      WeakReference<Drawable.ConstantState> wr = drawableCache.get(key);
      if (wr != null) {
        Drawable.ConstantState entry = wr.get();
        if (entry != null) {
          // Each cache hit builds a new Drawable from the shared constant state, so callers never
          // share one mutable drawable instance.
          return entry.newDrawable();
        } else {
          // The referent was collected, so the stale entry is dropped on lookup; nothing else
          // prunes the map.
          drawableCache.remove(key);
        }
      }
      return null;
    }
  }

  private void cacheDrawable(ResourceKey key, Drawable dr) {
    synchronized (LOCK) {
      // Only the constant state is held, and only weakly, so the cache never keeps drawables
      // alive. A drawable whose getConstantState() is null leaves an entry that is removed on its
      // next lookup.
      drawableCache.put(key, new WeakReference<Drawable.ConstantState>(
          dr.getConstantState()));
    }
  }

  private CharSequence getCachedText(ResourceKey key) {
    synchronized (LOCK) {
      WeakReference<CharSequence> wr = textCache.get(key);
      if (wr != null) {
        CharSequence entry = wr.get();
        if (entry != null) {
          return entry;
        } else {
          textCache.remove(key);
        }
      }
      return null;
    }
  }

  private void cacheText(ResourceKey key, CharSequence text) {
    synchronized (LOCK) {
      // Text is held weakly as well; an entry lasts only while some caller still holds the same
      // CharSequence.
      textCache.put(key, new WeakReference<CharSequence>(text));
    }
  }

  /**
   * Cache key shared by the drawable and text caches: package name plus resource id. equals
   * accepts a null package name, but hashCode does not, so a null name throws in hashCode.
   */
  private static final class ResourceKey {
    final String packageName;
    final int resourceId;

    ResourceKey(String _packageName, int _resourceId) {
      packageName = _packageName;
      resourceId = _resourceId;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (o == null || getClass() != o.getClass())
        return false;

      ResourceKey that = (ResourceKey) o;
      if (resourceId != that.resourceId)
        return false;
      if (packageName != null ? !packageName.equals(that.packageName)
          : that.packageName != null) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      int result = packageName.hashCode();
      result = 31 * result + resourceId;
      return result;
    }

    @Override
    public String toString() {
      return "{ResourceName " + packageName + " / " + resourceId + "}";
    }
  }

  @Override
  public CharSequence getText(String packageName, int resourceId,
      ApplicationInfo appInfo) {
    // Text lookups use the same cache and key scheme as getDrawable, and also check the cache
    // before appInfo.
    final ResourceKey key = new ResourceKey(packageName, resourceId);
    CharSequence text = getCachedText(key);
    if (text != null) {
      return text;
    }
    if (appInfo == null) {
      try {
        appInfo = getApplicationInfo(packageName, 0);
      } catch (NameNotFoundException e) {
        return null;
      }
    }
    try {
      final Resources r = getResourcesForApplication(appInfo);
      text = r.getText(resourceId);
      cacheText(key, text);
      return text;
    } catch (NameNotFoundException e) {
      Log.w("PackageManager",
          "Failure retrieving resources for" + appInfo.packageName);
    } catch (RuntimeException e) {
      Log.w(
          "PackageManager",
          "Failure retrieving text 0x" + Integer.toHexString(resourceId)
              + " in package " + packageName, e);
    }
    return null;
  }

  @Override
  public XmlResourceParser getXml(String packageName, int resourceId,
      ApplicationInfo appInfo) {
    // XML parsers are never cached; each call opens a new parser from the app's resources.
    if (appInfo == null) {
      try {
        appInfo = getApplicationInfo(packageName, 0);
      } catch (NameNotFoundException e) {
        return null;
      }
    }
    try {
      return getResourcesForApplication(appInfo).getXml(resourceId);
    } catch (RuntimeException e) {
      Log.w(
          "PackageManager",
          "Failure retrieving xml 0x" + Integer.toHexString(resourceId)
              + " in package " + packageName, e);
    } catch (NameNotFoundException e) {
      Log.w("PackageManager",
          "Failure retrieving resources for " + appInfo.packageName);
    }
    return null;
  }

  @Override
  public CharSequence getApplicationLabel(ApplicationInfo info) {
    return info.loadLabel(this);
  }

  @Override
  public void verifyPendingInstall(int id, int verificationCode) {
    try {
      serviceReflector.getMethod("verifyPendingInstall", int.class, int.class).invokeOrThrow(
          service, id, verificationCode);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef",
          "verifyPendingInstall()", e);
    }
  }

  @Override
  public void extendVerificationTimeout(int id, int verificationCodeAtTimeout,
      long millisecondsToDelay) {
    try {
      serviceReflector.getMethod("extendVerificationTimeout", int.class, int.class,
          long.class).invokeOrThrow(service, id, verificationCodeAtTimeout,
          millisecondsToDelay);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef",
          "extendVerificationTimeout()", e);
    }
  }

  @Override
  public void setInstallerPackageName(String targetPackage,
      String installerPackageName) {
    try {
      serviceReflector.getMethod("setInstallerPackageName", String.class, String.class)
          .invokeOrThrow(service, targetPackage, installerPackageName);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef",
          "setInstallerPackageName()", e);
    }
  }

  @Override
  public String getInstallerPackageName(String targetPackage) {
    try {
      final Object name = serviceReflector
          .getMethod("getInstallerPackageName", String.class).invokeOrThrow(service, targetPackage);
      return (String) name;
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef",
          "getInstallerPackageName()", e);
    }
    return null;
  }

  @Override
  public void addPackageToPreferred(String packageName) {
    try {
      serviceReflector.getMethod("addPackageToPreferred", String.class).invokeOrThrow(service,
          packageName);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef",
          "addPackageToPreferred()", e);
    }
  }

  @Override
  public void removePackageFromPreferred(String packageName) {
    try {
      serviceReflector.getMethod("removePackageFromPreferred", String.class).invokeOrThrow(
          service, packageName);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef",
          "removePackageFromPreferred()", e);
    }
  }

  @Override
  public List<PackageInfo> getPreferredPackages(int flags) {
    try {
      final Object result = serviceReflector
          .getMethod("getPreferredPackages", int.class).invokeOrThrow(service, flags);
      @SuppressWarnings("unchecked")
      final List<PackageInfo> infos = (List<PackageInfo>) result;
      return infos;
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef",
          "getPreferredPackages()", e);
    }
    return Collections.emptyList();
  }

  @Override
  public void addPreferredActivity(IntentFilter filter, int match,
      ComponentName[] set, ComponentName activity) {
    try {
      // The per-user call logs and swallows its own failures, so this catch sees only unchecked
      // errors raised before it.
      addPreferredActivityAsUser(filter, match, set, activity, getUserId());
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef",
          "addPreferredActivity()", e);
    }
  }

  public void addPreferredActivityAsUser(IntentFilter filter, int match,
      ComponentName[] set, ComponentName activity, int userId) {
    try {
      serviceReflector
          .firstOf()
          .method("addPreferredActivity", IntentFilter.class, int.class,
              ComponentName[].class, ComponentName.class, int.class)
          .args(filter, match, set, activity, userId)
          .method("addPreferredActivity", IntentFilter.class, int.class,
              ComponentName[].class, ComponentName.class)
          .args(filter, match, set, activity).invoke(service);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef",
          "addPreferredActivity()", e);
    }
  }

  @Override
  public void clearPackagePreferredActivities(String packageName) {
    try {
      serviceReflector.getMethod("clearPackagePreferredActivities", String.class).invokeOrThrow(
          service, packageName);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef",
          "clearPackagePreferredActivities()", e);
    }
  }

  @Override
  public int getPreferredActivities(List<IntentFilter> outFilters,
      List<ComponentName> outActivities, String packageName) {
    try {
      final Object result = serviceReflector
          .getMethod("getPreferredActivities", List.class, List.class, String.class)
          .invokeOrThrow(service, outFilters, outActivities, packageName);
      // Returns the service's count; the out lists are filled by the service call itself. Failure
      // returns 0.
      return (Integer) result;
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef",
          "getPreferredActivities()", e);
    }
    // Zero is also what the method returns after a failure.
    return 0;
  }

  @Override
  public void setComponentEnabledSetting(ComponentName componentName,
      int newState, int flags) {
    try {
      serviceReflector
          .firstOf()
          .method("setComponentEnabledSetting", ComponentName.class, int.class,
              int.class, int.class)
          .args(componentName, newState, flags, getUserId())
          .method("setComponentEnabledSetting", ComponentName.class, int.class,
              int.class).args(componentName, newState, flags).invoke(service);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef",
          "setComponentEnabledSetting()", e);
    }
  }

  @Override
  public int getComponentEnabledSetting(ComponentName componentName) {
    try {
      final Object result = serviceReflector
          .firstOf()
          .method("getComponentEnabledSetting", ComponentName.class, int.class)
          .args(componentName, getUserId())
          .method("getComponentEnabledSetting", ComponentName.class)
          .args(componentName).invoke(service);
      // When the call fails or the result is null, COMPONENT_ENABLED_STATE_DEFAULT is returned,
      // the same as a component with no explicit setting.
      return (Integer) result;
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef",
          "getComponentEnabledSetting()", e);
    }
    return PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
  }

  @Override
  public void setApplicationEnabledSetting(String packageName, int newState,
      int flags) {
    try {
      serviceReflector
          .firstOf()
          .method("setApplicationEnabledSetting", String.class, int.class,
              int.class, int.class)
          .args(packageName, newState, flags, getUserId())
          .method("setApplicationEnabledSetting", String.class, int.class, int.class)
          .args(packageName, newState, flags).invoke(service);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef",
          "setApplicationEnabledSetting()", e);
    }
  }

  @Override
  public int getApplicationEnabledSetting(String packageName) {
    try {
      final Object result = serviceReflector
          .firstOf()
          .method("getApplicationEnabledSetting", String.class, int.class)
          .args(packageName, getUserId())
          .method("getApplicationEnabledSetting", String.class).args(packageName)
          .invoke(service);
      // Failure is indistinguishable from the default state; see getComponentEnabledSetting.
      return (Integer) result;
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef",
          "getApplicationEnabledSetting()", e);
    }
    return PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
  }
}
