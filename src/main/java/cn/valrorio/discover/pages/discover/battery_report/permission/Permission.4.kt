package cn.valrorio.discover.pages.discover.battery_report.permission

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val logger = Logger("BatteryPermission")

/**
 * Keys carry a section tag so a userId listed in several sections stays unique in the lazy list.
 * Including isUseBattery changes the key when that flag flips, so the row is rebuilt rather than
 * reused.
 */
private fun contactKeyPartner(item: BatteryPermissionContact): Any = "${item.userId}_partner_${item.isUseBattery}"
private fun contactKeyCore(item: BatteryPermissionContact): Any = "${item.userId}_core_${item.isUseBattery}"
private fun contactKeyStaff(item: BatteryPermissionContact): Any = "${item.userId}_staff_${item.isUseBattery}"
/**
 * External keys hold only the userId, so the external list must not repeat a userId, or the lazy
 * list gets duplicate keys.
 */
private fun externalMemberKey(item: BatteryExternalMember): Any = "${item.userId}_external"

// ==================== 公共函数 ====================

private fun onAdd(jump: (String, Map<String, Any>) -> Unit) {
    jump("pages/discover/books/books/books", mapOf("type" to "contacts", "scene" to "battery_report"))
}

private fun deleteMember(
    scope: CoroutineScope,
    deletingUserId: MutableLongState,
    bookId: MutableLongState,
    externalMembers: MutableState<List<BatteryExternalMember>>,
    member: BatteryExternalMember
) {
    // Skip invalid ids and repeated taps while this member is already being deleted
    if (member.userId <= 0 || deletingUserId.longValue == member.userId) return
    // Set before launching so a second tap returns early at the guard above. The finally block
    // resets it to 0, which no valid id can match.
    deletingUserId.longValue = member.userId
    scope.launch {
        Uni.showLoading()
        try {
            val result = deleteBatteryPermission(member.userId, bookId.longValue)
            Uni.hideLoading()
            if (!result.ok) {
                Uni.showToast(result.message.ifBlank { "删除失败" })
            } else {
                Uni.showToast("删除成功")
                // Reload after a successful delete so the removed member leaves the list.
                loadExternalMembers(bookId, externalMembers)
            }
        } catch (e: CancellationException) {
            // Hide the loading indicator, then rethrow so cancellation still propagates instead of
            // falling into the generic handler below.
            Uni.hideLoading()
            throw e
        } catch (e: Exception) {
            logger.error("[BatteryPermission] onDelete error", e.message)
            Uni.hideLoading()
            Uni.showToast("网络异常，请稍后再试")
        } finally {
            deletingUserId.longValue = 0L
        }
    }
}

private fun openDeleteAlert(
    scope: CoroutineScope,
    deletingUserId: MutableLongState,
    bookId: MutableLongState,
    externalMembers: MutableState<List<BatteryExternalMember>>,
    member: BatteryExternalMember
) {
    Uni.showModal(
        title = "提示",
        content = "确定删除此账本外成员吗？",
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定"
    ) { res ->
        if (res.confirm) {
            // Only a confirmed dialog deletes. Cancel leaves the state untouched.
            deleteMember(scope, deletingUserId, bookId, externalMembers, member)
        }
    }
}

private fun LazyListScope.lazyColumnContent(
    partnerContacts: List<BatteryPermissionContact>,
    coreContacts: List<BatteryPermissionContact>,
    staffContacts: List<BatteryPermissionContact>,
    scope: CoroutineScope,
    deletingUserId: MutableLongState,
    bookIdState: MutableLongState,
    externalMembersState: MutableState<List<BatteryExternalMember>>,
    externalMembersForContent: MutableState<List<BatteryExternalMember>>,
    bookIdForClick: MutableLongState
) {
    items(partnerContacts, key = { item -> contactKeyPartner(item) }) { contact ->
        PermissionRow(
            contact = contact,
            isDeleting = false,
            onDeleteClick = {},
            onPermissionUpdated = {
                scope.launch {
                    // A permission change on a contact row reloads the external member list.
                    loadExternalMembers(bookIdState, externalMembersState)
                }
            }
        )
    }
    items(coreContacts, key = { item -> contactKeyCore(item) }) { contact ->
        PermissionRow(
            contact = contact,
            isDeleting = false,
            onDeleteClick = {},
            onPermissionUpdated = {
                scope.launch {
                    loadExternalMembers(bookIdState, externalMembersState)
                }
            }
        )
    }
    items(staffContacts, key = { item -> contactKeyStaff(item) }) { contact ->
        PermissionRow(
            contact = contact,
            isDeleting = false,
            onDeleteClick = {},
            onPermissionUpdated = {
                scope.launch {
                    loadExternalMembers(bookIdState, externalMembersState)
                }
            }
        )
    }
    // The section title appears only when there is at least one external member.
    if (externalMembersForContent.value.isNotEmpty()) {
        item(key = "external_title") {
            SectionTitle(text = "账本外成员", icon = "icon-zhangbenwaichengyuan", iconColor = Color(0xFF333333))
        }
    }
    items(externalMembersForContent.value, key = { item -> externalMemberKey(item) }) { member ->
        ExternalMemberRow(
            member = member,
            isDeleting = deletingUserId.value == member.userId,
            onDeleteClick = { openDeleteAlert(scope, deletingUserId, bookIdForClick, externalMembersForContent, member) },
            onPermissionUpdated = {
                scope.launch {
                    loadExternalMembers(bookIdForClick, externalMembersForContent)
                }
            }
        )
    }
    item(key = "bottom_space") {
        Box(modifier = Modifier.height(100.dp))
    }
}
