/*
 * Renders one row of the battery report list: it records which parameters changed, skips the row
 * when nothing did, and otherwise draws a BatteryRecordCard for the item at index. The card's
 * click handler is a BatteryItemClickAction kept in the composer's remembered slot and rebuilt
 * only when its inputs change. The pressed look comes from comparing the shared pressed key with
 * the item's stableKey.
 */
package cn.valrorio.discover.pages.discover.report_records.components.battery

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

internal class BatteryItemContent(
    private val items: List<Any?>,
    private val bookId: Long,
    private val coroutineScope: CoroutineScope,
    private val onNavigate: (route: String, params: Map<String, Any?>) -> Unit,
    private val navigationPressedKey: MutableState<String>,
    private val navigationTransitionRequestId: MutableLongState
) : (LazyItemScope, Int, Composer, Int) -> Unit {

    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        var changed1 = changed
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // The bits under 6 carry itemScope's status: when the caller left them unset, 4 marks it
        // changed and 2 unchanged; the bits under 0x30 do the same for index with 32 and 16.
        if ((changed1 and 6) == 0) {
            changed1 =
                changed1 or (if (composer.changed(itemScope)) 4 else 2)
        }
        if ((changed1 and 0x30) == 0) {
            changed1 = changed1 or if (composer.changed(index)) 32 else 16
        }
        // The row is skipped only when the masked bits equal 146, for example when both parameters
        // are unchanged (2 and 16), the caller set bit 0x80 and bit 1 is clear.
        if (composer.shouldExecute((changed1 and 0x93) != 146, changed1 and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    changed1,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // Every entry in items must be a BatteryReportItem, because the cast throws on any
            // other value.
            val item = items[index] as BatteryReportItem
            composer.startReplaceGroup(1094711304)
            sourceInformation(
                composer,
                "CN(item)*428@15851L21,424@15604L298:Battery.kt#ikhpov"
            )
            val isPressed =
                batteryPressedKeyValue(navigationPressedKey) == item.stableKey
            sourceInformationMarkerStart(composer, -795963098, "CC(remember):Battery.kt#9igjgp")
            // The action is rebuilt when the scope, bookId, onNavigate or the item instance
            // changes; the two navigation state holders are not part of this check.
            val invalid =
                composer.changedInstance(coroutineScope) or
                        composer.changed(bookId) or
                        composer.changed(onNavigate) or
                        composer.changedInstance(item)
            val remembered = composer.rememberedValue()
            val onClick: () -> Unit
            // Composer.Empty means nothing has been remembered yet, as on the row's first
            // composition.
            if (invalid || remembered == Composer.Empty) {
                val value = BatteryItemClickAction(
                    item = item,
                    scope = coroutineScope,
                    navigationPressedKey = navigationPressedKey,
                    navigationTransitionRequestId = navigationTransitionRequestId,
                    bookId = bookId,
                    onNavigate = onNavigate
                )
                composer.updateRememberedValue(value)
                onClick = value
            } else {
                @Suppress("UNCHECKED_CAST")
                onClick = remembered as () -> Unit
            }
            sourceInformationMarkerEnd(composer)
            BatteryRecordCard(item, bookId, isPressed, onClick, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
