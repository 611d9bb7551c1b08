/*
 * Implements the platform PackageManager contract by forwarding calls, through reflection, to the
 * system's hidden package service proxy instead of to the app's own package manager. The
 * constructor fetches the service binder, wraps it in the hidden interface proxy and builds method
 * caches over the proxy class and the ActivityThread class. Most queries then go through
 * serviceReflector, often listing a per-user signature ahead of a legacy one and appending the
 * stored user id. Failures are logged through TinyLog and turned into a caller-facing default:
 * null, false, zero, an empty list, a denied or no-match code, or NameNotFoundException. Icons and
 * labels read from other packages' resources are kept in two static, weakly referenced caches that
 * all instances share under one lock.
 */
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

  /**
   * Guards both static caches. It is static, like the caches, so every instance of this class
   * locks the same object.
   */
  private final static Object LOCK = new Object();

  /**
   * Runtime class used as the fourth parameter type when looking up getTopLevelResources on
   * ActivityThread.
   */
  private final Class<?> loadedApkClass;
  /**
   * Supplies the content resolver used to compute MIME types for intent queries. It also holds the
   * main-thread and loaded-apk fields that getResourcesForApplication reads by reflection.
   */
  private final Context context;
  /**
   * User whose data per-user service signatures receive. Both constructors set it, and the
   * one-argument constructor uses 0.
   */
  private final int userId;
  /**
   * The package service proxy returned by asInterface. Every serviceReflector call in this class
   * runs against this object.
   */
  private final Object service;

  /**
   * Method lookup cache built over the proxy's concrete runtime class, so lookups match whatever
   * class asInterface returned.
   */
  private MethodCache serviceReflector;
  /**
   * Method lookups against ActivityThread, used only when opening another package's resources.
   */
  private MethodCache activityThreadReflector;

  /**
   * Tri-state memo for isSafeMode: -1 means not yet asked, 0 means false and 1 means true.
   */
  private int safeModeCache = -1;

  /**
   * Static map shared by all instances, keyed by package and resource id. Values are weak
   * references to ConstantState objects, so an entry can be collected once nothing else holds that
   * state, and lookups then prune it.
   */
  private static HashMap<ResourceKey, WeakReference<Drawable.ConstantState>> drawableCache = new HashMap<ResourceKey, WeakReference<Drawable.ConstantState>>();
  /**
   * Text counterpart of drawableCache. It holds the CharSequence itself weakly, under the same
   * lock.
   */
  private static HashMap<ResourceKey, WeakReference<CharSequence>> textCache = new HashMap<ResourceKey, WeakReference<CharSequence>>();

  /**
   * Uses user id 0 for every per-user service call made by this instance.
   */
  public PackageManagerRef(Context context) {
    this(context, 0);
  }

  /**
   * Builds the service proxy and both method caches eagerly, so every later call reuses the same
   * proxy and lookup caches.
   */
  public PackageManagerRef(Context context, int userId) {
    this.context = context;
    IBinder binder = ServiceManagerRef.getService("package");
    Class<?> stubClass = Reflector.loadClass("android.content.pm.IPackageManager$Stub");
    // asInterface is static, so the stub class is passed where an instance would normally go. The
    // returned proxy becomes the target of all later service calls.
    service = Reflector.findMethod(stubClass, "asInterface", IBinder.class)
        .invokeSafely(stubClass, binder);
    this.serviceReflector = new MethodCache(service.getClass());
    activityThreadReflector = new MethodCache(
        Reflector.loadClass("android.app.ActivityThread"));
    loadedApkClass = Reflector.loadClass("android.app.LoadedApk");
    this.userId = userId;
  }

  public int getUserId() {
    return userId;
  }

  /**
   * Unlike getPackageInfoAsUser further down, this overload turns a null service answer into
   * NameNotFoundException, so callers never receive null.
   */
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
      if (packageInfo != null) {
        return (PackageInfo) packageInfo;
      }
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "getPackageInfo()",
          e);
    }
    // Any failure, including a lookup error from the proxy, is logged and reported as
    // NameNotFoundException. A null result from the service is reported the same way.
    throw new NameNotFoundException(packageName);
  }

  @Override
  public String[] currentToCanonicalPackageNames(String[] names) {
    try {
      // A String[] is itself an Object[], so passing names directly to a varargs Object parameter
      // would spread its elements into separate arguments. Wrapping the array keeps it as the
      // single argument the service method expects.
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

  /**
   * Mirrors currentToCanonicalPackageNames in the opposite direction. It uses the same
   * single-argument wrapping and returns null on any failure.
   */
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

  /**
   * Searches the package for an ACTION_MAIN activity with CATEGORY_INFO first. Only when that
   * finds nothing does it swap the category for CATEGORY_LAUNCHER and query again. It returns null
   * when neither query matches, including when a query fails and yields null.
   */
  @Override
  public Intent getLaunchIntentForPackage(String packageName) {
    Intent launchIntent = new Intent(Intent.ACTION_MAIN);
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
      // The result copies the query intent, so it keeps the action, category and package that
      // matched, then gains NEW_TASK and an explicit class from the first match. Example: a
      // package with no info activity but one launcher activity gets an intent carrying
      // CATEGORY_LAUNCHER and that activity's class name.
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

  /**
   * Asks the service for the package's group ids. A thrown lookup or call failure is logged and
   * reported as NameNotFoundException with the package name.
   */
  @Override
  public int[] getPackageGids(String packageName)
      throws NameNotFoundException {
    try {
      final Object result = serviceReflector.getMethod("getPackageGids", String.class)
          .invokeOrThrow(service, packageName);
      final int[] gids = (int[]) result;
      if (gids == null || gids.length > 0) {
        return gids;
      }
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "getPackageGids()",
          e);
    }
    throw new NameNotFoundException(packageName);
  }

  /**
   * Looks up one permission by name. A null answer or any failure becomes NameNotFoundException
   * carrying that name.
   */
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

  /**
   * Unlike most list queries in this class, a null list is not passed on here. It is reported as
   * NameNotFoundException for the group name.
   */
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

  /**
   * Same null-to-exception rule as getPermissionInfo, applied to permission groups.
   */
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

  /**
   * Returns the service's list unchanged, which may itself be null. Failures also give null rather
   * than an empty list.
   */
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

  /**
   * Delegates with the stored user id. Any exception from that call is caught here, logged under
   * this method's tag and replaced by a new NameNotFoundException with the same package name.
   */
  @Override
  public ApplicationInfo getApplicationInfo(String packageName, int flags)
      throws NameNotFoundException {
    try {
      return getApplicationInfoAsUser(packageName, flags, getUserId());
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef",
          "getApplicationInfo()", e);
    }
    throw new NameNotFoundException(packageName);
  }

  /**
   * The explicit user id reaches the service only through the three-parameter signature. The
   * two-parameter fallback has no user parameter, so the id is dropped there.
   */
  public ApplicationInfo getApplicationInfoAsUser(String packageName,
      int flags, int userId) throws NameNotFoundException {
    try {
      final Object applicationInfo = serviceReflector
          .firstOf()
          .method("getApplicationInfo", String.class, int.class, int.class)
          .args(packageName, flags, userId)
          .method("getApplicationInfo", String.class, int.class)
          .args(packageName, flags).invoke(service);
      if (applicationInfo != null) {
        return (ApplicationInfo) applicationInfo;
      }
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef",
          "getApplicationInfo()", e);
    }
    throw new NameNotFoundException(packageName);
  }

  /**
   * Activity, receiver, service and provider lookups below share one shape: the per-user signature
   * is listed first, and a null answer or failure becomes NameNotFoundException named by the
   * component's string form.
   */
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
    throw new NameNotFoundException(component.toString());
  }

  /**
   * Receivers come back as ActivityInfo, the same type the activity lookup returns.
   */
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

  /**
   * Same shape as getActivityInfo, against the service-component method and cast to ServiceInfo.
   */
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

  /**
   * Same shape as getActivityInfo, against the provider method and cast to ProviderInfo.
   */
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

  /**
   * Returns the service's array as given. It returns null only through the failure path or when
   * the service itself answers null.
   */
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

  /**
   * Same pass-through rule as getSystemSharedLibraryNames, for the feature list.
   */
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

  /**
   * The Boolean cast unboxes on return, so a null answer throws NullPointerException inside the
   * try. That failure is logged and reported as false, the same as a missing feature.
   */
  @Override
  public boolean hasSystemFeature(String name) {
    try {
      final Object result = serviceReflector
          .getMethod("hasSystemFeature", String.class).invokeOrThrow(service, name);
      return (Boolean) result;
    } catch (Exception e) {
      TinyLog
          .errorWithArgAndThrowable("PackageManagerRef", "hasSystemFeature()",
              e);
    }
    return false;
  }

  /**
   * Any failure, including a null answer that cannot unbox, is reported as PERMISSION_DENIED, so
   * an error never reads as a grant.
   */
  @Override
  public int checkPermission(String permName, String pkgName) {
    try {
      final Object result = serviceReflector
          .getMethod("checkPermission", String.class, String.class)
          .invokeOrThrow(service, permName, pkgName);
      return (Integer) result;
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "checkPermission()",
          e);
    }
    return PackageManager.PERMISSION_DENIED;
  }

  /**
   * Failures, including a null answer, read as not revoked.
   */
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

  /**
   * Returns false both when the service answers false and when the call fails. Callers cannot tell
   * the two apart.
   */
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

  /**
   * Same contract as addPermission, through the service's asynchronous method name.
   */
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

  /**
   * Void forwards like this one swallow failures after logging. The caller gets no sign that the
   * service call did not happen.
   */
  @Override
  public void removePermission(String name) {
    try {
      serviceReflector.getMethod("removePermission", String.class).invokeOrThrow(service, name);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "removePermission()",
          e);
    }
  }

  /**
   * Failures map to SIGNATURE_NO_MATCH, so an error is never reported as a match.
   */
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
    return PackageManager.SIGNATURE_NO_MATCH;
  }

  /**
   * The uid overload calls the service method named checkUidSignatures rather than
   * checkSignatures. It has the same no-match fallback.
   */
  @Override
  public int checkSignatures(int uid1, int uid2) {
    try {
      final Object result = serviceReflector
          .getMethod("checkUidSignatures", int.class, int.class).invokeOrThrow(service, uid1, uid2);
      return (Integer) result;
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "checkSignatures()",
          e);
    }
    return PackageManager.SIGNATURE_NO_MATCH;
  }

  /**
   * Returns the service's array as given, or null on failure.
   */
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

  /**
   * Returns the service's string as given, or null on failure.
   */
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

  /**
   * Delegates to the slice-paging loader with the stored user id.
   */
  @Override
  public List<PackageInfo> getInstalledPackages(int flags) {
    return getInstalledPackagesAsUser(flags, getUserId());
  }

  @Override
  public List<PackageInfo> getPackagesHoldingPermissions(String[] permissions,
      int flags) {
    return null;
  }

  /**
   * Gathers the full package list into one ArrayList by calling the service repeatedly, one slice
   * per request.
   */
  public List<PackageInfo> getInstalledPackagesAsUser(int flags, int userId) {
    try {
      List<PackageInfo> infos = new ArrayList<PackageInfo>();
      // ParceledListSlice and its two methods are looked up on every call. If a platform lacks
      // them, the call fails before any service request and yields the empty list.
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
      // Example: the first request passes a null key. If its slice ends with package pkg.b, the
      // second request passes pkg.b. The loop stops after the slice whose isLastSlice answers
      // true.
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
        // populateList reads the slice's items into infos through PackageInfo.CREATOR. Its return
        // value is kept as lastItem, and that item's package name is the next request's key. A
        // null return makes the next key null again.
        lastItem = (PackageInfo) populateList.invokeOrThrow(result, infos,
            PackageInfo.CREATOR);
      } while (!(Boolean) isLastSlice.invokeOrThrow(result));
      return infos;
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef",
          "getInstalledPackages()", e);
    }
    // Any failure, even after several slices were read, discards the partial list and returns the
    // immutable empty list.
    return Collections.emptyList();
  }

  /**
   * Same slice-paging loop as getInstalledPackagesAsUser, keyed by ApplicationInfo.packageName and
   * decoded with ApplicationInfo.CREATOR. It always passes the stored user id.
   */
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

  /**
   * Delegates to resolveActivityAsUser2 with the stored user id.
   */
  @Override
  public ResolveInfo resolveActivity(Intent intent, int flags) {
    return resolveActivityAsUser2(intent, flags, getUserId());
  }

  /**
   * The intent's MIME type is computed through this context's content resolver and sent alongside
   * the intent. Intents with content URIs therefore carry the type their provider reports.
   */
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
      // Failures leave result null. getActivityIcon and getActivityLogo treat null as no matching
      // activity.
      TinyLog.errorWithArgAndThrowable("PackageManagerRef",
          "resolveActivityAsUser()", e);
    }
    return result;
  }

  /**
   * Delegates with the stored user id. getLaunchIntentForPackage also reaches the service through
   * this method.
   */
  @Override
  public List<ResolveInfo> queryIntentActivities(Intent intent, int flags) {
    return queryIntentActivitiesAsUser2(intent, flags, getUserId());
  }

  /**
   * Same intent-plus-resolved-type pattern as resolveActivityAsUser2, returning every match. On
   * failure it returns null rather than an empty list, and getLaunchIntentForPackage checks for
   * that.
   */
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

    // specificTypes stays null unless at least one specific intent has a resolvable type. Once
    // created, it has the same length as specifics, and entries for null or untyped intents stay
    // null. Example: three specifics where only the second has type image/png give [null,
    // image/png, null].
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

  /**
   * Calls the service method named queryIntentReceivers with the intent and its resolved type. It
   * returns null on failure.
   */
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

  /**
   * Delegates with the stored user id.
   */
  @Override
  public List<ResolveInfo> queryBroadcastReceivers(Intent intent, int flags) {
    return queryBroadcastReceiversAsUser(intent, flags, getUserId());
  }

  /**
   * Same intent-plus-resolved-type pattern as resolveActivityAsUser2, always for the stored user.
   * It returns null on failure.
   */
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

  /**
   * Same pattern as queryIntentActivitiesAsUser2, against the service's service-query method.
   */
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

  /**
   * Delegates with the stored user id.
   */
  @Override
  public List<ResolveInfo> queryIntentServices(Intent intent, int flags) {
    return queryIntentServicesAsUser2(intent, flags, getUserId());
  }

  @Override
  public List<ResolveInfo> queryIntentContentProviders(Intent intent, int flags) {
    return null;
  }

  /**
   * Looks up a provider by name, listing the per-user signature first. It returns null on failure
   * or when the service answers null.
   */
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

  /**
   * Forwards processName, uid and flags with no user id. The service list is returned as given,
   * which may be null. Only failures become an empty list.
   */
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

  /**
   * A null answer or failure becomes NameNotFoundException named by the component's string form.
   */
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

  /**
   * Returns the service list as given. Only failures become an empty list.
   */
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

  /**
   * Checks the shared drawable cache first, then resolves appInfo if none was given, loads the
   * package's Resources, and caches what it loads. Every failure path returns null: an unknown
   * package, unreadable resources, a missing resource id or any other runtime error.
   */
  @Override
  public Drawable getDrawable(String packageName, int resourceId,
      ApplicationInfo appInfo) {
    final ResourceKey key = new ResourceKey(packageName, resourceId);
    // A cache hit returns a new Drawable built from the stored ConstantState, so callers do not
    // share one mutable Drawable instance.
    Drawable dr = getCachedDrawable(key);
    if (dr != null) {
      return dr;
    }
    Resources r = null;
    // When appInfo is null, an unknown package ends the call with null before any resource access.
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
      // Only the ConstantState is cached, and weakly. A later lookup finds it only while something
      // else still holds that state.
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

  /**
   * Passes this manager to loadIcon, so the icon is loaded through this class's overrides rather
   * than the app's own package manager.
   */
  @Override
  public Drawable getActivityIcon(ComponentName activityName)
      throws NameNotFoundException {
    return getActivityInfo(activityName, 0).loadIcon(this);
  }

  @Override
  public Drawable getActivityIcon(Intent intent)
      throws NameNotFoundException {
    // An explicit component skips resolution and goes straight to the component lookup.
    if (intent.getComponent() != null) {
      return getActivityIcon(intent.getComponent());
    }

    // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, the rule implicit
    // starts follow.
    ResolveInfo info = resolveActivity(intent,
        PackageManager.MATCH_DEFAULT_ONLY);
    if (info != null) {
      return info.activityInfo.loadIcon(this);
    }

    // Reached when resolution yields null. The message is the intent in URI form from toUri(0).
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

  /**
   * Always taken from the system resources, regardless of the user id or any package.
   */
  @Override
  public Drawable getDefaultActivityIcon() {
    return Resources.getSystem().getDrawable(
        android.R.drawable.sym_def_app_icon);
  }

  /**
   * Passes this manager to loadIcon, so lookups made while loading go through this class.
   */
  @Override
  public Drawable getApplicationIcon(ApplicationInfo info) {
    return info.loadIcon(this);
  }

  /**
   * An unknown package surfaces as NameNotFoundException from getApplicationInfo before any icon
   * is loaded.
   */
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

  /**
   * Resolves the activity first, so an unknown component fails with NameNotFoundException before
   * loadLogo runs.
   */
  @Override
  public Drawable getActivityLogo(ComponentName activityName)
      throws NameNotFoundException {
    return getActivityInfo(activityName, 0).loadLogo(this);
  }

  /**
   * Mirrors getActivityIcon(Intent): an explicit component is used directly, otherwise
   * default-only resolution decides, and no match throws with the intent's URI.
   */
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

  /**
   * Passes this manager to loadLogo, so lookups made while loading go through this class.
   */
  @Override
  public Drawable getApplicationLogo(ApplicationInfo info) {
    return info.loadLogo(this);
  }

  /**
   * An unknown package surfaces as NameNotFoundException from getApplicationInfo.
   */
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

  /**
   * Resolves the activity first, so an unknown component fails before any resources are opened.
   * The activity's ApplicationInfo then picks the APK path.
   */
  @Override
  public Resources getResourcesForActivity(ComponentName activityName)
      throws NameNotFoundException {
    return getResourcesForApplication(getActivityInfo(activityName, 0).applicationInfo);
  }

  /**
   * Opens another package's Resources by calling getTopLevelResources on this process's
   * ActivityThread with that package's APK path.
   */
  @Override
  public Resources getResourcesForApplication(ApplicationInfo app)
      throws NameNotFoundException {
    try {
      // The package name "system" returns the framework's own resources without any reflection.
      if (app.packageName.equals("system")) {
        return Resources.getSystem();
      }
      // A package running under the caller's uid is opened from sourceDir. Every other package is
      // opened from publicSourceDir.
      boolean sameUid = (app.uid == android.os.Process.myUid());
      // The ActivityThread instance held by this Context is the receiver for getTopLevelResources.
      // Both fields are read by name from the Context's runtime class.
      Object obj = Reflector.findField(context.getClass(), "mMainThread").get(context);
      // The third parameter type is passed as null to the cached method lookup, and the matching
      // argument is null as well; the last argument is this Context's own loaded-apk object,
      // read from the Context by field name.
      Object loadedApk = Reflector.findField(context.getClass(), "mPackageInfo").get(context);
      Object resources = activityThreadReflector
          .getMethod("getTopLevelResources", String.class, int.class, null, loadedApkClass)
          .invokeOrThrow(obj,
              (sameUid ? app.sourceDir : app.publicSourceDir), 0, null,
              loadedApk);
      if (resources != null) {
        return (Resources) resources;
      }
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef",
          "getResourcesForApplication()", e);
    }

    // Reached after a logged failure or a null result. The message names publicSourceDir even when
    // sourceDir was the path tried.
    throw new NameNotFoundException("Unable to open " + app.publicSourceDir);
  }

  /**
   * Resolves the package first, so an unknown name fails with NameNotFoundException before any
   * resources are opened.
   */
  @Override
  public Resources getResourcesForApplication(String appPackageName)
      throws NameNotFoundException {
    return getResourcesForApplication(getApplicationInfo(appPackageName, 0));
  }

  /**
   * Asks the service once per instance and remembers the answer. A failed first call leaves the
   * memo at -1, so the next call asks again, and false is returned meanwhile.
   */
  @Override
  public boolean isSafeMode() {
    try {
      if (safeModeCache < 0) {
        final Object result = serviceReflector.getMethod("isSafeMode").invokeOrThrow(service);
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

  /**
   * Returns a fresh Drawable from a live cached state, or null on a miss. An entry whose state was
   * collected is removed during the lookup, so the map does not keep dead references.
   */
  private Drawable getCachedDrawable(ResourceKey key) {
    synchronized (LOCK) {
      WeakReference<Drawable.ConstantState> wr = drawableCache.get(key);
      if (wr != null) {
        Drawable.ConstantState entry = wr.get();
        if (entry != null) {
          return entry.newDrawable();
        } else {
          drawableCache.remove(key);
        }
      }
      return null;
    }
  }

  /**
   * Replaces any existing entry for the key. dr is dereferenced for its ConstantState, so a null
   * drawable throws here.
   */
  private void cacheDrawable(ResourceKey key, Drawable dr) {
    synchronized (LOCK) {
      drawableCache.put(key, new WeakReference<Drawable.ConstantState>(
          dr.getConstantState()));
    }
  }

  /**
   * Unlike the drawable cache, a hit returns the cached CharSequence itself rather than a copy.
   * Collected entries are pruned the same way.
   */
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

  /**
   * The text is held weakly, so it survives only while some caller still references that same
   * CharSequence.
   */
  private void cacheText(ResourceKey key, CharSequence text) {
    synchronized (LOCK) {
      textCache.put(key, new WeakReference<CharSequence>(text));
    }
  }

  /**
   * Immutable key pairing a package name with a resource id. equals needs both to match, and two
   * null package names count as equal.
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
      // Example: package "a" (hash 97) with resource id 5 gives 31 * 97 + 5 = 3012.
      int result = packageName.hashCode();
      result = 31 * result + resourceId;
      return result;
    }

    @Override
    public String toString() {
      // Prints, for example, {ResourceName a / 5} for package "a" and id 5.
      return "{ResourceName " + packageName + " / " + resourceId + "}";
    }
  }

  /**
   * Same cache-then-load flow as getDrawable, using textCache. Resources.NotFoundException is a
   * RuntimeException, so a missing string lands in the general branch.
   */
  @Override
  public CharSequence getText(String packageName, int resourceId,
      ApplicationInfo appInfo) {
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

  /**
   * No cache is consulted: each call opens the XML resource again through the package's Resources
   * and returns null on any failure.
   */
  @Override
  public XmlResourceParser getXml(String packageName, int resourceId,
      ApplicationInfo appInfo) {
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

  /**
   * Delegates to loadLabel with this manager, which may call back into getText and its cache.
   */
  @Override
  public CharSequence getApplicationLabel(ApplicationInfo info) {
    return info.loadLabel(this);
  }

  /**
   * Forwards the verification id and code. Failures are logged only.
   */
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

  /**
   * Forwards the id, code and delay unchanged. Failures are logged only.
   */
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

  /**
   * Forwards both package names. Failures are logged only.
   */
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

  /**
   * Returns the service's answer as given, or null on failure.
   */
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

  /**
   * Forwards the name with no user id. Failures are logged only.
   */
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

  /**
   * Counterpart of addPackageToPreferred, with the same logging-only failure handling.
   */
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

  /**
   * Returns the service list as given. Only failures become an empty list.
   */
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

  /**
   * Wraps the per-user variant, which already catches and logs its own failures, so this outer
   * catch rarely fires.
   */
  @Override
  public void addPreferredActivity(IntentFilter filter, int match,
      ComponentName[] set, ComponentName activity) {
    try {
      addPreferredActivityAsUser(filter, match, set, activity, getUserId());
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef",
          "addPreferredActivity()", e);
    }
  }

  /**
   * The explicit user id reaches the service only through the five-parameter signature listed
   * first.
   */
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

  /**
   * Forwards the package name with no user id. Failures are logged only.
   */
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

  /**
   * The service fills the caller's two output lists and returns a count. A failure or null count
   * gives 0.
   */
  @Override
  public int getPreferredActivities(List<IntentFilter> outFilters,
      List<ComponentName> outActivities, String packageName) {
    try {
      final Object result = serviceReflector
          .getMethod("getPreferredActivities", List.class, List.class, String.class)
          .invokeOrThrow(service, outFilters, outActivities, packageName);
      return (Integer) result;
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef",
          "getPreferredActivities()", e);
    }
    return 0;
  }

  /**
   * The stored user id is sent only through the four-parameter signature. Failures are logged
   * only, so the component's state may be unchanged with no signal.
   */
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

  /**
   * Failures, including a null answer, report COMPONENT_ENABLED_STATE_DEFAULT, which is
   * indistinguishable from a component never changed.
   */
  @Override
  public int getComponentEnabledSetting(ComponentName componentName) {
    try {
      final Object result = serviceReflector
          .firstOf()
          .method("getComponentEnabledSetting", ComponentName.class, int.class)
          .args(componentName, getUserId())
          .method("getComponentEnabledSetting", ComponentName.class)
          .args(componentName).invoke(service);
      return (Integer) result;
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef",
          "getComponentEnabledSetting()", e);
    }
    return PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
  }

  /**
   * Same per-user-first pattern as setComponentEnabledSetting, applied to a whole package.
   */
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

  /**
   * Same default-on-failure rule as getComponentEnabledSetting.
   */
  @Override
  public int getApplicationEnabledSetting(String packageName) {
    try {
      final Object result = serviceReflector
          .firstOf()
          .method("getApplicationEnabledSetting", String.class, int.class)
          .args(packageName, getUserId())
          .method("getApplicationEnabledSetting", String.class).args(packageName)
          .invoke(service);
      return (Integer) result;
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef",
          "getApplicationEnabledSetting()", e);
    }
    return PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
  }

  /**
   * From here on, most overrides forward their arguments to a service method of the same name and
   * return its result directly, with no null check. A failure is logged and replaced by the
   * method's default: null, false, 0, or NameNotFoundException where declared. For primitive
   * returns, a null result fails to unbox inside the try and also yields the default.
   */
  @Override
  public PackageInfo getPackageInfoAsUser(String arg0, int arg1, int arg2) throws NameNotFoundException {
    try {
      return serviceReflector.getMethod("getPackageInfoAsUser", String.class, int.class, int.class)
          .invokeOrThrow(service, arg0, arg1, arg2);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "getPackageInfoAsUser()", e);
    }
    throw new NameNotFoundException(String.valueOf(arg0));
  }

  /**
   * Unlike getLaunchIntentForPackage above, which builds the intent locally, this returns the
   * service's Intent.
   */
  @Override
  public Intent getCarLaunchIntentForPackage(String arg0) {
    try {
      return serviceReflector.getMethod("getCarLaunchIntentForPackage", String.class)
          .invokeOrThrow(service, arg0);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "getCarLaunchIntentForPackage()", e);
    }
    return null;
  }

  /**
   * Failure throws NameNotFoundException rather than returning a sentinel uid.
   */
  @Override
  public int getPackageUid(String arg0, int arg1) throws NameNotFoundException {
    try {
      return serviceReflector.getMethod("getPackageUid", String.class, int.class)
          .invokeOrThrow(service, arg0, arg1);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "getPackageUid()", e);
    }
    throw new NameNotFoundException(String.valueOf(arg0));
  }

  /**
   * The two overloads of this name select service methods by their parameter lists: two parameters
   * here, three below.
   */
  @Override
  public int getPackageUidAsUser(String arg0, int arg1) throws NameNotFoundException {
    try {
      return serviceReflector.getMethod("getPackageUidAsUser", String.class, int.class)
          .invokeOrThrow(service, arg0, arg1);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "getPackageUidAsUser()", e);
    }
    throw new NameNotFoundException(String.valueOf(arg0));
  }

  /**
   * Three-parameter variant. Arguments go through in the order given, with no stored user id
   * added.
   */
  @Override
  public int getPackageUidAsUser(String arg0, int arg1, int arg2) throws NameNotFoundException {
    try {
      return serviceReflector.getMethod("getPackageUidAsUser", String.class, int.class, int.class)
          .invokeOrThrow(service, arg0, arg1, arg2);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "getPackageUidAsUser()", e);
    }
    throw new NameNotFoundException(String.valueOf(arg0));
  }

  /**
   * Failures read as false.
   */
  @Override
  public boolean arePermissionsIndividuallyControlled() {
    try {
      return serviceReflector.getMethod("arePermissionsIndividuallyControlled")
          .invokeOrThrow(service);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "arePermissionsIndividuallyControlled()", e);
    }
    return false;
  }

  /**
   * Failures read as false.
   */
  @Override
  public boolean isWirelessConsentModeEnabled() {
    try {
      return serviceReflector.getMethod("isWirelessConsentModeEnabled")
          .invokeOrThrow(service);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "isWirelessConsentModeEnabled()", e);
    }
    return false;
  }

  /**
   * The UserHandle is forwarded as given, not derived from the stored user id. Failures are logged
   * only.
   */
  @Override
  public void grantRuntimePermission(String arg0, String arg1, UserHandle arg2) {
    try {
      serviceReflector.getMethod("grantRuntimePermission", String.class, String.class, UserHandle.class)
          .invokeOrThrow(service, arg0, arg1, arg2);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "grantRuntimePermission()", e);
    }
  }

  /**
   * Counterpart of grantRuntimePermission, with the same forwarding and logging-only failure
   * handling.
   */
  @Override
  public void revokeRuntimePermission(String arg0, String arg1, UserHandle arg2) {
    try {
      serviceReflector.getMethod("revokeRuntimePermission", String.class, String.class, UserHandle.class)
          .invokeOrThrow(service, arg0, arg1, arg2);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "revokeRuntimePermission()", e);
    }
  }

  /**
   * Failures report 0, the same value as a permission with no flags set.
   */
  @Override
  public int getPermissionFlags(String arg0, String arg1, UserHandle arg2) {
    try {
      return serviceReflector.getMethod("getPermissionFlags", String.class, String.class, UserHandle.class)
          .invokeOrThrow(service, arg0, arg1, arg2);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "getPermissionFlags()", e);
    }
    return 0;
  }

  /**
   * All five arguments go through in order. Failures are logged only.
   */
  @Override
  public void updatePermissionFlags(String arg0, String arg1, int arg2, int arg3, UserHandle arg4) {
    try {
      serviceReflector.getMethod("updatePermissionFlags", String.class, String.class, int.class, int.class, UserHandle.class)
          .invokeOrThrow(service, arg0, arg1, arg2, arg3, arg4);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "updatePermissionFlags()", e);
    }
  }

  /**
   * Failures read as false.
   */
  @Override
  public boolean shouldShowRequestPermissionRationale(String arg0) {
    try {
      return serviceReflector.getMethod("shouldShowRequestPermissionRationale", String.class)
          .invokeOrThrow(service, arg0);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "shouldShowRequestPermissionRationale()", e);
    }
    return false;
  }

  /**
   * An int[] is not an Object[], so passing it directly to a varargs Object parameter keeps it as
   * one argument without wrapping.
   */
  @Override
  public String[] getNamesForUids(int[] arg0) {
    try {
      return serviceReflector.getMethod("getNamesForUids", int[].class)
          .invokeOrThrow(service, arg0);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "getNamesForUids()", e);
    }
    return null;
  }

  /**
   * Failure throws NameNotFoundException with the shared user name.
   */
  @Override
  public int getUidForSharedUser(String arg0) throws NameNotFoundException {
    try {
      return serviceReflector.getMethod("getUidForSharedUser", String.class)
          .invokeOrThrow(service, arg0);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "getUidForSharedUser()", e);
    }
    throw new NameNotFoundException(String.valueOf(arg0));
  }

  /**
   * Unlike getInstalledApplications, this makes one direct call with no slice paging and returns
   * whatever the service answers.
   */
  @Override
  public List<ApplicationInfo> getInstalledApplicationsAsUser(int arg0, int arg1) {
    try {
      return serviceReflector.getMethod("getInstalledApplicationsAsUser", int.class, int.class)
          .invokeOrThrow(service, arg0, arg1);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "getInstalledApplicationsAsUser()", e);
    }
    return null;
  }

  /**
   * The instant-app methods below forward unchanged. Lists and arrays fall back to null, booleans
   * to false and sizes to 0.
   */
  @Override
  public List<android.content.pm.InstantAppInfo> getInstantApps() {
    try {
      return serviceReflector.getMethod("getInstantApps")
          .invokeOrThrow(service);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "getInstantApps()", e);
    }
    return null;
  }

  /**
   * Returns the service's Drawable without touching drawableCache.
   */
  @Override
  public Drawable getInstantAppIcon(String arg0) {
    try {
      return serviceReflector.getMethod("getInstantAppIcon", String.class)
          .invokeOrThrow(service, arg0);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "getInstantAppIcon()", e);
    }
    return null;
  }

  /**
   * The no-argument form asks about the caller. The String overload below asks about a named
   * package.
   */
  @Override
  public boolean isInstantApp() {
    try {
      return serviceReflector.getMethod("isInstantApp")
          .invokeOrThrow(service);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "isInstantApp()", e);
    }
    return false;
  }

  @Override
  public boolean isInstantApp(String arg0) {
    try {
      return serviceReflector.getMethod("isInstantApp", String.class)
          .invokeOrThrow(service, arg0);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "isInstantApp()", e);
    }
    return false;
  }

  /**
   * A failure reports 0 bytes.
   */
  @Override
  public int getInstantAppCookieMaxBytes() {
    try {
      return serviceReflector.getMethod("getInstantAppCookieMaxBytes")
          .invokeOrThrow(service);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "getInstantAppCookieMaxBytes()", e);
    }
    return 0;
  }

  /**
   * A failure reports 0.
   */
  @Override
  public int getInstantAppCookieMaxSize() {
    try {
      return serviceReflector.getMethod("getInstantAppCookieMaxSize")
          .invokeOrThrow(service);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "getInstantAppCookieMaxSize()", e);
    }
    return 0;
  }

  /**
   * A failure reports null rather than an empty array.
   */
  @Override
  public byte[] getInstantAppCookie() {
    try {
      return serviceReflector.getMethod("getInstantAppCookie")
          .invokeOrThrow(service);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "getInstantAppCookie()", e);
    }
    return null;
  }

  /**
   * Failures are logged only.
   */
  @Override
  public void clearInstantAppCookie() {
    try {
      serviceReflector.getMethod("clearInstantAppCookie")
          .invokeOrThrow(service);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "clearInstantAppCookie()", e);
    }
  }

  /**
   * As with int[], a byte[] is not an Object[], so the array goes through as one argument.
   */
  @Override
  public void updateInstantAppCookie(byte[] arg0) {
    try {
      serviceReflector.getMethod("updateInstantAppCookie", byte[].class)
          .invokeOrThrow(service, arg0);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "updateInstantAppCookie()", e);
    }
  }

  /**
   * A failure reports false, the same as a rejected cookie.
   */
  @Override
  public boolean setInstantAppCookie(byte[] arg0) {
    try {
      return serviceReflector.getMethod("setInstantAppCookie", byte[].class)
          .invokeOrThrow(service, arg0);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "setInstantAppCookie()", e);
    }
    return false;
  }

  /**
   * A failure reports null rather than an empty list.
   */
  @Override
  public List<android.content.pm.SharedLibraryInfo> getSharedLibraries(int arg0) {
    try {
      return serviceReflector.getMethod("getSharedLibraries", int.class)
          .invokeOrThrow(service, arg0);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "getSharedLibraries()", e);
    }
    return null;
  }

  /**
   * Both ints go through unchanged. The stored user id is not used.
   */
  @Override
  public List<android.content.pm.SharedLibraryInfo> getSharedLibrariesAsUser(int arg0, int arg1) {
    try {
      return serviceReflector.getMethod("getSharedLibrariesAsUser", int.class, int.class)
          .invokeOrThrow(service, arg0, arg1);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "getSharedLibrariesAsUser()", e);
    }
    return null;
  }

  /**
   * A failure reports null.
   */
  @Override
  public String getServicesSystemSharedLibraryPackageName() {
    try {
      return serviceReflector.getMethod("getServicesSystemSharedLibraryPackageName")
          .invokeOrThrow(service);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "getServicesSystemSharedLibraryPackageName()", e);
    }
    return null;
  }

  /**
   * A failure reports null.
   */
  @Override
  public String getSharedSystemSharedLibraryPackageName() {
    try {
      return serviceReflector.getMethod("getSharedSystemSharedLibraryPackageName")
          .invokeOrThrow(service);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "getSharedSystemSharedLibraryPackageName()", e);
    }
    return null;
  }

  /**
   * A failure reports null.
   */
  @Override
  public android.content.pm.ChangedPackages getChangedPackages(int arg0) {
    try {
      return serviceReflector.getMethod("getChangedPackages", int.class)
          .invokeOrThrow(service, arg0);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "getChangedPackages()", e);
    }
    return null;
  }

  /**
   * Calls a service method named resolveActivityAsUser with the intent alone, with no resolved
   * type. This differs from resolveActivityAsUser2 above, which computes the MIME type and chooses
   * between signatures.
   */
  @Override
  public ResolveInfo resolveActivityAsUser(Intent arg0, int arg1, int arg2) {
    try {
      return serviceReflector.getMethod("resolveActivityAsUser", Intent.class, int.class, int.class)
          .invokeOrThrow(service, arg0, arg1, arg2);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "resolveActivityAsUser()", e);
    }
    return null;
  }

  /**
   * Same contrast as resolveActivityAsUser: no resolved type and no signature fallback, unlike
   * queryIntentActivitiesAsUser2.
   */
  @Override
  public List<ResolveInfo> queryIntentActivitiesAsUser(Intent arg0, int arg1, int arg2) {
    try {
      return serviceReflector.getMethod("queryIntentActivitiesAsUser", Intent.class, int.class, int.class)
          .invokeOrThrow(service, arg0, arg1, arg2);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "queryIntentActivitiesAsUser()", e);
    }
    return null;
  }

  /**
   * Same direct forwarding as resolveActivityAsUser, for services.
   */
  @Override
  public ResolveInfo resolveServiceAsUser(Intent arg0, int arg1, int arg2) {
    try {
      return serviceReflector.getMethod("resolveServiceAsUser", Intent.class, int.class, int.class)
          .invokeOrThrow(service, arg0, arg1, arg2);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "resolveServiceAsUser()", e);
    }
    return null;
  }

  /**
   * Direct forwarding with no resolved type. It differs from queryIntentServicesAsUser2.
   */
  @Override
  public List<ResolveInfo> queryIntentServicesAsUser(Intent arg0, int arg1, int arg2) {
    try {
      return serviceReflector.getMethod("queryIntentServicesAsUser", Intent.class, int.class, int.class)
          .invokeOrThrow(service, arg0, arg1, arg2);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "queryIntentServicesAsUser()", e);
    }
    return null;
  }

  /**
   * Direct forwarding. It returns null on failure.
   */
  @Override
  public List<ResolveInfo> queryIntentContentProvidersAsUser(Intent arg0, int arg1, int arg2) {
    try {
      return serviceReflector.getMethod("queryIntentContentProvidersAsUser", Intent.class, int.class, int.class)
          .invokeOrThrow(service, arg0, arg1, arg2);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "queryIntentContentProvidersAsUser()", e);
    }
    return null;
  }

  /**
   * Direct forwarding with the caller's user id, not the stored one.
   */
  @Override
  public ProviderInfo resolveContentProviderAsUser(String arg0, int arg1, int arg2) {
    try {
      return serviceReflector.getMethod("resolveContentProviderAsUser", String.class, int.class, int.class)
          .invokeOrThrow(service, arg0, arg1, arg2);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "resolveContentProviderAsUser()", e);
    }
    return null;
  }

  /**
   * Returns the service's Drawable or null.
   */
  @Override
  public Drawable getUserBadgeForDensity(UserHandle arg0, int arg1) {
    try {
      return serviceReflector.getMethod("getUserBadgeForDensity", UserHandle.class, int.class)
          .invokeOrThrow(service, arg0, arg1);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "getUserBadgeForDensity()", e);
    }
    return null;
  }

  /**
   * Same as getUserBadgeForDensity, through the no-background method name.
   */
  @Override
  public Drawable getUserBadgeForDensityNoBackground(UserHandle arg0, int arg1) {
    try {
      return serviceReflector.getMethod("getUserBadgeForDensityNoBackground", UserHandle.class, int.class)
          .invokeOrThrow(service, arg0, arg1);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "getUserBadgeForDensityNoBackground()", e);
    }
    return null;
  }

  /**
   * Asks the service for Resources directly. Unlike getResourcesForApplication, it does not go
   * through ActivityThread.
   */
  @Override
  public android.content.res.Resources getResourcesForApplicationAsUser(String arg0, int arg1) throws NameNotFoundException {
    try {
      return serviceReflector.getMethod("getResourcesForApplicationAsUser", String.class, int.class)
          .invokeOrThrow(service, arg0, arg1);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "getResourcesForApplicationAsUser()", e);
    }
    throw new NameNotFoundException(String.valueOf(arg0));
  }

  /**
   * The three installExistingPackage variants fail with NameNotFoundException carrying the package
   * name.
   */
  @Override
  public int installExistingPackage(String arg0) throws NameNotFoundException {
    try {
      return serviceReflector.getMethod("installExistingPackage", String.class)
          .invokeOrThrow(service, arg0);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "installExistingPackage()", e);
    }
    throw new NameNotFoundException(String.valueOf(arg0));
  }

  /**
   * The int argument selects the two-parameter service overload.
   */
  @Override
  public int installExistingPackage(String arg0, int arg1) throws NameNotFoundException {
    try {
      return serviceReflector.getMethod("installExistingPackage", String.class, int.class)
          .invokeOrThrow(service, arg0, arg1);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "installExistingPackage()", e);
    }
    throw new NameNotFoundException(String.valueOf(arg0));
  }

  /**
   * Forwards to the service method of the same name with the caller's user id.
   */
  @Override
  public int installExistingPackageAsUser(String arg0, int arg1) throws NameNotFoundException {
    try {
      return serviceReflector.getMethod("installExistingPackageAsUser", String.class, int.class)
          .invokeOrThrow(service, arg0, arg1);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "installExistingPackageAsUser()", e);
    }
    throw new NameNotFoundException(String.valueOf(arg0));
  }

  /**
   * The List is forwarded as given. Failures are logged only.
   */
  @Override
  public void verifyIntentFilter(int arg0, int arg1, List<String> arg2) {
    try {
      serviceReflector.getMethod("verifyIntentFilter", int.class, int.class, List.class)
          .invokeOrThrow(service, arg0, arg1, arg2);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "verifyIntentFilter()", e);
    }
  }

  /**
   * A failure reports 0.
   */
  @Override
  public int getIntentVerificationStatusAsUser(String arg0, int arg1) {
    try {
      return serviceReflector.getMethod("getIntentVerificationStatusAsUser", String.class, int.class)
          .invokeOrThrow(service, arg0, arg1);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "getIntentVerificationStatusAsUser()", e);
    }
    return 0;
  }

  /**
   * A failure reports false.
   */
  @Override
  public boolean updateIntentVerificationStatusAsUser(String arg0, int arg1, int arg2) {
    try {
      return serviceReflector.getMethod("updateIntentVerificationStatusAsUser", String.class, int.class, int.class)
          .invokeOrThrow(service, arg0, arg1, arg2);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "updateIntentVerificationStatusAsUser()", e);
    }
    return false;
  }

  /**
   * A failure reports null rather than an empty list.
   */
  @Override
  public List<android.content.pm.IntentFilterVerificationInfo> getIntentFilterVerifications(String arg0) {
    try {
      return serviceReflector.getMethod("getIntentFilterVerifications", String.class)
          .invokeOrThrow(service, arg0);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "getIntentFilterVerifications()", e);
    }
    return null;
  }

  /**
   * A failure reports null rather than an empty list.
   */
  @Override
  public List<IntentFilter> getAllIntentFilters(String arg0) {
    try {
      return serviceReflector.getMethod("getAllIntentFilters", String.class)
          .invokeOrThrow(service, arg0);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "getAllIntentFilters()", e);
    }
    return null;
  }

  /**
   * A failure reports null.
   */
  @Override
  public String getDefaultBrowserPackageNameAsUser(int arg0) {
    try {
      return serviceReflector.getMethod("getDefaultBrowserPackageNameAsUser", int.class)
          .invokeOrThrow(service, arg0);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "getDefaultBrowserPackageNameAsUser()", e);
    }
    return null;
  }

  /**
   * A failure reports false.
   */
  @Override
  public boolean setDefaultBrowserPackageNameAsUser(String arg0, int arg1) {
    try {
      return serviceReflector.getMethod("setDefaultBrowserPackageNameAsUser", String.class, int.class)
          .invokeOrThrow(service, arg0, arg1);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "setDefaultBrowserPackageNameAsUser()", e);
    }
    return false;
  }

  /**
   * The boolean is boxed as the second argument. Failures are logged only.
   */
  @Override
  public void setUpdateAvailable(String arg0, boolean arg1) {
    try {
      serviceReflector.getMethod("setUpdateAvailable", String.class, boolean.class)
          .invokeOrThrow(service, arg0, arg1);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "setUpdateAvailable()", e);
    }
  }

  /**
   * The observer is forwarded as given. On failure only the log records it, and this method does
   * not invoke the observer.
   */
  @Override
  public void deletePackage(String arg0, android.content.pm.IPackageDeleteObserver arg1, int arg2) {
    try {
      serviceReflector.getMethod("deletePackage", String.class, android.content.pm.IPackageDeleteObserver.class, int.class)
          .invokeOrThrow(service, arg0, arg1, arg2);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "deletePackage()", e);
    }
  }

  /**
   * Same as deletePackage, with the extra int forwarded as the service method's fourth parameter.
   */
  @Override
  public void deletePackageAsUser(String arg0, android.content.pm.IPackageDeleteObserver arg1, int arg2, int arg3) {
    try {
      serviceReflector.getMethod("deletePackageAsUser", String.class, android.content.pm.IPackageDeleteObserver.class, int.class, int.class)
          .invokeOrThrow(service, arg0, arg1, arg2, arg3);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "deletePackageAsUser()", e);
    }
  }

  /**
   * The observer is forwarded. Failures are logged only.
   */
  @Override
  public void clearApplicationUserData(String arg0, android.content.pm.IPackageDataObserver arg1) {
    try {
      serviceReflector.getMethod("clearApplicationUserData", String.class, android.content.pm.IPackageDataObserver.class)
          .invokeOrThrow(service, arg0, arg1);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "clearApplicationUserData()", e);
    }
  }

  /**
   * Same forwarding as clearApplicationUserData, through the cache-deletion method name.
   */
  @Override
  public void deleteApplicationCacheFiles(String arg0, android.content.pm.IPackageDataObserver arg1) {
    try {
      serviceReflector.getMethod("deleteApplicationCacheFiles", String.class, android.content.pm.IPackageDataObserver.class)
          .invokeOrThrow(service, arg0, arg1);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "deleteApplicationCacheFiles()", e);
    }
  }

  /**
   * Note the argument order here: the int comes second, before the observer.
   */
  @Override
  public void deleteApplicationCacheFilesAsUser(String arg0, int arg1, android.content.pm.IPackageDataObserver arg2) {
    try {
      serviceReflector.getMethod("deleteApplicationCacheFilesAsUser", String.class, int.class, android.content.pm.IPackageDataObserver.class)
          .invokeOrThrow(service, arg0, arg1, arg2);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "deleteApplicationCacheFilesAsUser()", e);
    }
  }

  /**
   * The long size and observer are forwarded unchanged.
   */
  @Override
  public void freeStorageAndNotify(String arg0, long arg1, android.content.pm.IPackageDataObserver arg2) {
    try {
      serviceReflector.getMethod("freeStorageAndNotify", String.class, long.class, android.content.pm.IPackageDataObserver.class)
          .invokeOrThrow(service, arg0, arg1, arg2);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "freeStorageAndNotify()", e);
    }
  }

  /**
   * The IntentSender is forwarded unchanged. Failures are logged only.
   */
  @Override
  public void freeStorage(String arg0, long arg1, android.content.IntentSender arg2) {
    try {
      serviceReflector.getMethod("freeStorage", String.class, long.class, android.content.IntentSender.class)
          .invokeOrThrow(service, arg0, arg1, arg2);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "freeStorage()", e);
    }
  }

  /**
   * The int and observer are forwarded unchanged. Results arrive only through the observer.
   */
  @Override
  public void getPackageSizeInfoAsUser(String arg0, int arg1, android.content.pm.IPackageStatsObserver arg2) {
    try {
      serviceReflector.getMethod("getPackageSizeInfoAsUser", String.class, int.class, android.content.pm.IPackageStatsObserver.class)
          .invokeOrThrow(service, arg0, arg1, arg2);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "getPackageSizeInfoAsUser()", e);
    }
  }

  /**
   * Unlike addPreferredActivity, no per-user signature is tried.
   */
  @Override
  public void replacePreferredActivity(IntentFilter arg0, int arg1, ComponentName[] arg2, ComponentName arg3) {
    try {
      serviceReflector.getMethod("replacePreferredActivity", IntentFilter.class, int.class, ComponentName[].class, ComponentName.class)
          .invokeOrThrow(service, arg0, arg1, arg2, arg3);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "replacePreferredActivity()", e);
    }
  }

  /**
   * The caller's list is forwarded for the service to fill. A failure reports null.
   */
  @Override
  public ComponentName getHomeActivities(List<ResolveInfo> arg0) {
    try {
      return serviceReflector.getMethod("getHomeActivities", List.class)
          .invokeOrThrow(service, arg0);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "getHomeActivities()", e);
    }
    return null;
  }

  /**
   * Failures are logged only.
   */
  @Override
  public void flushPackageRestrictionsAsUser(int arg0) {
    try {
      serviceReflector.getMethod("flushPackageRestrictionsAsUser", int.class)
          .invokeOrThrow(service, arg0);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "flushPackageRestrictionsAsUser()", e);
    }
  }

  /**
   * A failure reports false.
   */
  @Override
  public boolean setApplicationHiddenSettingAsUser(String arg0, boolean arg1, UserHandle arg2) {
    try {
      return serviceReflector.getMethod("setApplicationHiddenSettingAsUser", String.class, boolean.class, UserHandle.class)
          .invokeOrThrow(service, arg0, arg1, arg2);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "setApplicationHiddenSettingAsUser()", e);
    }
    return false;
  }

  /**
   * A failure reports false.
   */
  @Override
  public boolean getApplicationHiddenSettingAsUser(String arg0, UserHandle arg1) {
    try {
      return serviceReflector.getMethod("getApplicationHiddenSettingAsUser", String.class, UserHandle.class)
          .invokeOrThrow(service, arg0, arg1);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "getApplicationHiddenSettingAsUser()", e);
    }
    return false;
  }

  /**
   * The listener object itself is forwarded to the service. Failures are logged only.
   */
  @Override
  public void addOnPermissionsChangeListener(PackageManager.OnPermissionsChangedListener arg0) {
    try {
      serviceReflector.getMethod("addOnPermissionsChangeListener", PackageManager.OnPermissionsChangedListener.class)
          .invokeOrThrow(service, arg0);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "addOnPermissionsChangeListener()", e);
    }
  }

  /**
   * Counterpart of addOnPermissionsChangeListener.
   */
  @Override
  public void removeOnPermissionsChangeListener(PackageManager.OnPermissionsChangedListener arg0) {
    try {
      serviceReflector.getMethod("removeOnPermissionsChangeListener", PackageManager.OnPermissionsChangedListener.class)
          .invokeOrThrow(service, arg0);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "removeOnPermissionsChangeListener()", e);
    }
  }

  /**
   * The KeySet methods below forward unchanged. Lookups fall back to null and checks to false.
   */
  @Override
  public android.content.pm.KeySet getKeySetByAlias(String arg0, String arg1) {
    try {
      return serviceReflector.getMethod("getKeySetByAlias", String.class, String.class)
          .invokeOrThrow(service, arg0, arg1);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "getKeySetByAlias()", e);
    }
    return null;
  }

  @Override
  public android.content.pm.KeySet getSigningKeySet(String arg0) {
    try {
      return serviceReflector.getMethod("getSigningKeySet", String.class)
          .invokeOrThrow(service, arg0);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "getSigningKeySet()", e);
    }
    return null;
  }

  /**
   * A failure reports false, the same as not signed.
   */
  @Override
  public boolean isSignedBy(String arg0, android.content.pm.KeySet arg1) {
    try {
      return serviceReflector.getMethod("isSignedBy", String.class, android.content.pm.KeySet.class)
          .invokeOrThrow(service, arg0, arg1);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "isSignedBy()", e);
    }
    return false;
  }

  /**
   * A failure reports false.
   */
  @Override
  public boolean isSignedByExactly(String arg0, android.content.pm.KeySet arg1) {
    try {
      return serviceReflector.getMethod("isSignedByExactly", String.class, android.content.pm.KeySet.class)
          .invokeOrThrow(service, arg0, arg1);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "isSignedByExactly()", e);
    }
    return false;
  }

  /**
   * A failure reports false, the same as not suspended.
   */
  @Override
  public boolean isPackageSuspendedForUser(String arg0, int arg1) {
    try {
      return serviceReflector.getMethod("isPackageSuspendedForUser", String.class, int.class)
          .invokeOrThrow(service, arg0, arg1);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "isPackageSuspendedForUser()", e);
    }
    return false;
  }

  /**
   * Failures are logged only.
   */
  @Override
  public void setApplicationCategoryHint(String arg0, int arg1) {
    try {
      serviceReflector.getMethod("setApplicationCategoryHint", String.class, int.class)
          .invokeOrThrow(service, arg0, arg1);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "setApplicationCategoryHint()", e);
    }
  }

  /**
   * A failure reports 0.
   */
  @Override
  public int getMoveStatus(int arg0) {
    try {
      return serviceReflector.getMethod("getMoveStatus", int.class)
          .invokeOrThrow(service, arg0);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "getMoveStatus()", e);
    }
    return 0;
  }

  /**
   * The callback and Handler are forwarded unchanged. Failures are logged only.
   */
  @Override
  public void registerMoveCallback(PackageManager.MoveCallback arg0, android.os.Handler arg1) {
    try {
      serviceReflector.getMethod("registerMoveCallback", PackageManager.MoveCallback.class, android.os.Handler.class)
          .invokeOrThrow(service, arg0, arg1);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "registerMoveCallback()", e);
    }
  }

  /**
   * Counterpart of registerMoveCallback.
   */
  @Override
  public void unregisterMoveCallback(PackageManager.MoveCallback arg0) {
    try {
      serviceReflector.getMethod("unregisterMoveCallback", PackageManager.MoveCallback.class)
          .invokeOrThrow(service, arg0);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "unregisterMoveCallback()", e);
    }
  }

  /**
   * A failure reports 0.
   */
  @Override
  public int movePackage(String arg0, android.os.storage.VolumeInfo arg1) {
    try {
      return serviceReflector.getMethod("movePackage", String.class, android.os.storage.VolumeInfo.class)
          .invokeOrThrow(service, arg0, arg1);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "movePackage()", e);
    }
    return 0;
  }

  /**
   * A failure reports null.
   */
  @Override
  public android.os.storage.VolumeInfo getPackageCurrentVolume(ApplicationInfo arg0) {
    try {
      return serviceReflector.getMethod("getPackageCurrentVolume", ApplicationInfo.class)
          .invokeOrThrow(service, arg0);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "getPackageCurrentVolume()", e);
    }
    return null;
  }

  /**
   * A failure reports null rather than an empty list.
   */
  @Override
  public List<android.os.storage.VolumeInfo> getPackageCandidateVolumes(ApplicationInfo arg0) {
    try {
      return serviceReflector.getMethod("getPackageCandidateVolumes", ApplicationInfo.class)
          .invokeOrThrow(service, arg0);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "getPackageCandidateVolumes()", e);
    }
    return null;
  }

  /**
   * A failure reports 0.
   */
  @Override
  public int movePrimaryStorage(android.os.storage.VolumeInfo arg0) {
    try {
      return serviceReflector.getMethod("movePrimaryStorage", android.os.storage.VolumeInfo.class)
          .invokeOrThrow(service, arg0);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "movePrimaryStorage()", e);
    }
    return 0;
  }

  /**
   * A failure reports null.
   */
  @Override
  public android.os.storage.VolumeInfo getPrimaryStorageCurrentVolume() {
    try {
      return serviceReflector.getMethod("getPrimaryStorageCurrentVolume")
          .invokeOrThrow(service);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "getPrimaryStorageCurrentVolume()", e);
    }
    return null;
  }

  /**
   * A failure reports null rather than an empty list.
   */
  @Override
  public List<android.os.storage.VolumeInfo> getPrimaryStorageCandidateVolumes() {
    try {
      return serviceReflector.getMethod("getPrimaryStorageCandidateVolumes")
          .invokeOrThrow(service);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "getPrimaryStorageCandidateVolumes()", e);
    }
    return null;
  }

  /**
   * A failure reports null.
   */
  @Override
  public android.content.pm.VerifierDeviceIdentity getVerifierDeviceIdentity() {
    try {
      return serviceReflector.getMethod("getVerifierDeviceIdentity")
          .invokeOrThrow(service);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "getVerifierDeviceIdentity()", e);
    }
    return null;
  }

  /**
   * A failure reports false.
   */
  @Override
  public boolean isUpgrade() {
    try {
      return serviceReflector.getMethod("isUpgrade")
          .invokeOrThrow(service);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "isUpgrade()", e);
    }
    return false;
  }

  /**
   * All four arguments go through in order. Failures are logged only.
   */
  @Override
  public void addCrossProfileIntentFilter(IntentFilter arg0, int arg1, int arg2, int arg3) {
    try {
      serviceReflector.getMethod("addCrossProfileIntentFilter", IntentFilter.class, int.class, int.class, int.class)
          .invokeOrThrow(service, arg0, arg1, arg2, arg3);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "addCrossProfileIntentFilter()", e);
    }
  }

  /**
   * Failures are logged only.
   */
  @Override
  public void clearCrossProfileIntentFilters(int arg0) {
    try {
      serviceReflector.getMethod("clearCrossProfileIntentFilters", int.class)
          .invokeOrThrow(service, arg0);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "clearCrossProfileIntentFilters()", e);
    }
  }

  /**
   * Does not consult drawableCache: the icon comes entirely from the service call, or null on
   * failure.
   */
  @Override
  public Drawable loadItemIcon(android.content.pm.PackageItemInfo arg0, ApplicationInfo arg1) {
    try {
      return serviceReflector.getMethod("loadItemIcon", android.content.pm.PackageItemInfo.class, ApplicationInfo.class)
          .invokeOrThrow(service, arg0, arg1);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "loadItemIcon()", e);
    }
    return null;
  }

  /**
   * Same as loadItemIcon, through the unbadged method name.
   */
  @Override
  public Drawable loadUnbadgedItemIcon(android.content.pm.PackageItemInfo arg0, ApplicationInfo arg1) {
    try {
      return serviceReflector.getMethod("loadUnbadgedItemIcon", android.content.pm.PackageItemInfo.class, ApplicationInfo.class)
          .invokeOrThrow(service, arg0, arg1);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "loadUnbadgedItemIcon()", e);
    }
    return null;
  }

  /**
   * A failure reports false, the same as unavailable.
   */
  @Override
  public boolean isPackageAvailable(String arg0) {
    try {
      return serviceReflector.getMethod("isPackageAvailable", String.class)
          .invokeOrThrow(service, arg0);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "isPackageAvailable()", e);
    }
    return false;
  }

  /**
   * A failure reports 0.
   */
  @Override
  public int getInstallReason(String arg0, UserHandle arg1) {
    try {
      return serviceReflector.getMethod("getInstallReason", String.class, UserHandle.class)
          .invokeOrThrow(service, arg0, arg1);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "getInstallReason()", e);
    }
    return 0;
  }

  /**
   * A failure reports false.
   */
  @Override
  public boolean canRequestPackageInstalls() {
    try {
      return serviceReflector.getMethod("canRequestPackageInstalls")
          .invokeOrThrow(service);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "canRequestPackageInstalls()", e);
    }
    return false;
  }

  /**
   * A failure reports null.
   */
  @Override
  public ComponentName getInstantAppResolverSettingsComponent() {
    try {
      return serviceReflector.getMethod("getInstantAppResolverSettingsComponent")
          .invokeOrThrow(service);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "getInstantAppResolverSettingsComponent()", e);
    }
    return null;
  }

  /**
   * A failure reports null.
   */
  @Override
  public ComponentName getInstantAppInstallerComponent() {
    try {
      return serviceReflector.getMethod("getInstantAppInstallerComponent")
          .invokeOrThrow(service);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "getInstantAppInstallerComponent()", e);
    }
    return null;
  }

  /**
   * A failure reports null.
   */
  @Override
  public String getInstantAppAndroidId(String arg0, UserHandle arg1) {
    try {
      return serviceReflector.getMethod("getInstantAppAndroidId", String.class, UserHandle.class)
          .invokeOrThrow(service, arg0, arg1);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "getInstantAppAndroidId()", e);
    }
    return null;
  }

  /**
   * The callback is forwarded unchanged. Failures are logged only.
   */
  @Override
  public void registerDexModule(String arg0, PackageManager.DexModuleRegisterCallback arg1) {
    try {
      serviceReflector.getMethod("registerDexModule", String.class, PackageManager.DexModuleRegisterCallback.class)
          .invokeOrThrow(service, arg0, arg1);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "registerDexModule()", e);
    }
  }

  /**
   * Calls the service method getPackageInfoVersioned and appends the stored user id. Unlike the
   * by-name overload, there is no legacy fallback, and a null answer is returned rather than
   * thrown.
   */
  @Override
  public PackageInfo getPackageInfo(android.content.pm.VersionedPackage arg0, int arg1) throws NameNotFoundException {
    try {
      return serviceReflector.getMethod("getPackageInfoVersioned", android.content.pm.VersionedPackage.class, int.class, int.class)
          .invokeOrThrow(service, arg0, arg1, getUserId());
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "getPackageInfo()", e);
    }
    throw new NameNotFoundException(String.valueOf(arg0));
  }

  /**
   * Appends the stored user id and calls the three-parameter service method. Unlike the
   * one-argument overload, the result is returned with no check.
   */
  @Override
  public int[] getPackageGids(String arg0, int arg1) throws NameNotFoundException {
    try {
      return serviceReflector.getMethod("getPackageGids", String.class, int.class, int.class)
          .invokeOrThrow(service, arg0, arg1, getUserId());
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "getPackageGids()", e);
    }
    throw new NameNotFoundException(arg0);
  }

  /**
   * The int goes to the two-parameter service overload. Failures read as the feature being absent.
   */
  @Override
  public boolean hasSystemFeature(String arg0, int arg1) {
    try {
      return serviceReflector.getMethod("hasSystemFeature", String.class, int.class)
          .invokeOrThrow(service, arg0, arg1);
    } catch (Exception e) {
      TinyLog.errorWithArgAndThrowable("PackageManagerRef", "hasSystemFeature()", e);
    }
    return false;
  }
}
