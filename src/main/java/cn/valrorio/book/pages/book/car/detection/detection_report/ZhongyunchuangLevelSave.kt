/*
 * Posts a new star rating on the IO dispatcher while a loading indicator shows. On response code
 * 200 it updates the cached bill's value, fires an event carrying it and shows a success toast;
 * otherwise, or when the request throws, it shows a failure toast.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report

import androidx.compose.runtime.MutableState

import cn.valrorio.book.services.BillService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import cn.valrorio.book.services.responseCode

/** 保存评星等级，并提示结果。 */
internal suspend fun zhongyunchuangLevelSave(value: String, state: MutableState<DetectionReportPageState>) {
    Uni.showLoading("修改中...")
    runCatching {
        withContext(Dispatchers.IO) { zhongyunchuangLevelPost(value, state) }
    }.onSuccess { response ->
        Uni.hideLoading()
        // The cached bill and event listeners change only after the server accepts the value.
        if (response.responseCode() == 200) {
            BillService.getInstance().bill.zhongyunchuangCarstar = value
            EventUtil.fire("car-create.zhongyunchuangCarstar", value)
            Uni.showSuccessToast("保存成功")
        } else {
            Uni.showFailToast(response.responseMessage("保存失败"))
        }
    }.onFailure {
        // Loading is hidden on every path before any toast appears.
        Uni.hideLoading()
        Uni.showFailToast("网络异常,请稍后再试")
    }
}
