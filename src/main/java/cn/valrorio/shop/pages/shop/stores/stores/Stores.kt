package cn.valrorio.shop.pages.shop.stores.stores

import androidx.compose.runtime.Composable
import cn.valrorio.common.components.ReturnShakeBox
import cn.valrorio.common.models.ShopCar
import cn.valrorio.core.utils.Logger

private val storesLogger = Logger("ShopStoresPage")

private const val FILTER_EVENT_KEY = "stores.filter"

private const val FILTER_ROUTE = "pages/book/common/filter/filter"

private const val CARPORT_EVENT_KEY = "stores.carport"

private const val CARPORT_ROUTE = "pages/book/common/search_selector/search_selector"

private const val CAR_LOCATION_EVENT_KEY = "stores.carLocation"

private const val SORT_EVENT_KEY = "stores.sort"

private const val SORT_ROUTE = "pages/common/sort/sort"

private const val VIP_ROUTE = "pages/payment/vip/vip"

private const val STORE_DETAILS_ROUTE = "pages/shop/stores/details/details"

private const val CITYWIDE_DETAILS_ROUTE = "pages/discover/citywide/details/details"

private const val MARKET_EVENT_KEY = "search.markets"

private const val CAR_SYSTEM_EVENT_KEY = "stores.carSystem"

private const val BRAND_EVENT_KEY = "search.brand"

private const val BRAND_ROUTE = "pages/common/carsystem/carsystem"

private const val LOCATION_ROUTE = "pages/common/location/location"

private const val LICENSE_ATTRIBUTION_EVENT_KEY = "stores.licenseAttribution"

private const val OSS_IMAGE_PREFIX = "https://download.vendor.example/img/"
private const val PAGE_SIZE = 10

private val neutralStoreFilterValues = setOf("不限", "全部")

/**
 * Uses both sbId and billId, so two items that share only one of them still get different shake
 * keys.
 */
private fun ShopCar.storePreviewShakeKey(): String =
    "store_preview_item_stock_${sbId}_${billId}"

/**
 * Blank or unrecognised values fall back to "私家车". The motorcycle check runs first, so a value
 * naming both motorcycle and truck maps to "摩托车". The "货车" test alone already covers "卡车货车".
 */
private fun String.toCarSystemTemplateType(): String {
    val value = trim()
    return when {
        value.isBlank() -> "私家车"
        value.contains("摩托") -> "摩托车"
        value.contains("卡车货车") || value.contains("货车") -> "卡车货车"
        else -> "私家车"
    }
}

@Composable
private fun ShakeCarItem(
    trigger: Long,
    active: Boolean,
    onShakeEnd: () -> Unit,
    content: @Composable () -> Unit,
) {
    ReturnShakeBox(
        shakeKey = trigger,
        shouldShake = active,
        onShakeEnd = onShakeEnd,
        content = content,
    )
}
