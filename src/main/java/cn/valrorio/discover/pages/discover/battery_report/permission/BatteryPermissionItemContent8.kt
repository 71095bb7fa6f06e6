/*
 * Renders a single entry of a lazy list of BatteryPermissionContact values for the battery report
 * permission screen. The lazy list calls invoke with an index, which fetches that contact, lets
 * the composer decide from the change flags whether to skip, and otherwise shows
 * BatteryPermissionContactRow. Its click action is a BatteryPermissionContactClick4 over the
 * contact, the scope and three state holders, stored in the composer so later recompositions reuse
 * it.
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

class BatteryPermissionItemContent8(
    private val items: List<BatteryPermissionContact>,
    private val scope: CoroutineScope,
    private val bookIdDelegate: MutableLongState,
    private val pendingModifyUserIdDelegate: MutableLongState,
    private val contactsDelegate: MutableState<List<BatteryPermissionContact>>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(itemScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // This is only probed when the caller left these bits clear: an unchanged itemScope
        // records 2, a changed one 4.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(itemScope)) 4 else 2) or changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skipping needs dirty and 0x93 to equal 146. With changed = 0 the probes give between 2
        // or 16 = 18 and 4 or 32 = 36, and neither sets the 128 bit, so the first argument is true
        // then.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            val contact = items.get(index)
            composer.startReplaceGroup(-1945813452)
            sourceInformation(composer, "CN(item)*298@10691L18,298@10640L70:Permission.kt#yv4i6y")
            sourceInformationMarkerStart(composer, -1171145253, "CC(remember):Permission.kt#9igjgp")
            // The cache key leaves out pendingModifyUserIdDelegate and contactsDelegate, so only a
            // new scope, bookIdDelegate or contact, or an empty slot, produces a new handler.
            val invalid = composer.changedInstance(scope) or composer.changed(bookIdDelegate) or composer.changed(contact)
            var remembered = composer.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
                remembered = BatteryPermissionContactClick4(contact, scope, pendingModifyUserIdDelegate, bookIdDelegate, contactsDelegate)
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
        composer.skipToGroupEnd()
    }
}
