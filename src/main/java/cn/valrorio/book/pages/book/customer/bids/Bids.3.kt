package cn.valrorio.book.pages.book.customer.bids

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun CashbookCustomerBidsBidsPage(
    customer: Map<String, Any?>,
    bookId: Long = 0
) {
    val logger = Logger("CustomerBids")
    val href = remember { mutableStateOf("") }
    val token = remember { mutableStateOf("") }
    val qrBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val qrLoading = remember { mutableStateOf(false) }
    val customerRefreshing = remember { mutableStateOf(false) }
    val bidCount = remember { mutableIntStateOf(0) }
    val customerState = remember { mutableStateOf(customer) }
    val bookIdState = remember { mutableLongStateOf(bookId) }

    // Makes sure the share link and its token are known, asking the server for them if needed.
    suspend fun ensureShareToken(silent: Boolean = false): Boolean {
        // A token can be recovered from an already known link, so a missing token alone does not
        // cost a request.
        if (href.value.trim().isNotEmpty() && token.value.trim().isEmpty()) {
            token.value = parseTokenFromHref(href.value)
        }
        if (token.value.trim().isNotEmpty() && href.value.trim().isNotEmpty()) return true

        // A positive page bookId wins; with 0 it falls back to bookService.bookId.
        val x = if (bookIdState.longValue > 0) bookIdState.longValue else bookService.bookId
        val id = customerState.value.customerId()
        // All three ids must be positive, otherwise no request is sent.
        if (userService.user.userId <= 0 || x <= 0 || id <= 0) {
            if (!silent) Uni.showFailToast("参数异常，无法生成找车链接")
            return false
        }

        if (!silent) Uni.showLoading("正在生成链接...")
        return try {
            val resp = withContext(Dispatchers.IO) {
                httpManager.post(
                    url = "customer/get/bids/token",
                    params = mapOf("userId" to userService.user.userId, "bookId" to x, "id" to id)
                )
            }
            // Hidden before any toast so the failure message is not covered by the spinner.
            if (!silent) Uni.hideLoading()

            if (resp.responseCode() != 200) {
                if (!silent) Uni.showFailToast(resp.responseMsg("生成链接失败"))
                return false
            }

            val data = resp["data"].asMap() ?: emptyMap()
            href.value = data["href"].asString().trim()
            token.value = data["token"].asString().trim()
            // The server may send only the link; the token is then taken from it.
            if (token.value.isBlank() && href.value.isNotBlank()) token.value = parseTokenFromHref(href.value)

            if (href.value.isBlank() || token.value.isBlank()) {
                if (!silent) Uni.showFailToast("生成链接失败")
                return false
            }

            // Stored only on success, so later calls keep using the same book even if
            // bookService.bookId changes.
            bookIdState.longValue = x
            true
        } catch (ex: Throwable) {
            // Also hidden here because an exception skips the earlier hide.
            if (!silent) Uni.hideLoading()
            logger.error("[CustomerBids] ensureShareToken error", ex.message ?: "")
            if (!silent) Uni.showFailToast("网络异常，请稍后再试")
            false
        }
    }

}
