/*
 * Deletes the current contract on the server for the signed-in user. On 200 it shows a success
 * toast and leaves the page; any other code gives a failure toast with the server message.
 */
package cn.valrorio.book.pages.book.contract.preview.preview

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope

internal suspend fun deleteContract(
    contract: MutableState<PreviewContractInfo>,
    scope: CoroutineScope,
    latestOnBack: State<() -> Unit>
) {
    val resp = postAction(
        "contract/delete/contract",
        mapOf(
            "userId" to getUserService().user.userId,
            "id" to contractOf(contract).contractId
        )
    ) ?: return
    if (responseCode(resp) == 200) {
        Uni.showSuccessToast("已删除此合同")
        // Leaving goes through finishAfterToast with the caller's scope, so the back callback is
        // not invoked directly here.
        finishAfterToast(scope, latestOnBack)
    } else {
        Uni.showFailToast(responseMessage(resp, "删除失败"))
    }
}
