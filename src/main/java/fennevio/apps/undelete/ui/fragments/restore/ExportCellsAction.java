/*
 * Writes the selected messages of one group as entries in the HTML thread that ExportGroupsAction
 * opened for it. writeCells keeps only the positions whose selection value is true and sorts them
 * ascending. For each position it looks up the cell, formats its date through the formatter shared
 * on ExportAction, and emits an incoming or an outgoing message depending on the cell's folder.
 */
package fennevio.apps.undelete.ui.fragments.restore;

import android.text.format.DateUtils;

import fennevio.apps.undelete.storage.sqlite.ValueSource;
import fennevio.apps.undelete.ui.base.CellGroup;
import fennevio.apps.undelete.util.ChatHtml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import tiny.lib.dialogs.AppContext;

final class ExportCellsAction extends Lambda implements Function1 {
    final CellGroup group;
    final ExportGroupsAction groupsAction;
    final ChatHtml.ThreadWriter threadWriter;

    @Override
    public Object invoke(Object o) {
        this.writeCells((ChatHtml.MessageWriter) o);
        return Unit.INSTANCE;
    }

    public final void writeCells(ChatHtml.MessageWriter messageWriter) {
        final Map<Integer, Boolean> selection = group.getSelection();
        // Positions mapped to false, as left behind after a deselect, are dropped. For example,
        // {4:true, 1:true, 2:false} keeps only 4 and 1.
        final Map<Integer, Boolean> selected = new LinkedHashMap<>();
        for (Map.Entry<Integer, Boolean> entry : selection.entrySet()) {
            if (entry.getValue()) {
                selected.put(entry.getKey(), entry.getValue());
            }
        }

        final List<Integer> positions = new ArrayList<>(selected.size());
        for (Map.Entry<Integer, Boolean> entry : selected.entrySet()) {
            positions.add(entry.getKey().intValue());
        }

        // For that example the order becomes [1, 4]. Because sortGroups orders cells by date,
        // ascending position is chronological order once onScanFinished has run.
        for (Iterator<Integer> iterator = CollectionsKt.sorted(positions).iterator(); iterator.hasNext();) {
            int pos = iterator.next().intValue();
            // Positions index the group's current cell list, so the selection must have been
            // rebuilt after any reordering, as onScanFinished does.
            ValueSource c = group.getCells().get(pos);
            MessageRestoreFragment fragment = groupsAction.exportAction.fragment;
            long timestamp = fragment.getCellDate(c);
            // Clearing the shared builder first keeps the previous cell's date out of
            // formatter.toString().
            groupsAction.exportAction.builder.setLength(0);
            DateUtils.formatDateRange(AppContext.instance, groupsAction.exportAction.formatter, timestamp, timestamp,
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE);
            MessageRestoreFragment.MessageFolder folder = fragment.getCellFolder(c);
            switch (folder) {
                case Inbox: {
                    String subject = fragment.getCellSubject(c).toString();
                    String date = groupsAction.exportAction.formatter.toString();
                    messageWriter.writeIncomingMessage(subject, date);
                    break;
                }
                case OutBox: {
                    String subject = fragment.getCellSubject(c).toString();
                    String date = groupsAction.exportAction.formatter.toString();
                    messageWriter.writeOutgoingMessage(subject, date);
                    break;
                }
                default:
                    break;
            }
        }

    }

    ExportCellsAction(CellGroup group, ExportGroupsAction groupsAction, ChatHtml.ThreadWriter threadWriter) {
        super(1);
        this.group = group;
        this.groupsAction = groupsAction;
        this.threadWriter = threadWriter;
    }
}
