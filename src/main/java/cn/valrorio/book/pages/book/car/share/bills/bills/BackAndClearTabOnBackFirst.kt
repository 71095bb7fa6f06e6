/*
 * Back handler that forwards its State holder of onBack to cashbookShareBillsPageBackAndClearTab
 * on each invocation.
 */
package cn.valrorio.book.pages.book.car.share.bills.bills

import androidx.compose.runtime.State

internal class BackAndClearTabOnBackFirst(
    private val latestOnBack: State<() -> Unit>
) : () -> Unit {
    override fun invoke() {
        cashbookShareBillsPageBackAndClearTab(latestOnBack)
    }
}
