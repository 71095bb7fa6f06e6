/*
 * Builds a lazy-list key per index by passing index and item to key.
 */
package cn.valrorio.book.pages.book.car.guarantee

private class GuaranteeItemsKey(
    private val key: (Int, GuaranteeItem) -> Any,
    private val items: List<GuaranteeItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
