package cn.valrorio.book.pages.book.contract.preview.preview

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.ShareType
import cn.valrorio.common.services.systemShareService
import cn.valrorio.common.services.userService
import cn.valrorio.common.services.weChatService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private suspend fun handleApproval(
    contractInfoState: MutableState<PreviewContractInfo>,
    scope: CoroutineScope,
    onFinish: State<() -> Unit>,
    bookInfoState: MutableState<PreviewBookInfo>,
    onNavigateTo: State<(String, Map<String, Any>) -> Unit>,
    isPass: Boolean,
    reason: String
) {
    val current = contractInfo(contractInfoState)
    // Status goes out as a text label. A rejection sends the typed reason, and an approval always
    // sends an empty one.
    val params = mapOf(
        "userId" to userService.getUser().userId,
        "id" to current.contractId,
        "status" to if (isPass) "同意" else "拒绝",
        "reason" to if (isPass) "" else reason
    )

    // A null result returns here without a toast of its own.
    val result = postAction("contract/handle/contractApproval", params, "审批中...") ?: return
    val code = result.responseCode()

    // 600: electronic contract quota exhausted
    if (code == 600) {
        // A user counts as a manager through either the administrator role or the manageContract
        // flag.
        val isManager = bookInfo(bookInfoState).bookRole == "管理员" || bookInfo(bookInfoState).manageContract
        Uni.showModal(
            content = if (isManager) "电子合同余量不足，请充值后使用。" else "电子合同余量不足，请联系合同管理员充值。",
            showCancel = true,
            cancelText = "取消",
            confirmText = if (isManager) "去充值" else "确定"
        ) { modal ->
            if (modal.confirm && isManager) {
                // The top-up page is opened for the book owner and this book, not for the current
                // user.
                pageOpener(onNavigateTo)("pages/payment/contract/contract", mapOf(
                    "target" to bookInfo(bookInfoState).owner.userId,
                    "targetId" to bookInfo(bookInfoState).bookId
                ))
            }
        }
        return
    }
    if (code == 200) {
        Uni.showSuccessToast("已审批")
        finishAfterToast(scope, onFinish)
        return
    }

    // Any code other than 200 or 600 shows the server message, or the fallback text if there is
    // none.
    Uni.showFailToast(result.responseMessage("审批失败"))
}

private fun onPass(
    authState: MutableState<Boolean>,
    authInfo: MutableState<Map<String, Any>>,
    authPending: MutableState<Boolean>,
    scope: CoroutineScope,
    contractInfoState: MutableState<PreviewContractInfo>,
    onFinish: State<() -> Unit>,
    bookInfoState: MutableState<PreviewBookInfo>,
    onNavigateTo: State<(String, Map<String, Any>) -> Unit>,
    isPass: Boolean
) {
    // The auth check gates both pass and reject before any dialog is shown.
    if (!checkOverviewAuth(authState, authInfo, authPending)) return
    if (isPass) {
        showConfirm(
            "请仔细审查合同内容，审批通过之后将正式发起合同且无法再修改，确定审批通过吗？"
        ) {
            scope.launch {
                handleApproval(contractInfoState, scope, onFinish, bookInfoState, onNavigateTo, true, "")
            }
        }
        return
    }
    // The rejection reason is capped at 100 characters. Cancelling sends nothing, and a null
    // content is sent as an empty reason.
    Uni.showModal(
        title = "拒绝原因",
        content = "",
        showCancel = true,
        confirmText = "确定",
        editable = true,
        placeholderText = "请输入拒绝原因",
        maxlength = 100
    ) {
        if (it.confirm) {
            scope.launch {
                handleApproval(contractInfoState, scope, onFinish, bookInfoState, onNavigateTo, false, it.content.orEmpty())
            }
        }
    }
}

private fun onRevokeApproval(
    authState: MutableState<Boolean>,
    authInfo: MutableState<Map<String, Any>>,
    authPending: MutableState<Boolean>,
    scope: CoroutineScope,
    contractInfoState: MutableState<PreviewContractInfo>,
    onFinish: State<() -> Unit>
) {
    if (!checkOverviewAuth(authState, authInfo, authPending)) return
    showConfirm("确定撤回审批吗？") {
        scope.launch {
            val result = postAction(
                "contract/handle/contractApproval",
                mapOf(
                    "userId" to userService.getUser().userId,
                    "id" to contractInfoState.value.contractId,
                    "status" to "撤回",
                    "reason" to ""
                ),
                "撤回中..."
            )
            // Revoking uses the same endpoint with a different status. A failure here shows no
            // toast.
            if (result != null && result.responseCode() == 200) {
                Uni.showSuccessToast("已撤回")
                finishAfterToast(scope, onFinish)
            }
        }
    }
}

private fun shareWechatByLink(
    scope: CoroutineScope,
    href: String,
    title: String,
    summary: String,
    scene: Int,
    imageUrl: String = ""
) {
    if (href.isBlank()) {
        Uni.showFailToast("分享链接为空")
        return
    }
    scope.launch {
        // An exception from shareWeb is turned into false, so a thrown error and a refused share
        // both show the same failure toast.
        val ok = runCatching {
            weChatService.shareWeb(
                href = href,
                messageConfig = MessageConfig(
                    title = title,
                    desc = summary,
                    thumbImage = imageUrl,
                    scene = scene
                )
            )
        }.getOrDefault(false)
        if (!ok) {
            Uni.showFailToast("分享失败，请稍后再试")
        }
    }
}

private fun copyShareLink(link: String) {
    if (link.isBlank()) {
        Uni.showFailToast("分享链接为空")
        return
    }
    // If setting the clipboard throws, the success toast is skipped and the failure toast shows
    // instead.
    runCatching {
        Uni.setClipboardData(data = link)
        Uni.showSuccessToast("已复制到剪贴板")
    }.onFailure {
        Uni.showFailToast("复制失败，请稍后再试")
    }
}

private fun doSystemShare(
    scope: CoroutineScope,
    href: String,
    title: String,
    summary: String,
    imageUrl: String = "",
    preferIntent: Boolean = false
) {
    if (href.isBlank()) {
        Uni.showFailToast("分享链接为空")
        return
    }
    scope.launch {
        systemShareService.share(
            ShareContent(
                type = ShareType.LINK,
                title = title,
                desc = summary,
                link = href,
                imageUrl = imageUrl,
                preferSystemIntent = preferIntent
            )
        )
    }
}
