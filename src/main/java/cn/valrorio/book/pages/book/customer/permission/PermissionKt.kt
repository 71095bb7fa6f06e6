/*
 * Holds helpers for a customer permission screen: accessors over Compose state holders, a per-user
 * contact update, an approver target id kept both in state and in storage, and a role check. The
 * save and clear functions write the state and the same storage key together, so that
 * readApproverTargetId can fall back to storage once the state holds 0.
 */
package cn.valrorio.book.pages.book.customer.permission

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readOtherFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeOtherFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readThirdFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeThirdFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readContacts(state: MutableState<List<CustomerPermissionContact>>): List<CustomerPermissionContact> = state.value

private fun writeContacts(state: MutableState<List<CustomerPermissionContact>>, value: List<CustomerPermissionContact>) {
    state.value = value
}

fun readLong(state: MutableLongState): Long = state.longValue

private fun readApproverTargetIdState(state: MutableLongState): Long = state.longValue

private fun writeApproverTargetIdState(state: MutableLongState, value: Long) {
    state.longValue = value
}

internal fun updateContact(
    state: MutableState<List<CustomerPermissionContact>>,
    userId: Long,
    updateFn: (CustomerPermissionContact) -> CustomerPermissionContact
) {
    // Builds a new list rather than editing in place, so every contact whose userId matches goes
    // through updateFn and the state gets a new value. With no match, an equal list is still
    // written.
    val next = readContacts(state).map { contact: CustomerPermissionContact ->
        if (contact.userId == userId) {
            updateFn(contact)
        } else {
            contact
        }
    }
    writeContacts(state, next)
}

internal fun saveApproverTargetId(storageUtil: StorageUtil, state: MutableLongState, id: Long) {
    writeApproverTargetIdState(state, id)
    storageUtil.put("customer_permission_approver_target_id", id)
}

// Prefers the in-memory id; falls back to the stored one when it is not set.
internal fun readApproverTargetId(state: MutableLongState, storageUtil: StorageUtil): Long {
    val stored: Long = readApproverTargetIdState(state)
    // Any value of 0 or below counts as unset. For example, a state of -1 reads the stored value,
    // which defaults to 0.
    return stored.takeIf { it > 0L } ?: storageUtil.getSync("customer_permission_approver_target_id", 0L).asLong()
}

internal fun clearApproverTargetId(storageUtil: StorageUtil, state: MutableLongState) {
    writeApproverTargetIdState(state, 0L)
    storageUtil.put("customer_permission_approver_target_id", 0L)
}

internal fun checkRole(contact: CustomerPermissionContact): Boolean {
    return when {
        // Placeholders and ids of 0 or below are rejected without a toast. Only the fixed role
        // value triggers the failure toast.
        contact.isPlaceholder() || contact.userId <= 0 -> false
        contact.role == "管理员" -> {
            Uni.showFailToast("账本创建人不可关闭/无需设置")
            false
        }
        else -> true
    }
}

/**
 * Callbacks that do nothing.
 */
fun ignoreAction() = Unit

fun ignoreResult(key: String, data: Map<*, *>) = Unit
