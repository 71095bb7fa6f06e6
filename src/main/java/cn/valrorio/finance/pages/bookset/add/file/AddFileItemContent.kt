/*
 * Acts as the item lambda of an indexed lazy list. It works out which of scope and index changed,
 * and skips the row when nothing relevant did. Otherwise it reads the item at index and stores two
 * click lambdas in the composer's remembered slots: one bound to the item and one bound to the
 * index. It then hands both lambdas and look to FileRow.
 */
package cn.valrorio.finance.pages.bookset.add.file

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

// Renders one row of the indexed file list.
class AddFileItemContent(
    private val items: List<VoucherFileItem>,
    private val look: Boolean,
    private val onFile: (VoucherFileItem) -> Unit,
    private val onDelete: (Int) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        var dirty = changed
        // When the change state of scope is not yet set in changed, ask the composer and record 4
        // if scope changed or 2 if not.
        if (changed and 6 == 0) {
            dirty = changed or if (composer.changed(scope)) {
                4
            } else {
                2
            }
        }

        // Index follows the same pattern: 32 if it changed, 16 if not.
        if (changed and 48 == 0) {
            dirty = dirty or if (composer.changed(index)) {
                32
            } else {
                16
            }
        }
        // Skips only when dirty and 147 equals 146. For example, changed 0 with both scope and
        // index unchanged gives dirty 2 or 16 = 18, and 18 is not 146, so the body runs.
        if (composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    2039820996,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)"
                )
            }
            // index must lie within items, or this lookup throws IndexOutOfBoundsException.
            val item = items[index]
            composer.startReplaceGroup(776256515)
            sourceInformation(
                composer,
                "CN(index,file)*398@13956L16,399@14009L19,395@13839L211:File.kt#v2us3h",
            )
            val lookOnly = look
            sourceInformationMarkerStart(composer, -667692579, "CC(remember):File.kt#9igjgp")
            // The file lambda is rebuilt only when onFile or item changed, or when nothing is
            // stored yet; otherwise the stored lambda is reused.
            val invalid = composer.changed(onFile) or
                    composer.changed(item)
            var rememberedValue = composer.rememberedValue()
            if (invalid || rememberedValue === Composer.Companion.Empty) {
                rememberedValue = {
                    onFile(item)
                }
                composer.updateRememberedValue(rememberedValue)
            }
            @Suppress("UNCHECKED_CAST")
            val onFileClick = rememberedValue as () -> Unit
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, -667690880, "CC(remember):File.kt#9igjgp")
            // Index counts as changed when dirty and 48 is 32, or when the bits are unsettled and
            // the composer reports a change.
            val invalid1 = composer.changed(onDelete) or
                    ((((dirty and 112) xor 48) > 32 && composer.changed(index)) || (dirty and 48) == 32)
            var rememberedValue1 = composer.rememberedValue()
            if (invalid1 || rememberedValue1 === Composer.Companion.Empty) {
                rememberedValue1 = {
                    onDelete(index)
                }
                composer.updateRememberedValue(rememberedValue1)
            }
            @Suppress("UNCHECKED_CAST")
            val onDeleteClick = rememberedValue1 as () -> Unit
            sourceInformationMarkerEnd(composer)
            FileRow(item, lookOnly, onFileClick, onDeleteClick, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        // Nothing relevant changed, so this row's earlier output is kept.
        composer.skipToGroupEnd()
    }
}
