/*
 * Content-type lookup for a lazy list that reads the item at the given index, then returns null
 * for every row, so all rows share one content type.
 */
package cn.valrorio.book.pages.book.manage.contacts.record.files

private class LazyItemContentType(
    private val items: List<RecordFileItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        @Suppress("UNUSED_VARIABLE")
        val item = items[index]
        return null
    }
}
