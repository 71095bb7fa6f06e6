/*
 * Posts a revoke request for the current contract's approval with the signed-in user's id, then
 * either toasts success and finishes through finishAfterToast, or toasts the server's message.
 */
package cn.valrorio.book.pages.book.contract.preview.preview

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope

private suspend fun revokeApproval(
    contract: MutableState<PreviewContractInfo>,
    scope: CoroutineScope,
    latestOnBack: State<() -> Unit>
) {
    // A null reply from postAction ends here with no toast.
    val resp = postAction("contract/revoke/contractApproval", mapOf("userId" to getUserService().user.userId, "id" to contract.value.contractId)) ?: return
    if (responseCode(resp) == 200) {
        Uni.showSuccessToast("已撤回")
        finishAfterToast(scope, latestOnBack)
    } else {
        Uni.showFailToast(responseMessage(resp, "撤回失败"))
    }
}
