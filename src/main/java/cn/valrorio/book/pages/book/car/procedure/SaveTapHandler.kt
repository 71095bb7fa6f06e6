/*
 * Wraps the save action as a no-argument function. It forwards the route state, the coroutine
 * scope, the item list, both insurance values and the latest back callback unchanged to
 * bookCarProcedureProcedurePageOnSaveTap.
 */
package cn.valrorio.book.pages.book.car.procedure

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

private class SaveTapHandler(
  private val routeState: ProcedureRouteState,
  private val scope: CoroutineScope,
  private val items: MutableState<List<ProcedureMatItem>>,
  private val compulsoryInsurance: MutableState<String>,
  private val commercialInsurance: MutableState<String>,
  private val latestOnBack: State<() -> Unit>,
) : () -> Unit {
  override fun invoke() = bookCarProcedureProcedurePageOnSaveTap(
    routeState = routeState,
    scope = scope,
    items = items,
    compulsoryInsurance = compulsoryInsurance,
    commercialInsurance = commercialInsurance,
    latestOnBack = latestOnBack,
  )
}
