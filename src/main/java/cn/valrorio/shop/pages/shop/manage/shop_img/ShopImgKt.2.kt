package cn.valrorio.shop.pages.shop.manage.shop_img

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.OssService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun onDeleteClick(
  currentList: MutableState<List<ShopPhotoItemModel>>,
  previewList: MutableState<List<ShopPhotoItemModel>>,
  index: Int,
) {
  if (index < 0 || index >= photoList(currentList).size) return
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
    // Zero or negative lengths pass as well, and the cap is strict: 20 * 1024 * 1024 = 20,971,520
    // bytes, so a file of exactly that size is rejected.
    size <= 0 || size < 20 * 1024 * 1024
  }.getOrDefault(true)
}

private fun uploadPendingImages(
  scope: CoroutineScope,
  uploading: MutableState<Boolean>,
  currentList: MutableState<List<ShopPhotoItemModel>>,
  draggingIdState: MutableLongState,
  previewList: MutableState<List<ShopPhotoItemModel>>,
  logger: Logger,
) {
  if (isUploading(uploading)) return
  setUploading(uploading, true)
  Uni.showLoading("上传中...")
  // Uploads pending photos one at a time until none are left; failed ones are removed.
  scope.launch {
    try {
      var failed = 0
      while (true) {
        // The list is re-read on every pass, so photos appended while this loop runs are picked up
        // by it.
        val pending = photoList(currentList).firstOrNull { it.uploading }
        // Each pass either clears the pending flag or removes the photo, which is what lets the
        // loop end.
        if (pending == null) break
        val r = runCatching {
          OssService.instance.uploadImage(pending.tmp)
        }
        r.onSuccess { res ->
          setPhotoList(currentList, photoList(currentList).map { item ->
            if (item.id == pending.id)
              item.copy(
                url = res.url,
                tmp = res.url,
                progress = 1f,
                progressText = "100%",
                uploading = false,
              )
            else
              item
          })
          // The preview is not refreshed while a drag is active (draggingId != 0).
          if (draggingId(draggingIdState) == 0L) {
            setPreviewList(previewList, photoList(currentList))
          }
        }
        r.onFailure { e ->
          ++failed
          logger.error("[MinishopShopImg] upload image error", e.message ?: "")
          val filtered = photoList(currentList).filter { it.id != pending.id }
          // Sort indices are renumbered so no gap is left where the failed photo was.
          setPhotoList(currentList, normalizeSortIndex(filtered))
          if (draggingId(draggingIdState) == 0L) {
            setPreviewList(previewList, photoList(currentList))
          }
        }
      }
      if (failed > 0) Uni.showFailToast("上传失败")
      Uni.hideLoading()
    } finally {
      // This runs even if the loop throws, so a later call is not blocked by the guard.
      setUploading(uploading, false)
    }
  }
}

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
  val copy = photoList(currentList).toMutableList()
  var added = 0
  var oversized = 0
  for (p in paths) {
    // Photos skipped by the 9-photo cap are counted here too, so they share the 20MB toast.
    if (copy.size >= 9 || !isFileLt20MB(context, p)) {
      ++oversized
      continue
    }
    // Each new photo starts at 0% and is flagged as pending, which is how the upload loop finds
    // it.
    val item = ShopPhotoItemModel(nextPhotoId(photoIdState), p, p, copy.size, 0f, "0%", true)
    copy += item
    ++added
  }
  // Nothing is written to state when every path was skipped.
  if (added == 0) {
    Uni.showFailToast("上传失败")
    return
  }
  val normalized = normalizeSortIndex(copy)
  setPhotoList(currentList, normalized)
  setPreviewList(previewList, photoList(currentList))
  if (oversized > 0) Uni.showFailToast("部分图片超过20MB，已跳过")
  uploadPendingImages(scope, uploading, currentList, draggingIdState, previewList, logger)
}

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
  if (photoList(currentList).size >= 9) {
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
  if (err != null) {
    logger.error("[MinishopShopImg] open camera error", err.message ?: "")
    Uni.showFailToast("获取失败，请稍后再试")
  }
}
