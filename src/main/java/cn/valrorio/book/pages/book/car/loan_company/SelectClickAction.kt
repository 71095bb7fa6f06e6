/*
 * Binds one list item to the select handler as a no-argument click callback, carrying the current
 * item and route states and the latest back lambda.
 */
package cn.valrorio.book.pages.book.car.loan_company

import androidx.compose.runtime.MutableState

/**
 * 选中某一贷款公司时的回调
 */
internal class SelectClickAction constructor(
  private val item: LoanCompanyItem,
  private val curItem: MutableState<String>,
  private val routeState: MutableState<LoanCompanyRouteState>,
  private val latestOnBack: androidx.compose.runtime.State<() -> Unit>
) : Function0<Unit> {
  override fun invoke() {
    // The handler takes the item as its last argument, unlike the constructor order.
    onSelectClick(curItem, routeState, latestOnBack, item)
  }
}
