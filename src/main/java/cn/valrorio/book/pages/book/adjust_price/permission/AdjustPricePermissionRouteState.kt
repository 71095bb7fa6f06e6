/*
 * Carries an integer route type for the permission screen, defaulting to 0.
 */
package cn.valrorio.book.pages.book.adjust_price.permission

data class AdjustPricePermissionRouteState(
    val type: Int = 0
)
