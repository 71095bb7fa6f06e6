/*
 * Draws one row of the stock bill lazy list by index. It looks up the SelectableBill, decides from
 * selectedIds whether the row is selected, and draws it with StockItem labelled 库存 with product
 * and member shown. The click handler is an ItemClickAction remembered in the composer, so it
 * keeps the same identity while onItemClick and the item stay unchanged. Change flags for the
 * scope and index decide whether the row body runs or is skipped, and trace events wrap the body
 * when tracing is on.
 */
package cn.valrorio.book.pages.book.customer.muti_bills

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import cn.valrorio.common.components.StockItem
import cn.valrorio.common.models.Bill

class StockListItemContent(
    private val items: List<SelectableBill>,
    private val selectedIds: Set<Long>,
    private val onItemClick: (SelectableBill) -> Unit
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        p1: LazyItemScope,
        p2: Int,
        p3: Composer,
        p4: Int
    ) {
        val composer = p3
        var changed = p4
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        // When the caller left the scope's flag bits unset, they are filled in from
        // composer.changed: 4 if the scope differs from last time, 2 if it is the same. The index
        // gets 32 or 16 the same way below.
        if ((changed and 6) == 0) {
            changed = changed or if (composer.changed(p1)) 4 else 2
        }
        if ((changed and 48) == 0) {
            changed = changed or if (composer.changed(p2)) 32 else 16
        }
        // If this check fails, skipToGroupEnd keeps the row's previous output instead of running
        // the body.
        if (composer.shouldExecute((changed and 147) != 146, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    2039820996,
                    changed,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)"
                )
            }
            val item = items[p2]
            // This must pair with endReplaceGroup further down on the same path, or the composer's
            // group structure would be unbalanced.
            composer.startReplaceGroup(1342893841)
            sourceInformation(composer, "CN(index,item)*563@20493L21,554@20147L381:MutiBills.kt#xqvfjx")
            // The row counts as selected if either the bill's billId or the raw sbId value, turned
            // into a Long by asLong, is in selectedIds.
            val isSelected = selectedIds.contains(item.bill.billId) ||
                    selectedIds.contains(asLong(item.raw["sbId"]))
            val bill = item.bill
            // If bookRole is blank, the label 成员 is used instead.
            val memberName = item.bill.bookRole.ifBlank { "成员" }
            sourceInformationMarkerStart(composer, 2121543973, "CC(remember):MutiBills.kt#9igjgp")
            // The click adapter is rebuilt only when onItemClick or the item instance changes.
            // Otherwise StockItem gets the same remembered object on every recomposition.
            val invalid = composer.changed(onItemClick) or composer.changedInstance(item)
            var remembered = composer.rememberedValue()
            if (invalid || remembered == Composer.Empty) {
                remembered = ItemClickAction(onItemClick, item)
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val itemClickAction = remembered as (Bill) -> Unit
            sourceInformationMarkerEnd(composer)
            // Of this call's own change flags, only the index bits (changed and 112) go to
            // StockItem, combined with fixed constant bits.
            StockItem(
                bill = bill,
                position = p2,
                sumType = "库存",
                showMsgIcon = false,
                memberName = memberName,
                showProduct = true,
                showMember = true,
                isSelected = isSelected,
                onItemClick = itemClickAction,
                composer = composer,
                changed = 1772928 or Bill.`$stable` or (changed and 112),
                changed1 = 0
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
