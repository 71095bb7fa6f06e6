package cn.valrorio.shop.pages.shop.stores.stores.components.business

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

private const val BUSINESS_SERVICE_ROUTE = "pages/shop/stores/business_service/business_service"
private const val CORP_LICENSE_ROUTE = "pages/shop/manage/corp_license/corp_license"
private const val IMAGE_PREVIEW_ROUTE = "pages/common/image_preview/image_preview"
private const val OSS_THUMB_STYLE = "x-oss-process=style/suoluetu"
private const val SHOP_IMG_ROUTE = "pages/shop/stores/shop_img/shop_img"

private data class ServiceButton(
    val type: String,
    val text: String,
)

/**
 * Each entry holds a label in type and an icon URL in text.
 */
private val serviceList = listOf(
    ServiceButton("车辆收购", "https://download.shop-assets.example/app/service/clsg.png"),
    ServiceButton("车辆销售", "https://download.shop-assets.example/app/service/clxs.png"),
    ServiceButton("车源置换", "https://download.shop-assets.example/app/service/cyzh.png"),
    ServiceButton("免费估价", "https://download.shop-assets.example/app/service/mfgj.png?t=1"),
    ServiceButton("分期购车", "https://download.shop-assets.example/app/service/fqgc.png"),
    ServiceButton("手续代办", "https://download.shop-assets.example/app/service/sxdb.png"),
    ServiceButton("试乘试驾", "https://download.shop-assets.example/app/service/scsj.png"),
    ServiceButton("车况讲解", "https://download.shop-assets.example/app/service/ckjj.png"),
    ServiceButton("整备翻新", "https://download.shop-assets.example/app/service/zbfx.png"),
    ServiceButton("送车上门", "https://download.shop-assets.example/app/service/scsm.png"),
    ServiceButton("异地物流", "https://download.shop-assets.example/app/service/ydwl.png"),
    ServiceButton("三方检测", "https://download.shop-assets.example/app/service/sfjc.png"),
    ServiceButton("车辆抵押", "https://download.shop-assets.example/app/service/cldy.png"),
    ServiceButton("车辆寄售", "https://download.shop-assets.example/app/service/cljs.png"),
    ServiceButton("车辆代购", "https://download.shop-assets.example/app/service/cldg.png"),
    ServiceButton("新车销售", "https://download.shop-assets.example/app/service/xcxs.png"),
    ServiceButton("车辆售后", "https://download.shop-assets.example/app/service/clsh.png"),
    ServiceButton("车辆维修", "https://download.shop-assets.example/app/service/clwx.png"),
    ServiceButton("代办年检", "https://download.shop-assets.example/app/service/dbnj.png"),
    ServiceButton("道路救援", "https://download.shop-assets.example/app/service/dljy.png"),
    ServiceButton("代购车险", "https://download.shop-assets.example/app/service/dgcx.png"),
    ServiceButton("贴膜改色", "https://download.shop-assets.example/app/service/tmgc.png"),
    ServiceButton("汽车美容", "https://download.shop-assets.example/app/service/qcmr.png"),
    ServiceButton("过户上牌", "https://download.shop-assets.example/app/service/ghsp.png"),
    ServiceButton("车辆租赁", "https://download.shop-assets.example/app/service/clzl.png"),
)

private fun formatStoreBusinessCustomers(customers: Int): String {
    // Zero or negative counts show the placeholder text instead of a number.
    if (customers <= 0) return "等待服务新客户"
    // The count is capped for display: 150 gives "已服务99+位客户".
    val content = if (customers > 99) "99+" else customers.toString()
    return "已服务${content}位客户"
}

// Lets the parent scroll take vertical deltas around the child list: upward drags collapse
// the parent before the list scrolls, leftover downward drags expand it after the list.
@Composable
private fun rememberParentFirstNestedScroll(
    parentScrollState: ScrollState,
    childListState: LazyListState
): NestedScrollConnection {
    // Keyed on both states so the connection is rebuilt if either state object changes.
    return remember(parentScrollState, childListState) {
        object : NestedScrollConnection {
            override fun onPreScroll(
                available: Offset,
                source: NestedScrollSource
            ): Offset {
                val deltaY = available.y
                // Downward drags go to the list first and only reach the parent in onPostScroll.
                if (deltaY >= 0f) return Offset.Zero
                // Once the parent is fully collapsed, the list takes every upward delta.
                if (parentScrollState.value >= parentScrollState.maxValue) return Offset.Zero
                // The parent's value grows as the finger moves up while available.y is negative
                // there, so the delta is negated going in and coming out. With available.y = -30
                // and 10 px left before maxValue, dispatchRawDelta(30) returns 10, the parent
                // takes -10 and the list receives the remaining -20.
                val consumed = -parentScrollState.dispatchRawDelta(-deltaY)
                return Offset(x = 0f, y = consumed)
            }

            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: NestedScrollSource
            ): Offset {
                val deltaY = available.y
                // Only downward leftovers the list could not use are passed to the parent.
                if (deltaY <= 0f) return Offset.Zero
                if (parentScrollState.value <= 0) return Offset.Zero
                // The same sign flip as in onPreScroll, clamped so the parent stops at 0.
                val used = -parentScrollState.dispatchRawDelta(-deltaY)
                return Offset(x = 0f, y = used)
            }
        }
    }
}
