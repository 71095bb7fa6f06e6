/*
 * Loads the bill menu for payload on the IO dispatcher, then calls refreshRender to copy the
 * service's data into the car-system tag, top-menu and render-version states.
 */
package cn.valrorio.book.pages.book.car.create

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.car.create.components.BillMenuItem
import cn.valrorio.book.services.BillService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun openBillMenuRefresh(
  billService: BillService,
  payload: Any?,
  carSystemTagCarSystem: MutableState<String>,
  carSystemTagTip: MutableState<String>,
  carSystemTagClosed: MutableState<Boolean>,
  topMenuData: MutableState<List<List<BillMenuItem>>>,
  renderVersion: MutableIntState,
) {
  withContext(Dispatchers.IO) {
    loadBillMenu(billService, payload)
  }
  // Runs only after the IO load returns, so rendering sees the loaded menu and state writes stay
  // on the caller's context.
  refreshRender(billService, carSystemTagCarSystem, carSystemTagTip, carSystemTagClosed, topMenuData, renderVersion)
}
