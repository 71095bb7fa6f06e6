/*
 * Supplies a content type for each row, returning null for every index so all rows share one type.
 */
package cn.valrorio.book.pages.book.attendance.askoff.records.components.records

/** LazyColumn 的 contentType lambda */
internal class ItemContentTypeFunction(
    private val items: List<AskoffRecordItem>,
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? {
        items[idx]
        return null
    }
}
