/*
 * A click handler with no arguments that holds one external member together with the shared scope,
 * the deleting user id, the book id and the members states.
 */
package cn.valrorio.discover.pages.discover.battery_report.permission

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class OpenDeleteAlertCallback8(
    private val member: BatteryExternalMember,
    private val scope: CoroutineScope,
    private val deletingUserIdState: MutableLongState,
    private val bookIdState: MutableLongState,
    private val externalMembersState: MutableState<List<BatteryExternalMember>>,
) : () -> Unit {
    /**
     * Each call passes everything to openDeleteAlert in that function's own order, with the member
     * last rather than first as in the constructor.
     */
    override fun invoke() = openDeleteAlert(scope, deletingUserIdState, bookIdState, externalMembersState, member)
}
