/*
 * Shared default for DriveBatchTask's file-ready callback: it ignores the Drive file it gets but
 * still rejects null, so invoking it with null throws even though nothing else happens.
 */
package fennevio.apps.undelete.util;

import com.google.api.services.drive.model.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class NoOpFileConsumer extends Lambda implements Function1 {
    public static final NoOpFileConsumer INSTANCE = new NoOpFileConsumer();

    NoOpFileConsumer() {
        super(1);
    }

    public final void accept(File file) {
        Intrinsics.checkParameterIsNotNull(file, "it");
    }

    @Override
    public Object invoke(Object obj) {
        accept((File) obj);
        return Unit.INSTANCE;
    }
}
