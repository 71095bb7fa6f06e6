/*
 * Uploads an image chosen by URI through ossService and writes the returned URL into a
 * live-streaming application form. There are two overloads: the DyInfoForm one stores the URL in
 * gcn and also sets hadCertificate, and the KsInfoForm one stores it in img. Both raise an
 * uploading flag and show a loading dialog first. They then run the upload on Dispatchers.IO and
 * trim the URL. The flag is reset in finally, so it clears on every path, including exceptions.
 */
package cn.valrorio.payment.pages.payment.live_streaming

import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.ossService
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import cn.valrorio.payment.models.DyInfoForm
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import cn.valrorio.payment.models.KsInfoForm

/**
 * Both overloads log through this one tagged logger, and the bracketed prefix in each message
 * tells the form types apart.
 */
private val logger = Logger("PaymentLiveStreamingDyInfoPage")

internal suspend fun chooseAndUploadImage(
    isUploading: MutableState<Boolean>,
    uri: String,
    info: MutableState<DyInfoForm>,
    hadCertificate: MutableState<Boolean>
) {
    setUploading(isUploading, true)

    Uni.showLoading("上传中...")

    try {
        val imageUrl = withContext(Dispatchers.IO) {
            val result = ossService.uploadImage(uri)
            result.url.trim()
        }

        // A URL that is blank after trimming counts as a failed upload, so the form field and the
        // certificate flag stay unchanged.
        if (imageUrl.isNotBlank()) {
            setInfo(info, getInfo(info).copy(gcn = imageUrl))
            setHadCertificate(hadCertificate, true)
            Uni.hideLoading()
        } else {
            Uni.showFailToast("上传失败，请重试")
        }
    } catch (e: Exception) {
        Uni.hideLoading()
        logger.error("[DyInfo] choose image failed", e.message)
        Uni.showFailToast("选择图片失败")
    } finally {
        setUploading(isUploading, false)
    }
}

/**
 * 选择并上传图片
 * 将选中的图片上传到 OSS，并把返回的地址写入表单
 */
internal suspend fun chooseAndUploadImage(
    uri: String,
    isUploading: MutableState<Boolean>,
    info: MutableState<KsInfoForm>
) {
    isUploading.value = true
    Uni.showLoading("上传中...")

    try {
        val url = withContext(Dispatchers.IO) {
            ossService.uploadImage(uri).url.trim()
        }
        // Only a non-blank URL replaces img, so an earlier uploaded image stays on failure.
        if (url.isNotBlank()) {
            info.value = info.value.copy(img = url)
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
