/*
 * A suspending action that waits 200 ms, then navigates to the shop sort page with no arguments.
 */
package cn.valrorio.shop.pages.home.components

import kotlinx.coroutines.delay

/**
 * 跳转到店铺排序页面。
 */
internal class ShopSortNavigation(
    private val onNavigate: (String, Map<String, Any?>) -> Unit
) : suspend () -> Unit {
    override operator suspend fun invoke() {
        delay(200)
        onNavigate("pages/shop/common/shop-sort/shop-sort", emptyMap())
    }
}
