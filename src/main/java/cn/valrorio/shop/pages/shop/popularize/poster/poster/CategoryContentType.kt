package cn.valrorio.shop.pages.shop.popularize.poster.poster

import cn.valrorio.common.models.ShopPosterCategory

/**
 * Content-type lambda for the category list that always yields null, so all rows share one type.
 */
internal class CategoryContentType(private val items: List<ShopPosterCategory>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // No content type is given; the item is still read so the index is bounds-checked.
        items[index]
        return null
    }
}
