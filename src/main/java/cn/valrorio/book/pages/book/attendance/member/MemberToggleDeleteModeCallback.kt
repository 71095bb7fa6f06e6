package cn.valrorio.book.pages.book.attendance.member

import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.Book
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

// Callback that switches the member page in or out of delete mode.
private fun toggleDeleteModeCallback(
    scope: CoroutineScope,
    deleteMode: MutableState<Boolean>,
    logger: Logger,
    currentBook: MutableState<Book?>,
    group: MutableState<AttendanceMemberGroup?>,
    members: MutableState<List<AttendanceMemberItem>>
): () -> Unit = {
    toggleDeleteMode(
        scope,
        deleteMode,
        logger,
        currentBook,
        group,
        members
    )
}
