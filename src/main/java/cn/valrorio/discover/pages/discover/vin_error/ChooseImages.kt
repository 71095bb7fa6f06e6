/*
 * Uploads newly picked images on the IO dispatcher, then stores existing plus uploaded URLs for
 * the given type in the Compose state.
 */
package cn.valrorio.discover.pages.discover.vin_error

import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun chooseImages(
    type: Int,
    current: List<String>,
    paths: List<String>,
    state: MutableState<VinErrorUiState>,
) {
    Uni.showLoading("正在上传...")
    runCatching {
        val uploaded = withContext(Dispatchers.IO) { uploadNewImages(paths, current) }
        // The state changes only after every upload returns; a thrown upload leaves it untouched.
        val next = withImages(state.value, type, current + uploaded)
        state.value = next
    }.onFailure {
        logger.error("[DiscoverVinError] Choose image failed", it.message ?: "")
        Uni.showFailToast("图片上传失败")
    }
    // Runs after both success and failure, so the loading indicator is always dismissed.
    Uni.hideLoading()
}
