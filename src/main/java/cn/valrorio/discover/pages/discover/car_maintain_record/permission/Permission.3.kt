package cn.valrorio.discover.pages.discover.car_maintain_record.permission

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val logger = Logger("CarMaintainRecordPermission")

private fun longValueOf(state: MutableLongState): Long = state.longValue
private fun contactsOf(state: MutableState<List<MaintainRecordPermissionContact>>): List<MaintainRecordPermissionContact> =
    state.value
private fun externalMembersOf(state: MutableState<List<MaintainRecordExternalMember>>): List<MaintainRecordExternalMember> =
    state.value
private fun pendingModifyUserIdOf(state: MutableLongState): Long = state.longValue
private fun bookIdOf(state: MutableLongState): Long = state.longValue

private fun updateContact(
    state: MutableState<List<MaintainRecordPermissionContact>>,
    userId: Long,
    useMaintainRecord: Boolean,
) {
    val contacts = contactsOf(state)
    setContacts(
        state,
        contacts.map { item ->
            if (item.userId == userId) {
                // Every entry with this userId is updated. Others are kept as the same instances.
                item.copy(isUseMaintainRecord = useMaintainRecord)
            } else {
                item
            }
        },
    )
}

private suspend fun loadExternalMembers(
    bookId: MutableLongState,
    externalMembers: MutableState<List<MaintainRecordExternalMember>>,
) {
    val members = fetchMaintainRecordExternalMembers(bookIdOf(bookId))
    setExternalMembers(externalMembers, members)
}

private suspend fun loadContacts(
    bookId: MutableLongState,
    contacts: MutableState<List<MaintainRecordPermissionContact>>,
    externalMembers: MutableState<List<MaintainRecordExternalMember>>,
) {
    // Without a positive book id, nothing is fetched and no loading overlay is shown.
    if (bookIdOf(bookId) <= 0L) return
    Uni.showLoading("加载中...")
    try {
        val currentBookId = bookIdOf(bookId)
        val rows = fetchMaintainRecordBookContacts(currentBookId)
        setContacts(contacts, rows)
        loadExternalMembers(bookId, externalMembers)
        Uni.hideLoading()
    } catch (error: CancellationException) {
        Uni.hideLoading()
        throw error
    } catch (error: Exception) {
        logger.error("[CarMaintainRecordPermission] initContacts error", error.message)
        Uni.hideLoading()
        // Contacts keep whatever was last set. Only the external members are cleared.
        setExternalMembers(externalMembers, emptyList())
    }
}

private fun onModify(
    scope: CoroutineScope,
    pendingModifyUserId: MutableLongState,
    bookId: MutableLongState,
    contacts: MutableState<List<MaintainRecordPermissionContact>>,
    contact: MaintainRecordPermissionContact,
) {
    if (contact.userId <= 0) return
    // A change for this contact is already in flight.
    if (pendingModifyUserIdOf(pendingModifyUserId) == contact.userId) return

    // Set before launching, so a second tap arriving before the coroutine starts is already
    // rejected.
    setPendingModifyUserId(pendingModifyUserId, contact.userId)
    scope.launch {
        Uni.showLoading("正在修改...")
        try {
            val result = setMaintainRecordPermission(contact.userId, bookIdOf(bookId))
            Uni.hideLoading()

            if (result.ok) {
                // The new flag is the inverse of the value captured at tap time, not a re-read of
                // the list.
                val nextEnabled = !contact.isUseMaintainRecord
                updateContact(contacts, contact.userId, nextEnabled)
                Uni.showToast(if (nextEnabled) "已开启权限" else "已关闭权限")
            } else {
                Uni.showToast(result.message.ifBlank { "操作失败" })
            }
        } catch (error: CancellationException) {
            Uni.hideLoading()
            throw error
        } catch (error: Exception) {
            logger.error("[CarMaintainRecordPermission] onModify error", error.message)
            Uni.hideLoading()
            Uni.showToast("网络异常，请稍后再试")
        } finally {
            // Runs on success, failure and cancellation, so the contact can be tapped again. 0
            // works as "none pending" because line 78 rejects ids of 0 or below.
            setPendingModifyUserId(pendingModifyUserId, 0L)
        }
    }
}
