/*
 * Uploads chosen images one by one on the IO dispatcher. Each non-blank URL returned is appended
 * to the current tab's bill images, while blank results and exceptions are counted as failures.
 * The bill is then updated with at most five images, and a toast shows how many failed.
 */
package cn.valrorio.book.pages.book.statistics.investment.create

import androidx.compose.runtime.MutableState

import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 上传选中的图片并更新当前单据
 * @param tab 当前 Tab
 * @param uris 选中的图片 URI 列表
 * @param costBillDelegate 投资支出单据状态
 * @param saleBillDelegate 投资收入单据状态
 * @param logger 日志记录器
 */
internal suspend fun uploadChosenImages(
    tab: Int,
    uris: List<String>,
    costBillDelegate: MutableState<InvestmentBill>,
    saleBillDelegate: MutableState<InvestmentBill>,
    logger: Logger,
) {
    Uni.showLoading("上传中...")
    var failCount = 0
    val latestImgList = billByTab(costBillDelegate, saleBillDelegate, tab).imgList.toMutableList()
    uris.forEach { uri ->
        kotlin.runCatching {
            // runCatching also catches CancellationException, so a cancelled upload counts as a
            // failure and the loop goes on.
            withContext(Dispatchers.IO) { uploadImageLambda(uri) }
        }.onSuccess { imageUrl ->
            if (imageUrl.isNotBlank()) {
                latestImgList.add(imageUrl)
            } else {
                failCount++
            }
        }.onFailure {
            failCount++
            logger.error("[InvestmentCreate] upload image failed", it.message.orEmpty())
        }
    }
    // The bill is read again so that only imgList is replaced and its other fields keep their
    // current values.
    val currentBill = billByTab(costBillDelegate, saleBillDelegate, tab)
    // For example, 3 existing images plus 4 new uploads give 7 URLs, and take(5) keeps the first
    // five.
    updateBill(costBillDelegate, saleBillDelegate, tab, currentBill.copy(imgList = latestImgList.take(5)))
    if (failCount > 0) {
        Uni.showToast("${failCount}张图片上传失败")
    }
    Uni.hideLoading()
}
