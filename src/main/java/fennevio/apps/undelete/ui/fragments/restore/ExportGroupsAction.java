/*
 * Writes one HTML thread per group that passes the HasSelectedItems filter, in the order of the
 * fragment's group list. Each thread is titled with the group's display name and key. It is filled
 * by a fresh ExportCellsAction, which reaches the shared fragment and formatter back through this
 * object's exportAction field.
 */
package fennevio.apps.undelete.ui.fragments.restore;

import fennevio.apps.undelete.ui.base.CellGroup;
import fennevio.apps.undelete.util.ChatHtml;

import java.io.File;
import java.util.Iterator;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;
import kotlin.sequences.SequencesKt;

final class ExportGroupsAction extends Lambda implements Function1 {
    final String title;
    final Ref.ObjectRef<File> fileRef;
    final ExportAction exportAction;

    @Override
    public Object invoke(Object o) {
        this.exportGroups((ChatHtml.ThreadWriter) o);
        return Unit.INSTANCE;
    }

    public final void exportGroups(ChatHtml.ThreadWriter threadWriter) {
        // The sequence is lazy, so the filter is evaluated for each group as the loop advances.
        Iterator iterator = SequencesKt.filter(CollectionsKt.asSequence((Iterable) exportAction.groups), HasSelectedItems.INSTANCE)
                .iterator();
        while (iterator.hasNext()) {
            CellGroup group = (CellGroup) iterator.next();
            threadWriter.writeThread(group.getDisplayName(), group.getKey(),
                    new ExportCellsAction(group, this, threadWriter));
        }

    }

    ExportGroupsAction(String title, Ref.ObjectRef<File> fileRef, ExportAction exportAction) {
        super(1);
        this.title = title;
        this.fileRef = fileRef;
        this.exportAction = exportAction;
    }
}
