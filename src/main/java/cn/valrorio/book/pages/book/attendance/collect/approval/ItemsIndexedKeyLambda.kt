/*
 * Turns a key function that takes an index and an item into a key lookup by index alone.
 */
package cn.valrorio.book.pages.book.attendance.collect.approval

internal class ItemsIndexedKeyLambda(
    private val key: (Int, Any) -> Any,
    private val items: List<CollectApprovalStatisticItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
