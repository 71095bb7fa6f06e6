package cn.valrorio.finance.pages.bookset.manage.manage

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusManager
import cn.valrorio.common.models.BookLink
import cn.valrorio.common.models.Bookset
import cn.valrorio.common.models.BooksetMember
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readBookset(state: MutableState<Bookset>): Bookset {
    return state.value
}

private fun readSelectionId(state: MutableLongState): Long {
    return state.longValue
}

private fun readPwdInput(state: MutableState<String>): String {
    return state.value
}

private fun readVerifiedPwd(state: MutableState<String>): String {
    return state.value
}

private fun readPwdVerified(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writePwdVerified(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readCachedPwd(state: MutableState<String>): String {
    return state.value
}

private fun readNavRequestId(state: MutableLongState): Long {
    return state.longValue
}

internal fun navigateFromRow(
    scrollPositionCacheKey: String,
    scrollState: ScrollState,
    scope: CoroutineScope,
    navRequestId: MutableLongState,
    currentRoute: MutableState<String>,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    route: String,
    routeParams: Map<String, Any?> = emptyMap()
) {
    // While a request is pending (non-zero id), further row taps are ignored, so a double tap
    // cannot start a second navigation.
    if (readNavRequestId(navRequestId) != 0L) return
    // The scroll offset is stored under the cache key before anything else changes.
    BooksetManageScrollCache.update(scrollPositionCacheKey, scrollState.value)
    // Each request gets its own id, so the launched coroutine can tell whether a later request has
    // replaced it.
    val requestId = System.nanoTime()
    writeCachedPwd(currentRoute, route)
    writeNavRequestId(navRequestId, requestId)
    scope.launch {
        // Wait two frames, then navigate only if no newer request has replaced this one.
        withFrameNanos {}
        withFrameNanos {}
        if (readNavRequestId(navRequestId) != requestId) return@launch
        onNavigate(route, routeParams + ("__routeTransitionRequestId" to requestId))
    }
}

private fun syncViewBookset(state: MutableState<Bookset>) {
    val latest = booksetManagerService.bookset
    writeBookset(state, latest.snapshot())
}

private fun clearVerifiedPwdCache(
    verifyInput: MutableState<String>,
    pwdVerified: MutableState<Boolean>,
    verifiedPwdState: MutableState<String>
) {
    writePwdInput(verifyInput, "")
    writePwdVerified(pwdVerified, false)
    writeVerifiedPwd(verifiedPwdState, "")
    StorageUtil.getInstance().put("booksetVerifiedPwd", "")
}

private fun syncVerifiedPwdCache(verifiedPwdState: MutableState<String>) {
    writeVerifiedPwd(
        verifiedPwdState,
        StorageUtil.getInstance().getSync("booksetVerifiedPwd", "").toString()
    )
}

private fun cacheVerifiedPwd(verifiedPwdState: MutableState<String>, pwd: String) {
    writeVerifiedPwd(verifiedPwdState, pwd)
    // The password is stored as well so that syncVerifiedPwdCache can reload it later.
    StorageUtil.getInstance().put("booksetVerifiedPwd", pwd)
}

internal fun syncSelectionPwdState(
    selectionId: MutableLongState,
    verifyInput: MutableState<String>,
    pwdVerified: MutableState<Boolean>,
    verifiedPwdState: MutableState<String>,
    nextId: Long
) {
    // A non-positive id means nothing is selected, so the selection resets to 0 and the verified
    // password is cleared in memory and in storage.
    if (nextId <= 0) {
        writeSelectionId(selectionId, 0)
        clearVerifiedPwdCache(verifyInput, pwdVerified, verifiedPwdState)
        return
    } else if (readSelectionId(selectionId) > 0 && readSelectionId(selectionId) != nextId) {
        clearVerifiedPwdCache(verifyInput, pwdVerified, verifiedPwdState)
    } else {
        // On a first selection or a reselection, the stored verified password is reloaded, but the
        // input and the verified flag still reset.
        syncVerifiedPwdCache(verifiedPwdState)
        writePwdInput(verifyInput, "")
        writePwdVerified(pwdVerified, false)
    }
    writeSelectionId(selectionId, nextId)
}

private fun needPwd(verifiedPwdState: MutableState<String>): Boolean {
    if (booksetManagerService.currentBsId <= 0) return false
    val pwd = booksetManagerService.bookset.pwd.trim()
    // A prompt is needed only when the current bookset has a non-blank password, after trimming,
    // that differs from the cached verified one.
    return pwd.isNotEmpty() && pwd != readVerifiedPwd(verifiedPwdState)
}

private fun ifPwd(
    verifiedPwdState: MutableState<String>,
    pwdVerified: MutableState<Boolean>
): Boolean {
    return needPwd(verifiedPwdState).also { needPwd ->
        if (needPwd) writePwdVerified(pwdVerified, true)
    }
}

private fun hideInput(focusManager: FocusManager) {
    focusManager.clearFocus()
    Uni.hideKeyboard()
}

private suspend fun getMembers(userId: Long, logger: Logger, booksetState: MutableState<Bookset>) {
    val bsId = booksetManagerService.bookset.bsId

    // No request is sent without a positive bookset id and user id.
    if (bsId <= 0 || userId <= 0) return

    val payload = mapOf(
        "uid" to userId,
        "bsId" to bsId,
    )

    try {
        val response = httpManager.post("finance/member/get", payload)
        // Any non-200 response leaves the bookset as it was.
        if (response.responseCode() != 200) return

        val data = response["data"].asMap()
        val memberList = data?.get("members").asMapList()
        val members = memberList.map { item ->
            BooksetMember(
                uid = item["uid"].asLong(),
                name = item["name"].asString(),
                phone = item["phone"].asString()
            )
        }

        val bookset = booksetManagerService.bookset
        bookset.members = members.size
        bookset.memberList = members

        // The creator's name and phone are refreshed from the member whose uid matches the
        // bookset's uid, and stay unchanged if there is no match.
        val self = members.firstOrNull { it.uid == bookset.uid }
        if (self != null) {
            bookset.creator = bookset.creator.copy(
                name = self.name,
                phone = self.phone
            )
        }

        // The service bookset is changed in place, so the view state receives a new snapshot.
        syncViewBookset(booksetState)
    } catch (e: Throwable) {
        logger.warn("[BooksetManageComponent] getMembers failed", e.message)
    }
}

private suspend fun getLinkbook(
    userId: Long,
    logger: Logger,
    booksetState: MutableState<Bookset>
) {
    val bsId = booksetManagerService.bookset.bsId

    if (bsId <= 0 || userId <= 0) return

    val payload = mapOf(
        "uid" to userId,
        "bsId" to bsId,
        "bookIds" to "[]"
    )

    try {
        val response = httpManager.post("finance/bookset/linkbooks/get", payload)
        if (response.responseCode() != 200) return

        val data = response["data"].asMap()
        val bookList = data?.get("list").asMapList()
        val books = bookList.map { item ->
            BookLink(
                bookId = item["bookId"].asLong(),
                bookName = item["bookName"].asString()
            )
        }

        booksetManagerService.bookset.books = books
        syncViewBookset(booksetState)
    } catch (e: Throwable) {
        logger.warn("[BooksetManageComponent] getLinkbook failed", e.message)
    }
}
