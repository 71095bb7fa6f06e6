package cn.valrorio.book.pages.book.manage.contacts.info

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

/** Reads the route parameters into page state; returns false when no contact info was passed. */
private fun BookManageContactsInfoPageParseInitialParams(
    params: Map<String, Any?>,
    type: MutableState<String>,
    info: MutableState<ContactInfoData>,
    bookInfo: MutableState<ContactBookInfo>,
    docInfo: MutableState<ContactDocInfo>
): Boolean {
    val source = params.routeSource()
    type.value = source["type"].asString(type.value)
    val parsedInfo = source["info"].asMap()?.toContactInfoData()
    val parsedBook = source["book"].asMap()?.toContactBookInfo()
    val parsedDoc = source["doc"].asMap()?.toDocInfo()
    // Book and doc are applied only once info is present, so a missing info leaves them untouched.
    // The type above has already been written by then.
    if (parsedInfo == null) {
        return false
    }
    info.value = parsedInfo
    if (parsedBook != null) {
        bookInfo.value = parsedBook
    }
    if (parsedDoc != null) {
        docInfo.value = parsedDoc
    }
    // A separate bookId only fills in a book that has none yet
    val bookId = source["bookId"].asLong()
    // This runs after the book map is applied, so a bookId inside that map wins. Zero or negative
    // ids are ignored.
    if (bookId > 0L && bookInfo.value.bookId <= 0L) {
        bookInfo.value = bookInfo.value.copy(bookId = bookId)
    }
    return true
}

/** Subscribes to the events that update the contact info and unsubscribes on dispose. */
private fun DisposableEffectScope.BookManageContactsInfoPageSubscribeEvents(
    info: MutableState<ContactInfoData>
): DisposableEffectResult {
    val offRole = EventUtil.on("contact-info.role") { payload ->
        BookManageContactsInfoPageApplyRolePayload(info, payload)
    }
    val offDateRange = EventUtil.on("contact-info.dateRange") { payload ->
        BookManageContactsInfoPageApplyDateRangePayload(info, payload)
    }
    // contacts.init is handled like a date-range update, with the same handler.
    val offContactsInit = EventUtil.on("contacts.init") { payload ->
        BookManageContactsInfoPageApplyDateRangePayload(info, payload)
    }

    // All three handlers are removed on dispose so they stop writing into this page's info state
    // once it leaves.
    return onDispose {
        EventUtil.off(offRole)
        EventUtil.off(offDateRange)
        EventUtil.off(offContactsInit)
    }
}

private fun BookManageContactsInfoPageRunDelete(
    isDirty: Boolean,
    isSubmitting: Boolean,
    type: MutableState<String>,
    info: MutableState<ContactInfoData>,
    coroutineScope: CoroutineScope,
    bookInfo: MutableState<ContactBookInfo>,
    mergeTick: MutableLongState,
    onExit: () -> Unit,
    logger: Logger
) {
    BookManageContactsInfoPageOnDeleteClick(isDirty, isSubmitting, type, info, coroutineScope, bookInfo, mergeTick, onExit, logger)
}
