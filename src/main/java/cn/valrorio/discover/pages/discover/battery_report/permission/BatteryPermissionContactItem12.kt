/*
 * Draws one row of a lazy list of permission contacts: for the given index it takes that contact
 * and shows a BatteryPermissionContactRow. The row's modify click runs a ModifyContactCallback6
 * built from this contact and the shared scope and states.
 */
package cn.valrorio.discover.pages.discover.battery_report.permission

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

class BatteryPermissionContactItem12(
    private val items: List<BatteryPermissionContact>,
    private val scope: CoroutineScope,
    private val bookIdState: MutableLongState,
    private val pendingModifyUserIdState: MutableLongState,
    private val contactsState: MutableState<List<BatteryPermissionContact>>,
) : @Composable LazyItemScope.(index: kotlin.Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: kotlin.Int,
    ) {
        // The index must lie within items, or List.get throws IndexOutOfBoundsException.
        val item = this.items[index]
        BatteryPermissionContactRow(
            contact = item,
            onModifyClick = remember(scope, bookIdState, item) {
                ModifyContactCallback6(item, scope, pendingModifyUserIdState, bookIdState, contactsState)
            },
        )
    }
}
