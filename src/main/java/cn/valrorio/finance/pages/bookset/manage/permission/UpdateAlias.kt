/*
 * Posts a contact's new alias for a book and mirrors the result locally. On response code 200, the
 * nickname of the matching contact in the shared contacts state is replaced and a success toast
 * appears. Any other code shows the server message or a default. A failed request is logged and
 * toasted, while cancellation only hides the loading indicator before being rethrown. Every path
 * hides loading.
 */
package cn.valrorio.finance.pages.bookset.manage.permission

import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.pages.bookset.manage.manage.responseCode
import cn.valrorio.finance.pages.bookset.manage.manage.responseMsg
import kotlinx.coroutines.CancellationException

suspend fun updateAlias(
    userId: Long,
    currentBookId: Long,
    item: BookPermissionContact,
    alias: String,
    contacts: MutableState<List<BookPermissionContact>>,
    logger: Logger
) {
    val result = runCatching {
        getHttpManager().post<Map<String, Any?>>(
            "accountBook/modify/contact/alias",
            mapOf(
                "userId" to userId,
                "bookId" to currentBookId,
                "targetId" to item.userId,
                "alias" to alias
            )
        )
    }
    result.onSuccess { response ->
        if (response.responseCode() == 200) {
            // A blank alias falls back to the contact's nickname
            val nextNick = alias.ifBlank { item.nickname }
            // Builds a new list and assigns it, so the state receives a new value; only entries
            // whose userId matches item.userId change.
            contacts.value = contacts.value.map { cur ->
                if (cur.userId != item.userId) cur else cur.copy(nickname = nextNick)
            }
            Uni.showToast("修改成功")
            Uni.hideLoading()
        } else {
            Uni.showToast(response.responseMsg("修改失败"))
            Uni.hideLoading()
        }
    }.onFailure { e ->
        if (e is CancellationException) {
            Uni.hideLoading()
            // Rethrown so that coroutine cancellation still propagates past runCatching instead of
            // being reported as a network error.
            throw e
        }
        logger.error("[BooksetPermission] alias error", e.message ?: "")
        Uni.showToast("网络异常，请稍后再试")
        Uni.hideLoading()
    }
}
