/*
 * Route arguments for the shops page, with every flag off by default.
 */
package cn.valrorio.shop.pages.shop.manage.shops

data class ShopsRouteParams(
    val toManage: Boolean = false,
    val isSelected: Boolean = false,
    val onlyLook: Boolean = false,
    val event: String = ""
)
