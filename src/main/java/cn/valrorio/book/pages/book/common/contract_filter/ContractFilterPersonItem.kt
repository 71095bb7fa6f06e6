/*
 * Renders one contact row of a lazy list for an index: it looks up the contact, treats it as
 * selected when its userId equals curId, and hands ContractFilterContactRow a click action that
 * reports that contact through onSelectClick. The click action is kept in the composer's
 * remembered values and rebuilt only when the callback or the contact changes.
 */
package cn.valrorio.book.pages.book.common.contract_filter

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

private class ContractFilterPersonItem(
    private val items: List<ContractFilterContact>,
    private val curId: Long,
    private val onSelectClick: (ContractFilterContact) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        // dirty starts from the caller's flags and gains bits for scope and index only where the
        // caller left those bits clear.
        var dirty = changed
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        if ((changed and 0x6) == 0) {
            dirty = dirty or
                (if (composer.changed(scope)) 4 else 2)
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The body runs unless dirty masked with 0x93 equals 146; with changed 0 and nothing
        // changed, dirty is 18, so the row is emitted.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    2039820996,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)",
                )
            }
            val item = items[index]
            composer.startReplaceGroup(1930169180)
            sourceInformation(
                composer,
                "CN(item)*461@15417L23,458@15263L199:ContractFilter.kt#fi5hsx",
            )
            val isSelected = item.userId == curId
            sourceInformationMarkerStart(composer, 1309194263, "CC(remember):ContractFilter.kt#9igjgp")
            val invalid = composer.changed(onSelectClick) or composer.changed(item)
            var remembered = composer.rememberedValue()
            // A new ContractFilterPersonSelectAction is made on first composition or when
            // onSelectClick or the contact differs, so unchanged rows keep the same click object.
            if (invalid || remembered == Composer.Companion.Empty) {
                remembered = ContractFilterPersonSelectAction(onSelectClick, item)
                composer.updateRememberedValue(remembered)
            }
            val onClick = remembered as () -> Unit
            sourceInformationMarkerEnd(composer)
            ContractFilterContactRow(item, isSelected, onClick, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Skipping leaves the row as it was last composed.
            composer.skipToGroupEnd()
        }
    }
}
