/*
 * Builds the lazy-list key for a row by passing the index and the record at that index to key.
 */
package cn.valrorio.book.pages.book.attendance.askoff.records.components.records

/** LazyColumn 的 itemKey lambda */
internal class ItemKeyFunction(
    private val key: (Int, AskoffRecordItem) -> Any,
    private val items: List<AskoffRecordItem>,
) : (Int) -> Any {
    override fun invoke(idx: Int): Any = key(idx, items[idx])
}
