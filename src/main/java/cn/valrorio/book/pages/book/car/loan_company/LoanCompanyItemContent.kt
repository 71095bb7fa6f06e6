/*
 * Renders one loan company row, marking it selected when its name equals the current item, and
 * attaching a remembered select callback.
 */
package cn.valrorio.book.pages.book.car.loan_company

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * 列表中单个贷款公司的行
 */
@Composable
internal fun LazyItemScope.LoanCompanyItemContent(
  index: Int,
  items: List<LoanCompanyItem>,
  curItem: MutableState<String>,
  routeState: MutableState<LoanCompanyRouteState>,
  latestOnBack: androidx.compose.runtime.State<() -> Unit>
) {
  val item = items[index]
  val label = item.itemName
  val selected = item.itemName == curItem.value
  LoanCompanyListItemRow(
    label,
    selected,
    remember(curItem, routeState, latestOnBack, item) { SelectClickAction(item, curItem, routeState, latestOnBack) }
  )
}
