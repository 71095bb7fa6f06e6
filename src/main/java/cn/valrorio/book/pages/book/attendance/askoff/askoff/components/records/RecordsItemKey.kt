/*
 * Supplies lazy-list keys by passing each index and its item to the caller's key function.
 */
package cn.valrorio.book.pages.book.attendance.askoff.askoff.components.records

internal class RecordsItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<AskoffRecordItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
