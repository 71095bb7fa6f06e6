/*
 * Adapts a two-argument item key function into an index-only key lookup over a fixed list.
 */
package cn.valrorio.shop.pages.shop.manage.score.cars

private class IndexedItemKeyLambda(
    private val key: ((Int, Any) -> Any),
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
