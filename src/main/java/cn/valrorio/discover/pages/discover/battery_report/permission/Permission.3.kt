package cn.valrorio.discover.pages.discover.battery_report.permission

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val logger = Logger("BatteryPermission")

internal fun noOpAction() {}

internal fun ignoreResult(text: String, result: Map<String, Any?>) {}

private fun readBookId(state: MutableLongState): Long = state.longValue

private fun readContacts(
    contactsState: MutableState<List<BatteryPermissionContact>>
): List<BatteryPermissionContact> = contactsState.value

private fun readExternalMembers(
    externalMembersState: MutableState<List<BatteryExternalMember>>
): List<BatteryExternalMember> = externalMembersState.value

private fun readPendingModifyUserId(pendingModifyUserId: MutableLongState): Long = pendingModifyUserId.longValue

private fun readCurrentBookId(bookId: MutableLongState): Long = bookId.longValue

private fun updateContact(
    contactsState: MutableState<List<BatteryPermissionContact>>,
    userId: Long,
    useBattery: Boolean
) {
    val currentContacts = readContacts(contactsState)
    setContacts(
        contactsState,
        currentContacts.map { contact ->
            if (contact.userId == userId) {
                // Every entry with this userId is updated; other entries are kept unchanged.
                contact.copy(isUseBattery = useBattery)
            } else {
                contact
            }
        }
    )
}

private suspend fun loadExternalMembers(
    bookIdState: MutableLongState,
    externalMembersState: MutableState<List<BatteryExternalMember>>
) {
    val bookId = readBookId(bookIdState)
    setExternalMembers(externalMembersState, fetchBatteryExternalMembers(bookId))
}

private suspend fun loadContacts(
    bookIdState: MutableLongState,
    contactsState: MutableState<List<BatteryPermissionContact>>,
    externalMembersState: MutableState<List<BatteryExternalMember>>
) {
    val originalBookId = readBookId(bookIdState)
    // No book selected yet, so nothing is fetched and no spinner is shown.
    if (originalBookId <= 0L) return
    Uni.showLoading("加载中...")
    try {
        val bookId = readBookId(bookIdState)
        val contacts = fetchBatteryBookContacts(bookId)
        setContacts(contactsState, contacts)
        // Only reached when the contacts fetch succeeded; on an error both lists keep their
        // previous values.
        loadExternalMembers(bookIdState, externalMembersState)
        Uni.hideLoading()
    } catch (e: CancellationException) {
        Uni.hideLoading()
        throw e
    } catch (e: Exception) {
        logger.error("[BatteryPermission] initContacts error", e.message)
        Uni.hideLoading()
    }
}

internal fun onModify(
    scope: CoroutineScope,
    pendingModifyUserId: MutableLongState,
    bookIdState: MutableLongState,
    contactsState: MutableState<List<BatteryPermissionContact>>,
    contact: BatteryPermissionContact
) {
    if (contact.isManager) {
        Uni.showToast("账本创建人不可关闭")
        return
    }
    if (contact.userId <= 0L) return
    // A change for this user is already in flight.
    if (readPendingModifyUserId(pendingModifyUserId) == contact.userId) return
    // Set before launching, so a second tap arriving before the coroutine starts is already
    // rejected.
    setPendingModifyUserId(pendingModifyUserId, contact.userId)
    scope.launch {
        Uni.showLoading("正在修改")
        try {
            val result = setBatteryPermission(contact.userId, readBookId(bookIdState))
            Uni.hideLoading()
            if (result.ok) {
                // Flips the value from the contact captured at tap time, not from the current
                // list.
                val newUseBattery = !contact.isUseBattery
                updateContact(contactsState, contact.userId, newUseBattery)
                Uni.showToast(if (newUseBattery) "已开启权限" else "已关闭权限")
            } else {
                val message = result.message
                // A blank server message falls back to the generic network text.
                Uni.showToast(if (message.isBlank()) "网络异常，请稍后再试" else message)
            }
        } catch (e: CancellationException) {
            Uni.hideLoading()
            throw e
        } catch (e: Exception) {
            logger.error("[BatteryPermission] onModify error", e.message)
            Uni.hideLoading()
            Uni.showToast("网络异常，请稍后再试")
        } finally {
            // Runs on success, failure and cancellation, so this user can be toggled again
            // afterwards; 0 means nothing is pending.
            setPendingModifyUserId(pendingModifyUserId, 0L)
        }
    }
}
