/*
 * Lets the owner view and change a shop's background image, showing the current image under a
 * black nav bar with a dot-menu button. Both the button and the image open a two-step action
 * sheet: choose the default background, or take or pick one photo and send it to the cropper
 * route. The cropper route gets BACKGROUND_MODIFY_EVENT as its result event. Results on that
 * event, live or sticky, flow through asString into updateStoreBg. That function updates the
 * Compose state, patches the local shop cache and posts the change to the server.
 */
package cn.valrorio.shop.pages.shop.manage.background

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.ShopLocalPatch
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Shared between openCropper, which hands it to the cropper, and the sticky and live listeners
 * that receive the cropped URL.
 */
private const val BACKGROUND_MODIFY_EVENT = "store-bg-modify"
private const val CROPPER_ROUTE = "pages/common/cropper/cropper"
private const val DEFAULT_BACKGROUND_URL = "https://download.shop.example/app/store-bg.png"

@Composable
fun ShopManageBackgroundPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val logger = remember { Logger("ShopManageBackgroundPage") }
    val scope = rememberCoroutineScope()

    // Stays null until loadShop finishes, and updateStoreBg ignores every result while it is null.
    val shopState = remember { mutableStateOf<Shop?>(null) }

    // The title and both action sheets read this on each recomposition, so it changes once the
    // loaded shop reports market.
    val ownerTitle = if (shopState.value?.market == true) "市场背景图" else "店铺背景图"
    val storeBg = shopState.value?.storeBg.orEmpty()

    LaunchedEffect(Unit) {
        // The shop loads before the sticky result is consumed, so a result posted before this page
        // opened finds a non-null shop instead of being dropped.
        loadShop(shopState)
        // Apply a background result that was posted before this page subscribed.
        EventUtil.consumeSticky(BACKGROUND_MODIFY_EVENT).asString().takeIf(String::isNotBlank)?.let {
            updateStoreBg(shopState, logger, it, false)
        }
    }

    DisposableEffect(Unit) {
        // A result arriving before loadShop completes is discarded by updateStoreBg's null check
        // and is not retried.
        val subId = EventUtil.on(BACKGROUND_MODIFY_EVENT) { payload ->
            val url = payload.asString()
            if (url.isNotBlank()) {
                // The listener is not a suspend context, so the update is launched in the page's
                // scope; no toast is shown for cropper results.
                scope.launch { updateStoreBg(shopState, logger, url, false) }
            }
        }
        onDispose {
            EventUtil.off(BACKGROUND_MODIFY_EVENT, subId)
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(Color.Black)
    ) {
        NavBar(
            title = ownerTitle,
            navBackgroundColor = Color.Black,
            titleColor = Color.White,
            backIconColor = Color.White,
            onBackClick = onBack,
            rightButton = {
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .clickable {
                            chooseBackground(scope, shopState, logger, ownerTitle, onNavigate)
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // Three-dot menu icon
                    Canvas(modifier = Modifier.size(width = 22.dp, height = 8.dp)) {
                        val radius = 2.dp.toPx()
                        val y = size.height / 2f
                        // The three dots have radius 2dp and centers at 3, 11 and 19dp, so they
                        // span 1 to 21dp inside the 22dp canvas and sit on the 4dp vertical
                        // midline.
                        listOf(3.dp.toPx(), 11.dp.toPx(), 19.dp.toPx()).forEach { x ->
                            drawCircle(
                                color = Color.White,
                                radius = radius,
                                center = Offset(x, y),
                            )
                        }
                    }
                }
            },
        )

        Box(
            modifier = Modifier.fillMaxWidth().weight(1f).background(Color.Black),
            contentAlignment = Alignment.TopCenter,
        ) {
            // With a blank URL no image is drawn, and the nav bar button becomes the only way to
            // open the chooser.
            if (storeBg.isNotBlank()) {
                AsyncImage(
                    model = storeBg,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 200.dp)
                        .height(125.dp)
                        .clickable { chooseBackground(scope, shopState, logger, ownerTitle, onNavigate) },
                    contentScale = ContentScale.Crop,
                )
            }
        }
    }
}

private suspend fun loadShop(state: MutableState<Shop?>) {
    val storeId = shopService.getStoreId()
    // A positive store id selects that shop; zero or a negative id falls back to the current shop.
    val current = if (storeId > 0) shopService.getShop(storeId) else shopService.getCurrentShop()
    state.value = current
}

/**
 * Applies bgUrl optimistically: the state and local cache change first, then the server request is
 * sent. A failed request is only logged, so the new URL stays in place locally.
 */
private suspend fun updateStoreBg(
    state: MutableState<Shop?>,
    logger: Logger,
    bgUrl: String,
    showToast: Boolean,
) {
    val current = state.value ?: return
    if (bgUrl.isBlank()) return
    state.value = current.copy(storeBg = bgUrl)
    // This call sits outside runCatching, so an exception here propagates to the caller before the
    // request is made.
    shopService.updateShopLocalCache(
        current.storeId.toLong(),
        ShopLocalPatch(storeBg = bgUrl),
    )
    // Only the default-background path passes true; cropper results update silently.
    if (showToast) Uni.showSuccessToast("修改成功")
    runCatching {
        val params = mapOf<String, Any?>(
            "userId" to userService.runtimeUserId,
            "storeId" to current.storeId,
            "bg" to bgUrl,
        )
        httpManager.post<Map<String, Any?>>("stores/modify/bg", params)
    }.onFailure {
        logger.error("[MinishopBackground] modify background error", it.message.orEmpty())
    }
}

private fun showConfirmDefaultBgDialog(
    scope: CoroutineScope,
    state: MutableState<Shop?>,
    logger: Logger,
) {
    // The update starts only when the user confirms; cancelling leaves everything unchanged.
    Uni.showModal(
        title = "提示",
        content = "确定使用默认店铺背景吗？",
        showCancel = true,
        confirmText = "确定",
        cancelText = "取消",
    ) { result ->
        if (result.confirm) {
            scope.launch { updateStoreBg(state, logger, DEFAULT_BACKGROUND_URL, true) }
        }
    }
}

private fun openCropper(
    onNavigate: (String, Map<String, Any?>) -> Unit,
    imageUrl: String,
) {
    // Blank paths never reach the cropper. The 1080 by 360 crop box and output size give a 3:1
    // image.
    if (imageUrl.isBlank()) return
    onNavigate(
        CROPPER_ROUTE,
        mapOf(
            "url" to imageUrl,
            "event" to BACKGROUND_MODIFY_EVENT,
            "width" to 1080,
            "height" to 360,
            "imgW" to 1080,
            "imgH" to 360,
        ),
    )
}

private fun handleAlbum(
    ownerTitle: String,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    // An exception raised while requesting the album image shows a failure toast. An empty
    // selection ends quietly at the blank check.
    runCatching {
        Uni.chooseImage(
            1,
            listOf("album"),
        ) { uris ->
            val image = uris.firstOrNull().orEmpty()
            if (image.isNotBlank()) openCropper(onNavigate, image)
        }
    }.onFailure {
        Uni.showFailToast("获取失败，请稍后再试")
    }
}

private fun handleCamera(
    ownerTitle: String,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    // Same flow as handleAlbum, but the image source list is restricted to the camera.
    runCatching {
        Uni.chooseImage(
            1,
            listOf("camera"),
        ) { uris ->
            val image = uris.firstOrNull().orEmpty()
            if (image.isNotBlank()) openCropper(onNavigate, image)
        }
    }.onFailure {
        Uni.showFailToast("获取失败，请稍后再试")
    }
}

private fun chooseCustomBackground(
    ownerTitle: String,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    // Index 0 is the camera and index 1 the album; any other tap index, such as a cancel, does
    // nothing.
    Uni.showActionSheet(
        itemList = listOf("拍摄", "从手机相册选择"),
        cancelText = "取消",
    ) { result ->
        when (result.tapIndex) {
            0 -> handleCamera(ownerTitle, onNavigate)
            1 -> handleAlbum(ownerTitle, onNavigate)
        }
    }
}

private fun chooseBackground(
    scope: CoroutineScope,
    state: MutableState<Shop?>,
    logger: Logger,
    ownerTitle: String,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    // Index 0 asks for confirmation of the default background, and index 1 continues to the photo
    // source sheet.
    Uni.showActionSheet(
        itemList = listOf("使用默认店铺背景", "自定义店铺背景"),
        cancelText = "取消",
    ) { result ->
        when (result.tapIndex) {
            0 -> showConfirmDefaultBgDialog(scope, state, logger)
            1 -> chooseCustomBackground(ownerTitle, onNavigate)
        }
    }
}

/**
 * Maps are cast unchecked and JSONObjects are converted. A String counts only if it parses as a
 * JSON object; anything else gives null.
 */
private fun Any?.asMap(): Map<String, Any?>? = when (this) {
    is Map<*, *> -> @Suppress("UNCHECKED_CAST") (this as Map<String, Any?>)
    is JSONObject -> this.toMap()
    is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
    else -> null
}

/**
 * Only the top level is converted. Nested objects and arrays stay as JSONObject or JSONArray
 * values.
 */
private fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith { key ->
    when (val value = opt(key)) {
        JSONObject.NULL -> null
        else -> value
    }
}

/**
 * Unwraps event payloads. For example, the string {"data":"x"} parses to a map without url, so the
 * data value "x" becomes the fallback and is returned. A plain URL string fails to parse and is
 * returned unchanged. A JSON object string with neither key returns the default, which callers
 * skip as blank.
 */
private fun Any?.asString(defaultValue: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is String -> this.asMap()?.let { map -> map["url"].asString(map["data"].asString(defaultValue)) } ?: this
        is Number, is Boolean -> this.toString()
        else -> this.asMap()?.let { map -> map["url"].asString(map["data"].asString(defaultValue)) } ?: defaultValue
    }
}
