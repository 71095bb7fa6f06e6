/*
 * Gives a lazy list the key for index i by passing i and items[i] to key.
 */
package cn.valrorio.shop.pages.shop.car.claim_settlement

internal class ImageItemKey(
    private val key: (index: Int, item: String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
