/*
 * Clears the child-navigating mark for cacheKey in SalePageStateCache, but only when the page is
 * being restored from a child page.
 */
package cn.valrorio.book.pages.book.car.sale

suspend fun clearChildNavigatingIfRestored(
    restoreFromChild: Boolean,
    cacheKey: String
) {
    if (restoreFromChild) {
        SalePageStateCache.clearChildNavigating(cacheKey)
    }
}
