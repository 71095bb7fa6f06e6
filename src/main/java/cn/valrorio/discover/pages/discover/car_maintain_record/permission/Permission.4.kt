package cn.valrorio.discover.pages.discover.car_maintain_record.permission

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val logger = Logger("CarMaintainRecordPermission")

private fun deleteMember(scope: CoroutineScope, deletingUserIdState: MutableLongState, bookIdState: MutableLongState, externalMembersState: MutableState<List<MaintainRecordExternalMember>>, member: MaintainRecordExternalMember) {
    // Skip invalid ids and repeated taps while this member is already being deleted.
    if (member.userId <= 0L || deletingUserIdOf(deletingUserIdState) == member.userId) return
    // Set before launching, so a second tap arriving before the coroutine starts is already
    // rejected by the check above.
    setDeletingUserId(deletingUserIdState, member.userId)
    scope.launch {
        Uni.showLoading(title = "请稍候...")
        try {
            val result = deleteMaintainRecordPermission(userId = member.userId, bookId = bookIdOf(bookIdState))
            // The overlay is hidden before either toast is shown.
            Uni.hideLoading()
            if (!result.ok) {
                Uni.showToast(title = result.message.ifBlank { "删除失败" })
                return@launch
            }
            Uni.showToast(title = "删除成功")
            // The external list is reloaded only after a successful delete.
            loadExternalMembers(bookIdState, externalMembersState)
        } catch (e: CancellationException) {
            // CancellationException is also an Exception, so it is caught first, the loading
            // overlay is hidden and it is rethrown to keep the coroutine cancelled.
            Uni.hideLoading()
            throw e
        } catch (e2: Exception) {
            logger.error("[CarMaintainRecordPermission] doDelete error", e2.message)
            Uni.hideLoading()
            Uni.showToast(title = "网络异常，请稍后再试")
        } finally {
            // Runs after success, the early return on a failed result, an exception or
            // cancellation, so the member can always be deleted again afterwards.
            setDeletingUserId(deletingUserIdState, 0L)
        }
    }
}

private fun openDeleteAlert(scope: CoroutineScope, deletingUserIdState: MutableLongState, bookIdState: MutableLongState, externalMembersState: MutableState<List<MaintainRecordExternalMember>>, member: MaintainRecordExternalMember) {
    Uni.showModal(title = "提示", content = "确定删除此账本外成员吗？", showCancel = true, cancelText = "取消", confirmText = "确定", callback = {
        openDeleteAlertResult(member, scope, deletingUserIdState, bookIdState, externalMembersState, it)
    })
}

private fun openDeleteAlertResult(member: MaintainRecordExternalMember, scope: CoroutineScope, deletingUserIdState: MutableLongState, bookIdState: MutableLongState, externalMembersState: MutableState<List<MaintainRecordExternalMember>>, result: UniShowModalResult) {
    // A dismissal without confirm leaves the member in place.
    if (result.confirm) {
        deleteMember(scope, deletingUserIdState, bookIdState, externalMembersState, member)
    }
}

private fun onAdd(push: (String, Map<String, Any>) -> Unit, contactsState: MutableState<List<MaintainRecordPermissionContact>>, externalMembersState: MutableState<List<MaintainRecordExternalMember>>) {
    // Ids from contacts and external members merged, with non-positive ids and duplicates dropped:
    // contacts [3, 0] and external [3, 5] give [3, 5].
    val boundIds = (contactsOf(contactsState).map { it.userId } + externalMembersOf(externalMembersState).map { it.userId })
        .filter { it > 0L }
        .distinct()
    push("pages/discover/books/books/books", mapOf("type" to "contacts", "excludeIds" to boundIds, "scene" to "car_maintain_record"))
}

private fun populateLazyColumn(partnerMembers: List<MaintainRecordPermissionContact>, coreMembers: List<MaintainRecordPermissionContact>, staffMembers: List<MaintainRecordPermissionContact>, scope: CoroutineScope, bookIdState: MutableLongState, savingUserIdState: MutableLongState, contactsState: MutableState<List<MaintainRecordPermissionContact>>, externalMembersState: MutableState<List<MaintainRecordExternalMember>>, deletingUserIdState: MutableLongState, lazyListScope: LazyListScope) {
    lazyListScope.items(count = partnerMembers.size, key = { index -> partnerKey(partner = partnerMembers[index]) }) { index ->
        partnerItem(partnerMembers[index], scope, bookIdState, savingUserIdState, contactsState)
    }
    lazyListScope.items(count = coreMembers.size, key = { index -> coreKey(member = coreMembers[index]) }) { index ->
        coreItem(coreMembers[index], scope, bookIdState, savingUserIdState, contactsState)
    }
    lazyListScope.items(count = staffMembers.size, key = { index -> staffKey(member = staffMembers[index]) }) { index ->
        staffItem(staffMembers[index], scope, bookIdState, savingUserIdState, contactsState)
    }
    // The section title appears only when there are external members.
    if (externalMembersOf(externalMembersState).isNotEmpty()) {
        lazyListScope.item(key = "external_title") { ExternalMembersTitle() }
    }
    val externalMembers = externalMembersOf(externalMembersState)
    lazyListScope.items(count = externalMembers.size, key = { index -> externalKey(member = externalMembers[index]) }) { index ->
        externalItem(externalMembers[index], scope, bookIdState, deletingUserIdState, externalMembersState)
    }
    lazyListScope.item(key = "bottom_space") { BottomSpace() }
}

private fun partnerKey(partner: MaintainRecordPermissionContact): Any {
    // The key includes isUseMaintainRecord, so toggling it gives the row a new key and a fresh
    // item; the section tag keeps one user's rows in different sections apart.
    return "${partner.userId}_partner_${partner.isUseMaintainRecord}"
}

private fun coreKey(member: MaintainRecordPermissionContact): Any {
    return "${member.userId}_core_${member.isUseMaintainRecord}"
}

private fun staffKey(member: MaintainRecordPermissionContact): Any {
    return "${member.userId}_staff_${member.isUseMaintainRecord}"
}

private fun externalKey(member: MaintainRecordExternalMember): Any {
    return "${member.userId}_external"
}

private fun onAddClicked(push: (String, Map<String, Any>) -> Unit, contactsState: MutableState<List<MaintainRecordPermissionContact>>, externalMembersState: MutableState<List<MaintainRecordExternalMember>>) {
    onAdd(push, contactsState, externalMembersState)
}
