package cn.valrorio.shop.pages.shop.car.details.components.info

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.valrorio.core.utils.Logger

private val logger = Logger("ShopCarInfo")

private const val VIDEO_ROUTE = "pages/common/video/video"

private const val IMAGE_PREVIEW_ROUTE = "pages/common/image_preview/image_preview"

private const val BASE_INFO_LEFT = 12

/**
 * Both side insets sit 2 below the base left offset: 12 - 2 = 10.
 */
private const val INFO_SIDE_LEFT = BASE_INFO_LEFT - 2

private const val INFO_SIDE_RIGHT = BASE_INFO_LEFT - 2

// Page entry: turns the raw route params into page parameters and hands them on to Info.
@Composable
fun ShopCarDetailsComponentsInfoPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onShare: () -> Unit = {},
    onNavigate: (route: String, params: Map<String, Any>) -> Unit = { _, _ -> }
) {
    // Keyed on params, so the conversion reruns only when a different map arrives; recompositions
    // with an equal map reuse the cached result.
    val pageParams = remember(params) { toInfoPageParams(params) }
    Info(
        bill = pageParams.bill,
        shop = pageParams.shop,
        isBids = pageParams.isBids,
        showBannerActions = pageParams.showBannerActions,
        showBackButton = pageParams.showBackButton,
        showSoldBadge = pageParams.showSoldBadge,
        showStoreEntry = pageParams.showStoreEntry,
        wxButtonText = pageParams.wxButtonText,
        phoneButtonText = pageParams.phoneButtonText,
        onShareTap = onShare,
        onBack = onBack,
        onNavigate = onNavigate
    )
}
