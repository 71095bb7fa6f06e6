/*
 * Exposes isFavoriteCategory as a file-private (String) -> Boolean function object.
 */
package cn.valrorio.shop.pages.shop.popularize.poster.poster

import cn.valrorio.common.models.isFavoriteCategory

private object FavoriteCategoryCheck : (String) -> Boolean {
    override fun invoke(category: String): Boolean = category.isFavoriteCategory()
}
