/*
 * Holds the state logic for a car alarm page whose values live in Compose state holders passed in
 * by the caller. Before a child route opens, the current values are saved as one snapshot in
 * AlarmPageStateCache; leaving the page clears that cache. The member list on the page is rebuilt
 * from a known-contacts list and the current user, and can be replaced by data from a sticky
 * event. Editing is gated on three holders, the locked flag, the viewed target and the loaded
 * flag, and that loaded flag is filled from bookService.overviewAuth.
 */
package cn.valrorio.book.pages.book.car.alarm

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.services.bookService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

private fun noopUnit() = Unit

private fun noopNavigate(route: String, params: Map<String, Any?>) = Unit

/**
 * These one-line accessors only read or write a holder's value and do no checks, so which holder
 * is passed decides what changes.
 */
private fun readEditFlag(state: MutableState<Boolean>) = state.value

private fun writeEditFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readNavFlag(state: MutableState<Boolean>) = state.value

private fun writeNavFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readCount(state: MutableIntState) = state.intValue

private fun readLoadedFlag(state: MutableState<Boolean>) = state.value

private fun writeLoadedFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readAlarmData(state: MutableState<AlarmData>) = state.value

private fun readBillInfo(state: MutableState<AlarmBillInfo>) = state.value

private fun readBookInfo(state: MutableState<AlarmBookInfo>) = state.value

private fun readTargetInfo(state: MutableState<AlarmTargetInfo?>) = state.value

private fun readLockedFlag(state: MutableState<Boolean>) = state.value

private fun writeLockedFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readMenuFlag(state: MutableState<Boolean>) = state.value

private fun writeMenuFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSyncedFlag(state: MutableState<Boolean>) = state.value

private fun writeSyncedFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readMemberList(state: MutableState<List<AlarmMember>>) = state.value

private fun readEventKey(state: MutableState<String>) = state.value

private fun readEventName(state: MutableState<String>) = state.value

private fun readPendingFlag(state: MutableState<Boolean>) = state.value

private fun writePendingFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Copies each holder's current value into one snapshot; loadedState is stored as overviewBookAuth,
 * lockedState as closed and syncedState as showSave.
 */
private fun savePageSnapshot(
    loadedState: MutableState<Boolean>,
    dataState: MutableState<AlarmData>,
    billState: MutableState<AlarmBillInfo>,
    bookState: MutableState<AlarmBookInfo>,
    targetState: MutableState<AlarmTargetInfo?>,
    lockedState: MutableState<Boolean>,
    syncedState: MutableState<Boolean>,
    membersState: MutableState<List<AlarmMember>>
) {
    AlarmPageStateCache.save(
        AlarmPageSnapshot(
            overviewBookAuth = readLoadedFlag(loadedState),
            alarm = readAlarmData(dataState),
            bill = readBillInfo(billState),
            book = readBookInfo(bookState),
            target = readTargetInfo(targetState),
            closed = readLockedFlag(lockedState),
            showSave = readSyncedFlag(syncedState),
            bookContacts = readMemberList(membersState)
        )
    )
}

internal fun navigateToChild(
    navigatingState: MutableState<Boolean>,
    loadedState: MutableState<Boolean>,
    dataState: MutableState<AlarmData>,
    billState: MutableState<AlarmBillInfo>,
    bookState: MutableState<AlarmBookInfo>,
    targetState: MutableState<AlarmTargetInfo?>,
    lockedState: MutableState<Boolean>,
    syncedState: MutableState<Boolean>,
    membersState: MutableState<List<AlarmMember>>,
    navigateState: State<(String, Map<String, Any?>) -> Unit>,
    route: String,
    params: Map<String, Any?>
) {
    // The snapshot is saved before the navigate callback runs, so the cache already holds the
    // latest values when the child route opens.
    savePageSnapshot(
        loadedState = loadedState,
        dataState = dataState,
        billState = billState,
        bookState = bookState,
        targetState = targetState,
        lockedState = lockedState,
        syncedState = syncedState,
        membersState = membersState
    )
    AlarmPageStateCache.markChildNavigating()
    writeNavFlag(navigatingState, true)
    // The callback is read from its State at call time, so the latest lambda is the one invoked.
    navigateState.value(route, params)
}

internal fun leaveAlarmPage(
    navigatingState: MutableState<Boolean>,
    leaveState: State<() -> Unit>
) {
    // The cache is cleared and the navigating flag reset before the leave callback runs, so no
    // saved snapshot remains afterwards.
    AlarmPageStateCache.clear()
    writeNavFlag(navigatingState, false)
    leaveState.value()
}

internal fun clearMemberCallback(
    eventKeyState: MutableState<String>,
    eventNameState: MutableState<String>
) {
    val eventKey = readEventKey(eventKeyState)
    val eventName = readEventName(eventNameState)
    // Unsubscribes only when both parts are non-blank; both are then set to empty either way, so a
    // second call skips EventUtil.off.
    if (eventKey.isNotBlank() && eventName.isNotBlank()) {
        EventUtil.off(eventKey, eventName)
    }
    eventKeyState.value = ""
    eventNameState.value = ""
}

// Fills in names and portraits from the known contacts, falling back to the member's own values.
private fun normalizeMembers(
    membersState: MutableState<List<AlarmMember>>,
    members: List<AlarmMember>
): List<AlarmMember> {
    val currentId = currentUserId()
    return members.map { member ->
        val original = readMemberList(membersState).find { it.userId == member.userId }
        // Takes the contact's name if non-blank, then the member's own, then the current user's
        // name when the ids match, else an empty string; for example a contact name "" and a
        // member name "A" give "A".
        val name = original?.name?.takeIf { it.isNotBlank() }
            ?: member.name.takeIf { it.isNotBlank() }
            ?: if (member.userId == currentId) currentUserName() else ""
        val portrait = original?.portrait?.takeIf { it.isNotBlank() }
            ?: member.portrait.takeIf { it.isNotBlank() }
            ?: if (member.userId == currentId) {
                currentUserPortrait()
            } else {
                "https://cdn.example/common/bg/46aeda5af72f44ba818423c6cb54799a.png"
            }
        member.copy(name = name, portrait = portrait)
    }
}

/**
 * Returns new data without writing dataState; a non-empty list is only normalized, while an empty
 * list becomes the current user alone, unless the current id is zero or negative, in which case
 * the data is returned unchanged.
 */
internal fun ensureDefaultMember(
    dataState: MutableState<AlarmData>,
    membersState: MutableState<List<AlarmMember>>,
    data: AlarmData = readAlarmData(dataState)
): AlarmData {
    if (data.members.isNotEmpty()) {
        return data.copy(members = normalizeMembers(membersState, data.members))
    }
    val currentId = currentUserId()
    if (currentId <= 0L) return data
    return data.copy(
        members = listOf(
            AlarmMember(
                name = currentUserName(),
                userId = currentId,
                portrait = currentUserPortrait()
            )
        )
    )
}

internal fun syncMembersWithContacts(
    dataState: MutableState<AlarmData>,
    membersState: MutableState<List<AlarmMember>>,
    data: AlarmData = readAlarmData(dataState)
): AlarmData {
    // With no contacts the existing members are kept and only normalized or defaulted.
    if (readMemberList(membersState).isEmpty()) return ensureDefaultMember(dataState, membersState, data)
    val ids = data.members.mapNotNull { it.userId.takeIf { id -> id > 0L } }.distinct()
    // Keeps the contacts whose id is among the positive member ids, in contact order; for example
    // member ids [3, 0, 5] and contact ids [5, 7, 3] give [5, 3]. If nothing matches, the empty
    // list turns into the current user.
    val synced = readMemberList(membersState).filter { it.userId in ids }
    return ensureDefaultMember(dataState, membersState, data.copy(members = synced))
}

/**
 * True only when the page is not locked, no target is being viewed and the loaded flag is set.
 */
internal fun canEdit(
    lockedState: MutableState<Boolean>,
    targetState: MutableState<AlarmTargetInfo?>,
    loadedState: MutableState<Boolean>
) = !readLockedFlag(lockedState) && readTargetInfo(targetState) == null && readLoadedFlag(loadedState)

private fun showInfoDialog(content: String) {
    Uni.showModal(content = content, showCancel = false, confirmText = "确定")
}

internal fun checkOverviewAuth(
    lockedState: MutableState<Boolean>,
    targetState: MutableState<AlarmTargetInfo?>,
    loadedState: MutableState<Boolean>
): Boolean {
    // When editing is not allowed, exactly one notice is shown, checked in order: locked, then
    // viewing as a target, then the overview-only notice, which covers a cleared loaded flag.
    if (canEdit(lockedState, targetState, loadedState)) return true
    if (readLockedFlag(lockedState)) {
        showInfoDialog("该车辆已封账！仅限查看无法修改；如需修改请联系账本管理员解封之后再操作。")
        return false
    }
    val target = readTargetInfo(targetState)
    if (target != null) {
        // A blank target name is replaced by a generic label so the message still reads.
        val targetName = target.name.ifBlank { "目标成员" }
        showInfoDialog("您正在以${targetName}的身份查看车辆无法操作！")
        return false
    }
    showInfoDialog("总览账本仅可查看信息！如需修改/删除/新增信息请切换到对应的账本里操作。")
    return false
}

internal fun handleMembers(
    dataState: MutableState<AlarmData>,
    membersState: MutableState<List<AlarmMember>>,
    syncedState: MutableState<Boolean>,
    data: Any?
) {
    // Raw event data is parsed and normalized against the contacts, then only the members field is
    // replaced and the synced flag is set.
    val members = normalizeMembers(membersState, parseMembers(data))
    dataState.value = readAlarmData(dataState).copy(members = members)
    writeSyncedFlag(syncedState,true)
}

internal fun consumePendingMembers(
    dataState: MutableState<AlarmData>,
    membersState: MutableState<List<AlarmMember>>,
    syncedState: MutableState<Boolean>
) {
    // If the sticky lookup returns null, no state changes.
    EventUtil.consumeSticky("car_alarm_member_event")?.let {
        handleMembers(dataState, membersState, syncedState, it)
    }
}

// Edits are not allowed when the overview check itself fails.
internal fun refreshOverviewAuth(
    bookState: MutableState<AlarmBookInfo>,
    loadedState: MutableState<Boolean>
) {
    val allowed = runCatching {
        // The page's own book id is used when positive, else the service's current id; any
        // exception from overviewAuth counts as false.
        bookService.overviewAuth(readBookInfo(bookState).bookId.takeIf { it > 0L } ?: bookService.bookId)
    }.getOrDefault(false)
    writeLoadedFlag(loadedState, allowed)
}

internal fun effectiveBookRole(
    targetState: MutableState<AlarmTargetInfo?>,
    bookState: MutableState<AlarmBookInfo>
): String {
    // Returns the first non-blank trimmed role among the target's, the book found by id, the book
    // from the no-argument getBook, and finally the page's own role, which may be blank; a target
    // role " admin " returns "admin" without any service call.
    val targetRole = readTargetInfo(targetState)?.bookRole?.trim().orEmpty()
    if (targetRole.isNotBlank()) return targetRole
    val bookId = readBookInfo(bookState).bookId.takeIf { it > 0L } ?: bookService.bookId
    val selectedBook = bookService.getBook(bookId)?.bookRole?.trim().orEmpty()
    if (selectedBook.isNotBlank()) return selectedBook
    val readBook = bookService.getBook()?.bookRole?.trim().orEmpty()
    if (readBook.isNotBlank()) return readBook
    return readBookInfo(bookState).bookRole.trim()
}
