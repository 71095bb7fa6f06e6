/*
 * Adapts a two-argument key function into a per-index key lookup over items.
 */
package cn.valrorio.payment.pages.payment.coin_shop.my_coin.components.use

internal class UseItemKeyProvider(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
