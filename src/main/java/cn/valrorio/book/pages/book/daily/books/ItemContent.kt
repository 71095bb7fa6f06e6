/*
 * Renders one book row of a lazy list. For each index it casts the element to DailyBookItem,
 * remembers a BookClickAction built from the shared scope and states, and hands both to
 * DailyBookRow. The change mask lets Compose skip the row when its inputs are unchanged.
 */
package cn.valrorio.book.pages.book.daily.books

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlinx.coroutines.CoroutineScope

internal class ItemContent(
    private val items: List<Any?>,
    private val scope: CoroutineScope,
    private val latestOnBack: State<() -> Unit>,
    private val sending: MutableState<Boolean>,
    private val billPayload: MutableState<DailyBillPayload>
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(itemScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        // Bits 0x06 and 0x30 of the change mask track the item scope and the index.
        var dirty = changed
        // When the caller has not settled the scope bits, they are compared here: 4 means changed
        // and 2 means unchanged, so 32 and 16 mean the same for the index.
        if (changed and 0x06 == 0) {
            dirty = dirty or (if (composer.changed(itemScope)) 4 else 2)
        }
        if (changed and 0x30 == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skipping requires 0x02, 0x10 and 0x80 set and 0x01 clear. For example, a mask of 0x92
        // skips, while 0x12 or 0x94 runs the body.
        if (composer.shouldExecute(dirty and 0x93 != 0x92, dirty and 0x01)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    2039820996,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)"
                )
            }
            // The cast throws if an element is not a DailyBookItem.
            val item = items[index] as DailyBookItem
            composer.startReplaceGroup(353219543)
            sourceInformation(composer, "CN(item)*245@8558L21,245@8522L58:Books.kt#3uksig")
            sourceInformationMarkerStart(composer, 1396868615, "CC(remember):Books.kt#9igjgp")
            // The click action is rebuilt only when the scope instance, the back-callback state or
            // the item changes. The sending and billPayload states are not compared.
            val invalid = composer.changedInstance(scope) or composer.changed(latestOnBack) or
                composer.changed(item)
            var onClick = composer.rememberedValue()
            if (invalid || onClick === Composer.Empty) {
                onClick = BookClickAction(
                    item = item,
                    scope = scope,
                    sending = sending,
                    billPayload = billPayload,
                    latestOnBack = latestOnBack
                )
                composer.updateRememberedValue(onClick)
            }
            sourceInformationMarkerEnd(composer)
            @Suppress("UNCHECKED_CAST")
            DailyBookRow(item, onClick as () -> Unit, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Skipping keeps the row's earlier output and its remembered click action.
            composer.skipToGroupEnd()
        }
    }
}
