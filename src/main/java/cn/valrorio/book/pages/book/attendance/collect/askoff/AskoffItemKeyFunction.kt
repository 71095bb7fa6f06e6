/*
 * Builds each row's lazy-list key from its index and record through the given key lambda.
 */
package cn.valrorio.book.pages.book.attendance.collect.askoff

private class AskoffItemKeyFunction(
    private val key: (Int, CollectAskoffRecord) -> Any,
    private val items: List<CollectAskoffRecord>,
) : ((Int) -> Any) {
    override fun invoke(i: Int): Any = key(i, items[i])
}
