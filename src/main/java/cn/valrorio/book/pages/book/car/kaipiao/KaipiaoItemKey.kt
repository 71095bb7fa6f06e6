/*
 * Turns a key function of index and item into a key lookup by index alone over items.
 */
package cn.valrorio.book.pages.book.car.kaipiao

internal class KaipiaoItemKey(
    private val key: (Int, KaipiaoItem) -> Any,
    private val items: List<KaipiaoItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
