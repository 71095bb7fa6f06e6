/*
 * Same as the first handler class: invoking it forwards the onBack State to
 * cashbookShareBillsPageBackAndClearTab.
 */
package cn.valrorio.book.pages.book.car.share.bills.bills

import androidx.compose.runtime.State

internal class BackAndClearTabOnBackSecond(
    private val latestOnBack: State<() -> Unit>
) : () -> Unit {
    override fun invoke() {
        cashbookShareBillsPageBackAndClearTab(latestOnBack)
    }
}
