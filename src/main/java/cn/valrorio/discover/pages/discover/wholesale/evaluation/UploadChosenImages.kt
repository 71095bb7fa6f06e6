/*
 * Uploads chosen image URIs on the IO dispatcher while a loading indicator shows, then appends the
 * resulting URLs to the current list through update.
 */
package cn.valrorio.discover.pages.discover.wholesale.evaluation

import cn.valrorio.common.services.OssService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun uploadChosenImages(
    update: (List<String>) -> Unit,
    current: List<String>,
    max: Int,
    uris: List<String>,
    remain: Int,
) {
    Uni.showLoading("正在上传...")
    val uploaded = withContext(Dispatchers.IO) {
        // Only the first remain URIs are uploaded. A failed or blank upload is dropped without
        // notice.
        uris.take(remain).mapNotNull { uri ->
            runCatching { OssService.getInstance().uploadImage(uri).url.trim() }
                .getOrNull()
                ?.takeIf { it.isNotBlank() }
        }
    }
    Uni.hideLoading()
    // If current has 8 images, max is 9 and 2 upload, the result is cut to 9.
    if (uploaded.isEmpty()) Uni.showFailToast("图片上传失败") else update((current + uploaded).take(max))
}
