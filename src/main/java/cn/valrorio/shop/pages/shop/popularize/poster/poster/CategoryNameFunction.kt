/*
 * Wraps displayCategoryName as a function object from raw to displayed name.
 */
package cn.valrorio.shop.pages.shop.popularize.poster.poster

internal class CategoryNameFunction : (String) -> String {
    override fun invoke(name: String): String = displayCategoryName(name)
}
