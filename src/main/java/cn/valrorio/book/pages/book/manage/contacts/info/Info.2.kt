package cn.valrorio.book.pages.book.manage.contacts.info

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private fun emptyAction() {}

private fun ignoreChange(key: String, value: Map<*, *>) {}

private fun MutableState<String>.read(): String = value

private fun MutableState<ContactInfoData>.read(): ContactInfoData = value

private fun MutableState<ContactBookInfo>.read(): ContactBookInfo = value

private fun MutableState<ContactDocInfo>.read(): ContactDocInfo = value

private fun MutableIntState.read(): Int = intValue

private fun MutableLongState.read(): Long = longValue

private fun MutableState<String>.readNickname(): String = value

private fun MutableState<String>.readPhone(): String = value

private fun MutableState<String>.readPortrait(): String = value

private fun MutableState<Boolean>.readFlag(): Boolean = value

private fun MutableState<Boolean>.writeFlag(v: Boolean) {
    value = v
}

private fun loadCurrentUserBasic(
    userId: MutableLongState,
    nickname: MutableState<String>,
    phone: MutableState<String>,
    portrait: MutableState<String>
) {
    val user = userService.user
    userId.setUserId(user.userId)
    nickname.setNickname(user.nickname)
    phone.setPhone(user.phone)
    portrait.setPortrait(user.portraitUrl)
}

private suspend fun refreshBookData(
    logger: Logger,
    bookInfo: MutableState<ContactBookInfo>
) {
    // Prefer the page's own bookId and fall back to the service's current book. If neither is
    // positive, there is nothing to load.
    val resolvedBookId = bookInfo.read().bookId.takeIf { it > 0L } ?: bookService.bookId
    if (resolvedBookId <= 0L) return

    // Write the resolved id back so later reads, such as loadDoc, see a positive bookId.
    if (bookInfo.read().bookId <= 0L) {
        bookInfo.setBookInfo(bookInfo.read().copy(bookId = resolvedBookId))
    }

    // Both fetches share one try, so a failure in the book fetch also skips the permission
    // refresh. A null result leaves the state unchanged.
    try {
        withContext(Dispatchers.IO) {
            bookService.getBookById(resolvedBookId)
        }?.let { book ->
            bookInfo.setBookInfo(bookInfo.read().updateFromEntity(book))
        }

        // Applied after the book entity, so fields from the permission refresh override those set
        // just before.
        withContext(Dispatchers.IO) {
            bookService.refreshPermissions(resolvedBookId)
        }?.let { bookEntry ->
            bookInfo.setBookInfo(bookInfo.read().updateFromEntity(bookEntry))
        }
    } catch (e: Exception) {
        logger.warn("[BookManageContactsInfoPage] refresh book data error", e.message.orEmpty())
    }
}

private fun applyOwnerRuntimeInfo(
    isOwner: Boolean,
    nickname: MutableState<String>,
    phone: MutableState<String>,
    portrait: MutableState<String>,
    info: MutableState<ContactInfoData>
) {
    if (!isOwner) return
    // All three blank means there is nothing to merge.
    if (nickname.readNickname().isBlank() && phone.readPhone().isBlank() && portrait.readPortrait().isBlank()) return

    // An alias or real name set in the book takes precedence over the nickname as display name
    val hasBookAlias = info.read().userAlias.isNotBlank() || info.read().realname.isNotBlank()
    // Each blank user field keeps the value already in info.
    info.setInfo(info.read().copy(
        nickname = nickname.readNickname().ifBlank { info.read().nickname },
        portrait = portrait.readPortrait().ifBlank { info.read().portrait },
        phone = phone.readPhone().ifBlank { info.read().phone },
        name = if (hasBookAlias) info.read().name else nickname.readNickname().ifBlank { info.read().name }
    ))
}

private suspend fun loadDoc(
    logger: Logger,
    bookInfo: MutableState<ContactBookInfo>,
    info: MutableState<ContactInfoData>,
    loading: Boolean
): ContactDocInfo {
    val effectiveBookId = bookInfo.read().bookId.takeIf { it > 0L } ?: bookService.bookId
    // Returns an empty doc without showing the loading indicator when the user or book is unknown.
    if (info.read().userId <= 0L || effectiveBookId <= 0L) return ContactDocInfo()

    if (loading) Uni.showLoading("加载中")
    return try {
        val result = withContext(Dispatchers.IO) {
            httpManager.post("/memberDoc/get", mapOf("userId" to info.read().userId, "bookId" to effectiveBookId))
        }
        // Loading is hidden on both the success and failure paths, and only when it was shown.
        if (loading) Uni.hideLoading()
        val data = result.mapValue("data")
        // A non-200 code or missing data gives an empty doc.
        if (result.responseCode() == 200 && data != null) data.toDocInfo() else ContactDocInfo()
    } catch (e: Exception) {
        if (loading) Uni.hideLoading()
        logger.error("[BookManageContactsInfoPage] load doc error", e.message.orEmpty())
        ContactDocInfo()
    }
}
