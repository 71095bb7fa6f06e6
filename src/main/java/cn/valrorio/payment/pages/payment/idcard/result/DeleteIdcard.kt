/*
 * Deletes the user's ID card through the payment service on the IO dispatcher, shows a loader and
 * then a toast, and calls onBack one second after a success.
 */
package cn.valrorio.payment.pages.payment.idcard.result

import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.payment.services.paymentService
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun deleteIdcard(onBack: () -> Unit) {
    try {
        Uni.showLoading()
        val response = withContext(Dispatchers.IO) {
            paymentService.deleteIdentityIdcard(userService.user.identity.info?.idcard ?:"")
        }
        Uni.hideLoading()
        // Any response code other than 200 counts as a failure; the server's message is shown if
        // there is one, else the default text.
        if (responseCode(response) != 200) {
            Uni.showFailToast(responseMessage(response, "删除失败"))
            return
        }
        Uni.showSuccessToast("删除成功")
        delay(1000L)
        onBack()
    } catch (e: CancellationException) {
        // After the loader is hidden, cancellation is rethrown so the coroutine still stops.
        Uni.hideLoading()
        throw e
    } catch (e: Exception) {
        Uni.hideLoading()
        Uni.showFailToast("网络异常，请稍后再试")
    }
}
