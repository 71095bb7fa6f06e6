/*
 * A click handler with no arguments that holds one contact together with the shared scope, the
 * pending-modify user id, the book id and the contacts states.
 */
package cn.valrorio.discover.pages.discover.battery_report.permission

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ModifyContactCallback2(
    private val contact: BatteryPermissionContact,
    private val scope: CoroutineScope,
    private val pendingModifyUserIdState: MutableLongState,
    private val bookIdState: MutableLongState,
    private val contactsState: MutableState<List<BatteryPermissionContact>>,
) : () -> Unit {
    /**
     * Each call passes everything to onModify in that function's own order, with the contact last
     * rather than first as in the constructor.
     */
    override fun invoke() = onModify(scope, pendingModifyUserIdState, bookIdState, contactsState, contact)
}
