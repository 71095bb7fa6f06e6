/*
 * Shows the claim-settlement maintain page from the book module, passing params with the entries
 * of info laid over them.
 */
package cn.valrorio.discover.pages.discover.car_maintain.car_maintain

import androidx.compose.runtime.Composable
import cn.valrorio.book.pages.book.car.claim_settlement.BookCarClaimSettlementCarMaintainPage

/**
 * 出险（维保）查询（car_maintain）：发现页、车架号识别和行驶证识别打开它。它和账本理赔页的出险查询是同一页（这个文件夹里的零件是
 * 那一页零件的第二份，留在构建外），所以这里显示那一页；行驶证识别带来的 info（vin、licensePlate、carOwner）摊到参数上。
 */
@Composable
fun DiscoverCarMaintainCarMaintainPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    @Suppress("UNCHECKED_CAST")
    val info = params["info"] as? Map<String, Any?>
    // Where a key appears in both maps, the value from info wins; a missing or non-map info adds
    // nothing.
    BookCarClaimSettlementCarMaintainPage(params + info.orEmpty(), onBack, onNavigate)
}
