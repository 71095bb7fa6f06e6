/*
 * Uploads one image while a loading dialog shows, then writes the returned URL into formWx via
 * setFormWx or shows a failure toast.
 */
package cn.valrorio.book.pages.book.customer.create

import androidx.compose.runtime.MutableState

import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger

private suspend fun uploadWxImage(
    uri: String,
    logger: Logger,
    formWx: MutableState<String>
) {
    Uni.showLoading("上传中...")
    val imageUrl = uploadSingleImage(logger, uri)
    Uni.hideLoading()
    // A blank URL counts as failure and leaves formWx unchanged.
    if ( imageUrl.isBlank() ) {
        Uni.showFailToast("上传失败，请重试")
    } else {
        setFormWx(formWx, imageUrl)
    }
}
