package cn.valrorio.shop.pages.shop.manage.shop_img

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.shopService
import kotlin.math.roundToInt

// 本地照片 id 自增，返回新的 id。
private fun nextPhotoId(photoIdState: MutableLongState): Long {
    photoIdState.longValue = photoIdState.longValue + 1L
    return photoIdState.longValue
}

// 为一张图片创建卡片数据；已上传到图床的地址直接标记为上传完成。
private fun createPhotoItem(
    photoIdState: MutableLongState,
    url: String,
    index: Int,
): ShopPhotoItemModel {
    // Images already on the image host start at 100% progress, so only other addresses are treated
    // as still needing upload.
    val uploaded = url.contains("shop-images.example")
    return ShopPhotoItemModel(
        nextPhotoId(photoIdState),
        url,
        url,
        index,
        if (uploaded) 1f else 0f,
        if (uploaded) "100%" else "0%",
        !uploaded,
    )
}

// 按当前顺序重写每张图片的排序下标。
private fun normalizeSortIndex(list: List<ShopPhotoItemModel>): List<ShopPhotoItemModel> =
    list.mapIndexed { index, item -> item.copy(index = index) }

// 根据店铺图片地址初始化正式列表和临时列表，空白地址会被过滤。
private fun initCurrentList(
    photoIdState: MutableLongState,
    photosState: MutableState<List<ShopPhotoItemModel>>,
    tempPhotosState: MutableState<List<ShopPhotoItemModel>>,
    shop: Shop?,
) {
    // Ids restart at 1 on every reload. They are never 0, because 0 in dragIdState means no drag.
    photoIdState.longValue = 0L
    val list = (shop?.shopImg ?: emptyList())
        .map { url -> url.trim() }
        .filter { url -> url.isNotBlank() }
        .mapIndexed { index, url -> createPhotoItem(photoIdState, url, index) }
    photosState.value = list
    tempPhotosState.value = list
}

// 加载当前店铺并初始化图片列表，没有店铺时清空列表并返回 false。
private suspend fun loadShop(
    shopState: MutableState<Shop?>,
    photosState: MutableState<List<ShopPhotoItemModel>>,
    tempPhotosState: MutableState<List<ShopPhotoItemModel>>,
    photoIdState: MutableLongState,
): Boolean {
    val selectedShop = shopService.getCurrentShop()
    if (selectedShop == null) {
        shopState.value = null
        photosState.value = emptyList()
        tempPhotosState.value = emptyList()
        return false
    }
    shopState.value = selectedShop
    initCurrentList(photoIdState, photosState, tempPhotosState, selectedShop)
    return true
}

// 当前页面是否存在上传中的图片。
private fun hasUploading(photosState: MutableState<List<ShopPhotoItemModel>>) =
    photosState.value.any { it.uploading }

// 当前页面是否仍然可以展示“添加图片”卡片，用于限制最多九张图。
private fun showAddCard(photosState: MutableState<List<ShopPhotoItemModel>>) =
    photosState.value.size < 9

// 当前页面把图片列表转换成预览组件需要的纯 URL 数组。
private fun buildPreviewList(photosState: MutableState<List<ShopPhotoItemModel>>) =
    photosState.value.map { item -> item.tmp }

// 图床地址追加缩略图样式参数，其他地址原样返回。
private fun thumbUrl(url: String): String {
    if (!url.contains("shop-images.example")) {
        return url
    }
    // An address that already has a query string gets the style as an extra parameter.
    if (url.contains("?")) {
        return url + "&x-oss-process=style/suoluetu-sm"
    }
    return url + "?x-oss-process=style/suoluetu-sm"
}

// 清空拖拽状态，并让临时列表回到正式列表。
private fun resetDragState(
    dragIdState: MutableLongState,
    dragIndexState: MutableState<Int>,
    dragTargetIndexState: MutableState<Int>,
    dragOffsetState: MutableState<Offset>,
    photosState: MutableState<List<ShopPhotoItemModel>>,
    tempPhotosState: MutableState<List<ShopPhotoItemModel>>,
) {
    dragIdState.longValue = 0L
    dragIndexState.value = -1
    dragTargetIndexState.value = -1
    dragOffsetState.value = Offset.Zero
    // Copying the committed list back drops any preview order from an unfinished drag.
    tempPhotosState.value = photosState.value
}

// 当前页面找到需要拖拽的图片下标，仅在真实存在的卡片上启动拖拽。
private fun startPhotoDrag(
    photosState: MutableState<List<ShopPhotoItemModel>>,
    dragIdState: MutableLongState,
    dragIndexState: MutableState<Int>,
    dragTargetIndexState: MutableState<Int>,
    dragOffsetState: MutableState<Offset>,
    tempPhotosState: MutableState<List<ShopPhotoItemModel>>,
    item: ShopPhotoItemModel,
) {
    val tmpIndex = photosState.value.indexOfFirst { sourceItem ->
        sourceItem.id == item.id
    }
    // The item is no longer in the list, for example after a reload, so any drag state is cleared
    // instead of starting.
    if (tmpIndex < 0) {
        resetDragState(dragIdState, dragIndexState, dragTargetIndexState, dragOffsetState, photosState, tempPhotosState)
        return
    }
    tempPhotosState.value = photosState.value
    dragIdState.longValue = item.id
    dragIndexState.value = tmpIndex
    dragTargetIndexState.value = tmpIndex
    dragOffsetState.value = Offset.Zero
}

// 当前页面在拖拽中实时切换临时列表顺序，但图片源数组仍然等待松手后再提交。
private fun updatePhotoDrag(
    dragIdState: MutableLongState,
    dragIndexState: MutableState<Int>,
    photosState: MutableState<List<ShopPhotoItemModel>>,
    dragTargetIndexState: MutableState<Int>,
    dragOffsetState: MutableState<Offset>,
    tempPhotosState: MutableState<List<ShopPhotoItemModel>>,
    dragOffset: Offset,
    dragColumns: Int,
    cell: Float,
) {
    // Id 0 or index -1 means no drag is active. A zero cell size or column count would make the
    // cell mapping meaningless, so those are ignored.
    if (dragIdState.longValue == 0L || dragIndexState.value < 0 || cell <= 0f || dragColumns <= 0) {
        return
    }
    val sourcePos = photosState.value.indexOfFirst { sourceItem ->
        sourceItem.id == dragIdState.longValue
    }
    // The dragged photo disappeared mid-drag, so the drag is abandoned.
    if (sourcePos < 0) {
        resetDragState(dragIdState, dragIndexState, dragTargetIndexState, dragOffsetState, photosState, tempPhotosState)
        return
    }
    val ghostOffset = dragOffsetState.value + dragOffset
    dragOffsetState.value = ghostOffset
    // 使用相对于起始格的累计偏移量计算目标格。
    val deltaX = (ghostOffset.x / cell).roundToInt()
    val deltaY = (ghostOffset.y / cell).roundToInt()
    val addOffset = if (showAddCard(photosState)) 1 else 0
    // 预留新增卡片位置后，把手势偏移映射回实际图片下标。
    val cardCell = dragIndexState.value + addOffset + deltaY * dragColumns + deltaX
    val tempTargetIndex = cardCell
        .coerceIn(addOffset, photosState.value.lastIndex + addOffset) - addOffset
    // The preview list is rebuilt only when the target cell changes, not on every pointer event.
    if (tempTargetIndex != dragTargetIndexState.value) {
        // The move always starts from the committed list, not the previous preview, so each update
        // is one move from the original position.
        tempPhotosState.value = normalizeSortIndex(
            photosState.value.moved(dragIndexState.value, tempTargetIndex),
        )
        dragTargetIndexState.value = tempTargetIndex
    }
}

// 松手时把临时列表的顺序写回正式列表，然后重置拖拽状态。
private fun finishPhotoDrag(
    dragIdState: MutableLongState,
    photosState: MutableState<List<ShopPhotoItemModel>>,
    dragIndexState: MutableState<Int>,
    dragTargetIndexState: MutableState<Int>,
    tempPhotosState: MutableState<List<ShopPhotoItemModel>>,
    dragOffsetState: MutableState<Offset>,
) {
    if (dragIdState.longValue != 0L) {
        val fromIndex = dragIndexState.value
        val toIndex = dragTargetIndexState.value
        // The preview order is committed only for a real move between valid indices. Otherwise the
        // reset below discards it.
        if (fromIndex in photosState.value.indices
            && toIndex in photosState.value.indices
            && toIndex != fromIndex
            && tempPhotosState.value.isNotEmpty()
        ) {
            val list = normalizeSortIndex(tempPhotosState.value)
            photosState.value = list
            tempPhotosState.value = list
        }
    }
    resetDragState(dragIdState, dragIndexState, dragTargetIndexState, dragOffsetState, photosState, tempPhotosState)
}

// 点击图片时打开预览页；拖拽中不响应。
private fun onPreviewImgClick(
    push: (String, Map<String, Any>) -> Unit,
    dragIdState: MutableLongState,
    photosState: MutableState<List<ShopPhotoItemModel>>,
    index: Int,
) {
    // A tap that ends a drag must not open the preview.
    if (dragIdState.longValue != 0L) {
        return
    }
    val urls = buildPreviewList(photosState)
    if (index in urls.indices) {
        push(
            "pages/common/image_preview/image_preview",
            mapOf(
                "urls" to urls,
                "index" to index,
                "mode" to "full",
                "showDelete" to false,
                "showDownload" to true,
            ),
        )
    }
}

// 确认删除后移除对应图片，重写排序下标并同步临时列表。
private fun onDeleteConfirm(
    photosState: MutableState<List<ShopPhotoItemModel>>,
    tempPhotosState: MutableState<List<ShopPhotoItemModel>>,
    index: Int,
) {
    if (index in photosState.value.indices) {
        val list = photosState.value.toMutableList()
        list.removeAt(index)
        // Removing index 1 from indices [0, 1, 2] leaves [0, 2], which is rewritten to [0, 1].
        photosState.value = normalizeSortIndex(list)
        tempPhotosState.value = photosState.value
    }
}
