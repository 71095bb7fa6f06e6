package cn.valrorio.book.pages.book.contract.preview.preview

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private fun onEdit(
    closedState: MutableState<Boolean>,
    targetState: MutableState<Map<String, Any?>>,
    loadingState: MutableState<Boolean>,
    contractState: MutableState<PreviewContractInfo>,
    onNavigateState: State<(String, Map<String, Any?>) -> Unit>,
    contractNo: String,
    routeState: MutableState<Map<String, Any?>>,
    bookState: MutableState<PreviewBookInfo>,
) {
    // Every action on this page first passes checkOverviewAuth; a false result stops the action
    // here.
    if (!checkOverviewAuth(closedState, targetState, loadingState)) return
    // Paper contracts cannot be sent from here; this check runs only after the auth check passes,
    // so an auth failure takes precedence.
    if (contractOf(contractState).print) {
        showInfo("纸质合同请登录电脑端操作")
        return
    }
    navigateOf(onNavigateState)(
        "pages/book/contract/preview/send/send",
        routePayload(contractNo, routeState, bookState, targetState, closedState),
    )
}

private fun onSignature(
    scope: CoroutineScope,
    closedState: MutableState<Boolean>,
    targetState: MutableState<Map<String, Any?>>,
    loadingState: MutableState<Boolean>,
    contractState: MutableState<PreviewContractInfo>,
    onNavigateState: State<(String, Map<String, Any?>) -> Unit>,
) {
    if (!checkOverviewAuth(closedState, targetState, loadingState)) return
    scope.launch {
        // A null response ends the coroutine with no toast here.
        val response = postAction(
            action = "contract/get/signUrl",
            params = mapOf(
                "userId" to userService.user.userId,
                "id" to contractOf(contractState).contractId,
            ),
        ) ?: return@launch
        if (responseCode(response) == 200) {
            // The data is trimmed, so a URL of only whitespace counts as empty and stops
            // navigation.
            val signUrl = response["data"].asPreviewString().trim()
            if (signUrl.isEmpty()) {
                Uni.showFailToast("签署链接为空")
            } else {
                onNavigateState.value(
                    "pages/book/contract/signature/signature",
                    mapOf("url" to signUrl, "title" to "签署${contractOf(contractState).type}"),
                )
            }
        } else {
            Uni.showFailToast(responseMessage(response, "获取签署链接失败"))
        }
    }
}

fun finishAfterToast(
    scope: CoroutineScope,
    onBackState: State<() -> Unit>,
) {
    scope.launch {
        // The 1000 ms wait leaves time for a toast shown just before to be seen before the page
        // goes back; if the scope is cancelled during the wait, the back call never runs.
        delay(1000)
        backOf(onBackState)()
    }
}

private fun onDelete(
    closedState: MutableState<Boolean>,
    targetState: MutableState<Map<String, Any?>>,
    loadingState: MutableState<Boolean>,
    scope: CoroutineScope,
    contractState: MutableState<PreviewContractInfo>,
    onBackState: State<() -> Unit>,
) {
    if (!checkOverviewAuth(closedState, targetState, loadingState)) return
    showConfirm("确定删除此合同吗？") {
        // Deletion starts only after the user confirms, and the same scope is passed on for any
        // follow-up work.
        scope.launch { deleteContract(contractState, scope, onBackState) }
    }
}

// A true flag opens the contract page with type 0, otherwise with type 1.
private fun showAuthDialog(
    onNavigateState: State<(String, Map<String, Any?>) -> Unit>,
    authorized: Boolean,
    message: String,
) {
    Uni.showModal(
        content = message,
        showCancel = true,
        cancelText = "取消",
        confirmText = "去认证",
        success = { result ->
            if (result.confirm) navigateOf(onNavigateState)(
                "pages/book/contract/contract/contract",
                mapOf("index" to 1, "type" to if (!authorized) 1 else 0),
            )
        },
    )
}

suspend fun onNewContract(
    closedState: MutableState<Boolean>,
    targetState: MutableState<Map<String, Any?>>,
    loadingState: MutableState<Boolean>,
    bookState: MutableState<PreviewBookInfo>,
    contractState: MutableState<PreviewContractInfo>,
    onNavigateState: State<(String, Map<String, Any?>) -> Unit>,
) {
    if (!checkOverviewAuth(closedState, targetState, loadingState)) return
    // A null response returns without any message; the caller owns the coroutine this suspends in.
    val response = postAction(
        action = "contract/get/tempContract",
        params = mapOf(
            "userId" to userService.user.userId,
            "bookId" to bookOf(bookState).bookId,
            "billId" to contractOf(contractState).billId,
            "type" to contractOf(contractState).type,
            "action" to "GET",
        ),
        loadingText = "加载中...",
    ) ?: return
    when (responseCode(response)) {
        // The returned contract reopens this same preview page; data that is not a map becomes an
        // empty map.
        200 -> onNavigateState.value(
            "pages/book/contract/preview/preview/preview",
            mapOf(
                "userId" to userService.user.userId,
                "contract" to (response["data"].asPreviewMap() ?: emptyMap<String, Any?>()),
                "book" to bookOf(bookState).toRouteMap(),
                "target" to targetOf(targetState),
                "closed" to closedOf(closedState),
            ),
        )
        // Codes 500 and 600 both ask for authentication first; they differ only in the flag, so
        // 500 opens the contract page with type 0 and 600 with type 1.
        500 -> showAuthDialog(
            onNavigateState,
            true,
            responseMessage(response, "请先认证"),
        )
        600 -> {
            showAuthDialog(
                onNavigateState,
                false,
                responseMessage(response, "请先认证"),
            )
        }
        else -> {
            Uni.showFailToast(responseMessage(response, "获取失败"))
        }
    }
}

private fun onRevoke(
    closedState: MutableState<Boolean>,
    targetState: MutableState<Map<String, Any?>>,
    loadingState: MutableState<Boolean>,
    scope: CoroutineScope,
    contractState: MutableState<PreviewContractInfo>,
    onBackState: State<() -> Unit>,
    bookState: MutableState<PreviewBookInfo>,
    onNavigateState: State<(String, Map<String, Any?>) -> Unit>,
    action: String = "contract/revoke/contract",
    successMessage: String = "已撤销此合同",
) {
    if (!checkOverviewAuth(closedState, targetState, loadingState)) return
    // The reason is limited to 100 characters and reaches revokeContract inside the modal result;
    // nothing is sent when the user cancels.
    Uni.showModal(
        title = "撤销原因",
        content = "",
        showCancel = true,
        showInput = true,
        confirmText = "确定",
        inputPlaceholder = "请输入撤销原因",
        inputMaxLength = 100,
        success = { result ->
            if (result.confirm) {
                scope.launch {
                    revokeContract(
                        action,
                        result,
                        successMessage,
                        contractState,
                        scope,
                        onBackState,
                        closedState,
                        targetState,
                        loadingState,
                        bookState,
                        onNavigateState,
                    )
                }
            }
        },
    )
}
