package cn.valrorio.shop.pages.shop.manage.shop_img

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.ShopLocalPatch
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowActionSheetResult
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private fun handleAlbum(
    photoItems: MutableState<List<ShopPhotoItemModel>>,
    context: Context,
    uploadSeed: MutableLongState,
    uploadQueue: MutableState<List<ShopPhotoItemModel>>,
    scope: CoroutineScope,
    uploadBusy: MutableState<Boolean>,
    uploadVersion: MutableLongState,
    logger: Logger,
) {
    // Up to 9 photos are allowed, so the picker limit is whatever room is left. For example, 6
    // existing photos allow 3 more, and 9 or more is refused before the album opens.
    val remaining = 9 - photoItems.value.size
    if (remaining <= 0) {
        Uni.showToast("最多上传9张照片")
        return
    }

    runCatching {
        Uni.chooseImage(remaining, listOf("album")) { uris ->
            if (uris.isEmpty()) return@chooseImage
            appendAndUpload(photoItems, context, uploadSeed, uploadQueue, scope, uploadBusy, uploadVersion, logger, uris)
        }
    }.onFailure { e: Throwable ->
        logger.error("[MinishopShopImg] choose image error", e.message ?: "")
        Uni.showFailToast("获取失败，请稍后再试")
    }
}
private fun onChooseImgClick(
    label: String,
    photoItems: MutableState<List<ShopPhotoItemModel>>,
    context: Context,
    uploadSeed: MutableLongState,
    uploadQueue: MutableState<List<ShopPhotoItemModel>>,
    scope: CoroutineScope,
    uploadBusy: MutableState<Boolean>,
    uploadVersion: MutableLongState,
    logger: Logger,
) {
    if (photoItems.value.size >= 9) {
        Uni.showToast("最多上传9张照片")
        return
    }

    Uni.showActionSheet(listOf("拍照(" + label + "照片)", "从相册选择(" + label + "照片)"), "取消") { res: UniShowActionSheetResult ->
        when (res.tapIndex) {
            // Index 0 is the camera and 1 is the album. Any other result, such as cancel, does
            // nothing.
            0 -> handleCamera(photoItems, context, uploadSeed, uploadQueue, scope, uploadBusy, uploadVersion, logger)
            1 -> handleAlbum(photoItems, context, uploadSeed, uploadQueue, scope, uploadBusy, uploadVersion, logger)
        }
    }
}
private fun onSave(
    scope: CoroutineScope,
    currentShop: MutableState<Shop?>,
    isSaving: MutableState<Boolean>,
    photoItems: MutableState<List<ShopPhotoItemModel>>,
    onBack: () -> Unit,
    logger: Logger,
) {
    val shop = currentShop.value ?: return
    val userId = userService.runtimeUserId
    // This ignores repeat taps while a save is running. It also ignores taps when there is no
    // valid user id (zero or negative), because the request needs it.
    if (isSaving.value || userId <= 0L) return
    // Saving while an item is still uploading would post a URL list that does not yet hold its
    // final address.
    if (hasUploading(photoItems)) {
        Uni.showToast("图片上传中，请稍候再试")
        return
    }

    isSaving.value = true
    Uni.showLoading("正在保存")
    // The URLs are taken in display order before launching, so the list posted and the list cached
    // afterwards are the same.
    val urls = photoItems.value.map { it.url }

    scope.launch {
        val response = runCatching {
            httpManager.post(
                "stores/modify/shopImg?",
                mapOf("userId" to userId, "storeId" to shop.storeId, "imgList" to urls),
            )
        }

        response.onSuccess { body ->
            if (body.responseCode() == 200) {
                // Local state, the cache and events are updated only on response code 200. On any
                // other code the page keeps its old list.
                currentShop.value = shop.copy(imgList = urls)
                shopService.updateShopLocalCache(
                    shop.storeId.toLong(),
                    ShopLocalPatch(imgList = urls),
                    false,
                )
                // The current time goes in as a token, so every successful save fires a payload
                // that differs from the last one.
                EventUtil.fireSticky(
                    "shop.reload",
                    mapOf(
                        "source" to "shop_img",
                        "storeId" to shop.storeId,
                        "token" to System.currentTimeMillis(),
                    ),
                )
                EventUtil.fire(
                    "shop_setting_refresh",
                    mapOf("source" to "shop_img", "storeId" to shop.storeId),
                )

                Uni.showSuccessToast("保存成功")
                // This gives the success toast time to show before the page closes.
                delay(1000L)
                onBack()
            } else {
                Uni.showFailToast(body.responseMsg("保存失败"))
            }
        }

        response.onFailure { err: Throwable ->
            logger.error("[MinishopShopImg] save error", err.message ?: "")
            Uni.showFailToast("网络异常，请稍候再试")
        }

        // This runs after both the success and failure paths, so the loading dialog and the save
        // lock are always released.
        Uni.hideLoading()
        isSaving.value = false
    }
}
@Composable
private fun SaveButton(
    scope: CoroutineScope,
    onBack: () -> Unit,
    logger: Logger,
    color: Color,
    isSaving: MutableState<Boolean>,
    currentShop: MutableState<Shop?>,
    photoItems: MutableState<List<ShopPhotoItemModel>>,
) {
    val onSaveClick = remember(scope, onBack, logger) {
        { onSave(scope, currentShop, isSaving, photoItems, onBack, logger) }
    }
    Text(
        text = "保存",
        modifier = Modifier.padding(end = 12.dp).clickable(enabled = !isSaving.value, onClick = onSaveClick).padding(horizontal = 6.dp, vertical = 4.dp),
        color = color,
        fontSize = displayService.getFontSize(16f).sp,
        fontWeight = FontWeight.Bold,
    )
}
