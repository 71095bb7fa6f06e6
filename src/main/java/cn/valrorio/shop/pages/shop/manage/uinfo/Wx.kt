/*
 * Shows a shop's public WeChat value as an image and lets the user replace it with an album photo,
 * delete it, or open it full screen. The page loads the current shop once into a remembered state
 * holder, and every branch reads the WeChat value from that holder. The "..." button and the empty
 * placeholder both open onMore's action sheet. An album pick is uploaded through OssService, and
 * both the upload and delete paths then go through updateWx. updateWx changes the screen and the
 * local cache before posting, and restores both if the post fails.
 */
package cn.valrorio.shop.pages.shop.manage.uinfo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.OssService
import cn.valrorio.common.services.ShopLocalPatch
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.R

import coil.compose.AsyncImage

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Route handed to onNavigate by onPreview.
 */
private const val IMAGE_PREVIEW_ROUTE = "pages/common/image_preview/image_preview"

@Composable
fun ShopManageUinfoWxPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // The logger and scope are remembered so recomposition reuses them, and launched saves stay
    // tied to this page's lifetime.
    val logger = remember { Logger("ShopManageUinfoWxPage") }
    val scope = rememberCoroutineScope()
    // The holder stays null until the shop loads, so the page first shows the add placeholder and
    // updateWx ignores calls made before loading.
    val state = remember { mutableStateOf<Shop?>(null) }
    // This is empty both before loading and when the shop has no WeChat value, and either case
    // leads to the placeholder branch.
    val wx = state.value?.uinfo?.wx.orEmpty()
    val previewUrl = wx

    // The Unit key means the shop is fetched once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        shopService.getCurrentShop().also { state.value = it }
    }

    Column(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        NavBar(
            title = "对外显示的微信号",
            navBackgroundColor = Color.Black,
            titleColor = Color.White,
            backIconColor = Color.White,
            onBackClick = onBack,
            rightButton = {
                    Text(
                        "...",
                        color = Color.White,
                        modifier = Modifier
                            .padding(start = 0.dp, top = 0.dp, end = 14.dp, bottom = 12.dp)
                            .clickable { onMore(scope, logger, state) },
                        fontWeight = FontWeight.Bold,
                        fontSize = 30.sp,
                        lineHeight = 30.sp
                    )
            }
        )

        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(Color.Black),
            contentAlignment = Alignment.Center
        ) {
            // isBlank also treats a whitespace-only value as absent.
            if (wx.isBlank()) {
                Box(modifier = Modifier.padding(bottom = 80.dp), contentAlignment = Alignment.Center) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(0.64f)
                            .height(75.dp)
                            .clip(RoundedCornerShape(15.dp))
                            .background(colorResource(R.color.color_DCDCDC))
                            .clickable { onMore(scope, logger, state) },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            "添加微信二维码",
                            color = colorResource(R.color.color_000000),
                            fontSize = displayService.getFontSize(20f).sp
                        )
                    }
                }
            } else {
                // The stored value is used directly as the image model, and the upload path stores
                // the uploaded file's URL here.
                AsyncImage(
                    model = wx,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth(0.8f)
                        .aspectRatio(1f)
                        .padding(bottom = 40.dp)
                        .clickable { onPreview(previewUrl, onNavigate) },
                    contentScale = ContentScale.Fit
                )
            }
        }
    }
}

/**
 * Saves a new WeChat value, and an empty string deletes it. It does nothing if the shop has not
 * loaded yet.
 */
private suspend fun updateWx(state: MutableState<Shop?>, logger: Logger, wx: String) {
    val shop = state.value ?: return
    val runtimeUserId = userService.getRuntimeUserId()
    // Fall back to the signed-in user when the shop has no owner id yet
    val uinfo = shop.uinfo.copy(
        userId = shop.uinfo.userId.takeIf { it > 0 } ?: runtimeUserId.toInt(),
        wx = wx
    )
    // Only uinfo changes; every other shop field is copied unchanged.
    val nextShop = shop.copy(uinfo = uinfo)
    // The new value is applied to screen state and the local shop cache before the request is
    // sent. If the post fails, both are restored to the previous value and the user is told.
    state.value = nextShop
    shopService.updateShopLocalCache(shop.storeId.toLong(), ShopLocalPatch(uinfo = uinfo))
    // runCatching also catches coroutine cancellation, so the rethrow below is needed.
    runCatching {
        httpManager.post<Map<String, Any?>>(
            "stores/modify/uinfo/wx?",
            mapOf(
                "userId" to runtimeUserId,
                "storeId" to shop.storeId,
                "wx" to wx
            )
        )
    }.onFailure {
        // Cancellation is rethrown so that leaving the page is not reported as a failed save or
        // rolled back.
        if (it is CancellationException) throw it
        logger.error("[MinishopWx] modify wx error", it.message ?: "")
        // The rollback restores the snapshot taken at entry. For example, if "a" is being replaced
        // by "b" and the post fails, both the screen and the cache return to "a".
        state.value = shop
        shopService.updateShopLocalCache(shop.storeId.toLong(), ShopLocalPatch(uinfo = shop.uinfo))
        Uni.showFailToast("保存失败，请稍后再试")
    }
}

/**
 * Index 0 picks from the album and index 1 saves an empty value, which brings back the
 * placeholder. Any other index, such as the cancel button, does nothing.
 */
private fun onMore(scope: CoroutineScope, logger: Logger, shopState: MutableState<Shop?>) {
    Uni.showActionSheet(
        itemList = listOf("从手机相册选择微信", "删除微信"),
        "取消"
    ) { result ->
        when (result.tapIndex) {
            0 -> chooseFromAlbum(scope, logger, shopState)
            // updateWx is suspending, so the delete runs in the page scope.
            1 -> scope.launch { updateWx(shopState, logger, "") }
        }
    }
}

/**
 * The outer runCatching only covers errors thrown while starting chooseImage. Failures inside the
 * launched upload are handled by its own try and catch.
 */
private fun chooseFromAlbum(scope: CoroutineScope, logger: Logger, shopState: MutableState<Shop?>) {
    runCatching {
        Uni.chooseImage(
            count = 1,
            sourceType = listOf("album")
        ) { tempFiles ->
            val src = tempFiles.firstOrNull().orEmpty()
            if (src.isBlank()) return@chooseImage
            scope.launch {
                Uni.showLoading("上传中...")
                try {
                    // A failed upload skips updateWx, so the shown value and the cache stay as
                    // they were.
                    val upload = OssService.getInstance().uploadImage(src)
                    updateWx(shopState, logger, upload.url)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Post failures do not reach this catch, because updateWx handles them itself.
                    logger.error("[MinishopWx] chooseFromAlbum error", e.message ?: "")
                    Uni.showFailToast("获取失败，请稍后再试")
                } finally {
                    // The loading indicator is hidden on success, failure and cancellation alike.
                    Uni.hideLoading()
                }
            }
        }
    }.onFailure {
        logger.error("[MinishopWx] chooseFromAlbum error", it.message ?: "")
        Uni.showFailToast("获取失败，请稍后再试")
    }
}

/**
 * Opens the full-screen preview with a one-image list at index 0, with delete hidden and download
 * shown. A blank URL navigates nowhere.
 */
private fun onPreview(previewUrl: String, onNavigate: (String, Map<String, Any?>) -> Unit) {
    if (previewUrl.isBlank()) return
    onNavigate(
        IMAGE_PREVIEW_ROUTE,
        mapOf(
            "urls" to listOf(previewUrl),
            "index" to 0,
            "mode" to "full",
            "showDelete" to false,
            "showDownload" to true
        )
    )
}
