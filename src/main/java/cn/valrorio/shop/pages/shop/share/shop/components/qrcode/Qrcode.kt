package cn.valrorio.shop.pages.shop.share.shop.components.qrcode

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.valrorio.core.utils.Logger

private val logger = Logger("ShareShopQrcode")

private const val STORES_ROUTE = "pages/shop/stores/stores/stores"
private const val MODIFY_INTRODUCE_ROUTE = "pages/shop/share/modify/introduce/introduce"

private const val EXPORT_SIZE = 500
private const val EXPORT_QR_MARGIN = 10f
private const val EXPORT_PORTRAIT_SIZE = 140f
private const val EXPORT_PORTRAIT_BORDER = 5f

private const val INTRODUCE_MAX_LENGTH = 2000

@Composable
fun ShopShareShopComponentsQrcodePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Reuse a controller handed in through the params, otherwise create a new one.
    val controller = remember(params) {
        // Keyed on params, so the controller survives recomposition and is looked up again only
        // when a different params map arrives. A "controller" entry of any other type is ignored
        // and a new controller is created.
        params["controller"] as? ShareShopQrcodeController ?: ShareShopQrcodeController()
    }

    ShareShopQrcodeComponent(
        controller = controller,
        shop = params["shop"].asShopOrNull(),
        shareName = params["shareName"].asString("微店"),
        shareLanguageCode = params["shareLanguageCode"].asString("zh"),
        skipInitialReload = params["skipInitialReload"].asBoolean(),
        onNavigate = onNavigate,
    )
}
