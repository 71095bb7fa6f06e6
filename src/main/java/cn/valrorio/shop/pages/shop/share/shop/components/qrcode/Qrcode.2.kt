package cn.valrorio.shop.pages.shop.share.shop.components.qrcode

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import cn.valrorio.common.models.Shop
import kotlinx.coroutines.launch

@Composable
fun ShareShopQrcodeComponent(
    controller: ShareShopQrcodeController = ShareShopQrcodeController(),
    shop: Shop? = null,
    shareName: String = "微店",
    shareLanguageCode: String = "zh",

    skipInitialReload: Boolean = false,
    modifier: Modifier = Modifier,
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var skippedInitialReload by remember { mutableStateOf(false) }
    val state = remember { ShareShopQrcodeState() }

    // 根据店铺信息刷新二维码与价格
    suspend fun reload() {
        state.currentQrUrl = shop?.shopQrcode
        state.currentPrice = shop?.currentPrice
    }

    fun modifyIntroduce(type: Int) {
        // A null shop sends storeId 0.
        onNavigate(RouterConstant.SHOP_SHARE_INTRODUCE, mapOf("type" to type, "storeId" to (shop?.storeId ?: 0)))
    }

    fun onIntroduce() {
        state.isIntroducePage = !state.isIntroducePage
    }

    fun onPrice() {
        // The reload overwrites any price entered by hand with the shop's current price.
        state.role = !state.role
        scope.launch {
            reload()
        }
    }

    // Keyed on shop and the other inputs, so the callbacks are rebound to the latest shop;
    // onDispose swaps in no-ops so a controller outliving this composable does nothing.
    DisposableEffect(controller, shop, shareName, shareLanguageCode) {
        controller.reload = {
            scope.launch {
                reload()
            }
        }
        controller.setPrice = {
            state.currentPrice = it
        }
        controller.setQrcode = {
            state.currentQrUrl = it
        }
        controller.setToast = {
            ToastManager.showToast(context, it)
        }
        onDispose {
            controller.reload = {}
            controller.setPrice = {}
            controller.setQrcode = {}
            controller.setToast = {}
        }
    }

    // 初始化店铺信息
    LaunchedEffect(shop?.storeId, shareLanguageCode) {
        // 需要时跳过首次加载, 之后的变化照常刷新
        if (skipInitialReload && !skippedInitialReload) {
            // This flag is remembered, so only the first effect run is skipped; later storeId or
            // language changes reload.
            skippedInitialReload = true
            return@LaunchedEffect
        }
        reload()
    }

    ShareShopQrcodeContent(
        state,
        modifier,
        { page: Int ->
            state.currentTab = page
        },
        { price: String ->
            state.currentPrice = price
        },
        { page: Int ->
            scope.launch {
                state.currentTab = page
                // Switching tabs always resets the QR URL to the shop's own code.
                state.currentQrUrl = shop?.shopQrcode
            }
        },
        ::modifyIntroduce,
        ::onIntroduce,
        {
            state.isIntroducePage = false
        },
        ::onPrice,
        {
            scope.launch {
                // A missing QR URL is passed as an empty string.
                onNavigate(
                    RouterConstant.SHOP_SHARE_QRCODE,
                    mapOf("qrcode" to (state.currentQrUrl ?: ""), "storeId" to (shop?.storeId ?: 0))
                )
            }
        }
    )
}
