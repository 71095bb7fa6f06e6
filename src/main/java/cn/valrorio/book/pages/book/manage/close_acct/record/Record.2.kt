package cn.valrorio.book.pages.book.manage.close_acct.record

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun emptyAction() = Unit
fun ignoreChange(value: String, params: Map<String, Any?>) = Unit

private fun writeFloatState(target: MutableState<Float>, value: Float) { target.value = value }
private fun readFloatState(target: MutableState<Float>): Float = target.value

private fun readBookId(target: MutableLongState): Long = target.longValue
private fun readDateType(target: MutableState<String>): String = target.value
private fun readSdate(target: MutableState<String>): String = target.value
private fun readEdate(target: MutableState<String>): String = target.value
private fun readKeyword(target: MutableState<String>): String = target.value
private fun readPageNum(target: MutableIntState): Int = target.intValue
private fun readLoading(target: MutableState<Boolean>): Boolean = target.value
private fun writeLoading(target: MutableState<Boolean>, value: Boolean) { target.value = value }
private fun readPendingRefresh(target: MutableState<Boolean>): Boolean = target.value
private fun writePendingRefresh(target: MutableState<Boolean>, value: Boolean) { target.value = value }
private fun readRequestGeneration(target: MutableIntState): Int = target.intValue
private fun readIsMore(target: MutableState<Boolean>): Boolean = target.value
private fun writeIsMore(target: MutableState<Boolean>, value: Boolean) { target.value = value }
private fun readFlag45(target: MutableState<Boolean>): Boolean = target.value
private fun writeFlag46(target: MutableState<Boolean>, value: Boolean) { target.value = value }
private fun readFlag49(target: MutableState<Boolean>): Boolean = target.value
private fun writeFlag50(target: MutableState<Boolean>, value: Boolean) { target.value = value }
private fun readText52(target: MutableState<String>): String = target.value
private fun readText55(target: MutableState<String>): String = target.value
private fun readText58(target: MutableState<String>): String = target.value
private fun readCount61(target: MutableIntState): Int = target.intValue

private fun requestPayload(
    pageSize: Int,
    bookId: MutableLongState,
    dateType: MutableState<String>,
    sdate: MutableState<String>,
    edate: MutableState<String>,
    keyword: MutableState<String>,
    pageNum: MutableIntState
): Map<String, Any> = mapOf(
        "userId" to userService.user.userId,
        "bookId" to readBookId(bookId),
        "dateType" to readDateType(dateType),
        "sdate" to readSdate(sdate),
        "edate" to readEdate(edate),
        "keyword" to readKeyword(keyword),
        "pageNum" to readPageNum(pageNum),
        "pageSize" to pageSize
    )

private fun loadData(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    pendingRefresh: MutableState<Boolean>,
    bookId: MutableLongState,
    pageNum: MutableIntState,
    isMore: MutableState<Boolean>,
    pageSize: Int,
    dateType: MutableState<String>,
    sdate: MutableState<String>,
    edate: MutableState<String>,
    keyword: MutableState<String>,
    requestGeneration: MutableIntState,
    dataList: SnapshotStateList<RecordItemState>,
    listState: LazyListState,
    isRefresh: Boolean = false
) {
    // While a request is in flight, a refresh is queued through pendingRefresh rather than lost; a
    // load-more call is simply dropped.
    if (readLoading(isLoading)) {
        if (isRefresh) {
            writePendingRefresh(pendingRefresh, true)
        }
        return
    }
    // Checked before isLoading is set, so an invalid id never leaves loading stuck true.
    if (userService.user.userId <= 0 || readBookId(bookId) <= 0L) {
        Uni.showFailToast("用户或账本信息异常，请稍后重试")
        return
    }

    writeLoading(isLoading, true)

    if (isRefresh) {
        // The reset comes before the payload is built, so a refresh always requests page 1.
        writePageNum(pageNum, 1)
        writeIsMore(isMore, true)
    }

    // The payload is built on the caller's side before launch, so filter or page changes made
    // during the fetch do not alter this request.
    val payload = requestPayload(
        pageSize = pageSize,
        bookId = bookId,
        dateType = dateType,
        sdate = sdate,
        edate = edate,
        keyword = keyword,
        pageNum = pageNum
    )
    // The generation is captured before launching, so a response is applied only if no newer
    // request has changed it during the IO call.
    val requestId = readRequestGeneration(requestGeneration)

    scope.launch {
        try {
            val res = withContext(Dispatchers.IO) {
                fetchRecordPage(payload)
            }

            // Drop the response of a request that has been superseded
            if (requestId != readRequestGeneration(requestGeneration)) return@launch

            if (res.responseCode() == 200) {
                // Missing data gives an empty list, which stops further paging.
                val data = res["data"].asRecord() ?: emptyMap()

                val listRaw = data.readField("list").asRecordList()
                val newList = listRaw.map { it.toRecordItemState() }

                if (isRefresh) {
                    dataList.clear()
                    dataList.addAll(newList)
                    listState.scrollToItem(0)
                } else {
                    dataList.addAll(newList)
                }

                val pageInfo = data.readField("pageInfo").asRecord()
                val isLastPage = (pageInfo?.readField("lastPage")).asBoolean(false)
                // Paging stops on the last page or on an empty page. A missing pageInfo counts as
                // not last.
                writeIsMore(isMore, !isLastPage && newList.isNotEmpty())
                if (readIsMore(isMore)) {
                    // pageNum then points at the next page to fetch. For example, page 1 returning
                    // 20 items that is not the last page leaves pageNum at 2.
                    writePageNum(pageNum, readPageNum(pageNum) + 1)
                }
            } else {
                Uni.showFailToast(res.responseMessage("加载失败"))
            }
        } catch (e: Exception) {
            // A failure from a superseded request shows no toast.
            if (requestId == readRequestGeneration(requestGeneration)) {
                Uni.showFailToast("网络异常")
            }
        } finally {
            // This runs even when a superseded response returns early, so isLoading is always
            // cleared and any queued refresh still fires.
            writeLoading(isLoading, false)

            // 如果刷新过程中发生了排队的新请求，马上触发一次最新的刷新
            if (readPendingRefresh(pendingRefresh)) {
                writePendingRefresh(pendingRefresh, false)
                loadData(
                    scope, isLoading, pendingRefresh, bookId, pageNum, isMore, pageSize,
                    dateType, sdate, edate, keyword, requestGeneration, dataList, listState, isRefresh = true
                )
            }
        }
    }
}
