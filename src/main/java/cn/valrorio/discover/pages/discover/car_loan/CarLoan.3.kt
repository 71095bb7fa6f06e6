package cn.valrorio.discover.pages.discover.car_loan

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.SelectSingleController
import cn.valrorio.common.components.SelectSingleOpenParams
import cn.valrorio.common.components.SelectSingleResult
import cn.valrorio.common.models.CarLoanInsuranceAmount
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.discover.R

private val CarLoanRed = Color(0xFFC40000)

@Composable
private fun LoanSummary(state: CarLoanUiState) {
  Column(
    modifier = Modifier.background(colorResource(R.color.color_FFFFFF)),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    // 汇总信息
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .padding(top = 12.5.dp, bottom = 12.5.dp),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Each summary value shows "---" until a price is entered. The monthly column checks the
      // same condition the other way round.
      SummaryColumn(
        if (state.loanPrice.isBlank()) "---" else "${state.downPayment.name}元",
        "首付款",
        "首付金额${if (state.isContain) "+车辆保险" else ""}",
        Alignment.Start,
        Modifier.weight(1f).padding(start = 25.dp),
      )
      SummaryColumn(
        if (state.loanPrice.isBlank()) "---" else "${state.loanAmount.name}元",
        "贷款金额",
        "购车价格-首付金额",
        Alignment.CenterHorizontally,
        Modifier.weight(1f)
      )
      SummaryColumn(
        if (state.loanPrice.isNotBlank()) "${state.monthlyPayment.name}元" else "---",
        "月供",
        "${state.deadlineData}期",
        Alignment.End,
        Modifier
          .weight(1f)
          .padding(end = 25.dp),
        19
      )

    }
    // An 8dp red bar sits under the summary row.
    Box(
      modifier = Modifier
        .fillMaxWidth()
        .height(8.dp)
        .background(color = CarLoanRed),
    )
  }
}

private fun ignoreSelection(id: String, option: Map<String, Any?>) {
}

private fun currentState(state: MutableState<CarLoanUiState>): CarLoanUiState = state.value

private fun isInsuranceLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setInsuranceLoading(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun isDeadlineSheetOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setDeadlineSheetOpen(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun pendingRequestId(state: MutableLongState): Long = state.longValue

// Listens for the chosen insurance and for the end of the pending route transition.
private fun DisposableEffectScope.insuranceEffect(
  state: MutableState<CarLoanUiState>,
  pendingRequestId: MutableLongState,
  insuranceLoading: MutableState<Boolean>,
): DisposableEffectResult {
  val off = EventUtil.on("car-loan.insurance") { e ->
    applyInsurancePayload(state, e)
  }
  val offFinished = EventUtil.on("main.routeTransition.finished") { e ->
    val requestId = e.asRecord()?.get("__routeTransitionRequestId").asText().toLongOrNull() ?: 0L
    // A missing or unparsable id becomes 0 and is ignored. Transitions from other navigations
    // carry other ids and leave the loading state alone.
    if (requestId != 0L && requestId == pendingRequestId.longValue) {
      setInsuranceLoading(insuranceLoading, false)
      // Resetting to 0 lets goToInsurance start a new navigation.
      setPendingRequestId(pendingRequestId, 0)
    }
  }
  // Both listeners are removed on dispose, so a left page no longer reacts to insurance or
  // transition events.
  return onDispose {
    EventUtil.off(off)
    EventUtil.off(offFinished)
  }
}

private fun applyInsurancePayload(
  state: MutableState<CarLoanUiState>,
  payload: Any?,
) {
  // The payload is accepted either as a record or with the record under its data. Any other shape
  // is dropped without changing state.
  val map = payload.asRecord() ?: payload.asRecordFromData() ?: return
  updateState(
    state,
    currentState(state).copy(
      isContain = true,
      insurance = CarLoanInsuranceAmount(
        map["name"].asText(),
        map["value"].asDouble()
      )
    )
  )
}

private fun onDownPaymentInput(state: MutableState<CarLoanUiState>, raw: String) {
  // The price text is filtered first, then the down payment is recomputed from it.
  updateState(
    state,
    currentState(state).copy(loanPrice = filterMoneyInput(raw)).recalculateDownPayment()
  )
}

private fun onDownPaymentRateInput(state: MutableState<CarLoanUiState>, raw: String) {
  updateState(
    state,
    currentState(state).copy(downPaymentInput = filterMoneyInput(raw)).recalculateDownPaymentRate()
  )
}

private fun onMonthlyPaymentInput(state: MutableState<CarLoanUiState>, raw: String) {
  updateState(state, currentState(state).copy(monthlyPaymentInput = filterMoneyInput(raw)))
}

private fun toggleInsurance(state: MutableState<CarLoanUiState>) {
  updateState(state, currentState(state).copy(isContain = !currentState(state).isContain))
}

private fun openDownPaymentPicker(
  selector: SelectSingleController,
  state: MutableState<CarLoanUiState>,
) {
  Uni.hideKeyboard()
  selector.open(
    SelectSingleOpenParams(
      selectedId = currentState(state).downPaymentAmountPer,
      title = "选择首付比例",
      options = DownPaymentOptions,
    )
  )
}

private fun openDeadlinePicker(
  selector: SelectSingleController,
  state: MutableState<CarLoanUiState>,
  deadlineSheetOpenState: MutableState<Boolean>,
) {
  Uni.hideKeyboard()
  // The open flag is set before the sheet opens. closeDeadlinePicker clears it.
  setDeadlineSheetOpen(deadlineSheetOpenState, true)
  selector.open(
    SelectSingleOpenParams(
      selectedId = currentState(state).deadline,
      title = "选择贷款期限",
      options = DeadlineOptions,
    )
  )
}

private fun onDownPaymentSelected(state: MutableState<CarLoanUiState>, item: SelectSingleResult) {
  // The label is stored, and it is passed back as selectedId when the picker reopens.
  updateState(
    state,
    currentState(state).copy(downPaymentAmountPer = item.label).recalculateDownPayment()
  )
}

private fun closeDeadlinePicker(deadlineSheetOpenState: MutableState<Boolean>) {
  setDeadlineSheetOpen(
    deadlineSheetOpenState,
    false
  )
}

private fun onDeadlineSelected(state: MutableState<CarLoanUiState>, item: SelectSingleResult) {
  updateState(state, currentState(state).copy(deadline = item.label))
}

private fun goToInsurance(
  currentPagePath: String,
  navTo: (String, Map<String, Any?>) -> Unit,
  car: Map<String, Any?>?,
  pendingRequestId: MutableLongState,
  state: MutableState<CarLoanUiState>,
  insuranceLoadingState: MutableState<Boolean>,
) {
  // A nonzero pending id means an insurance navigation is still in flight, so repeated taps are
  // ignored until its transition finishes.
  if (pendingRequestId.longValue != 0L) return
  Uni.hideKeyboard()
  // The current inputs are cached under this page path before leaving the page.
  CarLoanStateCache.save(currentPagePath, currentState(state))
  // The nanoTime value tags this navigation. It travels in the route params and comes back in the
  // transition-finished event, and only that match clears the loading state.
  val requestId = System.nanoTime()
  setInsuranceLoading(insuranceLoadingState, true)
  setPendingRequestId(pendingRequestId, requestId)
  navTo(
    "pages/discover/car_insurance/car_insurance",
    mapOf(
      "event" to "car-loan.insurance",
      "showNav" to true,
      "car" to car,
      "__routeTransitionRequestId" to requestId,
    )
  )
}
