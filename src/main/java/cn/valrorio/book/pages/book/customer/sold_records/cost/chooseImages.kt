/*
 * Uploads the picked images one at a time on the IO dispatcher and appends each returned URL after
 * the images already in the list. It then stores only the first five, so with 4 existing images
 * and 3 uploads just the first new one is kept, and finally reports any failures.
 */
package cn.valrorio.book.pages.book.customer.sold_records.cost

import androidx.compose.runtime.MutableState

import cn.valrorio.common.utils.Uni

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun chooseImages(uris: List<String>, cost: MutableState<CostData>) {
    Uni.showLoading("上传中...")
    var failCount = 0
    val newUrls = mutableListOf<String>()
    newUrls.addAll(cost.value.imgList)
    uris.forEach { uri ->
        try {
            val url = withContext(Dispatchers.IO) { uploadChosenImage(uri) }
            // A blank URL counts as a failure, just as a thrown error does.
            if (url.isNotBlank()) {
                newUrls.add(url)
            } else {
                failCount++
            }
        } catch (_: Throwable) {
            failCount++
        }
    }
    // At most five images are kept
    updateCost(cost) { current ->
        current.copy(imgList = newUrls.take(5))
    }
    Uni.hideLoading()
    if (failCount > 0) {
        // With 3 uris, 3 failures show the retry message and 1 failure shows the count.
        Uni.showFailToast(if (failCount == uris.size) "上传失败，请重试" else "有${failCount}张上传失败")
    }
}
