package cn.valrorio.book.pages.book.contract.preview.preview

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Copies the current contract on the server and then opens the result for editing.
 */
private fun onCopy(
    scope: CoroutineScope,
    closed: MutableState<Boolean>,
    target: MutableState<Map<String, Any?>>,
    overviewAuth: MutableState<Boolean>,
    contract: MutableState<PreviewContractInfo>,
    contractRaw: MutableState<Map<String, Any?>>,
    webUrl: MutableState<String>,
    webMountedKey: MutableState<Long>,
    loadingWeb: MutableState<Boolean>,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
    contractUpdateCallbackId: String,
    book: MutableState<PreviewBookInfo>,
) {
    // Nothing is sent unless checkOverviewAuth passes.
    if (!checkOverviewAuth(closed, target, overviewAuth)) return
    scope.launch {
        val query = mapOf("userId" to userService.user.userId, "id" to contract.value.contractId)
        // A null response ends the coroutine without a toast.
        val resp = postAction("contract/copy/contract", query) ?: return@launch
        if (responseCode(resp) != 200) {
            Uni.showFailToast(responseMessage(resp, "\u590d\u5236\u5931\u8d25"))
            return@launch
        }
        // If the response has no usable data, an empty map is applied.
        applyContract(contractRaw, webUrl, contract, webMountedKey, loadingWeb, asPreviewMap(resp["data"]) ?: emptyMap())
        readContract(contract)
        // Runs last so editing starts from the state that applyContract and readContract just set.
        onEdit(closed, target, overviewAuth, contract, latestOnNavigate, contractUpdateCallbackId, contractRaw, book)
    }
}
