/*
 * Asks the server to break the current contract for the signed-in user, then routes the reply by
 * its code. On 200 it opens the returned agreement link in the web page screen. On 500 and 501 it
 * shows a confirm or cancel modal that leads to identity checking or authorization. Any other code
 * shows the server message. The contract id is read before the request, and the book id only when
 * the user confirms.
 */
package cn.valrorio.book.pages.book.contract.preview.preview

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult

internal suspend fun breakContract(
    contract: MutableState<PreviewContractInfo>,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
    book: MutableState<PreviewBookInfo>
) {
    // A null result from postAction ends the call here, so no modal, toast or navigation follows.
    val resp = postAction(
        "contract/break/contract",
        mapOf(
            "userId" to getUserService().user.userId,
            "id" to contractOf(contract).contractId
        ),
        loadingTitle = "加载中..."
    ) ?: return
    // 500: identity verification required first, 501: authorization required first
    when (responseCode(resp)) {
        200 -> readNavigate(latestOnNavigate)(
            "pages/common/webpage/webpage",
            mapOf("uri" to resp["data"].asPreviewString(), "title" to "解约协议")
        )
        500 -> {
            Uni.showModal(
                content = responseMessage(resp, "请先认证"),
                showCancel = true,
                cancelText = "取消",
                confirmText = "去认证"
            ) { it: UniShowModalResult ->
                if (it.confirm) {
                    // Level 2 and the book id go to the ID-card page. The book state is read at
                    // tap time, not when the request was made.
                    readNavigate(latestOnNavigate)(
                        "pages/payment/idcard/idcard",
                        mapOf("level" to 2L, "bookId" to readBook(book).bookId)
                    )
                }
            }
        }
        501 -> {
            Uni.showModal(
                content = responseMessage(resp, "请先授权"),
                showCancel = true,
                cancelText = "取消",
                confirmText = "去认证"
            ) { it: UniShowModalResult ->
                if (it.confirm) {
                    val data = asPreviewMap(resp["data"])
                    // The data field may be the link itself or a map holding it under uri. The
                    // plain string is used first, and the map is tried only when that string is
                    // blank.
                    val uri = resp["data"].asPreviewString().ifBlank {
                        data?.get("uri").asPreviewString()
                    }
                    if (uri.isNotBlank()) {
                        readNavigate(latestOnNavigate)(
                            "pages/common/webpage/webpage",
                            mapOf("title" to "授权", "uri" to uri)
                        )
                    } else {
                        // When neither form yields a link, a failure toast takes the place of
                        // navigation.
                        Uni.showFailToast("打开失败")
                    }
                }
            }
        }
        else -> showInfo(responseMessage(resp, "操作失败"))
    }
}
