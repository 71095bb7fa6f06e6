package cn.valrorio.payment.pages.payment.live_streaming

import cn.valrorio.common.utils.Uni
import cn.valrorio.payment.models.DyAccount
import cn.valrorio.payment.services.paymentService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 执行解绑授权账号
 */
internal suspend fun confirmUnbindAction(
    item: DyAccount,
    onBack: () -> Unit,
    showMessage: (String?, String) -> Unit
) {
    Uni.showLoading()
    // Runs the unbind request on the IO dispatcher so the calling thread stays free; the loading
    // indicator brackets the call, also when it ends with an exception.
    val result = try {
        withContext(Dispatchers.IO) {
            paymentService.unbindDyAccount(item.id)
        }
    } finally {
        Uni.hideLoading()
    }

    if (!result.success) {
        showMessage(result.message, "解绑失败")
    } else {
        Uni.showSuccessToast("解绑成功")
        // Waits one second so the success toast is seen before onBack leaves the page.
        delay(1000)
        onBack()
    }
}
