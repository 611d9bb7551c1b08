/*
 * Holds app-wide settings and purchase state in one instance, which the static block builds
 * eagerly. The constructor stores that instance and fills the static fields. A sort type (0
 * natural, 1 size, 2 type) and an order (0 ascending, 1 descending) select one of six comparators
 * through getComparator. rootRequested goes through a delegate bound to a preference key, while
 * the saved value, feature flag and last run time live only in static fields. Premium means a
 * valid license or a purchase of either managed billing item, and BillingObserver broadcasts
 * purchase changes.
 */
package fennevio.apps.undelete.util;

import android.app.Activity;
import android.content.Context;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileObject;

import java.util.Comparator;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

import tiny.lib.ads.AdInjector;
import tiny.lib.billing.v3.BillingHandler;
import tiny.lib.billing.v3.BillingProcessor;
import tiny.lib.billing.v3.TransactionDetails;
import tiny.lib.kt.extensions.LogKt;
import tiny.lib.dialogs.AppContext;
import tiny.lib.log.TinyLog;
import tiny.lib.misc.app.ActivityStack;
import tiny.lib.misc.embedded.EventBus;
import tiny.lib.misc.embedded.PreferenceHelper;
import tiny.lib.misc.licensing.LicenseHelper;

public final class Preferences extends PreferenceHelper {

   public static Preferences instance;

   /**
    * Built in the constructor but resolved from the registry only on the first getAdInjector call.
    */
   private static Lazy<AdInjector> adInjectorLazy;

   private static final int SORT_NATURAL = 0;
   private static int SORT_SIZE = 1;
   private static int SORT_TYPE = 2;

   private static final int ORDER_ASC = 0;
   private static int ORDER_DESC = 1;

   private static String purchaseStateAction = "purchase_state_changed";

   /**
    * Static initialisers run in text order, so this null is written before the static block
    * creates the instance, and the constructor's binding is kept.
    */
   private static ReadWriteProperty<? super Preferences, Boolean> rootRequestedDelegate = null;

   /**
    * Both start at 0, which means natural ascending, and change only through their setters; they
    * are held in memory only.
    */
   private static int sortType;
   private static int sortOrder;

   private static BillingObserver billingObserver;

   private static String savedValue;

   private static boolean featureEnabled;

   private static long lastRunTime;

   /**
    * Like rootRequestedDelegate, this null is written before the static block runs, so the map the
    * constructor builds survives; moving the declaration below the block would wipe it.
    */
   private static Map<Integer, Comparator<FileObject>[]> sorters = null;

   private static final KProperty[] propertyDelegates;

   static {
      propertyDelegates = new KProperty[] {
            (KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(Preferences.class), "adInjector", "getAdInjector()Ltiny/lib/ads/AdInjector;")),
            (KProperty) Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(Preferences.class), "rootRequested", "getRootRequested()Z")) };
      // the singleton registers itself in the constructor
      new Preferences();
   }

   private Preferences() {
      // Hands the shared application context to PreferenceHelper, so AppContext.instance must
      // already be set when this class is first touched.
      super((Context) AppContext.instance);
      instance = this;

      adInjectorLazy = LazyKt.lazy(AdInjectorProvider.INSTANCE);

      // sort globals
      SORT_SIZE = 1;
      SORT_TYPE = 2;

      ORDER_DESC = 1;

      purchaseStateAction = "purchase_state_changed";

      // Binds rootRequested to the prefRootRequested key, with defFalse as its default.
      rootRequestedDelegate = AppContext.instance.getDelegates().bindFlag(R.string.prefRootRequested, R.bool.defFalse);

      featureEnabled = true;

      // Each entry is {ascending, descending}, so the sort order is the array index; for example,
      // type 1 with order 1 yields SizeDescSorter.
      sorters = MapsKt.mapOf(TuplesKt.to(SORT_NATURAL, (Comparator<FileObject>[]) new Comparator[] { new NaturalAscSorter(), new NaturalDescSorter() }),
            TuplesKt.to(SORT_SIZE, (Comparator<FileObject>[]) new Comparator[] { new SizeAscSorter(), new SizeDescSorter() }),
            TuplesKt.to(SORT_TYPE, (Comparator<FileObject>[]) new Comparator[] { new TypeAscSorter(), new TypeDescSorter() }));
   }

   public AdInjector getAdInjector() {
      return adInjectorLazy.getValue();
   }

   public void setRootRequested(boolean rootRequested) {
      rootRequestedDelegate.setValue(this, propertyDelegates[1], rootRequested);
   }

   public boolean getRootRequested() {
      return rootRequestedDelegate.getValue(this, propertyDelegates[1]).booleanValue();
   }

   /**
    * On restore and on purchase it notifies the ad injector, posts purchaseStateAction on the
    * EventBus, logs the full and beta purchase status when debug logging is on, and then calls
    * refreshPurchases.
    */
   public static final class BillingObserver extends BillingHandler {
      public BillingObserver(Activity activity) {
         super(activity);
      }

      @Override
      public void onPurchaseHistoryRestored() {
         super.onPurchaseHistoryRestored();
         Preferences.instance.getAdInjector().notifyReEnabled();

         EventBus.postEvent(Preferences.instance.getPurchaseStateAction());

         if (TinyLog.debugEnabled) {
            LogKt.logInfoFor(this, "Changed purchases: new status for inapp full is: " + BillingProcessor.get().isPurchased(AppContext.instance.getString(R.string.managedItemFull)), null);
         }
         if (TinyLog.debugEnabled) {
            LogKt.logInfoFor(this,
                  "Changed purchases: new status for inapp beta is: " + BillingProcessor.get().isPurchased(AppContext.instance.getString(R.string.managedItemBeta)), null);
         }
         refreshPurchases();

      }

      @Override
      public void onProductPurchased(String productId, TransactionDetails details) {
         super.onProductPurchased(productId, details);

         Preferences.instance.getAdInjector().notifyReEnabled();

         EventBus.postEvent(Preferences.instance.getPurchaseStateAction());

         if (TinyLog.debugEnabled) {
            LogKt.logInfoFor(this, "Changed purchases: new status for inapp full is: " + BillingProcessor.get().isPurchased(AppContext.instance.getString(R.string.managedItemFull)), null);
         }
         if (TinyLog.debugEnabled) {
            LogKt.logInfoFor(this,
                  "Changed purchases: new status for inapp beta is: " + BillingProcessor.get().isPurchased(AppContext.instance.getString(R.string.managedItemBeta)), null);
         }
         refreshPurchases();
      }


      /**
       * Errors post the same state-change event as a purchase, so listeners re-check their status
       * here too; refreshPurchases is not called.
       */
      @Override
      public void onBillingError(int errorCode, Throwable error) {
         super.onBillingError(errorCode, error);
         Preferences.instance.getAdInjector().notifyReEnabled();

         EventBus.postEvent(Preferences.instance.getPurchaseStateAction());

         if (TinyLog.debugEnabled) {
            LogKt.logInfoFor(this, "Changed purchases: new status for inapp full is: " + BillingProcessor.get().isPurchased(AppContext.instance.getString(R.string.managedItemFull)), null);
         }
         if (TinyLog.debugEnabled) {
            LogKt.logInfoFor(this,
                  "Changed purchases: new status for inapp beta is: " + BillingProcessor.get().isPurchased(AppContext.instance.getString(R.string.managedItemBeta)), null);
         }
      }

      public final void refreshPurchases() {
      }
   }

   public int getOrderAsc() {
      return ORDER_ASC;
   }

   public int getOrderDesc() {
      return ORDER_DESC;
   }

   public void setSortType(int sortType) {
      Preferences.sortType = sortType;
   }

   public int getSortType() {
      return sortType;
   }

   public void setSortOrder(int sortOrder) {
      Preferences.sortOrder = sortOrder;
   }

   /**
    * Precondition: sortType is 0..2 and sortOrder is 0 or 1. An unknown type yields a null array
    * and a NullPointerException, and any other order throws ArrayIndexOutOfBoundsException.
    */
   public Comparator<FileObject> getComparator() {
      Comparator<FileObject>[] sorter = sorters.get(sortType);
      return sorter[sortOrder];
   }

   /**
    * Keeps the current observer only while it exists and still has a buy-page activity. Otherwise
    * it unregisters the old observer and registers a new one tied to the activity now on top of
    * the stack.
    */
   private void ensureBillingObserver() {
      if (billingObserver != null && billingObserver.getBuyPageBaseActivity() != null) {
         return;
      }

      BillingProcessor.get().unregisterObserver(billingObserver);
      billingObserver = new BillingObserver(ActivityStack.getTopActivity());
      BillingProcessor.get().registerObserver(billingObserver);
   }

   /**
    * A valid license returns the license result at once without touching billing. Otherwise
    * billing is checked, and a purchase of either the full or the beta item counts as premium.
    */
   public boolean isPremium() {

      if (LicenseHelper.isLicenseValid()) {
         return LicenseHelper.isLicenseValid();
      }

      // Makes sure an observer is registered before billing is queried.
      ensureBillingObserver();

      boolean result = false;
      BillingProcessor.get().checkBillingSupported();
      result = (BillingProcessor.get().isPurchased(AppContext.instance.getString(R.string.managedItemFull))
            || BillingProcessor.get().isPurchased(AppContext.instance.getString(R.string.managedItemBeta)));
      return result;
   }

   /**
    * The saved value, feature flag (true from construction) and last run time are plain static
    * fields, kept only in memory.
    */
   public void setSavedValue(String savedValue) {
      Preferences.savedValue = savedValue;
   }

   public String getSavedValue() {
      return savedValue;
   }

   public void setFeatureEnabled(boolean enabled) {
      featureEnabled = enabled;
   }

   public boolean isFeatureEnabled() {
      return featureEnabled;
   }

   public void setLastRunTime(long time) {
      lastRunTime = time;
   }

   public long getLastRunTime() {
      return lastRunTime;
   }

   @Override
   public String getPreferencesName() {
      return "preferences.xml";
   }

   public String getPurchaseStateAction() {
      return purchaseStateAction;
   }

   /**
    * resourceId is a string resource holding the product id, such as R.string.managedItemFull; as
    * in isPremium, the observer is ensured first.
    */
   public void purchaseProduct(int resourceId) {
      ensureBillingObserver();

      BillingProcessor.get().purchase(AppContext.instance.getString(resourceId));
   }

}
