/*
 * Turns a key function taking index and item into a lookup by index over a fixed list.
 */
package cn.valrorio.book.pages.book.deposit.deposit

private class ItemsIndexedKey(
    private val key: (Int, DepositOrderItem) -> Any,
    private val items: List<DepositOrderItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
