/*
 * A no-argument callback that captures the screen states and one external member. When it is
 * invoked, it hands them to maintainPermissionScreenOpenDeleteAlert.
 */
package cn.valrorio.discover.pages.discover.car_maintain.permission

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class OpenDeleteAlertAction8(
    private val scope: CoroutineScope,
    private val deletingUserId: MutableLongState,
    private val bookId: MutableLongState,
    private val contacts: MutableState<List<MaintainPermissionContact>>,
    private val externalMembers: MutableState<List<MaintainExternalMember>>,
    private val item: MaintainExternalMember,
) : () -> Unit {
    override fun invoke() {
        // The names change on the way through: contacts goes in as partners, externalMembers as
        // external and item as member.
        maintainPermissionScreenOpenDeleteAlert(
            scope = scope,
            deletingUserId = deletingUserId,
            bookId = bookId,
            partners = contacts,
            external = externalMembers,
            member = item,
        )
    }
}
