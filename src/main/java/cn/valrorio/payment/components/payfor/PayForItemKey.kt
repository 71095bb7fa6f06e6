/*
 * Turns a key function that takes an index and an item into a key lookup by index alone over
 * items.
 */
package cn.valrorio.payment.components.payfor

private class PayForItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
