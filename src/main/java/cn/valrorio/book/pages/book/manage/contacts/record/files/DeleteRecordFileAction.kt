/*
 * Wraps the delete callback with one fixed row index, so calling it with no arguments deletes that
 * row.
 */
package cn.valrorio.book.pages.book.manage.contacts.record.files

private class DeleteRecordFileAction(
    private val onDelete: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        onDelete(index)
    }
}
