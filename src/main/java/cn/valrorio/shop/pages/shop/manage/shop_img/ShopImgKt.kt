/*
 * Manages the photo list of the current shop: it loads the shop's image addresses, adds photos
 * from camera or album and uploads them, reorders them by long-press drag, deletes and previews
 * them, and saves the ordered address list to the server. photos holds the committed order and
 * tempPhotos mirrors it, differing only during a drag, when it holds the live preview order the
 * grid shows. Photo ids come from a counter reset on each load, and a drag id of 0 means no drag
 * is active. Saving is refused while any item is marked uploading.
 */
package cn.valrorio.shop.pages.shop.manage.shop_img

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.shopService
import kotlin.math.roundToInt
import android.content.Context
import android.net.Uri
import cn.valrorio.common.services.OssService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.valrorio.common.components.NavBar
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.ShopLocalPatch
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.UniShowActionSheetResult
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.delay
import android.content.res.Configuration
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.zIndex
import cn.valrorio.shop.R
import coil.compose.AsyncImage
import coil.request.ImageRequest
import org.json.JSONObject
import cn.valrorio.shop.services.responseCode

/**
 * Colours are named by their ARGB hex value; ColorWhite backs the page and top bar, ColorF3F6FA
 * the cards, dividers and the shell, ColorUserText the top bar title.
 */
private val ColorWhite = Color(0xFFFFFFFF)
private val ColorF3F6FA = Color(0xFFF3F6FA)
private val ColorUserText = Color(0xFF333333)
private val ColorPrimaryBlue = Color(0xFF407AFF)
private val ColorE9F0FF = Color(0xFFE9F0FF)

// 本地照片 id 自增，返回新的 id。
private fun nextPhotoId(photoIdState: MutableLongState): Long {
    // The counter is incremented before it is read, so after a reset to 0 the first id is 1; every
    // photo id therefore differs from 0, the value the drag state uses to mean no drag.
    photoIdState.longValue = photoIdState.longValue + 1L
    return photoIdState.longValue
}

// 为一张图片创建卡片数据；已上传到图床的地址直接标记为上传完成。
private fun createPhotoItem(
    photoIdState: MutableLongState,
    url: String,
    index: Int,
): ShopPhotoItemModel {
    // Only addresses containing the image host substring count as uploaded; any other address gets
    // progress 0 and the uploading flag, so onSave refuses to save until uploadPendingImages has
    // replaced or dropped that item.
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
    list.mapIndexed { index, item -> item.copy(sortIndex = index) }

// 根据店铺图片地址初始化正式列表和临时列表，空白地址会被过滤。
private fun initCurrentList(
    photoIdState: MutableLongState,
    photosState: MutableState<List<ShopPhotoItemModel>>,
    tempPhotosState: MutableState<List<ShopPhotoItemModel>>,
    shop: Shop?,
) {
    // Restarting the counter at 0 makes ids unique only within one load; both lists then receive
    // the same list, so the grid starts with no pending reorder.
    photoIdState.longValue = 0L
    // A null shop yields an empty list; for example [" a ", "  ", "b"] becomes two items "a" and
    // "b" with sortIndex 0 and 1 and ids 1 and 2, because indexing happens after the blank entry
    // is dropped.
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
    // getCurrentShop suspends, so this must run inside a coroutine such as the page's
    // LaunchedEffect.
    val selectedShop = shopService.getCurrentShop()
    // With no shop every state is cleared, which also makes onSave return early, since it needs a
    // non-null shop.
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
    // The style parameter is only added for the image host; for that host, an address that already
    // carries a query such as ?v=2 gets it joined with &, otherwise with ?.
    if (!url.contains("shop-images.example")) {
        return url
    }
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
    // Zero id and -1 indices are the idle markers checked by updatePhotoDrag, finishPhotoDrag and
    // onPreviewImgClick; copying photos into tempPhotos drops any preview order that was never
    // committed.
    dragIdState.longValue = 0L
    dragIndexState.value = -1
    dragTargetIndexState.value = -1
    dragOffsetState.value = Offset.Zero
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
    // The start index is looked up by id in the committed list rather than taken from the card, so
    // the drag begins from the item's position in photos even when the grid was showing the
    // preview list.
    val tmpIndex = photosState.value.indexOfFirst { sourceItem ->
        sourceItem.id == item.id
    }
    // An item no longer in the list, for example one removed by a failed upload, cancels the drag
    // instead of leaving a stale id active.
    if (tmpIndex < 0) {
        resetDragState(dragIdState, dragIndexState, dragTargetIndexState, dragOffsetState, photosState, tempPhotosState)
        return
    }
    // The preview starts equal to the committed order, with the target at the origin, so nothing
    // moves until the accumulated offset passes half a cell, where roundToInt first changes.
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
    // Drag events are ignored when no drag is active or the grid measurements are unusable, which
    // also keeps the division by cell away from zero.
    if (dragIdState.longValue == 0L || dragIndexState.value < 0 || cell <= 0f || dragColumns <= 0) {
        return
    }
    // The dragged item is found by id on every event because the upload loop can remove items from
    // the committed list while a drag is in progress.
    val sourcePos = photosState.value.indexOfFirst { sourceItem ->
        sourceItem.id == dragIdState.longValue
    }
    if (sourcePos < 0) {
        resetDragState(dragIdState, dragIndexState, dragTargetIndexState, dragOffsetState, photosState, tempPhotosState)
        return
    }
    // Amounts arrive as per-event deltas and are summed into dragOffsetState, so the offset is
    // always measured from where the drag began.
    val ghostOffset = dragOffsetState.value + dragOffset
    dragOffsetState.value = ghostOffset
    // 使用相对于起始格的累计偏移量计算目标格。
    val deltaX = (ghostOffset.x / cell).roundToInt()
    val deltaY = (ghostOffset.y / cell).roundToInt()
    // addOffset is added and then subtracted, so the result is the start index plus deltaY rows
    // and deltaX columns, clamped to the list's indices. Example: 4 columns, cell 100, start index
    // 2, five photos (lastIndex 4), accumulated offset (130, 90): deltaX 1, deltaY 1, cardCell
    // 2+1+4+1 = 8, clamped to 5, minus 1 gives target 4.
    val addOffset = if (showAddCard(photosState)) 1 else 0
    // 预留新增卡片位置后，把手势偏移映射回实际图片下标。
    val cardCell = dragIndexState.value + addOffset + deltaY * dragColumns + deltaX
    // Negative offsets clamp at the front: from index 2, an offset of (-260, 0) gives deltaX -3
    // (roundToInt turns -2.6 into -3), cardCell 0, clamped up to 1, so the target is 0.
    val tempTargetIndex = cardCell
        .coerceIn(addOffset, photosState.value.lastIndex + addOffset) - addOffset
    // The preview is rebuilt only when the target changes, and always from the committed list with
    // a single move rather than from the previous preview, so dragging back over the origin
    // restores the original order exactly.
    if (tempTargetIndex != dragTargetIndexState.value) {
        tempPhotosState.value = normalizeSortIndex(
            moved(photosState.value, dragIndexState.value, tempTargetIndex),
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
    // Only an active drag commits, and the move is recomputed from the committed list and the two
    // stored indices, so the result equals the last preview without reading it.
    if (dragIdState.longValue != 0L) {
        val fromIndex = dragIndexState.value
        val toIndex = dragTargetIndexState.value
        // Both indices must still be valid for the current list, which may have shrunk during the
        // drag; equal indices mean the card was dropped where it started, and nothing is written.
        if (fromIndex in photosState.value.indices
            && toIndex in photosState.value.indices
            && toIndex != fromIndex
            && tempPhotosState.value.isNotEmpty()
        ) {
            val list = normalizeSortIndex(moved(photosState.value, fromIndex, toIndex))
            photosState.value = list
            tempPhotosState.value = list
        }
    }
    // The reset runs on every path, including a drop with no change, so the grid goes back to
    // showing the committed list.
    resetDragState(dragIdState, dragIndexState, dragTargetIndexState, dragOffsetState, photosState, tempPhotosState)
}

// 点击图片时打开预览页；拖拽中不响应。
private fun onPreviewImgClick(
    push: (String, Map<String, Any>) -> Unit,
    dragIdState: MutableLongState,
    photosState: MutableState<List<ShopPhotoItemModel>>,
    index: Int,
) {
    if (dragIdState.longValue != 0L) {
        return
    }
    // The preview screen gets each item's tmp address in committed order, and the index is checked
    // against that list so a stale index opens nothing.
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
    // The index is checked again because the list can change while the confirm dialog is open, for
    // example when a failed upload removes an item and renumbers the rest.
    if (index in photosState.value.indices) {
        val list = photosState.value.toMutableList()
        list.removeAt(index)
        photosState.value = normalizeSortIndex(list)
        tempPhotosState.value = photosState.value
    }
}

/**
 * Asks for confirmation in a modal before deleting; an index outside currentList shows no dialog,
 * and only the confirm button passes the same index on to onDeleteConfirm, which also refreshes
 * previewList.
 */
private fun onDeleteClick(
  currentList: MutableState<List<ShopPhotoItemModel>>,
  previewList: MutableState<List<ShopPhotoItemModel>>,
  index: Int,
) {
  if (index < 0 || index >= currentList.value.size) return
  Uni.showModal(
    title = "提示",
    content = "确定删除所选照片吗？",
    showCancel = true,
    cancelText = "取消",
    confirmText = "确定",
  ) { res ->
    if (res.confirm) {
      onDeleteConfirm(currentList, previewList, index)
    }
  }
}

// Files whose size cannot be determined are treated as acceptable.
private fun isFileLt20MB(context: Context, uri: String): Boolean {
  return runCatching {
    val size = if (uri.startsWith("content://")) {
      val afd = context.contentResolver.openAssetFileDescriptor(Uri.parse(uri), "r")
      afd?.use { it.length } ?: 0L
    } else {
      val path = if (uri.startsWith("file://")) Uri.parse(uri).path ?: "" else uri
      File(path).length()
    }
    // The limit is 20 * 1024 * 1024 = 20,971,520 bytes and is exclusive: a file of 26,214,400
    // bytes fails, while a size of 0 or a negative unknown length passes.
    size <= 0 || size < 20 * 1024 * 1024
  }.getOrDefault(true)
}

/**
 * Runs at most one upload loop at a time, guarded by the uploading flag, and shows a loading
 * dialog for the whole run; previewList is kept as the mirror of currentList.
 */
private fun uploadPendingImages(
  scope: CoroutineScope,
  uploading: MutableState<Boolean>,
  currentList: MutableState<List<ShopPhotoItemModel>>,
  draggingIdState: MutableLongState,
  previewList: MutableState<List<ShopPhotoItemModel>>,
  logger: Logger,
) {
  // A call made while a loop is running returns at once; the items it appended are still marked
  // uploading, so the running loop picks them up.
  if (uploading.value) return
  uploading.value = true
  Uni.showLoading("上传中...")
  // Uploads pending photos one at a time until none are left; failed ones are removed.
  scope.launch {
    try {
      var failed = 0
      while (true) {
        // The list is re-read on every pass rather than copied once, so items appended, deleted or
        // reordered while an upload is in flight are taken into account.
        val pending = currentList.value.firstOrNull { it.uploading }
        if (pending == null) break
        val r = runCatching {
          OssService.getInstance().uploadImage(pending.tmp)
        }
        // On success the item is matched by id, not by index, because the list may have been
        // reordered or shortened during the upload; both address fields take the returned url and
        // the uploading flag is cleared.
        r.onSuccess { res ->
          currentList.value = currentList.value.map { item ->
            if (item.id == pending.id)
              item.copy(
                url = res.url,
                tmp = res.url,
                progress = 1f,
                per = "100%",
                uploading = false,
              )
            else
              item
          }
          // The mirror is only refreshed when no drag is active, so an ongoing drag keeps its
          // preview order; resetDragState copies the committed list over it once the drag ends.
          if (draggingIdState.value == 0L) {
            previewList.value = currentList.value
          }
        }
        // A failure removes the item and renumbers sortIndex, so every later item's index drops by
        // one.
        r.onFailure { e ->
          ++failed
          logger.error("[MinishopShopImg] upload image error", e.message ?: "")
          val filtered = currentList.value.filter { it.id != pending.id }
          currentList.value = normalizeSortIndex(filtered)
          if (draggingIdState.value == 0L) {
            previewList.value = currentList.value
          }
        }
      }
      // One toast is shown after the loop, however many uploads failed.
      if (failed > 0) Uni.showFailToast("上传失败")
      Uni.hideLoading()
    } finally {
      // Clearing the flag in finally lets a later call start a new loop even if the coroutine ends
      // by cancellation or an exception.
      uploading.value = false
    }
  }
}

/**
 * Appends picked paths as pending items within the nine-photo limit and the size check, publishes
 * the new list to both states, then starts the upload loop. Example: with 7 photos and 3 small
 * paths, two are added and the third is counted in oversized, because the limit is checked on the
 * growing copy before the size.
 */
private fun appendAndUpload(
  currentList: MutableState<List<ShopPhotoItemModel>>,
  context: Context,
  photoIdState: MutableLongState,
  previewList: MutableState<List<ShopPhotoItemModel>>,
  scope: CoroutineScope,
  uploading: MutableState<Boolean>,
  draggingIdState: MutableLongState,
  logger: Logger,
  paths: List<String>,
) {
  val copy = currentList.value.toMutableList()
  var added = 0
  var oversized = 0
  for (p in paths) {
    if (copy.size >= 9 || !isFileLt20MB(context, p)) {
      ++oversized
      continue
    }
    // New items start pending at progress 0, with sortIndex equal to their appended position; both
    // address fields hold the local path until the upload replaces them.
    val item = ShopPhotoItemModel(nextPhotoId(photoIdState), p, p, copy.size, 0f, "0%", true)
    copy += item
    ++added
  }
  // If no path was accepted, both lists stay untouched and no upload starts.
  if (added == 0) {
    Uni.showFailToast("上传失败")
    return
  }
  val normalized = normalizeSortIndex(copy)
  currentList.value = normalized
  previewList.value = currentList.value
  if (oversized > 0) Uni.showFailToast("部分图片超过20MB，已跳过")
  uploadPendingImages(scope, uploading, currentList, draggingIdState, previewList, logger)
}

/**
 * Checks the limit before opening the camera; a blank path from the callback counts as a failed
 * capture, and a usable path goes through appendAndUpload as a one-element list.
 */
private fun handleCamera(
  currentList: MutableState<List<ShopPhotoItemModel>>,
  context: Context,
  photoIdState: MutableLongState,
  previewList: MutableState<List<ShopPhotoItemModel>>,
  scope: CoroutineScope,
  uploading: MutableState<Boolean>,
  draggingIdState: MutableLongState,
  logger: Logger,
) {
  if (currentList.value.size >= 9) {
    Uni.showToast("最多上传9张照片")
    return
  }
  val err = runCatching {
    Uni.takePhoto { path ->
      if (path.isBlank()) {
        Uni.showFailToast("获取失败，请稍后再试")
      } else {
        appendAndUpload(
          currentList, context, photoIdState, previewList, scope, uploading,
          draggingIdState, logger, listOf(path),
        )
      }
    }
  }.exceptionOrNull()
  // An exception thrown while calling takePhoto is logged and ends in the same failure toast as a
  // blank path.
  if (err != null) {
    logger.error("[MinishopShopImg] open camera error", err.message ?: "")
    Uni.showFailToast("获取失败，请稍后再试")
  }
}

/**
 * Limits the album pick to the free slots, for example 6 photos leave room for 3; an empty pick
 * does nothing, and appendAndUpload still enforces the limit item by item. uploadSeed is the id
 * counter and uploadQueue the mirror list, both passed on unchanged.
 */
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
/**
 * Shows an action sheet whose two entries carry the page label; tapIndex 0 opens the camera, 1 the
 * album, and any other index, such as the cancel button, does nothing. uploadVersion is forwarded
 * into the argument that the upload loop reads as draggingIdState.
 */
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

    Uni.showActionSheet(listOf("拍照(" + label + ")", "从相册选择(" + label + ")"), "取消") { res: UniShowActionSheetResult ->
        when (res.tapIndex) {
            0 -> handleCamera(photoItems, context, uploadSeed, uploadQueue, scope, uploadBusy, uploadVersion, logger)
            1 -> handleAlbum(photoItems, context, uploadSeed, uploadQueue, scope, uploadBusy, uploadVersion, logger)
        }
    }
}
/**
 * Sends the committed url order to the server and, on success, updates the in-memory shop, the
 * local shop cache and other listeners through events before going back. A missing shop, a save
 * already running, a runtime user id of 0 or less, or any item still uploading stops the save;
 * only the last shows a toast.
 */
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
    if (isSaving.value || userId <= 0L) return
    if (hasUploading(photoItems)) {
        Uni.showToast("图片上传中，请稍候再试")
        return
    }

    isSaving.value = true
    Uni.showLoading("正在保存")
    // The url list is taken before launching, so changes made while the request is in flight are
    // not part of this save.
    val urls = photoItems.value.map { it.url }

    scope.launch {
        val response = runCatching {
            httpManager.post<Map<String, Any?>>(
                "stores/modify/shopImg?",
                mapOf("userId" to userId, "storeId" to shop.storeId, "imgList" to urls),
            )
        }

        // onSuccess is inline, so the suspending delay can run inside it; isSaving stays true
        // through the one-second pause, so another tap cannot start a second save before onBack
        // runs.
        response.onSuccess { body ->
            if (body.responseCode() == 200) {
                // Only a response code of 200 counts as success, and the shop copy, the cache
                // patch and both events all use the same url list that was sent.
                currentShop.value = shop.copy(shopImg = urls)
                shopService.updateShopLocalCache(
                    shop.storeId.toLong(),
                    ShopLocalPatch(shopImg = urls),
                    false,
                )
                // The sticky event carries the current time as token, so each save produces a
                // distinct payload for the shop reload.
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
                delay(1000L)
                onBack()
            } else {
                // Any other code shows the server's msg or message field, or the fallback text
                // when both are blank or absent.
                Uni.showFailToast(responseMsg(body, "保存失败"))
            }
        }

        response.onFailure { err: Throwable ->
            logger.error("[MinishopShopImg] save error", err.message ?: "")
            Uni.showFailToast("网络异常，请稍候再试")
        }

        // Loading and the saving flag are cleared after both branches; on success this happens
        // only after onBack has been called.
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
    // The click lambda is remembered per scope, onBack and logger; the state holders it also
    // captures are remembered by the page, so they stay the same objects across recompositions.
    val onSaveClick = remember(scope, onBack, logger) {
        { onSave(scope, currentShop, isSaving, photoItems, onBack, logger) }
    }
    // The click is disabled while isSaving is true, the first guard against a double save.
    Text(
        text = "保存",
        modifier = Modifier.padding(end = 12.dp).clickable(enabled = !isSaving.value, onClick = onSaveClick).padding(horizontal = 6.dp, vertical = 4.dp),
        color = color,
        fontSize = displayService.getFontSize(16f).sp,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Moves one element and shifts the ones between. Example: [A, B, C, D] from 0 to 2 removes A to
 * give [B, C, D], then inserts it at 2, giving [B, C, A, D]. Equal or out-of-range indices return
 * the same list instance.
 */
private fun moved(list: List<ShopPhotoItemModel>, from: Int, to: Int): List<ShopPhotoItemModel> {
    if (from == to || from !in list.indices || to !in list.indices) return list
    return list.toMutableList().apply {
        add(to, removeAt(from))
    }
}

// Reads "code", falling back to "status"
private fun responseCode(map: Map<String, Any?>): Int = asInt(map["code"], asInt(map["status"]))

/**
 * msg wins over message, and both fall back to the given text; a msg that is an empty string is
 * still a String, so message is not consulted and the blank result is replaced by fallback. A
 * numeric msg of 5 yields "5".
 */
private fun responseMsg(map: Map<String, Any?>, fallback: String): String {
    return asString(
        map["msg"],
        asString(map["message"], fallback)
    ).takeIf { it.isNotBlank() } ?: fallback
}

// Lenient readers for loosely typed JSON values
private fun asString(value: Any?, fallback: String = ""): String {
    // JSONObject.NULL is treated like null, so JSON nulls fall back instead of becoming the text
    // null; numbers and booleans use their toString form (200 gives "200"), and any other type
    // falls back.
    return when (value) {
        null, JSONObject.NULL -> fallback
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> fallback
    }
}

/**
 * Numbers are truncated by toInt, and strings are parsed as integers first and then as decimals,
 * so "12.7" gives 12 and "abc" gives the fallback; true maps to 1 and false to 0. Since
 * responseCode passes the status reading as fallback, a missing code uses status, and both missing
 * give 0.
 */
private fun asInt(value: Any?, fallback: Int = 0): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: value.toDoubleOrNull()?.toInt() ?: fallback
        is Boolean -> if (value) 1 else 0
        else -> fallback
    }
}

/**
 * Holds all page state in remembered holders and wires it into the helpers above; the shop is
 * loaded once on first composition, the grid shows tempPhotos while a drag is active and photos
 * otherwise, and onOpen is the navigation callback used for the image preview.
 */
@Composable
fun ShopManageShopImgPage(
    data: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit,
    onOpen: (String, Map<String, Any?>) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val logger = remember { Logger("ShopManageShopImgPage") }
    val currentShop = remember { mutableStateOf<Shop?>(null) }
    val photos = remember { mutableStateOf<List<ShopPhotoItemModel>>(emptyList()) }
    val tempPhotos = remember { mutableStateOf<List<ShopPhotoItemModel>>(emptyList()) }
    val photoId = remember { mutableLongStateOf(0L) }
    val isSaving = remember { mutableStateOf(false) }
    val dragId = remember { mutableLongStateOf(0L) }
    val dragIndex = remember { mutableStateOf(-1) }
    val dragTargetIndex = remember { mutableStateOf(-1) }
    val dragOffset = remember { mutableStateOf(Offset.Zero) }
    val uploadSeed = remember { mutableLongStateOf(0L) }
    val uploadQueue = remember { mutableStateOf<List<ShopPhotoItemModel>>(emptyList()) }
    val uploadBusy = remember { mutableStateOf(false) }
    val uploadVersion = remember { mutableLongStateOf(0L) }
    // The title and the action-sheet labels switch on the shop's market flag; until loadShop sets
    // the shop the flag reads as null, and the shop wording is used.
    val label = if (currentShop.value?.market == true) "市场照片" else "店铺照片"

    // Keyed on Unit, the load runs once when the page enters composition and is cancelled if the
    // page leaves first.
    LaunchedEffect(Unit) { loadShop(currentShop, photos, tempPhotos, photoId) }

    Column(Modifier.fillMaxSize().background(ColorWhite), horizontalAlignment = Alignment.CenterHorizontally) {
        NavBar(title = label, onBackClick = onBack, rightButton = {
            SaveButton(scope, onBack, logger, Color(0xFFC40000), isSaving, currentShop, photos)
        })
        // During a drag the grid receives the preview order, while the add card's visibility
        // always follows the committed count; both lists have the same size, so the slot count
        // stays fixed while dragging.
        ShopPhotoGrid(
            items = if (dragId.longValue != 0L) tempPhotos.value else photos.value,
            showAddCard = showAddCard(photos),
            cardBg = ColorF3F6FA,
            dividerColor = ColorF3F6FA,
            redColor = Color(0xFFC40000),
            draggingId = dragId.longValue,
            dragOriginIndex = dragIndex.value,
            dragTargetIndex = dragTargetIndex.value,
            dragOffset = dragOffset.value,
            thumbUrl = ::thumbUrl,
            onAddClick = { onChooseImgClick(label, photos, context, photoId, tempPhotos, scope, uploadBusy, dragId, logger) },
            onPreview = { onPreviewImgClick(onOpen, dragId, photos, it) },
            onDelete = { onDeleteClick(photos, tempPhotos, it) },
            onDragStart = { startPhotoDrag(photos, dragId, dragIndex, dragTargetIndex, dragOffset, tempPhotos, it) },
            onDrag = { amount, columns, step -> updatePhotoDrag(dragId, dragIndex, photos, dragTargetIndex, dragOffset, tempPhotos, amount, columns, step) },
            onDragEnd = { finishPhotoDrag(dragId, photos, dragIndex, dragTargetIndex, tempPhotos, dragOffset) },
            onDragCancel = { resetDragState(dragId, dragIndex, dragTargetIndex, dragOffset, photos, tempPhotos) },
        )
    }
}

/**
 * Lays out a 448dp wide box and provides the given configuration plus a density equal to maxWidth
 * in dp divided by 448, keeping the ambient font scale; for example a maxWidth of 448dp gives
 * density 1, so one content dp equals one pixel.
 */
@Composable
private fun ShopManagePhotoEditScreenShell(
    config: Configuration,
    content: @Composable BoxScope.() -> Unit
) {
    Box(
        Modifier
            .width(448.dp)
            .fillMaxHeight()
            .background(ColorF3F6FA)
            .clipToBounds()
    ) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            CompositionLocalProvider(
                LocalConfiguration provides config,
                LocalDensity provides Density(
                    maxWidth.value / 448f,
                    LocalDensity.current.fontScale
                )
            ) {
                content()
            }
        }
    }
}

/**
 * Fills JsSealTopBar with a 50dp back icon on the left and a 50dp add text on the right, each
 * calling its callback on click; zIndex 1 draws the bar above overlapping siblings.
 */
@Composable
private fun ShopPhotoEditTopBar(
    title: String,
    onBack: () -> Unit,
    onAction: () -> Unit
) {
    JsSealTopBar(
        title = title,
        modifier = Modifier.zIndex(1f),
        leading = {
            Image(
                painter = painterResource(id = R.drawable.common_back_ic),
                contentDescription = "返回",
                modifier = Modifier
                    .width(50.dp)
                    .height(50.dp)
                    .clickable { onBack() }
                    .padding(12.dp),
                contentScale = ContentScale.Fit
            )
        },
        trailing = {
            Text(
                "添加",
                color = Color(0xFF407AFF),
                fontSize = 14.sp,
                lineHeight = 16.sp,
                modifier = Modifier
                    .width(50.dp)
                    .height(50.dp)
                    .clickable { onAction() }
                    .wrapContentHeight(Alignment.CenterVertically),
                textAlign = TextAlign.Center
            )
        }
    )
}

// Bar of the photo page: leading and trailing 50dp buttons around the centred title.
@Composable
private fun JsSealTopBar(
    title: String,
    modifier: Modifier = Modifier,
    leading: @Composable () -> Unit,
    trailing: @Composable () -> Unit
) {
    // The title has weight 1, so it takes all the space left between the two slots and is centred
    // within that space, not within the whole row.
    Row(modifier.fillMaxWidth().height(50.dp).background(ColorWhite), verticalAlignment = Alignment.CenterVertically) {
        leading()
        Text(title, color = ColorUserText, fontSize = 17.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, modifier = Modifier.weight(1f))
        trailing()
    }
}

/**
 * A column that scrolls with the given state and reports state.value as a Long from
 * onGloballyPositioned, which runs after layout each time the content's position is reported.
 */
@Composable
private fun ShopPhotoEditList(
    state: ScrollState,
    modifier: Modifier = Modifier,
    onScrolled: (Long) -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(
        modifier = modifier
            .verticalScroll(state)
            .onGloballyPositioned { onScrolled(state.value.toLong()) },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
        content = content
    )
}

@Composable
private fun ShopPhotoGrid(
    list: List<ShopPhotoItemModel>,
    selectable: Boolean,
    background: Color,
    border: Color,
    text: Color,
    accent: Color,
    columns: Int,
    spacing: Int,
    highlight: Color,
    onSelect: (Int) -> Unit,
    onAdd: () -> Unit,
    onMove: (Int) -> Unit,
    onDelete: (Int) -> Unit,
    onEdit: (Int) -> Unit,
    onDrop: (Int, Int, Int) -> Boolean,
    onRefresh: () -> Unit,
    onEmpty: () -> Unit
) {
    // Slot index of the card being dragged, -1 for none; each card's drag callbacks set and clear
    // it, and it decides scale, lift and highlight.
    var draggingIndex by remember { mutableIntStateOf(-1) }

    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Card width shares the row with the gaps; for example a maxWidth of 360dp, 4 columns and
        // spacing 10 give (360 - 30) / 4 = 82.5dp.
        val cardSize = (maxWidth - spacing.dp * (columns - 1)) / columns
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(spacing.dp)
        ) {
            // The trailing null slot holds the add card
            (list + null).chunked(columns).forEachIndexed { rowIndex, row ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(spacing.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // gridIndex counts slots across rows, so photos get indices 0 to list.size - 1
                    // and the add card, appended as a trailing null, would be list.size.
                    row.forEachIndexed { columnIndex, photo ->
                        val gridIndex = rowIndex * columns + columnIndex
                        if (photo == null) {
                            AddPhotoCard(cardSize, background, text, onAdd)
                        } else {
                            val dragging = draggingIndex == gridIndex
                            // Scale and lift animate between their two values, and lift is also
                            // the zIndex, so the raised card draws above its neighbours in the row
                            // while it moves.
                            val scale by animateFloatAsState(if (dragging) 1.05f else 1f, label = "scale")
                            val lift by animateFloatAsState(if (dragging) 1f else 0f, label = "lift")
                            Box(Modifier.zIndex(lift)) {
                                PhotoCard(
                                    model = photo,
                                    index = gridIndex,
                                    cardSize = cardSize,
                                    background = if (dragging) highlight else background,
                                    border = border,
                                    selectable = selectable,
                                    text = text,
                                    accent = accent,
                                    onSelect = onSelect,
                                    dragging = dragging,
                                    scale = scale,
                                    columns = columns,
                                    onEdit = onEdit,
                                    onDelete = onDelete,
                                    onMove = onMove,
                                    onDrop = onDrop,
                                    onDragStart = { draggingIndex = gridIndex },
                                    onDragEnd = { draggingIndex = -1 }
                                )
                            }
                        }
                    }
                    // The last row is padded with blank spacers so its cards keep the same size
                    // and positions as in full rows; full rows add none.
                    repeat(columns - row.size) { Spacer(Modifier.size(cardSize)) }
                }
            }
        }
    }
}

/**
 * Square card of the given size with rounded corners, an icon and the add label; the whole card is
 * the click target.
 */
@Composable
private fun AddPhotoCard(
    size: Dp,
    background: Color,
    contentColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier
            .size(size)
            .clickable { onClick() },
        shape = RoundedCornerShape(6.dp),
        color = background
    ) {
        Column(
            Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically)
        ) {
            Image(
                painter = painterResource(id = R.drawable.egg_icon_add_red_packet),
                contentDescription = "添加",
                modifier = Modifier.size(16.dp)
            )
            Text("添加", color = contentColor, fontSize = 10.sp, maxLines = 1)
        }
    }
}

/**
 * Draws one photo card that can be long-press dragged when selectable: it keeps its own
 * accumulated drag offset, reports a target slot on every move and on release, and shows edit and
 * delete controls when it is not being dragged.
 */
@Composable
private fun PhotoCard(
    model: ShopPhotoItemModel,
    index: Int,
    cardSize: Dp,
    background: Color,
    border: Color,
    selectable: Boolean,
    text: Color,
    accent: Color,
    onSelect: (Int) -> Unit,
    dragging: Boolean,
    scale: Float,
    columns: Int,
    onEdit: (Int) -> Unit,
    onDelete: (Int) -> Unit,
    onMove: (Int) -> Unit,
    onDrop: (Int, Int, Int) -> Boolean,
    onDragStart: () -> Unit,
    onDragEnd: () -> Unit
) {
    // The offset is local to this card and returns to zero on drop or cancel, so the card springs
    // back to its slot; any reorder has to come from the callbacks.
    var dragOffset by remember { mutableStateOf(Offset.Zero) }
    val liftPx = with(LocalDensity.current) { 4.dp.roundToPx() }
    // While dragging, the card is raised by 4dp, rounded to whole pixels, in addition to the
    // finger offset.
    val base = if (dragging) IntOffset(0, -liftPx) else IntOffset.Zero
    val delta = dragOffset
    // Drag math uses the grid slot (index), but select, edit and delete report the model's own
    // index. The two agree only while model.sortIndex follows list order.
    val photoIndex = model.sortIndex

    Surface(
        modifier = Modifier
            .size(cardSize)
            .offset { IntOffset(base.x + delta.x.roundToInt(), base.y + delta.y.roundToInt()) }
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .pointerInput(index, selectable) {
                if (!selectable) return@pointerInput
                // The target slot follows the drag distance in whole cards
                var target = index
                // Example: index 1, 3 columns, a card of 100px and an accumulated offset of (160,
                // 120) give 1 + round(1.6) + round(1.2) * 3 = 1 + 2 + 3 = 6. The target is not
                // clamped here, and the step is the card size alone, without the spacing.
                detectDragGesturesAfterLongPress(
                    onDragStart = { onDragStart() },
                    onDrag = { change, amount ->
                        change.consume()
                        dragOffset += amount
                        val step = cardSize.toPx()
                        target = index + (dragOffset.x / step).roundToInt() +
                            (dragOffset.y / step).roundToInt() * columns
                        onMove(target)
                    },
                    onDragEnd = {
                        onDrop(index, target, columns)
                        dragOffset = Offset.Zero
                        onDragEnd()
                    },
                    onDragCancel = {
                        dragOffset = Offset.Zero
                        onDragEnd()
                    }
                )
            }
            .clickable { onSelect(photoIndex) },
        shape = RoundedCornerShape(6.dp),
        color = background,
        shadowElevation = if (dragging) 8.dp else 0.dp,
        border = BorderStroke(1.dp, border)
    ) {
        Box(
            Modifier
                .fillMaxSize()
                .padding(2.dp),
            contentAlignment = Alignment.Center
        ) {
            // A blank url shows the upload progress as text in place of an image.
            if (model.url.isBlank()) {
                // per is the percent text kept by the upload code, "0%" while pending and "100%"
                // once uploaded.
                Text(model.per, color = text, fontSize = 10.sp)
            } else {
                // Images load through Coil with a crossfade and fit a 44dp box whatever the card
                // size; the description numbers cards from 1.
                AsyncImage(
                    model = ImageRequest.Builder(LocalContext.current)
                        .data(model.url)
                        .crossfade(true)
                        .build(),
                    modifier = Modifier.size(44.dp),
                    contentScale = ContentScale.Fit,
                    contentDescription = "点击预览${model.sortIndex + 1}"
                )
            }
            // The overlay is hidden while the card is dragged, so its edit and delete taps cannot
            // fire mid-drag.
            if (selectable && !dragging) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .padding(2.dp)
                        .border(1.dp, accent, RoundedCornerShape(6.dp)),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    // The two round 32dp buttons sit at the card's right edge, placed there by the
                    // CenterEnd alignment of the bordered box.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            "编辑",
                            color = accent,
                            fontSize = 10.sp,
                            modifier = Modifier
                                .size(32.dp)
                                .clip(RoundedCornerShape(16.dp))
                                .clickable { onEdit(photoIndex) }
                                .wrapContentHeight(Alignment.CenterVertically),
                            textAlign = TextAlign.Center
                        )
                        Text(
                            "删除", color = Color(0xFFE34A4A),
                            fontSize = 10.sp,
                            modifier = Modifier
                                .size(32.dp)
                                .clip(RoundedCornerShape(16.dp))
                                .clickable { onDelete(photoIndex) }
                                .wrapContentHeight(Alignment.CenterVertically),
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        }
    }
}
