package cn.valrorio.discover.pages.discover.wholesale.wholesale_info

import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import cn.valrorio.discover.services.asString
import cn.valrorio.discover.services.responseCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val logger = Logger("WholesaleInfoPage")
private const val CONTACT_SAVE_RELEASE_DELAY_MS = 1500L

// 保存批发信息，成功后通知上一页并延时返回。
private fun saveInfo(
    scope: CoroutineScope,
    car: MutableState<Map<String, Any>>,
    wholesalePrice: MutableState<String>,
    showWholesaleMaintenance: MutableState<Boolean>,
    wholesaleRemarks: MutableState<String>,
    wholesaleDate: MutableState<String>,
    returnStateKey: String,
    onBack: () -> Unit
) {
    scope.launch {
        if (carMap(car).isEmpty()) {
            Uni.showFailToast("暂无车辆数据")
            return@launch
        }

        val userId = getUserService().getRuntimeUserId()
        val billId = carMap(car).long("billId")
        val bookId = carMap(car).long("bookId")
        // All three ids must be positive, so a zero or negative value stops the save before any
        // request is sent.
        if (userId <= 0 || billId <= 0 || bookId <= 0) {
            Uni.showFailToast("参数异常")
            return@launch
        }
        if (!validateWholesalePrice(wholesalePrice)) return@launch

        // With map plus, a key also returned by wholesaleFormData replaces the id value here.
        val payload = mapOf(
            "billId" to billId,
            "bookId" to bookId,
            "userId" to userId
        ) + wholesaleFormData(
            wholesalePrice = wholesalePrice,
            car = car,
            showWholesaleMaintenance = showWholesaleMaintenance,
            wholesaleRemarks = wholesaleRemarks,
            wholesaleDate = wholesaleDate
        )

        Uni.showLoading("正在保存")
        try {
            val response = withContext(Dispatchers.IO) {
                wholesaleSaveResponse(payload)
            }
            // Loading is hidden before the code check, so both outcomes clear it.
            Uni.hideLoading()
            // Any code other than 200 is a failure; a blank msg falls back to the default text.
            if (responseCode(response) != 200) {
                val message = response["msg"].asString().ifBlank { "保存失败" }
                Uni.showFailToast(message)
                return@launch
            }
            Uni.showSuccessToast("保存成功")
            notifyWholesaleInfoUpdated(
                car = car,
                wholesalePrice = wholesalePrice,
                wholesaleRemarks = wholesaleRemarks,
                wholesaleDate = wholesaleDate,
                showWholesaleMaintenance = showWholesaleMaintenance
            )
            // Holds for 1500 ms between the success toast and leaving the page; the caller is
            // notified before this pause.
            delay(CONTACT_SAVE_RELEASE_DELAY_MS)
            leavePage(returnStateKey, onBack)
        } catch (exception: Exception) {
            logger.error("[WholesaleInfoPage] save failed", exception.message)
            Uni.hideLoading()
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}
