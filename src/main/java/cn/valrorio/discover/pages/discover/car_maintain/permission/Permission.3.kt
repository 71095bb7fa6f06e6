package cn.valrorio.discover.pages.discover.car_maintain.permission

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val logger = Logger("MaintainPermission")

private fun bookId(state: MutableLongState): Long = state.longValue

private fun contacts(state: MutableState<List<MaintainPermissionContact>>): List<MaintainPermissionContact> = state.value

private fun externalMembers(state: MutableState<List<MaintainExternalMember>>): List<MaintainExternalMember> = state.value

private fun pendingModifyUserId(state: MutableLongState): Long = state.longValue

private fun currentUserId(state: MutableLongState): Long = state.longValue

private fun updateContact(
    state: MutableState<List<MaintainPermissionContact>>,
    userId: Long,
    isUseMaintain: Boolean,
) {
    // Only the entry with a matching userId is replaced. If no entry matches, the list content is
    // unchanged.
    setContacts(
        state = state,
        list = contacts(state).map { contact ->
            if (contact.userId == userId) {
                contact.copy(isUseMaintain = isUseMaintain)
            } else {
                contact
            }
        },
    )
}

private suspend fun loadContacts(
    bookIdState: MutableLongState,
    contactsState: MutableState<List<MaintainPermissionContact>>,
    externalMembersState: MutableState<List<MaintainExternalMember>>,
) {
    // A book id of zero or below means no book, so nothing is fetched and no loading indicator is
    // shown.
    if (bookId(bookIdState) <= 0) return
    Uni.showLoading("加载中...")
    try {
        val contactList = fetchMaintainBookContacts(bookId = bookId(bookIdState))
        setContacts(
            state = contactsState,
            list = contactList,
        )
        // This runs only after the contacts are stored, because the external members are
        // normalized against the current contact list.
        loadExternalMembers(
            bookIdState = bookIdState,
            contactsState = contactsState,
            externalMembersState = externalMembersState,
        )
        Uni.hideLoading()
    } catch (e: CancellationException) {
        Uni.hideLoading()
        throw e
    } catch (e: Exception) {
        logger.error("[MaintainPermission] initContacts error", e.message)
        Uni.hideLoading()
        // On failure only the external members are cleared; contacts keep whatever value they last
        // had.
        setExternalMembers(
            state = externalMembersState,
            list = emptyList(),
        )
    }
}

private suspend fun loadExternalMembers(
    bookIdState: MutableLongState,
    contactsState: MutableState<List<MaintainPermissionContact>>,
    externalMembersState: MutableState<List<MaintainExternalMember>>,
) {
    val members = fetchMaintainExternalMembers(bookId = bookId(bookIdState))
    setExternalMembers(
        state = externalMembersState,
        list = normalizeExternalMembers(members, contacts(contactsState)),
    )
}

fun onModify(
    scope: CoroutineScope,
    pendingModifyUserIdState: MutableLongState,
    bookIdState: MutableLongState,
    contactsState: MutableState<List<MaintainPermissionContact>>,
    contact: MaintainPermissionContact,
) {
    if (contact.isManager) {
        Uni.showToast("账本创建人不可关闭")
        return
    }
    val userId = contact.userId
    // Ignore invalid users and repeated taps while this user's change is still pending.
    if (userId <= 0 || pendingModifyUserId(pendingModifyUserIdState) == userId) return

    setPendingModifyUserId(pendingModifyUserIdState, userId)
    scope.launch {
        Uni.showLoading("正在修改")
        try {
            try {
                val result = setMaintainPermission(userId = userId, bookId = bookId(bookIdState))
                Uni.hideLoading()
                if (result.ok) {
                    // The new value is the flip of the contact captured at tap time, not a re-read
                    // of the state.
                    val nextValue = !contact.isUseMaintain
                    updateContact(
                        state = contactsState,
                        userId = userId,
                        isUseMaintain = nextValue,
                    )
                    Uni.showToast(if (nextValue) "已开启权限" else "已关闭权限")
                } else {
                    Uni.showToast(result.message.ifBlank { "修改失败，请重试" })
                }
            } catch (e: CancellationException) {
                Uni.hideLoading()
                throw e
            } catch (e: Exception) {
                logger.error("[MaintainPermission] onModify error", e.message)
                Uni.hideLoading()
                Uni.showToast("网络异常，请稍后再试")
            }
        } finally {
            // This always clears the marker, even on error or cancellation, so the same user can
            // be tapped again. Zero works as "none" because user ids of zero or below are rejected
            // above.
            setPendingModifyUserId(pendingModifyUserIdState, 0)
        }
    }
}
