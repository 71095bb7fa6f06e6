/*
 * Binds the open callback to one record file, so calling it with no arguments opens that file.
 */
package cn.valrorio.book.pages.book.manage.contacts.record.files

private class OpenRecordFileAction(
    private val onFile: (RecordFileItem) -> Unit,
    private val file: RecordFileItem,
) : () -> Unit {
    override fun invoke() {
        onFile(file)
    }
}
