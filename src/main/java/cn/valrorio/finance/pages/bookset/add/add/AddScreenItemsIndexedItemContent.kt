/*
 * Draws one row of a lazy list. The element at index is cast to AddVoucherJour and passed to
 * JourCard with the row's index. The shared bsId, the amountKeyboardIndex and each callback go to
 * JourCard unchanged. The LazyItemScope argument is not used.
 */
package cn.valrorio.finance.pages.bookset.add.add

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class AddScreenItemsIndexedItemContent(
    private val items: List<Any?>,
    private val bsId: Long,
    private val amountKeyboardIndex: Int,
    private val onSummaryFocus: (Int) -> Any?,
    private val onSummaryChange: (Int, String) -> Any?,
    private val onSummaryBlur: (Int) -> Any?,
    private val onChooseSummary: (Int) -> Any?,
    private val onRemoveJour: (Int) -> Any?,
    private val onSubject: (Int) -> Any?,
    private val onAcChange: (String?, Int) -> Any?,
    private val onToggleJie: (Int) -> Any?,
    private val onAmountTap: (Int) -> Any?,
    private val onNavigate: (Int, String) -> Any?,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws ClassCastException for any element that is not an AddVoucherJour, so
        // every element in items must be one.
        JourCard(
            index = index, jour = items[index] as AddVoucherJour,
            bsId = bsId, amountKeyboardIndex = amountKeyboardIndex,
            onSummaryFocus = onSummaryFocus, onSummaryChange = onSummaryChange,
            onSummaryBlur = onSummaryBlur, onChooseSummary = onChooseSummary,
            onRemoveJour = onRemoveJour,
            onSubject = onSubject, onAcChange = onAcChange, onToggleJie = onToggleJie,
            onAmountTap = onAmountTap, onNavigate = onNavigate,
        )
    }
}
