package cn.valrorio.discover.pages.discover.market.details

import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.discover.services.responseCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val logger = Logger("MarketDetails")

@Suppress("unused")
private fun onEmptyClick() { }

@Suppress("unused")
private fun onEmptyResult(key: String, params: Map<String, Any?>) = Unit

@Suppress("unused")
private fun currentDetail(detailState: MutableState<MarketDetailUi>): MarketDetailUi = detailState.value

private fun isEnabled(loadedState: MutableState<Boolean>): Boolean = loadedState.value

private fun setEnabled(loadedState: MutableState<Boolean>, value: Boolean) { loadedState.value = value }

@Suppress("unused")
private fun commentList(commentListState: MutableState<List<MarketCommentUi>>): List<MarketCommentUi> = commentListState.value

@Suppress("unused")
private fun readUserIdState(userIdState: MutableState<Long>): Long = userIdState.value

private fun setUserIdState(userIdState: MutableState<Long>, value: Long) { userIdState.value = value }

internal fun currentUserId(): Long = userService.getRuntimeUserId()

private fun hasRealNameAuth(): Boolean {
    // A positive runtime id is required before the identity status is read, and the status must
    // match this exact text.
    return currentUserId() > 0 && userService.getUser().identity.status == "已实名"
}

private fun canDeleteClue(
    loadedState: MutableState<Boolean>,
    detailState: MutableState<MarketDetailUi>,
): Boolean {
    // Both ids must be positive as well as equal, so a logged-out user and a detail with no known
    // publisher, both at 0, never count as the owner.
    return isEnabled(loadedState) &&
        currentUserId() > 0 &&
        currentDetail(detailState).publisher.userId > 0 &&
        currentDetail(detailState).publisher.userId == currentUserId()
}

private fun ensureAuth(fireEvent: (eventName: String, eventParams: Map<String, Any?>) -> Unit): Boolean {
    if (hasRealNameAuth()) return true
    Uni.showModal(
        title = "提示",
        content = "您暂未实名认证！无法使用该功能",
        showCancel = true,
        confirmText = "去认证",
        success = { result ->
            if (result.confirm) {
                fireEvent("pages/payment/idcard/idcard", emptyMap())
            }
        }
    )
    // This returns false right away, before the user answers the dialog; the caller stops here,
    // and confirming only opens the verification page.
    return false
}

internal suspend fun loadChatList(
    loadedState: MutableState<Boolean>,
    commentListState: MutableState<List<MarketCommentUi>>,
    detailState: MutableState<MarketDetailUi>,
) {
    // When the detail is not loaded, the list is cleared and no request is sent, so comments from
    // an earlier detail are not left on screen.
    if (!isEnabled(loadedState)) {
        setCommentList(commentListState, emptyList())
        return
    }
    try {
        // The request runs on the IO dispatcher; the results are written back to the state in the
        // caller's context.
        val response = withContext(Dispatchers.IO) {
            httpManager.post(
                url = "citywide/get/clueComment",
                data = mapOf(
                    "id" to currentDetail(detailState).id,
                    "userId" to currentUserId(),
                )
            )
        }
        val code = responseCode(response)
        // A non-success code yields an empty list instead of keeping the previous comments.
        setCommentList(
            commentListState,
            if (isSuccessCode(code)) parseCommentList(response["data"]) else emptyList()
        )
    } catch (error: Exception) {
        logger.error("[MarketDetails] loadChatList failed", error.message)
        setCommentList(commentListState, emptyList())
    }
}

private fun openChatPage(
    fireEvent: (eventName: String, eventParams: Map<String, Any?>) -> Unit,
    loadedState: MutableState<Boolean>,
    detailState: MutableState<MarketDetailUi>,
) {
    // The auth check runs first, so an unverified user sees the verification prompt even when the
    // detail has not loaded.
    if (!ensureAuth(fireEvent) || !isEnabled(loadedState)) return
    // Chatting with oneself is refused before any page event fires.
    if (currentDetail(detailState).publisher.userId == currentUserId()) {
        Uni.showToast("不能和自己私聊")
        return
    }
    val userInfo = userService.getUser()
    // A failure while firing the chat event is logged and shown as a toast rather than propagated.
    runCatching {
        fireEvent(
            "pages/msg/chat/chat",
            mapOf(
                "type" to "聊天",
                "applier" to mapOf(
                    "userId" to userInfo.userId,
                    "phone" to userInfo.phone,
                    "nickname" to userInfo.nickname,
                    "portraitUrl" to userInfo.portraitUrl,
                    "score" to mapOf(
                        "chengxin" to 0,
                        "fuwu" to 0,
                        "kaopu" to 0,
                    ),
                    "time" to nowDateTimeText(),
                ),
                "target" to mapOf(
                    "userId" to currentDetail(detailState).publisher.userId,
                    "phone" to currentDetail(detailState).publisher.phone,
                    "nickname" to currentDetail(detailState).publisher.nickname,
                    "portraitUrl" to currentDetail(detailState).publisher.portraitUrl,
                ),
            )
        )
    }.onFailure { error ->
        logger.error("[MarketDetails] openChatPage failed", error.message)
        Uni.showFailToast("页面打开失败")
    }
}

private fun openMessageBox(
    fireEvent: (eventName: String, eventParams: Map<String, Any?>) -> Unit,
    loadedState: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    detailState: MutableState<MarketDetailUi>,
    commentListState: MutableState<List<MarketCommentUi>>,
    receiver: MarketSenderUi? = null,
) {
    if (!ensureAuth(fireEvent) || !isEnabled(loadedState)) return
    // Replying to oneself or to an unknown sender falls back to a plain new message
    val normalizedReceiver = receiver?.takeIf { it.userId > 0 && it.userId != currentUserId() }
    Uni.showModal(
        title = if (normalizedReceiver != null) "回复留言" else "发表留言",
        content = "",
        showCancel = true,
        cancelText = "取消",
        confirmText = "发送",
        editable = true,
        placeholderText = if (normalizedReceiver != null) "回复:${normalizedReceiver.name}" else "请输入留言",
        success = { result ->
            if (result.confirm) {
                // Sending is launched in the given scope because the dialog callback cannot
                // suspend.
                coroutineScope.launch {
                    sendMessage(result, normalizedReceiver, detailState, loadedState, commentListState)
                }
            }
        }
    )
}

private fun confirmDeleteComment(
    userIdState: MutableState<Long>,
    coroutineScope: CoroutineScope,
    loadedState: MutableState<Boolean>,
    commentListState: MutableState<List<MarketCommentUi>>,
    detailState: MutableState<MarketDetailUi>,
    comment: MarketCommentUi,
) {
    // Only the sender of a comment may delete it; other comments get no dialog at all.
    if (comment.sender.userId != currentUserId()) return
    // The comment id is parked in this state so that deleteComment, which takes no comment
    // argument, knows which entry to remove once the dialog is confirmed.
    setUserIdState(userIdState, comment.id)
    Uni.showModal(
        title = "提示",
        content = "确定删除此留言吗？",
        showCancel = true,
        confirmText = "确定",
        success = { result ->
            if (result.confirm) {
                coroutineScope.launch {
                    deleteComment(userIdState, loadedState, commentListState, detailState)
                }
            } else {
                // Cancelling resets the pending id to 0 so a later delete cannot act on a comment
                // the user backed out of.
                setUserIdState(userIdState, 0)
            }
        }
    )
}

private fun confirmDeleteClue(
    loadedState: MutableState<Boolean>,
    detailState: MutableState<MarketDetailUi>,
    coroutineScope: CoroutineScope,
    navigate: () -> Unit,
) {
    // Ownership is checked before the dialog is shown, so non-owners never see a delete prompt.
    if (!canDeleteClue(loadedState, detailState)) return
    Uni.showModal(
        title = "提示",
        content = "确定删除吗？",
        showCancel = true,
        confirmText = "确定",
        success = { result ->
            if (result.confirm) {
                coroutineScope.launch {
                    deleteClue(navigate, detailState)
                }
            }
        }
    )
}
