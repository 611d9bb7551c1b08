/*
 * Background intent service that turns scan control intents into event-bus events: an intent whose
 * action is the resume or pause action name is posted to EventBus as that same string, and
 * anything else, including a null intent, is ignored.
 */
package fennevio.apps.undelete.util;

import android.content.Intent;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import tiny.lib.misc.app.ThreadedIntentService;
import tiny.lib.misc.embedded.EventBus;

public final class UndeleteService extends ThreadedIntentService {
    /**
     * Exposes the two action names; intents sent to this service need exactly these strings to
     * have any effect.
     */
    public static final ActionNames Companion = new ActionNames(null);
    private static String resumeScanAction = "ACTION_RESUME_SCAN_BACKGROUND";
    private static String pauseScanAction = "ACTION_PAUSE_SCAN";

    public static final class ActionNames {
        private ActionNames() {
        }

        public ActionNames(DefaultConstructorMarker marker) {
            this();
        }

        public final String getResumeScanAction() {
            return UndeleteService.resumeScanAction;
        }

        public final String getPauseScanAction() {
            return UndeleteService.pauseScanAction;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Object obj = intent != null ? intent.getAction() : null;
        // areEqual compares null-safely, so an intent without an action matches neither branch.
        if (Intrinsics.areEqual(obj, (Object) Companion.getResumeScanAction())) {
            EventBus.postEvent(Companion.getResumeScanAction());
        } else if (Intrinsics.areEqual(obj, (Object) Companion.getPauseScanAction())) {
            EventBus.postEvent(Companion.getPauseScanAction());
        }
    }
}
