/*
 * Turns an (index, category) key function into an index-only key by reading items[index] first.
 */
package cn.valrorio.shop.pages.shop.popularize.poster.poster

import cn.valrorio.common.models.ShopPosterCategory

internal class CategoryKey(
    private val key: (Int, ShopPosterCategory) -> Any,
    private val items: List<ShopPosterCategory>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
