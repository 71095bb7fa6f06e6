/*
 * Uploads each chosen image in turn while a loading dialog and the busy flag are shown, then
 * appends the non-blank URLs to the current list and reports any failed uploads in a toast.
 */
package cn.valrorio.book.pages.book.customer.create

import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger

 suspend fun chooseImagesUpload(
    uris: List<String>,
    onChanged: (List<String>) -> Unit,
    current: List<String>,
    uploadingImages: MutableState<Boolean>,
    logger: Logger
) {
    uploadingImages.value = true
    Uni.showLoading("上传中...")
    // A blank URL counts as a failed upload, so it is dropped here and counted as a failure below.
    val uploaded = uris.mapNotNull {
        cashbookCustomerCreateCreatePageUploadSingleImage(logger,it).takeIf { url -> url.isNotBlank() }
    }
    Uni.hideLoading()
    uploadingImages.value = false
    if (uploaded.isNotEmpty()) {
        // Keeps at most five images: for example, 4 current plus 3 uploaded gives the first 5.
        onChanged((current + uploaded).take(5))
    }
    if (uploaded.size < uris.size) {
        Uni.showFailToast(if (uploaded.isEmpty()) "上传失败，请重试" else "有${uris.size - uploaded.size}张上传失败")
    }
}
