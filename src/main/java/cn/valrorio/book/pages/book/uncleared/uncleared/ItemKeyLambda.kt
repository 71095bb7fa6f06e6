/*
 * Passes each index and its item to key, producing that row's list key.
 */
package cn.valrorio.book.pages.book.uncleared.uncleared

internal class ItemKeyLambda(
    private val key: (Int, UnclearedListItem) -> Any,
    private val items: List<UnclearedListItem>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
