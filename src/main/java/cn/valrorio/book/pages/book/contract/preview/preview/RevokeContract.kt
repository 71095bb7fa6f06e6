/*
 * Posts a revoke to the caller-chosen endpoint with the user id, the contract id and the trimmed
 * modal text as the reason. Success shows successText, then finishes through finishAfterToast.
 * Failure shows the server message as a toast or, when that message mentions a new contract, as a
 * dialog whose confirm button starts newContractAfterRevoke.
 */
package cn.valrorio.book.pages.book.contract.preview.preview

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun revokeContract(
    api: String,
    result: cn.valrorio.common.utils.UniShowModalResult,
    successText: String,
    contract: MutableState<PreviewContractInfo>,
    scope: CoroutineScope,
    latestOnBack: State<() -> Unit>,
    closed: MutableState<Boolean>,
    target: MutableState<Map<String, Any?>>,
    overviewAuth: MutableState<Boolean>,
    book: MutableState<PreviewBookInfo>,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>
) {
    // A null reply returns silently, showing neither toast nor dialog.
    val resp = postAction(api, mapOf("userId" to getUserService().user.userId, "id" to contract.value.contractId, "reason" to result.content.trim())) ?: return
    if (responseCode(resp) == 200) {
        Uni.showSuccessToast(successText)
        finishAfterToast(scope, latestOnBack)
    } else {
        val message = responseMessage(resp, "撤销失败")
        // When the server points to a new contract, offer to sign one instead of only showing the error
        if (message.contains("新合同")) {
            Uni.showModal(
                content = message,
                showCancel = true,
                cancelText = "取消",
                confirmText = "新签合同",
                success = { dialog ->
                    if (dialog.confirm) {
                        // The dialog callback is not suspending, so the new-contract flow is
                        // launched in the passed scope; cancelling the dialog does nothing.
                        scope.launch { newContractAfterRevoke(closed, target, overviewAuth, book, contract, latestOnNavigate) }
                    }
                }
            )
        } else {
            Uni.showFailToast(message)
        }
    }
}
