/*
 * Renders one row of the sold bill list. It looks up the Bill at the row index, marks it selected
 * when its billId is in selectedIds, and hands the item, index, selection and a remembered toggle
 * callback to SoldSelectableItem. The toggle shares selectedIds, billList and latestOnChange with
 * this row, so a tap changes the same state that drives the selection.
 */
package cn.valrorio.book.pages.book.adjust_price.cars.components.sold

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
import cn.valrorio.common.models.Bill

public class ItemContent(
    private val items: List<Bill>,
    private val latestOnChange: State<(List<Any>) -> Unit>,
    private val selectedIds: MutableState<List<Long>>,
    private val billList: MutableState<List<Bill>>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  override fun invoke(
    itemScope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int,
  ) {
    var dirty: Int = changed
    sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
    // When the caller has not already reported whether itemScope changed, the composer is asked,
    // and one of two flags is recorded: changed or unchanged.
    if (changed and 6 == 0) {
      dirty = dirty or if (composer.changed(itemScope)) 4 else 2
    }
    if (changed and 48 == 0) {
      dirty = dirty or if (composer.changed(index)) 32 else 16
    }
    // If the flags show the inputs are unchanged and the composer allows skipping, the else branch
    // keeps the previous output.
    if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(2039820996, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)")
      }
      // An index outside items throws here.
      val item: Bill = items.get(index)
      composer.startReplaceGroup(-1651986763)
      sourceInformation(composer, "CN(index,item)*260@10193L20,256@9961L282:Sold.kt#6won11")
      // Reading selectedIds.value during composition makes the row recompose when the selection
      // list is replaced.
      val selected: Boolean = selectedIds.value.contains(item.billId)
      sourceInformationMarkerStart(composer, 1747832584, "CC(remember):Sold.kt#9igjgp")
      // The toggle is rebuilt only when latestOnChange or the item instance changes. Otherwise the
      // cached callback keeps its identity across recompositions.
      val invalid: Boolean = composer.changed(latestOnChange) or composer.changedInstance(item)
      var remembered: Any? = composer.rememberedValue()
      if (invalid || remembered == Composer.Empty) {
        remembered = SoldToggleAction(item, selectedIds, billList, latestOnChange)
        composer.updateRememberedValue(remembered)
      }
      val onToggle = remembered as () -> Unit
      sourceInformationMarkerEnd(composer)
      SoldSelectableItem(item, index, selected, onToggle, composer, Bill.`$stable` or (dirty and 112))
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}
