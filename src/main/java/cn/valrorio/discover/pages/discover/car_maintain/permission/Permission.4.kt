package cn.valrorio.discover.pages.discover.car_maintain.permission

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val logger = Logger("MaintainPermission")

private fun maintainPermissionScreenDeleteMember(
    scope: CoroutineScope,
    deletingUserId: MutableLongState,
    bookId: MutableLongState,
    partners: MutableState<List<MaintainPermissionContact>>,
    external: MutableState<List<MaintainExternalMember>>,
    member: MaintainExternalMember,
) {
    // Skips ids of zero or below, and ignores a repeat tap while this same member's delete is
    // still running.
    if (member.userId <= 0 || maintainPermissionScreenLambda37(deletingUserId) == member.userId) return
    // Marked before launching, so a second tap that arrives before the coroutine starts is already
    // rejected.
    maintainPermissionScreenLambda38(deletingUserId, member.userId)
    scope.launch {
        Uni.showLoading()
        try {
            val result = deleteMaintainPermission(
                userId = member.userId,
                bookId = maintainPermissionScreenLambda25(bookId),
            )
            // Loading is hidden before any toast is shown. The catch branches below do the same.
            Uni.hideLoading()
            if (result.ok) {
                Uni.showToast("删除成功")
                // On success the lists are reloaded from the book rather than the row being
                // removed locally.
                maintainPermissionScreenLoadExternalMembers(
                    bookId,
                    partners,
                    external,
                )
            } else {
                // Falls back to a fixed text when the server message is blank.
                Uni.showToast(result.message.ifBlank { "删除失败" })
            }
        } catch (e: CancellationException) {
            Uni.hideLoading()
            throw e
        } catch (e: Exception) {
            logger.error("[MaintainPermission] onDelete error", e.message)
            Uni.hideLoading()
            Uni.showToast("网络异常，请稍后再试")
        } finally {
            // Runs on success, failure and cancellation alike. Zero can never match a real member
            // because of the guard above.
            maintainPermissionScreenLambda38(deletingUserId, 0L)
        }
    }
}

internal fun maintainPermissionScreenOpenDeleteAlert(
    scope: CoroutineScope,
    deletingUserId: MutableLongState,
    bookId: MutableLongState,
    partners: MutableState<List<MaintainPermissionContact>>,
    external: MutableState<List<MaintainExternalMember>>,
    member: MaintainExternalMember,
) {
    // The delete starts only on confirm; cancelling leaves everything unchanged.
    Uni.showModal(
        title = "提示",
        content = "确定删除此账本外成员吗？",
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定",
    ) { result ->
        if (result.confirm) {
            maintainPermissionScreenDeleteMember(
                scope = scope,
                deletingUserId = deletingUserId,
                bookId = bookId,
                partners = partners,
                external = external,
                member = member,
            )
        }
    }
}

private fun maintainPermissionScreenOnAdd(
    navigate: (String, Map<String, Any>) -> Unit,
    partners: MutableState<List<MaintainPermissionContact>>,
    external: MutableState<List<MaintainExternalMember>>,
) {
    // Joins both lists' ids, drops non-positive ones and removes repeats. For example, partners
    // [3, 0, 5] and external [5, 7] give [3, 5, 7].
    val excludeIds = (
        maintainPermissionScreenLambda28(partners).map { it.userId } +
            maintainPermissionScreenLambda31(external).map { it.userId }
        )
        .filter { it > 0 }
        .distinct()
    navigate(
        "pages/discover/books/books/books",
        mapOf(
            "type" to "contacts",
            "excludeIds" to excludeIds,
            "scene" to "car_maintain",
        ),
    )
}

// Builds the list rows: partner, core and staff contacts, then the external members.
private fun LazyListScope.maintainPermissionItems(
    roleManagedPartners: List<MaintainPermissionContact>,
    coreStaff: List<MaintainPermissionContact>,
    staffPartners: List<MaintainPermissionContact>,
    scope: CoroutineScope,
    bookId: MutableLongState,
    updatingUserId: MutableLongState,
    partners: MutableState<List<MaintainPermissionContact>>,
    external: MutableState<List<MaintainExternalMember>>,
    deletingUserId: MutableLongState,
) {
    // Lazy list keys must be unique. The section tag keeps a user who appears in two lists from
    // clashing. Including isUseMaintain gives the row a new key when that flag changes.
    items(
        count = roleManagedPartners.size,
        key = { roleManagedPartners[it].userId.toString() + "_partner_" + roleManagedPartners[it].isUseMaintain },
    ) { index ->
        val member = roleManagedPartners[index]
        MaintainPermissionCard(
            avatar = member.avatar,
            name = member.name,
            showRightArrow = true,
            checked = null,
            hasDangerIcon = false,
            showAddButton = false,
            onClick = {
                if (member.isUseMaintain) {
                    // Only members with isUseMaintain open the role dialog; a tap on any other row
                    // does nothing.
                    maintainPermissionScreenOpenRoleDialog(
                        scope = scope,
                        bookId = bookId,
                        updatingUserId = updatingUserId,
                        partners = partners,
                        member = member,
                    )
                }
            },
        )
    }

    items(
        count = coreStaff.size,
        key = { coreStaff[it].userId.toString() + "_core_" + coreStaff[it].isUseMaintain },
    ) { index ->
        val member = coreStaff[index]
        MaintainPermissionCard(
            avatar = member.avatar,
            name = member.name,
            showRightArrow = true,
            checked = null,
            hasDangerIcon = false,
            showAddButton = false,
            onClick = {
                if (member.isUseMaintain) {
                    maintainPermissionScreenOpenRoleDialog(
                        scope = scope,
                        bookId = bookId,
                        updatingUserId = updatingUserId,
                        partners = partners,
                        member = member,
                    )
                }
            },
        )
    }

    items(
        count = staffPartners.size,
        key = { staffPartners[it].userId.toString() + "_staff_" + staffPartners[it].isUseMaintain },
    ) { index ->
        val member = staffPartners[index]
        MaintainPermissionCard(
            avatar = member.avatar,
            name = member.name,
            showRightArrow = true,
            checked = null,
            hasDangerIcon = false,
            showAddButton = false,
            onClick = {
                if (member.isUseMaintain) {
                    maintainPermissionScreenOpenRoleDialog(
                        scope = scope,
                        bookId = bookId,
                        updatingUserId = updatingUserId,
                        partners = partners,
                        member = member,
                    )
                }
            },
        )
    }

    // The section title appears only when there is at least one external member.
    if (maintainPermissionScreenLambda31(external).isNotEmpty()) {
        item(key = "external_title") {
            Text(
                text = "账本外成员",
                fontSize = 14.sp,
                lineHeight = 20.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(start = 0.dp, top = 8.dp, end = 0.dp, bottom = 8.dp),
            )
        }
    }

    // The list is read once here, so the count and the key lambda index the same list.
    val externalMembers = maintainPermissionScreenLambda31(external)
    items(
        count = externalMembers.size,
        key = { "${externalMembers[it].userId}_external" },
    ) { index ->
        val member = externalMembers[index]
        MaintainPermissionCard(
            avatar = member.avatar,
            name = member.name,
            showRightArrow = false,
            checked = null,
            hasDangerIcon = true,
            showAddButton = false,
            onRightIconClick = {
                maintainPermissionScreenOpenDeleteAlert(
                    scope = scope,
                    deletingUserId = deletingUserId,
                    bookId = bookId,
                    partners = partners,
                    external = external,
                    member = member,
                )
            },
            onClick = null,
        )
    }

    // Keeps a fixed gap after the last row.
    item(key = "bottom_space") {
        Spacer(modifier = Modifier.height(12.dp))
    }
}

/**
 * Entry point for the add action; it passes the current partner and external lists on for
 * exclusion.
 */
internal fun maintainPermissionAddClick(
    navigate: (String, Map<String, Any>) -> Unit,
    partners: androidx.compose.runtime.MutableState<List<MaintainPermissionContact>>,
    external: androidx.compose.runtime.MutableState<List<MaintainExternalMember>>,
) {
    maintainPermissionScreenOnAdd(
        navigate = navigate,
        partners = partners,
        external = external,
    )
}
