/*
 * Dialog fragment that shows two preference items, restore to file and restore to system log, and
 * routes a click on either to a caller-supplied callback before dismissing itself. Callers set the
 * callbacks through the setters; until then the shared no-op callbacks run, so a click never
 * reaches a null handler. Each preference item is read through a delegate bound when the fragment
 * is constructed, together with its matching entry in delegatedProperties. The title is applied in
 * onCreateDialog and the click listeners in onViewCreated, so both preferences must be resolvable
 * by the time the view exists.
 */
package fennevio.apps.undelete.ui.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.preference.Preference;
import android.view.View;

import fennevio.apps.undelete.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.ReadOnlyProperty;
import kotlin.reflect.KProperty;

import tiny.lib.dialogs.AppContext;
import tiny.lib.misc.annotation.ModuleInfo;
import tiny.lib.misc.app.ExKtPreferenceDialogFragment;

@ModuleInfo(name = "R.xml.sms_restore_preferences")
public final class SmsExportSelectFragment extends ExKtPreferenceDialogFragment {

  public static final Companion Companion;
  /**
   * Tag string returned by getFragmentTag and Companion.getTag.
   */
  private static String tag;

  private final ReadOnlyProperty<SmsExportSelectFragment, Preference> prefItemRestoreToFileDelegate = AppContext
      .bindPreference(AppContext.instance, null, false, false, 7, null);

  private final ReadOnlyProperty<SmsExportSelectFragment, Preference> prefItemRestoreToSystemLogDelegate = AppContext
      .bindPreference(AppContext.instance, null, false, false, 7, null);

  private Function0<Unit> onRestoreToFileClick =
      NoOpRestoreToFileCallback.INSTANCE;

  private Function0<Unit> onRestoreToSystemLogClick =
      NoOpRestoreToSystemLogCallback.INSTANCE;

  private static final KProperty[] delegatedProperties;

  static {
    tag = "SmsExportSelectFragment";
    Companion = new Companion();
    tag = "SmsExportSelectFragment";
    // Property metadata passed to the delegates' getValue: index 0 pairs with
    // prefItemRestoreToFile and index 1 with prefItemRestoreToSystemLog, so the order here must
    // match the two getters.
    delegatedProperties = new KProperty[] { Reflection.property1(new PropertyReference1Impl(
        Reflection.getOrCreateKotlinClass(SmsExportSelectFragment.class),
        "prefItemRestoreToFile",
        "getPrefItemRestoreToFile()Landroid/preference/Preference;")), Reflection.property1(new PropertyReference1Impl(
        Reflection.getOrCreateKotlinClass(SmsExportSelectFragment.class),
        "prefItemRestoreToSystemLog",
        "getPrefItemRestoreToSystemLog()Landroid/preference/Preference;")) };
  }

  public static final String getFragmentTag() {
    return tag;
  }

  public final void setOnRestoreToFileClick(Function0<Unit> onRestoreToFileClick) {
    this.onRestoreToFileClick = onRestoreToFileClick;
  }

  public final Function0<Unit> getOnRestoreToFileClick() {
    return onRestoreToFileClick;
  }

  public final void setOnRestoreToSystemLogClick(Function0<Unit> onRestoreToSystemLogClick) {
    this.onRestoreToSystemLogClick = onRestoreToSystemLogClick;
  }

  public final Function0<Unit> getOnRestoreToSystemLogClick() {
    return onRestoreToSystemLogClick;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Each listener runs its callback first and only then dismisses, so the callback runs while
    // the dialog is still attached; returning true marks the click as handled.
    Preference.OnPreferenceClickListener listener = new Preference.OnPreferenceClickListener() {
      @Override
      public final boolean onPreferenceClick(Preference it) {
        SmsExportSelectFragment.this.getOnRestoreToFileClick().invoke();
        SmsExportSelectFragment.this.dismiss();
        return true;
      }
    };
    getPrefItemRestoreToFile().setOnPreferenceClickListener(listener);

    listener = new Preference.OnPreferenceClickListener() {
      @Override
      public final boolean onPreferenceClick(Preference it) {
        SmsExportSelectFragment.this.getOnRestoreToSystemLogClick().invoke();
        SmsExportSelectFragment.this.dismiss();
        return true;
      }
    };
    getPrefItemRestoreToSystemLog().setOnPreferenceClickListener(listener);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Reuses the base dialog and only sets its title from a string resource.
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    dialog.setTitle(R.string.sms_restore_select_title);
    return dialog;
  }

  public final Preference getPrefItemRestoreToFile() {
    return prefItemRestoreToFileDelegate.getValue(this, delegatedProperties[0]);
  }

  public final Preference getPrefItemRestoreToSystemLog() {
    return prefItemRestoreToSystemLogDelegate.getValue(this, delegatedProperties[1]);
  }

  /**
   * Static-style access to the same tag that getFragmentTag returns.
   */
  public static final class Companion {
    public final String getTag() {
      return SmsExportSelectFragment.getFragmentTag();
    }

    private Companion() {
    }
  }
}
