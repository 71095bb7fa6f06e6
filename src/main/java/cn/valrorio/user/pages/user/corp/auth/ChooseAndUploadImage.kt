/*
 * Lets the user pick one image, uploads it off the main thread, logs the upload and stores the
 * resulting source in the corp-state field chosen by type, with a loading indicator shown during
 * the work.
 */
package cn.valrorio.user.pages.user.corp.auth

import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowActionSheetResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun chooseAndUploadImage(
    result: UniShowActionSheetResult,
    type: AuthImageType,
    logContent: String,
    corpDelegate: MutableState<CorpAuthInfo>,
) {
    // Tap index 0 selects the camera; any other index passes fromCamera = false.
    val path = chooseOneImage(fromCamera = result.tapIndex == 0)
    // A blank path ends the call before any loading indicator appears.
    if (path.isBlank()) return
    Uni.showLoading(title = "上传中...")
    try {
        val url = withContext(Dispatchers.IO) { uploadImageUrl(path) }
        val source = normalizeImageSource(url)
        withContext(Dispatchers.IO) { reportUploadLog(logContent) }
        Uni.hideLoading()
        when (type) {
            AuthImageType.IdCardFront -> setCorpInfo(corpDelegate, corpInfo(corpDelegate).copy(idCardFront = source))
            AuthImageType.IdCardBack -> setCorpInfo(corpDelegate, corpInfo(corpDelegate).copy(idCardBack = source))
            // A business license image goes through recognizeBusinessLicense, which receives the
            // current info and the source and returns the info that is stored.
            AuthImageType.BusinessLicense -> setCorpInfo(corpDelegate, recognizeBusinessLicense(corpInfo(corpDelegate), source))
            AuthImageType.Shop -> setCorpInfo(corpDelegate, corpInfo(corpDelegate).copy(shopImage = source))
        }
    } catch (e: Exception) {
        logger.error("[CorpAuthPage] upload failed", e.message)
        Uni.hideLoading()
        Uni.showFailToast("上传失败，请重试")
    }
}
