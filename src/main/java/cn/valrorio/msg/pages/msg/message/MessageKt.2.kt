package cn.valrorio.msg.pages.msg.message

import cn.valrorio.common.utils.Uni
import cn.valrorio.msg.pages.msg.message.item.MessageDetailData
import cn.valrorio.msg.services.MessageService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

// Tries each message type in turn and keeps the first page that has data (or the last type's page).
private suspend fun fetchDetails(
    state: MsgMessagePageState,
    messageService: MessageService,
    pageIndex: Int
): MessageDetailsResult {
    val types = resolveFetchTypes(state)
    val isCustomerConversation = isCustomerConversation(state)
    var lastResult = MessageDetailsResult()
    // Stops at the first type whose page has items; the last type is returned even when empty, so
    // an empty conversation still settles on a type.
    for ((index, type) in types.withIndex()) {
        val pageData = messageService.getMessageDetails(
            orderId = state.routeId(),
            messageType = type,
            page = pageIndex,
            pageSize = 10
        )
        val list = pageData.list.map(Map<String, Any?>::toMessageDetailData)
        val result = MessageDetailsResult(list, pageData.isLastPage())
        lastResult = result
        if (list.isNotEmpty() || index == types.lastIndex) {
            // In a customer conversation msgType is never overwritten, so the type found here only
            // steers other conversations.
            if (!isCustomerConversation) {
                state.msgType = type
            }
            return result
        }
    }
    // Reached only when types is empty, giving an empty default result.
    return lastResult
}

private fun mergeDetails(
    oldData: List<MessageDetailData>,
    newData: List<MessageDetailData>
): List<MessageDetailData> {
    val merged = oldData.toMutableList()
    newData.forEach { item ->
        if (item.messageId <= 0L) {
            merged.add(item)
        } else {
            // A positive id already present is replaced in place, keeping its position; a reloaded
            // page updates rows instead of duplicating them.
            val index = merged.indexOfFirst { existing -> existing.messageId == item.messageId }
            if (index >= 0) {
                merged[index] = item
            } else {
                merged.add(item)
            }
        }
    }
    return merged
}

private fun confirmDeleteConversation(
    state: MsgMessagePageState,
    scope: CoroutineScope,
    messageService: MessageService,
    onBack: () -> Unit
) {
    // Without a route id there is no conversation to delete, so no dialog is shown.
    if (!state.hasRouteId) {
        return
    }
    val content = if (state.msgType == "聊天") {
        "确定删除该聊天吗？"
    } else {
        "确定删除【${state.title}】的消息记录吗？"
    }
    Uni.showModal(
        content = content,
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定",
        onConfirm = { result ->
            if (result.confirm) {
                // The modal callback is not suspending, so deletion runs in a new coroutine on the
                // page scope.
                scope.launch {
                    deleteConversation(messageService, state, onBack)
                }
            }
        }
    )
}

private fun onDetailClick(
    item: MessageDetailData,
    state: MsgMessagePageState,
    scope: CoroutineScope,
    messageService: MessageService,
    transitionRequestId: Long,
    onNavigationCancelled: () -> Unit,
    onBeforeNavigate: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    // These items show an alert without being marked handled and without navigating.
    if (shouldOpenSystemMessageAlert(item)) {
        onNavigationCancelled()
        openSystemMessageAlert(item)
        return
    }
    scope.launch {
        try {
            // Marking the message as handled is best effort; failures are ignored.
            runCatching {
                messageService.handleMessage(item.messageId)
            }
            // Checked after the handled call so ignored items are still marked.
            if (shouldIgnoreMessageDetail(item)) {
                onNavigationCancelled()
                return@launch
            }
            val payload = item.raw.toMutableMap()
            payload["messageType"] = resolveItemMessageType(item)
            // Fills a blank raw content from the parsed item so handlers receiving the payload see
            // text.
            if (asText(payload["content"]).isBlank()) {
                payload["content"] = item.content
            }
            if (messageService.handleMembershipReplyFromDetail(payload)) {
                onNavigationCancelled()
                return@launch
            }
            val applyRoute = resolveApplyMessageRoute(item)
            if (applyRoute != null) {
                val applyTitle = resolveMessageTypeTitle(resolveItemMessageType(item))
                    .ifBlank { state.title }
                Uni.showModal(
                    title = applyTitle,
                    content = resolveSystemAlertMessage(item),
                    showCancel = true,
                    cancelText = "取消",
                    confirmText = "查看",
                    onConfirm = { applyResult ->
                        if (applyResult.confirm) {
                            scope.launch {
                                onDetailClickNavigateTo(item, onBeforeNavigate, onNavigate, transitionRequestId, onNavigationCancelled, applyRoute)
                            }
                        } else {
                            // Every path that does not navigate calls onNavigationCancelled, so a
                            // pending transition is always released.
                            onNavigationCancelled()
                        }
                    }
                )
                return@launch
            }

            val route = resolveDirectRoute(item)
            if (route != null) {
                onDetailClickNavigateTo(item, onBeforeNavigate, onNavigate, transitionRequestId, onNavigationCancelled, route)
                return@launch
            }

            onNavigationCancelled()
            Uni.showModal(
                title = resolveMessageTypeTitle(resolveItemMessageType(item)).ifBlank { state.title },
                content = resolveSystemAlertMessage(item),
                showCancel = false,
                confirmText = "确定"
            )
        } catch (e: CancellationException) {
            onNavigationCancelled()
            throw e
        } catch (e: Throwable) {
            onNavigationCancelled()
            throw e
        }
    }
}
