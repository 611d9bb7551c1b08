/*
 * Opens the restore screen for one kind of app data, chosen by an integer type in the launching
 * intent, and hosts it as a JobFragment. onCreate maps the type to the SMS, call-log, WhatsApp or
 * Viber fragment, logs an analytics event, and copies the package info, resolved flag and app name
 * extras into the fragment's arguments. An unknown type closes the activity. The options menu
 * offers purchase, about and log sending, and hides purchase for premium users.
 */
package fennevio.apps.undelete.ui;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import kotlin.jvm.internal.Intrinsics;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.ui.base.JobActivity;
import fennevio.apps.undelete.ui.base.JobFragment;
import fennevio.apps.undelete.ui.fragments.restore.CallLogRestoreFragment;
import fennevio.apps.undelete.ui.fragments.restore.SmsRestoreFragment;
import fennevio.apps.undelete.ui.fragments.restore.ViberRestoreFragment;
import fennevio.apps.undelete.ui.fragments.restore.WhatsAppRestoreFragment;
import fennevio.apps.undelete.util.AppStorage;
import fennevio.apps.undelete.util.Preferences;

import tiny.lib.kt.extensions.IntentKt;
import tiny.lib.log.TinyLog;
import tiny.lib.misc.embedded.EventBus;

public final class AppDataRestoreActivity extends JobActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Subscribes this activity under the "ADS_RE_ENABLE_EVENT" key before any fragment is
        // attached.
        EventBus.register(this, "ADS_RE_ENABLE_EVENT");
        {
            // Get Extras
            int mode = getIntent().getExtras().getInt(AppStorage.INSTANCE.getAppTypeKey());
            // getExtras returns null for an intent without extras, and these calls would then
            // throw, so the launching intent must carry extras.
            boolean sdFlag = getIntent().getExtras().getBoolean(AppStorage.INSTANCE.getAppResolvedKey());
            String extraName = getIntent().getExtras().getString(AppStorage.INSTANCE.getAppNameKey());
            PackageInfo packageInfo = getIntent().getExtras().getParcelable(AppStorage.INSTANCE.getAppPackageInfoKey());

            // Switch what fragment to open
            JobFragment job = null;
            String type = "Unknown";
            // Bundle.getInt returns 0 when the key is missing, so an intent without a type opens
            // the call-log screen. Any value outside 0 to 3 leaves job null.
            switch (mode) {
                case 1:
                    job = new SmsRestoreFragment();
                    type = "SMS";
                    break;
                case 0:
                    job = new CallLogRestoreFragment();
                    type = "Calls";
                    break;
                case 2:
                    job = new WhatsAppRestoreFragment();
                    type = "WhatsApp";
                    break;
                case 3:
                    job = new ViberRestoreFragment();
                    type = "Viber";
                    break;
            }

            if (job != null) {
                try {
                    // Catching Throwable keeps an analytics failure from blocking the restore
                    // screen.
                    Answers.getInstance().logCustom(new CustomEvent("App data scan").putCustomAttribute("Application", type));
                } catch (Throwable e) {}
                // The type itself is not passed on, since the chosen fragment class already
                // reflects it.
                Bundle flags = new Bundle();
                flags.putParcelable(AppStorage.INSTANCE.getAppPackageInfoKey(), packageInfo);
                flags.putBoolean(AppStorage.INSTANCE.getAppResolvedKey(), sdFlag);
                flags.putString(AppStorage.INSTANCE.getAppNameKey(), extraName);
                job.setArguments(flags);
                attachFragment(job);
            } else {
                // No screen matches the type, so the activity closes instead of staying empty.
                finish();
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.restore_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (menu != null) {
            MenuItem menuItem = menu.findItem(R.id.menu_item_purchase);
            if (menuItem != null) {
                // The purchase item is shown only when Preferences reports the user is not
                // premium.
                menuItem.setVisible(!Preferences.instance.isPremium());
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // A null menuItem gives a null id, which matches none of the ids below and goes to super.
        Integer itemId = menuItem != null ? menuItem.getItemId() : null;
        // Intrinsics.areEqual compares the boxed id null-safely against each menu resource id.
        if (Intrinsics.areEqual(itemId, R.id.menu_item_purchase))
        {
            Preferences.instance.purchaseProduct(R.string.managedItemFull);

        } else if (Intrinsics.areEqual(itemId, R.id.menu_item_about)) {

            startActivity(IntentKt.asIntent(AboutActivity.class, null));

        } else if (Intrinsics.areEqual(itemId, R.id.menu_item_send_logs)) {
            // Sends the collected log under the "BETA_DEBUG_REPORT" tag using this activity as
            // context.
            TinyLog.logToContext(this, "BETA_DEBUG_REPORT", new Object[0]);
        } else
            return super.onOptionsItemSelected(menuItem);
        // Returning true marks the purchase, about and log items as handled here.
        return true;
    }
}
