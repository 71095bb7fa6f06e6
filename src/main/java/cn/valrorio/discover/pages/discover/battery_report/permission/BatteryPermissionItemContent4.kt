/*
 * Draws one row of a lazy contact list on the battery report permission page. invoke takes the
 * item index, reads that contact from items, and either skips the group when the composer reports
 * nothing to redo or renders BatteryPermissionContactRow. The row's click handler is a
 * BatteryPermissionContactClick2 built from the contact, the scope and the state holders, and it
 * is cached in the composer across recompositions.
 */
package cn.valrorio.discover.pages.discover.battery_report.permission

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlinx.coroutines.CoroutineScope

class BatteryPermissionItemContent4(
    private val items: List<BatteryPermissionContact>,
    private val scope: CoroutineScope,
    private val bookIdDelegate: MutableLongState,
    private val pendingModifyUserIdDelegate: MutableLongState,
    private val contactsDelegate: MutableState<List<BatteryPermissionContact>>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(itemScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(itemScope)) 4 else 2) or changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Example: changed = 0 with both inputs unchanged gives dirty = 2 or 16 = 18; 18 and 0x93
        // is 18, not 146, so the body runs.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            val contact = items.get(index)
            composer.startReplaceGroup(1778227083)
            sourceInformation(composer, "CN(item)*292@10407L18,292@10356L70:Permission.kt#yv4i6y")
            sourceInformationMarkerStart(composer, 195911076, "CC(remember):Permission.kt#9igjgp")
            // The handler is rebuilt only when scope, bookIdDelegate or contact changes, or on
            // first composition when the slot holds Composer.Empty; a change to the other two
            // state holders alone keeps the old handler.
            val invalid = composer.changedInstance(scope) or composer.changed(bookIdDelegate) or composer.changed(contact)
            var remembered = composer.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
                remembered = BatteryPermissionContactClick2(contact, scope, pendingModifyUserIdDelegate, bookIdDelegate, contactsDelegate)
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as () -> Unit
            sourceInformationMarkerEnd(composer)
            BatteryPermissionContactRow(contact, onClick, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        // Reached when shouldExecute is false; the row keeps its last output.
        composer.skipToGroupEnd()
    }
}
