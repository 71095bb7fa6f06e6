package cn.valrorio.book.pages.book.attendance.member

import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.Book
import cn.valrorio.core.utils.Logger

// Applies an incoming "attendance.member" event payload to the member page state.
private suspend fun subscriptionIdAddChange(
    data: Any,
    logger: Logger,
    currentBook: MutableState<Book?>,
    group: MutableState<AttendanceMemberGroup?>,
    members: MutableState<List<AttendanceMemberItem>>
) {
    // Forwards the raw payload untouched, typed as Any; parsing it, and using the current book and
    // group, is left to addChange.
    addChange(
        logger,
        currentBook,
        group,
        members,
        data
    )
}
