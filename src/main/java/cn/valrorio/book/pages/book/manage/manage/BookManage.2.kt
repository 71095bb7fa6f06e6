package cn.valrorio.book.pages.book.manage.manage

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import cn.valrorio.common.models.Book
import cn.valrorio.common.models.BooksetLink
import cn.valrorio.common.services.getBookManagerService
import cn.valrorio.common.services.getUserService
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun noopAction() = Unit

private fun ignoreRouteResult(route: String, params: Map<String, Any?>) = Unit

private fun getBookState(state: MutableState<Book>): Book = state.value

private fun getAutoBookOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setAutoBookOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getManagerCount(state: MutableIntState): Int = state.intValue

private fun getPendingInvitationCount(state: MutableIntState): Int = state.intValue

private fun getRouteState(state: MutableState<String>): String = state.value

private fun getRequestId(state: MutableLongState): Long = state.longValue

// Navigates after two frames, unless another request has replaced this one in the meantime.
private fun navigateFromRow(
    cacheKey: String,
    scrollState: ScrollState,
    scope: CoroutineScope,
    requestIdState: MutableLongState,
    routeState: MutableState<String>,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    route: String,
    routeParams: Map<String, Any?> = emptyMap()
) {
    // A nonzero request id means a navigation is already pending, so further taps are ignored
    // until it is cleared back to zero.
    if (getRequestId(requestIdState) != 0L) return
    // Records the current scroll offset under cacheKey before anything else changes.
    BookManageScrollCache.update(cacheKey, scrollState.value)
    val requestId = System.nanoTime()
    // The route is set before the id, so anything that sees the new nonzero id already finds its
    // route.
    setRouteState(routeState, route)
    setRequestId(requestIdState, requestId)
    scope.launch {
        // Each withFrameNanos suspends until the next frame, so the new route and id state can be
        // composed and drawn before navigating.
        withFrameNanos { }
        withFrameNanos { }
        // If the id was cleared or replaced during those frames, this request is dropped.
        if (getRequestId(requestIdState) != requestId) return@launch
        // The id travels with the params; a caller key of the same name is overwritten.
        onNavigate(route, routeParams + ("__routeTransitionRequestId" to requestId))
    }
}

private fun currentBookSnapshot(): Book {
    return getBookManagerService().getBook().copySafe()
}

private fun refreshLocalBook(bookState: MutableState<Book>, managerCountState: MutableIntState) {
    setBookState(bookState, currentBookSnapshot())
    setManagerCount(managerCountState, calcManagerCount())
}

private suspend fun getLinkBookset(logger: Logger, bookId: Long): BooksetLink? {
    val userId = getUserService().getRuntimeUserId()
    // Without a positive user id and book id no request is made.
    if (userId <= 0L || bookId <= 0L) return null
    return try {
        val result = withContext(Dispatchers.IO) {
            getHttpManager().post(
                "finance/bookset/linkbookset/get",
                mapOf(
                    "uid" to userId,
                    "bookId" to bookId
                )
            )
        }
        if (result.responseCode() == 200) {
            // A missing data or bookset map, or a nonpositive bsId, means no link.
            val data = result["data"].asMap()?.get("bookset").asMap() ?: return null
            val bsId = data["bsId"].asLong()
            if (bsId <= 0L) return null
            BooksetLink(
                bsId,
                data["booksetName"].asString(data["name"].asString())
            )
        } else {
            null
        }
    } catch (error: Throwable) {
        logger.error("[BookManage] get link bookset error", error.message ?: "")
        null
    }
}

private suspend fun loadAutoBookStatus(logger: Logger, autoBookOpenState: MutableState<Boolean>, bookId: Long) {
    // Without ids the switch is shown off and nothing is requested.
    if (bookId <= 0L || getUserService().getRuntimeUserId() <= 0L) {
        setAutoBookOpen(autoBookOpenState, false)
        return
    }

    try {
        val result = withContext(Dispatchers.IO) {
            getHttpManager().post(
                "autobook/getItems",
                mapOf(
                    "userId" to getUserService().getRuntimeUserId(),
                    "bookId" to bookId
                )
            )
        }
        // A non-200 response or a thrown error also leaves it off.
        if (result.responseCode() == 200) {
            val data = result["data"].asMap()
            setAutoBookOpen(autoBookOpenState, data?.get("open").asBoolean())
        } else {
            setAutoBookOpen(autoBookOpenState, false)
        }
    } catch (error: Throwable) {
        logger.error("[BookManage] get autobook status error", error.message ?: "")
        setAutoBookOpen(autoBookOpenState, false)
    }
}
