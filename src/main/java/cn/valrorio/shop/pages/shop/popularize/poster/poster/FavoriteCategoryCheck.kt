package cn.valrorio.shop.pages.shop.popularize.poster.poster

/**
 * Single stateless instance that exposes isFavoriteCategory as a function value.
 */
private object FavoriteCategoryCheck : (String) -> Boolean {
    override fun invoke(category: String): Boolean = isFavoriteCategory(category)
}
