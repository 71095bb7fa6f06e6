/*
 * Click action for an error row: only items whose status equals "失败" navigate, sending the item's
 * route map as info and an empty vin.
 */
package cn.valrorio.discover.pages.discover.vin_records.components.error

/** 错误记录条目点击事件，触发页面导航 */
internal class NavigateToVinErrorAction(
    private val item: VinErrorItem,
    private val onNavigate: (String, Map<String, Any?>) -> Unit
) : () -> Unit {
    override fun invoke() {
        if (item.status == "失败") {
            onNavigate("pages/discover/vin_error/vin_error", mapOf("info" to item.toRouteMap(), "vin" to ""))
        }
    }
}
