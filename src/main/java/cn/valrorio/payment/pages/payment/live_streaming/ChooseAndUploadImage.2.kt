package cn.valrorio.payment.pages.payment.live_streaming

import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.ossService
import cn.valrorio.common.utils.Uni
import cn.valrorio.payment.models.KsInfoForm
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 选择并上传图片
 * 将选中的图片上传到 OSS，并把返回的地址写入表单
 */
private suspend fun chooseAndUploadImage(
    uri: String,
    isUploading: MutableState<Boolean>,
    info: MutableState<KsInfoForm>
) {
    isUploading.value = true
    Uni.showLoading("上传中...")

    try {
        val url = withContext(Dispatchers.IO) {
            // Trimming makes a whitespace-only URL count as blank, so it is never written into the
            // form.
            ossService.uploadImage(uri).url.trim()
        }
        // Only a non-blank URL replaces uid, so an earlier uploaded image stays on failure.
        if (url.isNotBlank()) {
            info.value = info.value.copy(uid = url)
            Uni.hideLoading()
        } else {
            Uni.showFailToast("上传失败，请重试")
        }
    } catch (e: Exception) {
        Uni.hideLoading()
        logger.error("[KsInfo] choose image failed", e.message)
        Uni.showFailToast("选择图片失败")
    } finally {
        isUploading.value = false
    }
}
