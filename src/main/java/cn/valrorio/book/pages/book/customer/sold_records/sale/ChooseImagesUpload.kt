/*
 * Uploads each chosen image in turn on the IO dispatcher, adds the returned URLs to a copy of the
 * sale's image list, then reports any failures.
 */
package cn.valrorio.book.pages.book.customer.sold_records.sale

import androidx.compose.runtime.MutableState

import cn.valrorio.common.services.OssService
import cn.valrorio.common.utils.Uni

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun chooseImagesUpload(
    uris: List<String>,
    saleState: MutableState<SaleData>,
) {
    Uni.showLoading("上传中...")
    val imgList = saleState.value.imgList.toMutableList()
    var failed = 0
    uris.forEach { uri ->
        val result = runCatching {
            withContext(Dispatchers.IO) { OssService.getInstance().uploadImage(uri).url.trim() }
        }
        result
            .onSuccess { url ->
                if (url.isBlank()) failed++ else imgList.add(url)
            }
        // A thrown upload counts as a failure here, and a blank URL counts inside onSuccess.
        if (result.isFailure) failed++
    }
    // Only five images are kept, so 4 existing plus 3 new keeps 5.
    updateSale(saleState) { it.copy(imgList = imgList.take(5)) }
    Uni.hideLoading()
    if (failed > 0) {
        Uni.showFailToast(if (failed == uris.size) "上传失败，请重试" else "有${failed}张上传失败")
    }
}
