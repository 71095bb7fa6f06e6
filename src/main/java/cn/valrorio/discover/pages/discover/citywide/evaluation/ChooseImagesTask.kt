/*
 * Uploads picked images on the IO dispatcher behind a loading dialog and appends the returned URLs
 * to the shared image state.
 */
package cn.valrorio.discover.pages.discover.citywide.evaluation

import androidx.compose.runtime.MutableState

import cn.valrorio.common.utils.Uni

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class ChooseImagesTask(
    private val uris: List<String>,
    private val remain: Int,
    private val imagesDelegate: MutableState<List<String>>
) : suspend CoroutineScope.() -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        Uni.showLoading("正在上传...")
        try {
            // With four images already held and three uploaded, the merge below keeps only the
            // first two new URLs.
            val uploaded = withContext(Dispatchers.IO, UploadImagesTask(uris, remain))
            // keep at most six images
            imagesDelegate.value = (imagesDelegate.value + uploaded).take(6)
            Uni.hideLoading()
            // Failed uploads are dropped rather than thrown, so an empty result is how failure
            // shows up here.
            if (uploaded.isEmpty()) Uni.showFailToast("图片上传失败")
        } catch (_: Exception) {
            Uni.hideLoading()
            Uni.showFailToast("图片上传失败")
        }
    }

}
