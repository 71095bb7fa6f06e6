/*
 * Draws one row of the stores lazy list and serves as the itemsIndexed item lambda, written
 * directly against the Compose runtime. For each index it reads the ShareStoreItem and caches a
 * click handler that calls StoresHandleStoreClick with the shared savingStoreId state, the page
 * params, the scope and the callbacks. It then draws ShareStoreRow with that handler and the page
 * type. Change bits from the caller, or composer comparisons when those bits are absent, decide
 * whether the body runs or the previous output is kept.
 */
package cn.valrorio.shop.pages.shop.car.share.stores

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlinx.coroutines.CoroutineScope

class StoresItemsIndexedItem(
    private val items: List<ShareStoreItem>,
    private val pageParams: ShareStoresPageParams,
    private val scope: CoroutineScope,
    private val onBack: () -> Unit,
    private val onNavigate: (String, Map<String, Any>) -> Unit,
    private val savingStoreId: MutableState<Long>
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(itemScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        var dirty = changed
        // Bits 1–2 describe itemScope; when the caller left them at zero, the composer compares
        // the value itself and sets 0b0100 if it changed or 0b0010 if it is the same.
        if (changed and 0b0110 == 0) dirty = dirty or if (composer.changed(itemScope)) 0b0100 else 0b0010
        // Bits 4–5 do the same for index, with 0b00100000 meaning changed and 0b00010000 meaning
        // the same.
        if (changed and 0b00110000 == 0) {
            dirty = dirty or if (composer.changed(index)) 0b00100000 else 0b00010000
        }
        // The body runs unless the masked bits match the all-unchanged pattern; bit 0 is passed as
        // the force flag.
        if (composer.shouldExecute(dirty and 0b10010011 != 0b10010010, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    2039820996,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)"
                )
            }
            // Reads the row for this index; an index outside the list throws.
            val row = items[index]
            // Constant-keyed group, closed by endReplaceGroup below, so the remembered slot stays
            // in the same place across recompositions.
            composer.startReplaceGroup(953373562)
            sourceInformation(composer, "CN(shop)*277@9523L26,274@9377L198:Stores.kt#p8sua0")
            sourceInformationMarkerStart(composer, -800525507, "CC(remember):Stores.kt#9igjgp")
            // Click handler is cached and rebuilt only when one of its inputs changes
            val invalid = composer.changedInstance(pageParams) or composer.changedInstance(scope) or
                composer.changed(onBack) or composer.changed(onNavigate) or composer.changed(row)
            var onClick = composer.rememberedValue()
            // On first composition rememberedValue returns Composer.Empty, so the handler is built
            // and stored even when no input changed.
            if (invalid || onClick === Composer.Empty) {
                onClick = {
                    StoresHandleStoreClick(
                        savingStoreId = savingStoreId,
                        pageParams = pageParams,
                        scope = scope,
                        onNavigate = onNavigate,
                        onBack = onBack,
                        item = row
                    )
                }
                composer.updateRememberedValue(onClick)
            }
            sourceInformationMarkerEnd(composer)
            // The cast is needed because rememberedValue returns Any?.
            @Suppress("UNCHECKED_CAST")
            ShareStoreRow(
                item = row,
                type = pageParams.type,
                onClick = onClick as () -> Unit,
                composer = composer,
                changed = 0
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing relevant changed, so the composer reuses the previously emitted output for
            // this item.
            composer.skipToGroupEnd()
        }
    }
}
