package cn.valrorio.shop.pages.shop.share.shop.components.poster

import android.content.Context
import cn.valrorio.common.models.Shop
import cn.valrorio.common.models.ShopPosterItem
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val logger = Logger("ShareShopPoster")

// 分享海报：未传入路径时先获取二维码并导出海报图片，再按指定方式分享
private suspend fun share(
    state: ShareShopPosterState,
    scope: CoroutineScope,
    shop: Shop?,
    codeStr: String,
    context: Context,
    type: Int,
    typeIndex: Int = state.typeIndex,
    selectedIndex: Int = state.selectedIndex,
    path: String = "",
) {
    if (state.sharing) return
    val selectTab = state.categories.getOrNull(index = typeIndex)
    val selectedItem = selectTab?.list?.getOrNull(index = selectedIndex)?.source
        ?.normalize(categoryName = selectTab.name)

    // A caller-supplied path skips the QR fetch and export, so a missing selection only fails when
    // no path is given.
    if (selectedItem == null && path.isBlank()) {
        Uni.showFailToast(title = "分享失败")
        return
    }

    state.sharing = true
    // Tracks whether loading is shown so it is hidden exactly once, whether export succeeds,
    // returns blank or throws.
    var loadingVisible = false

    try {
        val sharePath = if (path.isNotBlank()) {
            path
        } else {
			Uni.showLoading(title = "请稍候...")
			loadingVisible = true
            val qrCode = getQr(state = state, shop = shop, codeStr = codeStr)
            if (qrCode.isBlank() || selectedItem == null) {
                ""
            } else {
                withContext(Dispatchers.IO) {
					exportShopPosterImage(context = context, poster = selectedItem, qrcodeUrl = qrCode)
                }
            }
        }

		if (loadingVisible) {
			Uni.hideLoading()
			loadingVisible = false
		}

        if (sharePath.isBlank()) {
			Uni.showFailToast(title = "分享失败")
            return
        }

		// The score update runs in its own coroutine; sharing does not wait for it.
		scope.launch {
			setShopScore(state = state, shop = shop)
        }
		copyIntroduce(
			state = state, ignore = true
        )
		val shared = shareImageByAction(type = type, path = sharePath)
		// Coins are added only when the share action reports success.
		if (shared) {
			scope.launch {
				addShareCoin()
			}
        }
    } catch (error: Exception) {
		logger.error(message = "[ShareShopPoster] share failed", detail = error.message.orEmpty())
		if (loadingVisible) {
			Uni.hideLoading()
        }
		Uni.showFailToast(title = "分享失败")
    } finally {
        // Runs on every exit after the flag is set, including the blank-path return, so one
        // failure never blocks later shares.
        state.sharing = false
    }
}
