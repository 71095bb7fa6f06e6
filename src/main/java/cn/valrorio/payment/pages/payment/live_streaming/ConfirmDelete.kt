package cn.valrorio.payment.pages.payment.live_streaming

import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni
import cn.valrorio.payment.models.DyAccount
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun confirmDelete(
    info: MutableState<DyAccount>,
    onBack: () -> Unit
) {
    Uni.showLoading()

    // The service call runs on the IO dispatcher, and the loading indicator stays up until that
    // call returns or ends with an exception.
    val result = try {
        withContext(Dispatchers.IO) {
            deleteDyAccountAction(info)
        }
    } finally {
        Uni.hideLoading()
    }

    // On failure the page stays open; the server message is shown, with "删除失败" as the title or
    // fallback.
    if (!result.success) {
        showMessage(result.message, "删除失败")
        return
    }

    Uni.showSuccessToast("删除成功")
    // This waits one second so the success toast stays visible before the page closes.
    delay(1000)
    onBack()
}
