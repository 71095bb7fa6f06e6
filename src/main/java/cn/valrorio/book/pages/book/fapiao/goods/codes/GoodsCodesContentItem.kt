/*
 * Draws one row of a lazy code list. The row is marked selected when its code equals the choice
 * stored for the current level. The item at the index is cast to GoodsCodeItemState and passed to
 * GoodsCodeRow with a click callback bound to that item.
 */
package cn.valrorio.book.pages.book.fapiao.goods.codes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class GoodsCodesContentItem(
    private val items: List<Any?>,
    private val selectedCodes: List<Any?>,
    private val currentLevel: Int,
    private val onItem: (GoodsCodeItemState) -> Unit
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        // Uses the same dirty-flag scheme as the path bar: scope in 0b0110, index in 0b00110000,
        // and a skip only when the caller supplies bit 0b10000000.
        var dirty = changed
        if (changed and 0b0110 == 0)
            dirty = dirty or if (composer.changed(scope)) 0b0100 else 0b0010
        if (changed and 0b00110000 == 0)
            dirty = dirty or if (composer.changed(index)) 0b00100000 else 0b00010000

        if (composer.shouldExecute(dirty and 0b10010011 != 0b10010010, dirty and 1)) {
            if (isTraceInProgress())
                traceEventStart(
                    2039820996, dirty, -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)"
                )

            val item = items[index] as GoodsCodeItemState
            composer.startReplaceGroup(1775819014)
            sourceInformation(
                composer,
                "CN(item)*251@8393L16,248@8221L210:Codes.kt#5nihlr"
            )
            // getOrNull yields null when selectedCodes has no entry at currentLevel, and then only
            // a null code matches. For example, with two selected codes and currentLevel 1, the
            // row whose code equals the second entry is selected.
            val selected = selectedCodes.getOrNull(currentLevel) == item.code
            // Keying remember on onItem and item keeps the same click lambda across recompositions
            // until either of them changes.
            val onClick =
                remember(onItem, item) { { onItem(item) } }
            GoodsCodeRow(
                item = item,
                selected = selected,
                onClick = onClick
            )
            composer.endReplaceGroup()
            if (isTraceInProgress())
                traceEventEnd()
        } else
            composer.skipToGroupEnd()
    }
}
