/*
 * Shows the current shop's portrait as a square on a black page and lets the user replace it by
 * taking or picking a photo, cropping it to a square and saving it. The shop in state comes from
 * loadShop on first composition. The replacement flow runs chooseImage, then handleImage, then
 * openCropper, which hands the cropper PORTRAIT_MODIFY_EVENT. The cropped URL comes back through
 * that event, either as a sticky value read at launch or through the listener kept while the page
 * is composed. updatePortrait shows the new URL at once and undoes it if the post fails.
 */
package cn.valrorio.shop.pages.shop.manage.portrait

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.ShopLocalPatch
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getShopService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger

import coil.compose.AsyncImage

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

import org.json.JSONObject

private const val CROPPER_ROUTE = "pages/common/cropper/cropper"
private const val IMAGE_PREVIEW_ROUTE = "pages/common/image_preview/image_preview"
/**
 * The cropper is given this name to post its result under, and both the sticky read and the
 * listener below use it, so all three must match.
 */
private const val PORTRAIT_MODIFY_EVENT = "store-portrait-modify"

@Composable
fun ShopManagePortraitPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val logger = remember { Logger("ShopManagePortraitPage") }
    val scope = rememberCoroutineScope()
    // Null until loadShop finishes; while it is null the label falls back to the store wording and
    // the portrait URL is blank, so a spacer is drawn.
    val state = remember { mutableStateOf<Shop?>(null) }
    val shopState = state.value
    // Only an explicit market == true picks the market label; false or a null shop gives the store
    // label.
    val label = if (shopState?.market == true) "市场头像LOGO" else "店铺头像LOGO"
    val portraitUrl = shopState?.storePortrait.orEmpty()

    suspend fun loadShop() {
        // Falls back to the current shop when getShop gives null; if both are null, state stays
        // null and later portrait updates return without doing anything.
        val shop = getShopService().getShop() ?: getShopService().getCurrentShop()
        state.value = shop
    }

    suspend fun updatePortrait(url: String) {
        val current = state.value ?: return
        // `return` inside ifBlank leaves updatePortrait itself, so a blank URL changes nothing.
        val nextUrl = url.ifBlank { return }
        // The new portrait is shown before the save; a failing post below rolls page and service
        // back and tells the user.
        state.value = current.copy(storePortrait = nextUrl)
        // The service gets storeId as a Long, while the post body below sends storeId unconverted.
        getShopService().updateShopPortrait(current.storeId.toLong(), nextUrl)
        // Fired before the post, so listeners refresh with the new portrait; on failure the same
        // event fires again after the rollback.
        EventUtil.fire("shop.data.reload", mapOf("refresh" to true, "source" to "portrait", "storeId" to current.storeId))
        runCatching {
            getHttpManager().post<Map<String, Any?>>(
                "stores/modify/portrait",
                mapOf(
                    "userId" to getUserService().getRuntimeUserId(),
                    "storeId" to current.storeId,
                    "portrait" to nextUrl,
                ),
            )
        }.onFailure {
            // Cancellation is rethrown so a cancelled coroutine is not treated as a failed save,
            // which would roll back and show a toast.
            if (it is CancellationException) throw it
            logger.error("[Portrait] update portrait error", "${it.message ?: ""}")
            state.value = current
            // Only storePortrait is restored in the local cache, using the value captured in
            // current before the optimistic change.
            getShopService().updateShopLocalCache(current.storeId.toLong(), ShopLocalPatch(storePortrait = current.storePortrait))
            EventUtil.fire("shop.data.reload", mapOf("refresh" to true, "source" to "portrait", "storeId" to current.storeId))
            Uni.showFailToast("更新失败，请稍后再试")
        }
    }

    fun openCropper(url: String) {
        // An empty pick reaches here as "" because handleImage maps a missing first URL to an
        // empty string, so nothing opens.
        if (url.isBlank()) return
        onNavigate(
            CROPPER_ROUTE,
            mapOf(
                "url" to url,
                "event" to PORTRAIT_MODIFY_EVENT,
                "width" to 1080,
                "height" to 1080,
                "imgW" to 1080,
                "imgH" to 1080,
                "showWholeImage" to true,
            ),
        )
    }

    fun handleImage(count: Int, sourceType: List<String>, message: String, errorMessage: String) {
        // Catches only what chooseImage throws when it is called; failures it reports later
        // through callbacks do not reach this block.
        runCatching {
            Uni.chooseImage(
                count = count,
                sourceType = sourceType,
                onSuccess = { urls -> openCropper(urls.firstOrNull().orEmpty()) },
            )
        }.onFailure { error ->
            logger.error(errorMessage, "${error.message ?: ""}")
            Uni.showFailToast("获取失败，请稍后再试")
        }
    }

    fun chooseImage() {
        Uni.showActionSheet(
            itemList = listOf("拍摄", "从相册选择"),
            cancelText = "取消",
            success = { result ->
                when (result.tapIndex) {
                    0 -> handleImage(1, listOf("camera"), "拍摄并上传$label", "[Portrait] take photo error")
                    1 -> handleImage(1, listOf("album"), "从手机相册选择并上传$label", "[Portrait] choose image error")
                }
            },
        )
    }

    fun previewAvatar() {
        if (portraitUrl.isBlank()) return
        onNavigate(
            IMAGE_PREVIEW_ROUTE,
            mapOf(
                "urls" to listOf(portraitUrl),
                "index" to 0,
                "mode" to "full",
                "showDelete" to false,
                "showDownload" to true,
            ),
        )
    }

    // Keyed on Unit, so it runs once each time the page enters composition. The shop is loaded
    // first because updatePortrait returns early while state is null.
    LaunchedEffect(Unit) {
        loadShop()
        // A cropped image may have been posted before this page subscribed
        val url = EventUtil.consumeSticky(PORTRAIT_MODIFY_EVENT).asString()
        if (url.isNotBlank()) updatePortrait(url)
    }

    DisposableEffect(Unit) {
        // The callback is not suspending, so each update is launched in the composition's scope
        // and is cancelled if the page leaves.
        val id = EventUtil.on(PORTRAIT_MODIFY_EVENT) { value ->
            val url = value.asString()
            if (url.isNotBlank()) scope.launch { updatePortrait(url) }
        }
        // Removing the listener by its id keeps later cropper results from reaching a disposed
        // page.
        onDispose { EventUtil.off(PORTRAIT_MODIFY_EVENT, id) }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        NavBar(
            title = label,
            navBackgroundColor = Color.Black,
            titleColor = Color.White,
            backIconColor = Color.White,
            onBackClick = onBack,
            rightButton = {
                Text(
                    "更换",
                    color = Color.White,
                    fontSize = getDisplayService().getFontSize(16f).sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .padding(end = 12.dp)
                        .clickable { chooseImage() },
                )
            },
        )

        // weight(1f) gives the box the height left under the nav bar, and the 80dp bottom padding
        // moves the centred image above the middle.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(bottom = 80.dp),
            contentAlignment = Alignment.Center,
        ) {
            if (portraitUrl.isNotBlank()) {
                // The image is a square 80% of the width; Crop fills the square without
                // distortion.
                AsyncImage(
                    model = portraitUrl,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .fillMaxWidth(0.8f)
                        .aspectRatio(1f)
                        .clickable { previewAvatar() },
                )
            } else {
                // Keeps the same square footprint while there is no portrait, so the layout does
                // not shift when one loads.
                Spacer(
                    modifier = Modifier
                        .fillMaxWidth(0.8f)
                        .aspectRatio(1f),
                )
            }
        }
    }
}

// Strings are returned as is, numbers and booleans as text; anything else (including JSON null) gives the default
private fun Any?.asString(defaultValue: String = ""): String {
    // The JSONObject.NULL check makes a JSON null return the default. For example, 12 gives "12",
    // true gives "true" and JSONObject.NULL gives "".
    if (this != null && this != JSONObject.NULL) {
        if (this is String) return this
        if (this is Number || this is Boolean) return this.toString()
    }
    return defaultValue
}
