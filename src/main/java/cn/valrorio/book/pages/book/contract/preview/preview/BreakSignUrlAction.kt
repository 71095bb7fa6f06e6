/*
 * Fetches the signing link for breaking the current contract and opens it in the web page screen
 * with the agreement title. Any code other than 200 shows a failure toast with the server message
 * instead.
 */
package cn.valrorio.book.pages.book.contract.preview.preview

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Uni

internal suspend fun getBreakSignUrl(
    contract: MutableState<PreviewContractInfo>,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>
) {
    // A null result returns at once with nothing shown.
    val resp = postAction(
        "contract/get/breakSignUrl",
        mapOf(
            "userId" to getUserService().user.userId,
            "id" to contractOf(contract).contractId
        )
    ) ?: return
    if (responseCode(resp) == 200) {
        readNavigate(latestOnNavigate)(
            "pages/common/webpage/webpage",
            mapOf("uri" to asPreviewString(resp["data"]), "title" to "解约协议")
        )
    } else {
        Uni.showFailToast(responseMessage(resp, "获取失败"))
    }
}
