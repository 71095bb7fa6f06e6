package cn.valrorio.shop.pages.shop.share.shop.components.muti

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.valrorio.core.utils.Logger

private const val MODIFY_INTRODUCE_ROUTE = "pages/shop/share/modify/introduce/introduce"
private const val MUTI_CARS_ROUTE = "pages/shop/stores/muti_cars/muti_cars"
private const val SHOP_TITLE_MAX_LENGTH = 100

private val logger = Logger("ShareShopMuti")

@Composable
fun ShopShareShopComponentsMutiPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Keyed on params, so a changed map rebuilds the controller; a "controller" entry of the right
    // type is reused, and any other value or none creates a fresh one.
    val controller = remember(params) {
        params["controller"] as? ShareShopMutiController ?: ShareShopMutiController()
    }
    ShareShopMutiComponent(
        controller = controller,
        shop = params["shop"].asShopOrNull(),
        shareName = params["shareName"].asString("微店"),
        shareLanguageCode = params["shareLanguageCode"].asString("zh"),
        onNavigate = onNavigate
    )
}
