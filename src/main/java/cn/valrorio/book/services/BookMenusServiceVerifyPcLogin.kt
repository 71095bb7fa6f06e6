/*
 * Verifies a user id and token with the server while a loading indicator is shown, then reacts by
 * response code. A 200 shows a success toast. A 900 offers a VIP upgrade modal whose confirm
 * button navigates to the VIP payment page with up=1. Any other outcome shows the server message,
 * or a default, in a single-button modal.
 */
package cn.valrorio.book.services

import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager

internal suspend fun verifyPcLogin(
    userId: Long,
    token: String,
    onNavigate: ((String, Map<String, Any>) -> Unit)?
) {
    Uni.showLoading()
    // Exceptions from post become null, so hideLoading still runs and the else branch reports the
    // failure.
    val result = runCatching {
        httpManager.post(
            "user/verify/token",
            mapOf("userId" to userId, "token" to token),
        ) as? Map<String, Any?>
    }.getOrNull()
    Uni.hideLoading()

    val code = result?.let(::responseCode)
    when {
        code == 200 -> Uni.showSuccessToast("登录成功")
        code == 900 -> {
            val message = result?.let { messageText(it, "需要升级VIP") } ?: "需要升级VIP"
            Uni.showModal(
                content = message,
                showCancel = true,
                cancelText = "取消",
                confirmText = "升级VIP",
                success = { res ->
                    if (res.confirm && onNavigate != null) {
                        onNavigate("pages/payment/vip/vip", mapOf("up" to 1))
                    }
                }
            )
        }
        else -> {
            val message = result?.let { messageText(it, "验证失败") } ?: "验证失败"
            Uni.showModal(content = message, showCancel = false)
        }
    }
}
