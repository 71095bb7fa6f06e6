package cn.valrorio.book.pages.book.car.alarm

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.getBookContactService
import cn.valrorio.common.services.getSystemService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reports leaving the page, but only when a visit id was recorded; failures are ignored.
internal suspend fun leavePage(leaveIdState: MutableIntState) {
    val leaveId = leaveIdState.intValue
    if (leaveId == 0) return
    // The id is cleared before the call, so a repeated call finds 0 and returns early, and a
    // failed report is never retried.
    leaveIdState.intValue = 0
    withContext(Dispatchers.IO) {
        runCatching { getSystemService().leavePage(leaveId) }
    }
}

// Records a page visit once and keeps the returned id for leavePage; 0 on failure.
internal suspend fun visitPage(leaveIdState: MutableIntState) {
    if (leaveIdState.intValue != 0) return
    leaveIdState.intValue = withContext(Dispatchers.IO) {
        runCatching { getSystemService().visitPage(16) }
            .getOrDefault(0)
    }
}

private suspend fun loadBookContactsAndSyncMembers(
    bookInfoState: MutableState<AlarmBookInfo>,
    dataState: MutableState<AlarmData>,
    membersState: MutableState<List<AlarmMember>>,
) {
    val bookInfo = bookInfoState.value
    // An unsaved book has no contacts to load, so only a default member is ensured.
    if (bookInfo.bookId <= 0L) {
        dataState.value = ensureDefaultMember(dataState, membersState, dataState.value)
        return
    }

    val contacts = withContext(Dispatchers.IO) {
        // A failed fetch gives an empty list, so the members are cleared rather than kept.
        runCatching { getBookContactService().getContacts(bookInfoState.value.bookId) }
            .getOrElse { emptyList() }
    }

    // Only contacts linked to a registered user become alarm members.
    val userContacts = contacts.mapNotNull { contact ->
        if (contact.userId <= 0L) null else {
            val displayName = contact.name.ifBlank { contact.nickname }
            AlarmMember(
                displayName,
                contact.userId,
                contact.portrait,
                contact.phone,
            )
        }
    }

    // The members are set before the sync call, which is handed this same state.
    membersState.value = userContacts
    dataState.value = syncMembersWithContacts(dataState, membersState, dataState.value)
}
