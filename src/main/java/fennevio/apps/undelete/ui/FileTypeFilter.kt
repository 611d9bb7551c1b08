/*
 * Predicate that keeps non-header file type rows whose category matches the selected item's
 * category; header rows never pass.
 */
package fennevio.apps.undelete.ui

import fennevio.apps.undelete.ui.WizardActivity.FileTypeItem

class FileTypeFilter(private val selected: FileTypeItem) : Function1<FileTypeItem, Boolean> {
    override operator fun invoke(item: FileTypeItem): Boolean =
        !item.isHeader && item.fileType.category == selected.category
}
