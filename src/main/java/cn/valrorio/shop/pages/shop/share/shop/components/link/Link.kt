package cn.valrorio.shop.pages.shop.share.shop.components.link

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.valrorio.common.models.Shop
import cn.valrorio.core.utils.Logger

// Shop share link page: builds its controller and forwards the shop and share names to the share component.

private const val INTRODUCE_MAX_LENGTH = 2000
private const val MODIFY_INTRODUCE_ROUTE = "pages/shop/share/modify/introduce/introduce"
private const val SHOP_TITLE_MAX_LENGTH = 100
private const val STORES_ROUTE = "pages/shop/stores/stores/stores"
private val logger = Logger("ShareShopLink")

@Composable
fun ShopShareShopComponentsLinkPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    // Keyed on params, so a new params map builds a new controller; a controller passed under
    // "controller" is reused, and any other value gets a fresh one.
    val controller = remember(params) {
        params["controller"] as? ShareShopLinkController
            ?: ShareShopLinkController()
    }
    // "微店" and "zh" are passed as fallbacks for the share name and language code.
    ShareShopLinkComponent(
        controller = controller,
        shop = params["shop"].asShopOrNull(),
        shareName = params["shareName"].asString("微店"),
        shareLanguageCode = params["shareLanguageCode"].asString("zh"),
        onNavigate = onNavigate
    )
}
