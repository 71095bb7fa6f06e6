package cn.valrorio.shop.pages.shop.share.shop.components.qrcode

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import cn.valrorio.common.models.Shop
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val logger = Logger("ShareShopQrcode")

@Composable
fun ShareShopQrcodeComponent(
    shop: Shop?,
    scene: String,
    path: String,
    controller: ShareShopQrcodeController,
) {
    val state = rememberShareShopQrcodeState()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    LaunchedEffect(shop?.id, scene, path) {
        reloadShareAction(shop, state, scene, path)
    }
    // Keyed on the same inputs as the reload, so the handlers are rebound whenever they change;
    // onDispose swaps in no-ops so late calls from the parent do nothing.
    DisposableEffect(controller, shop?.id, scene, path) {
        // 给父页面暴露命令式控制能力（重新加载和分享）。
        controller.reload = { scope.launch { reloadShareAction(shop, state, scene, path) } }
        controller.toShare = { action ->
            scope.launch { share(state, scope, scene, shop, path, context, action) }
        }
        onDispose {
            controller.reload = {}
            controller.toShare = {}
        }
    }
}

suspend fun reloadShareAction(shop: Shop?, state: ShareShopQrcodeState, scene: String, path: String) {
    val cached = state.qrCache1
    if (
        cached != null &&
        state.url.isNotBlank() &&
        cached.shopID == (shop?.id ?: "") &&
        cached.scene == scene &&
        cached.path == path
    ) {
        // 链接参数没变时直接复用缓存。
        state.url1 = state.url
        state.currentShop = cached.shopPar
        state.url2 = cached.shop ?: ""
        state.currentShop2 = cached.par
        return
    }

    state.url1 = getQrcode(state, scene, shop, path, true)
    state.currentShop = shop
    getQrcode(state, scene, shop, path, false)
}

suspend fun share(
    state: ShareShopQrcodeState,
    scope: CoroutineScope,
    scene: String,
    shop: Shop?,
    path: String,
    context: Context,
    action: Int,
) {
    // Guards against overlapping shares; the finally block clears the flag on every exit,
    // including the early returns.
    if (state.sharing) return
    state.sharing = true
    try {
        val qrcodeUrl = if (state.url.isBlank()) {
            getQrcode(state, scene, shop, path, false)
        } else {
            state.url
        }
        if (qrcodeUrl.isBlank()) {
            Uni.showFailToast("分享失败")
            return
        }
        if (action != 4) copyIntroduce(state, true)
        // Reporting and scoring run in their own coroutines, so the share does not wait for them.
        scope.launch { reportUserShare() }
        scope.launch { setShopScore(state, shop) }
        // Action 4 skips copying the introduction and the image export entirely.
        if (action == 4) return
        Uni.showLoading("请稍候...")
        // 只有带头像的二维码样式才使用门店头像。
        val portraitUrl = if (state.qrIndex == 1) state.currentShop?.storePortrait ?: "" else ""
        // 先在 IO 线程生成本地图片文件，再按分享方式分享。
        val filePath = withContext(Dispatchers.IO) {
            exportQrcodeImage(context, qrcodeUrl, portraitUrl, state.qrIndex == 1)
        }
        Uni.hideLoading()
        // Coins are added only when the share call reports success.
        if (shareImageByAction(action, filePath)) {
            scope.launch { addShareCoin() }
        }
    } catch (e: Exception) {
        logger.error("[ShareShopQrcode] share failed", e.message)
        // Loading may already be showing when the failure happens, so it is hidden here too.
        Uni.hideLoading()
        Uni.showFailToast("分享失败")
    } finally {
        state.sharing = false
    }
}

fun ShareShopQrcodeState.updateQrIndex(value: Int) {
    qrIndex = value
}

fun ShareShopQrcodeState.updateIntroduce(value: String) {
    // 邀请语最多保留 2000 个字符。
    introduce = value.take(2000)
}
