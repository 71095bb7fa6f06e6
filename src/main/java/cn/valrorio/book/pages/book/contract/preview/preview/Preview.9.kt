package cn.valrorio.book.pages.book.contract.preview.preview

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.launch

/**
 * Applies to break the contract with a fixed reason, signType "text" and an empty signImage.
 */
private suspend fun confirmBreak(
    contractState: MutableState<PreviewContractInfo>,
    navigateState: State<(String, Map<String, Any>) -> Unit>,
    bookState: MutableState<PreviewBookInfo>,
) {
    // A null response ends the flow with no further message here.
    val response = postAction(
        "contract/break/apply",
        mapOf(
            "id" to contractOf(contractState).contractId,
            "reason" to "双方协商解约",
            "signType" to "text",
            "signImage" to ""
        ),
        "发起中..."
    ) ?: return
    val code = responseCode(response)
    when (code) {
        200 -> {
            // Assigning a copy with a fresh updateTs gives bookState a new value, so its readers
            // see an update even when no other field changed.
            bookState.value = bookState.value.copy(updateTs = System.currentTimeMillis())
            showInfo("已发起解约协议")
        }
        // Code 500 is taken to mean the caller is not the original initiator, and leads to an
        // offer to phone that person rather than a plain error.
        500 -> {
            val message = "仅原合同发起人才能解约合同！\n请联系原发起人\"${contractOf(contractState).usePerson.name}\"操作解约合同！"
            Uni.showModal(
                content = message,
                cancelText = "取消",
                confirmText = "联系发起人",
            ) { result ->
                if (result.confirm) {
                    callPerson(contractOf(contractState).usePerson.phone)
                }
            }
        }
        else -> showInfo(responseMessage(response, "解约失败"))
    }
}

private suspend fun signContract(contractState: MutableState<PreviewContractInfo>, navigateState: State<(String, Map<String, Any>) -> Unit>) {
    val result = Uni.chooseSignet("0")
    // A blank temp path or either cancel message means nothing was signed, so no request is sent.
    if (result.tempFilePath.isBlank() ||
        result.errMsg == "fail cancel" ||
        result.errMsg == "canceled"
    ) {
        return
    }
    val response = postAction(
        "contract/break/sign",
        mapOf("id" to contractOf(contractState).contractId),
        "印章签名中..."
    ) ?: return
    // On success the agreement page is opened instead of a toast. Any other code shows the server
    // message or the fallback text.
    if (responseCode(response) == 200) {
        onGetBreak(contractState, navigateState)
        return
    }
    showInfo(responseMessage(response, "无解约协议，请发起解约协议"))
}

private fun onRevokeBreak(
    authLoading: MutableState<Boolean>,
    authResult: MutableState<Map<String, Any>>,
    authPassed: MutableState<Boolean>,
    contractState: MutableState<PreviewContractInfo>,
    scope: kotlinx.coroutines.CoroutineScope,
    latestCallback: State<(() -> Unit)>,
    bookState: MutableState<PreviewBookInfo>,
    navigateState: State<(String, Map<String, Any>) -> Unit>,
) {
    // Auth must pass before the applier check or any modal.
    if (!checkOverviewAuth(authLoading, authResult, authPassed)) return
    if (!isApplier(contractState)) {
        Uni.showModal(
            content = "仅原合同发起人才能撤销解约协议！请联系原发起人\"${contractOf(contractState).usePerson.name}\"操作撤销解约协议！",
            showCancel = true,
            cancelText = "取消",
            confirmText = "联系发起人",
        ) { result ->
            if (result.confirm) callPerson(contractOf(contractState).usePerson.phone)
        }
        return
    }
    onRevoke(
        authLoading = authLoading,
        authResult = authResult,
        authPassed = authPassed,
        scope = scope,
        contractState = contractState,
        callbackState = latestCallback,
        bookState = bookState,
        navigateState = navigateState,
        url = "contract/revoke/breakContract",
        successText = "已撤销此解约协议"
    )
}

private fun onBreak(
    scope: kotlinx.coroutines.CoroutineScope,
    authLoading: MutableState<Boolean>,
    authResult: MutableState<Map<String, Any>>,
    authPassed: MutableState<Boolean>,
    contractState: MutableState<PreviewContractInfo>,
    navigateState: State<(String, Map<String, Any>) -> Unit>,
    bookState: MutableState<PreviewBookInfo>,
) {
    if (!checkOverviewAuth(authLoading, authResult, authPassed)) return
    // The parties count as the same person only when both name and idcard match.
    if (contractOf(contractState).jiafang.name == contractOf(contractState).yifang.name &&
        contractOf(contractState).jiafang.idcard == contractOf(contractState).yifang.idcard
    ) {
        Uni.showToast("甲乙双方是同一人无解约功能！")
        return
    }
    scope.launch {
        val checkResponse = postAction(
            "contract/break/auth",
            mapOf(
                "userId" to getUserService().user.userId,
                "id" to contractOf(contractState).contractId
            ),
            "加载中..."
        ) ?: return@launch
        when (responseCode(checkResponse)) {
            // Two confirmations are needed before the apply request is sent.
            200 -> showConfirm("确定解约此合同吗？") {
                showConfirm("解约合同需要双方签署解约协议，确定发起解约协议吗？") {
                    // The confirm callback is not suspending, so confirmBreak runs in a new
                    // coroutine on the same scope.
                    scope.launch {
                        confirmBreak(contractState, navigateState, bookState)
                    }
                }
            }
            500 -> {
                Uni.showModal(
                    content = "仅原合同发起人才能解约合同！请联系原发起人\"${contractOf(contractState).usePerson.name}\"操作解约合同！",
                    showCancel = true,
                    cancelText = "取消",
                    confirmText = "联系发起人",
                ) { result ->
                    if (result.confirm) {
                        callPerson(contractOf(contractState).usePerson.phone)
                    }
                }
            }
            else -> showInfo(responseMessage(checkResponse, "校验失败"))
        }
    }
}

private fun onGetBreak(
    contractState: MutableState<PreviewContractInfo>,
    navigateState: State<(String, Map<String, Any>) -> Unit>,
) {
    val url = breakPreviewUrl(contractOf(contractState))
    // A blank URL means no agreement exists yet, so there is no navigation.
    if (url.isBlank()) {
        Uni.showToast("暂无解约协议")
        return
    }
    onNavigateOf(navigateState).invoke(
        "pages/common/webpage/webpage",
        mapOf("uri" to url, "title" to "解约协议")
    )
}

private fun onBreakSign(
    authLoading: MutableState<Boolean>,
    authResult: MutableState<Map<String, Any>>,
    authPassed: MutableState<Boolean>,
    contractState: MutableState<PreviewContractInfo>,
    scope: kotlinx.coroutines.CoroutineScope,
    navigateState: State<(String, Map<String, Any>) -> Unit>,
    latestCallback: State<(() -> Unit)>,
    bookState: MutableState<PreviewBookInfo>,
) {
    if (!checkOverviewAuth(authLoading, authResult, authPassed)) return
    Uni.showModal(
        content = "确定签署解约协议吗？",
        showCancel = true,
        cancelText = "撤销解约协议",
        confirmText = if (contractOf(contractState).breakOrder == 0) "继续签署" else "查看解约协议",
    ) { result ->
        when {
            result.confirm -> {
                // With breakOrder 0 only the applier may go on to sign; with any other breakOrder
                // every caller reaches signContract.
                if (contractOf(contractState).breakOrder != 0 || isApplier(contractState)) {
                    scope.launch {
                        signContract(contractState, navigateState)
                    }
                    return@showModal
                }
                Uni.showModal(
                    content = "仅原合同发起人才能签署解约协议！请联系原发起人\"${contractOf(contractState).usePerson.name}\"操作签署解约协议！",
                    showCancel = true,
                    cancelText = "取消",
                    confirmText = "联系发起人",
                ) { innerResult ->
                    if (innerResult.confirm) {
                        callPerson(contractOf(contractState).usePerson.phone)
                    }
                }
            }
            // The cancel button reads as "revoke agreement", so cancelling routes into the revoke
            // flow, which re-checks auth and applier status itself. A result with neither confirm
            // nor cancel does nothing.
            result.cancel -> onRevokeBreak(
                authLoading, authResult, authPassed, contractState, scope, latestCallback, bookState, navigateState,
            )
        }
    }
}
