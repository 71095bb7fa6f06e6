package cn.valrorio.book.pages.book.attendance.member

import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.Book
import cn.valrorio.core.utils.Logger

// Submits the pending member deletion once the user has confirmed it.
private suspend fun confirmDeleteSubmit(
    logger: Logger,
    currentBook: MutableState<Book?>,
    group: MutableState<AttendanceMemberGroup?>,
    members: MutableState<List<AttendanceMemberItem>>,
    deleteMode: MutableState<Boolean>
) {
    // Passes deleteMode along with the member state so the submit step can change it and the
    // member list together, rather than the caller resetting it.
    submitDelete(
        logger,
        currentBook,
        group,
        members,
        deleteMode
    )
}
