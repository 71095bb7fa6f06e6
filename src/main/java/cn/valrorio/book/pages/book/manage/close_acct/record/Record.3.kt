package cn.valrorio.book.pages.book.manage.close_acct.record

import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.launch

private fun refreshList(
    list: androidx.compose.runtime.snapshots.SnapshotStateList<RecordItemState>,
    scope: kotlinx.coroutines.CoroutineScope,
    requestGenerationState: androidx.compose.runtime.MutableIntState,
    elasticOffsetState: androidx.compose.runtime.MutableState<Float>,
    listState: androidx.compose.foundation.lazy.LazyListState,
    isLoadingState: androidx.compose.runtime.MutableState<Boolean>,
    pendingRefreshState: androidx.compose.runtime.MutableState<Boolean>,
    bookIdState: androidx.compose.runtime.MutableLongState,
    pageIndexState: androidx.compose.runtime.MutableIntState,
    isMoreState: androidx.compose.runtime.MutableState<Boolean>,
    pageSize: Int,
    dateTypeState: androidx.compose.runtime.MutableState<String>,
    sdateState: androidx.compose.runtime.MutableState<String>,
    edateState: androidx.compose.runtime.MutableState<String>,
    keywordState: androidx.compose.runtime.MutableState<String>
) {
    // The generation is bumped before the list is cleared and reloaded, so responses to requests
    // started earlier carry an older number than this reset.
    setRequestGeneration(requestGenerationState, getRequestGeneration(requestGenerationState) + 1)
    list.clear()
    setElasticOffsetPx(elasticOffsetState, 0f)
    // scrollToItem suspends, so it runs in its own coroutine and may finish after loadData below
    // has started.
    scope.launch { listState.scrollToItem(0, 0) }
    // reset = true tells loadData this is a fresh first load, not the next page.
    loadData(
        scope = scope,
        isLoadingState = isLoadingState,
        pendingRefreshState = pendingRefreshState,
        bookIdState = bookIdState,
        pageIndexState = pageIndexState,
        isMoreState = isMoreState,
        pageSize = pageSize,
        dateTypeState = dateTypeState,
        sdateState = sdateState,
        edateState = edateState,
        keywordState = keywordState,
        requestGenerationState = requestGenerationState,
        list = list,
        listState = listState,
        reset = true
    )
}

/**
 * Both overrides default to the item's own values. The status request overrides only closed, and
 * delete sends the item unchanged.
 */
private fun payloadFor(
    bookIdState: androidx.compose.runtime.MutableLongState,
    item: RecordItemState,
    closedOverride: Boolean = item.closed,
    nameOverride: String = item.name
): Map<String, Any?> {
    val userId = getUserService().user.userId
    val bookId = getBookId(bookIdState)
    return mapOf(
        "userId" to userId,
        "bookId" to bookId,
        "info" to item.toPayload(closedOverride, nameOverride)
    )
}

private fun updateItem(
    list: androidx.compose.runtime.snapshots.SnapshotStateList<RecordItemState>,
    item: RecordItemState,
    updated: RecordItemState
) {
    // Rows are matched by id, not by reference, because entries get replaced by copies. If the row
    // is gone (for example after a refresh), nothing is written.
    val index = list.indexOfFirst { it.id == item.id }
    if (index >= 0) list[index] = updated
}

private fun runStatusRequest(
    scope: kotlinx.coroutines.CoroutineScope,
    bookIdState: androidx.compose.runtime.MutableLongState,
    list: androidx.compose.runtime.snapshots.SnapshotStateList<RecordItemState>,
    item: RecordItemState,
    targetClosed: Boolean
) {
    scope.launch {
        Uni.showLoading("正在处理...")
        try {
            // The payload, including the user id read from the user service, is built on the IO
            // dispatcher together with the request, not on the caller's thread.
            val res = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                val payload = payloadFor(bookIdState, item, closedOverride = targetClosed)
                val raw = UtsServiceRegistry.book_CloseGLOptionAction(
                    payload = payload,
                    options = uts.sys.DoNotUseAwait(skipNull = true)
                )
                toMap(raw)
            }
            Uni.hideLoading()
            if (responseCode(res) == 200) {
                Uni.showSuccessToast(if (targetClosed) "封账成功" else "解封成功")
                // Only the tapped row is patched locally, from the item captured when the action
                // started. Its other fields keep that snapshot even if the row changed since.
                updateItem(list, item, item.copy(closed = targetClosed))
            } else {
                Uni.showFailToast(responseMessage(res, "操作失败"))
            }
        } catch (e: Exception) {
            Uni.hideLoading()
            Uni.showFailToast("网络异常")
        }
    }
}

private fun confirmStatus(
    scope: kotlinx.coroutines.CoroutineScope,
    bookIdState: androidx.compose.runtime.MutableLongState,
    list: androidx.compose.runtime.snapshots.SnapshotStateList<RecordItemState>,
    item: RecordItemState,
    targetClosed: Boolean
) {
    // The prompt wording depends on the direction of the change: closing makes members read-only,
    // and reopening restores edit and delete rights.
    val content = if (targetClosed) {
        "确定封账吗？\n封账之后账本内成员仅限查看无法修改/删除相应信息。"
    } else {
        "确定解封吗？\n解封之后账本内有权限的成员将可以修改/删除相应信息。"
    }
    Uni.showModal(
        title = "提示",
        content = content,
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定"
    ) { res ->
        if (res.confirm) {
            // The request runs only on confirm. Cancelling leaves the list and server untouched.
            runStatusRequest(scope, bookIdState, list, item, targetClosed)
        }
    }
}

private fun runDeleteRequest(
    scope: kotlinx.coroutines.CoroutineScope,
    bookIdState: androidx.compose.runtime.MutableLongState,
    list: androidx.compose.runtime.snapshots.SnapshotStateList<RecordItemState>,
    requestGenerationState: androidx.compose.runtime.MutableIntState,
    elasticOffsetState: androidx.compose.runtime.MutableState<Float>,
    listState: androidx.compose.foundation.lazy.LazyListState,
    isLoadingState: androidx.compose.runtime.MutableState<Boolean>,
    pendingRefreshState: androidx.compose.runtime.MutableState<Boolean>,
    pageIndexState: androidx.compose.runtime.MutableIntState,
    isMoreState: androidx.compose.runtime.MutableState<Boolean>,
    pageSize: Int,
    dateTypeState: androidx.compose.runtime.MutableState<String>,
    sdateState: androidx.compose.runtime.MutableState<String>,
    edateState: androidx.compose.runtime.MutableState<String>,
    keywordState: androidx.compose.runtime.MutableState<String>,
    item: RecordItemState
) {
    scope.launch {
        Uni.showLoading("正在删除...")
        try {
            val res = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                val payload = payloadFor(bookIdState, item)
                val raw = UtsServiceRegistry.book_DelAccountRecordAction(
                    payload = payload,
                    options = uts.sys.DoNotUseAwait(skipNull = true)
                )
                toMap(raw)
            }
            Uni.hideLoading()
            if (responseCode(res) == 200) {
                Uni.showSuccessToast("已删除")
                // A delete reloads from the first page instead of removing the row locally, so
                // paging and scroll position start over.
                refreshList(
                    list,
                    scope,
                    requestGenerationState,
                    elasticOffsetState,
                    listState,
                    isLoadingState,
                    pendingRefreshState,
                    bookIdState,
                    pageIndexState,
                    isMoreState,
                    pageSize,
                    dateTypeState,
                    sdateState,
                    edateState,
                    keywordState
                )
            } else {
                Uni.showFailToast(responseMessage(res, "删除失败"))
            }
        } catch (e: Exception) {
            Uni.hideLoading()
            Uni.showFailToast("网络异常")
        }
    }
}

private fun confirmDelete(
    scope: kotlinx.coroutines.CoroutineScope,
    bookIdState: androidx.compose.runtime.MutableLongState,
    list: androidx.compose.runtime.snapshots.SnapshotStateList<RecordItemState>,
    requestGenerationState: androidx.compose.runtime.MutableIntState,
    elasticOffsetState: androidx.compose.runtime.MutableState<Float>,
    listState: androidx.compose.foundation.lazy.LazyListState,
    isLoadingState: androidx.compose.runtime.MutableState<Boolean>,
    pendingRefreshState: androidx.compose.runtime.MutableState<Boolean>,
    pageIndexState: androidx.compose.runtime.MutableIntState,
    isMoreState: androidx.compose.runtime.MutableState<Boolean>,
    pageSize: Int,
    dateTypeState: androidx.compose.runtime.MutableState<String>,
    sdateState: androidx.compose.runtime.MutableState<String>,
    edateState: androidx.compose.runtime.MutableState<String>,
    keywordState: androidx.compose.runtime.MutableState<String>,
    item: RecordItemState
) {
    Uni.showModal(
        title = "提示",
        content = "确定删除吗？",
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定"
    ) { res ->
        if (res.confirm) {
            runDeleteRequest(
                scope,
                bookIdState,
                list,
                requestGenerationState,
                elasticOffsetState,
                listState,
                isLoadingState,
                pendingRefreshState,
                pageIndexState,
                isMoreState,
                pageSize,
                dateTypeState,
                sdateState,
                edateState,
                keywordState,
                item
            )
        }
    }
}
