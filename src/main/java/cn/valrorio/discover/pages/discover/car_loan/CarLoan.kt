/*
 * Renders a car-loan calculator screen and keeps its inputs consistent. The entry composables
 * unwrap navigation params into a price and a default price. CarLoan holds one CarLoanUiState in a
 * MutableState, and every input handler replaces it with an updated copy. The down-payment amount
 * and percentage are kept in step by recalculateDownPayment and recalculateDownPaymentRate. State
 * is saved to CarLoanStateCache under a key built from the two prices and is restored when the
 * screen composes again. The insurance choice is made on another route: the result arrives through
 * EventUtil, and a request id clears the row's loading highlight once the matching route
 * transition finishes.
 */
package cn.valrorio.discover.pages.discover.car_loan

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import cn.valrorio.common.components.SelectSingleOptionInputItem
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import cn.valrorio.common.components.SelectSingle
import cn.valrorio.common.components.SelectSingleController
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.services.getSystemService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.discover.R
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.SelectSingleOpenParams
import cn.valrorio.common.components.SelectSingleResult
import cn.valrorio.common.models.CarLoanInsuranceAmount
import cn.valrorio.common.utils.Uni
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.clickable
import cn.valrorio.common.components.Icon
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.ui.res.painterResource
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import cn.valrorio.common.models.CarLoanMoneyDisplay
import cn.valrorio.common.utils.FormatUtil
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToInt
import java.util.Locale

private const val INSURANCE_EVENT = "car-loan.insurance"

private const val CAR_INSURANCE_ROUTE = "pages/discover/car_insurance/car_insurance"

private val CarLoanRed = Color(0xFFC40000)

/**
 * The zero-down label is the only entry that is not a percentage. recalculateDownPayment checks
 * for this exact text, and a picked label is stored verbatim in downPaymentAmountPer, so renaming
 * it here breaks that match.
 */
private val DownPaymentOptions = listOf(
    SelectSingleOptionInputItem("零首付购车", "零首付购车"),
    SelectSingleOptionInputItem("10%", "10%"),
    SelectSingleOptionInputItem("15%", "15%"),
    SelectSingleOptionInputItem("20%", "20%"),
    SelectSingleOptionInputItem("30%", "30%"),
    SelectSingleOptionInputItem("40%", "40%"),
    SelectSingleOptionInputItem("50%", "50%"),
)

/**
 * The picked label is copied as is into state.deadline, and no recalculation step runs in this
 * file when it changes.
 */
private val DeadlineOptions = listOf(
    SelectSingleOptionInputItem("1年", "1年"),
    SelectSingleOptionInputItem("2年", "2年"),
    SelectSingleOptionInputItem("3年", "3年"),
    SelectSingleOptionInputItem("4年", "4年"),
    SelectSingleOptionInputItem("5年", "5年"),
)

/**
 * Forwards only the parsed prices and onNavigate to CarLoan. CarLoan keeps its empty default car
 * map, so goToInsurance sends that empty map to the insurance page.
 */
@Composable
fun DiscoverCarLoanPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // The parse is cached per params instance, so recomposition reuses the same price and default price
    // pair until a different map arrives.
    val carLoanParams = remember(params) { readCarLoanParams(params) }
    CarLoan(
        price = carLoanParams.first,
        defaultPrice = carLoanParams.second,
        onNavigate = onNavigate,
    )
}

/**
 * Alternate route entry that forwards all arguments unchanged to DiscoverCarLoanPage.
 */
@Composable
fun DiscoverCarLoanCarLoanPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    DiscoverCarLoanPage(params, onBack, onNavigate)
}

/**
 * Alternate route entry that forwards all arguments unchanged to DiscoverCarLoanPage.
 */
@Composable
fun CarLoanPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    DiscoverCarLoanPage(params, onBack, onNavigate)
}

/**
 * Owns all screen state and wires rows, pickers and event listeners to it. Each handler reads the
 * current value from stateHolder and writes back a new copy. The local `state` delegate is only
 * for reading during composition and for the two inline edits below.
 */
@Composable
fun CarLoan(
    price: String = "",
    defaultPrice: String = "",
    car: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val focusManager = LocalFocusManager.current
    // Drives the down-payment percentage sheet, not a car choice. Each SelectSingle at the bottom
    // is bound to one of these two controllers.
    val carSelectController = remember { SelectSingleController() }
    val deadlineSelectController = remember { SelectSingleController() }
    // Two visits with the same price and default price produce the same key and so share one cache
    // entry.
    val stateCacheKey = remember(price, defaultPrice) { CarLoanStateCache.buildKey(price, defaultPrice) }
    // On a cache miss, the fresh state takes defaultPrice, falling back to price when defaultPrice
    // is blank, filters it and derives the down payment. For example, price "200000" with
    // defaultPrice "" gives loanPrice "200000". A new key creates a new holder, which also
    // restarts the effects keyed on it.
    val stateHolder = remember(stateCacheKey) {
        mutableStateOf(CarLoanStateCache.restore(stateCacheKey, CarLoanUiState(loanPrice = filterMoneyInput(defaultPrice.ifBlank { price })).recalculateDownPayment()))
    }
    var state by stateHolder
    // Keeps the deadline row highlighted while its sheet is open. The sheet's onHide clears the
    // flag.
    val deadlineSheetOpen = remember { mutableStateOf(false) }
    // Set on tapping the insurance row and cleared only when a route-transition-finished event
    // carries the matching request id.
    val insuranceLoading = remember { mutableStateOf(false) }
    // 0 means no insurance navigation is pending. goToInsurance ignores taps while this value is
    // nonzero.
    val pendingRequestId = remember { mutableLongStateOf(0L) }

    // The listeners stay registered only while this screen is in the composition
    DisposableEffect(stateHolder) {
        // Keyed on stateHolder, so a new holder disposes the old listeners and registers new ones
        // that write to the current holder.
        insuranceEffect(stateHolder, pendingRequestId, insuranceLoading)
    }
    // Because state is a key, every new value relaunches this effect and saves the latest inputs.
    LaunchedEffect(stateCacheKey, state) {
        CarLoanStateCache.save(stateCacheKey, state)
    }
    // Runs once on entering the composition. A payload left sticky under the insurance event is
    // applied here, covering a result that was posted while no listener was registered. The
    // behavior log sits in runCatching, so a failing service call does not break the screen.
    LaunchedEffect(Unit) {
        EventUtil.consumeSticky("car-loan.insurance")?.let { payload ->
            applyInsurancePayload(stateHolder, payload)
        }
        runCatching {
            getSystemService().reportBehaviorLog("查看", "车贷月供计算器")
        }
    }

    // Every gesture anywhere on the screen first passes through closeKeyboardOnFirstDown with the
    // current focus manager.
    Box(
        modifier = modifier
            .customKeyboardPan()
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF))
            .pointerInput(focusManager) { awaitEachGesture { closeKeyboardOnFirstDown(focusManager) } },
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            LoanSummary(state)

            // Despite its name, onDownPaymentInput sets the purchase price and re-derives the
            // down-payment amount from the current percentage.
            LoanInputRow(
                label = "购车价格",
                value = state.loanPrice,
                placeholder = "填写购车价",
                suffix = "元",
                onValueChange = { onDownPaymentInput(stateHolder, it) }
            )

            // Tapping the percentage opens the picker. Typing an amount goes the other way and
            // re-derives the percentage.
            DownPaymentRow(
                onClick = { openDownPaymentPicker(carSelectController, stateHolder) },
                state = state,
                onAmountChange = { onDownPaymentRateInput(stateHolder, it) }
            )

            SelectRow(
                label = "贷款期限",
                value = state.deadline,
                retainedPressed = isDeadlineSheetOpen(deadlineSheetOpen),
                onClick = { openDeadlinePicker(deadlineSelectController, stateHolder, deadlineSheetOpen) }
            )

            // Only filtered here. No down-payment derivation runs on a rate change.
            LoanInputRow(
                label = "年利率",
                value = state.annualInterestRate,
                placeholder = "填写年利率",
                suffix = "%",
                onValueChange = { state = state.copy(annualInterestRate = filterMoneyInput(it)) }
            )

            // Toggling changes only isContain, so insuranceAmount survives being switched off, and
            // switching back on shows the earlier choice.
            InsuranceContainRow(
                isContain = state.isContain,
                onClick = {
                    val nextIsContain = state.isContain.not()
                    state = state.copy(isContain = nextIsContain)
                }
            )
            if (state.isContain) {
                // navigationPressed keeps the row highlighted from the tap until the matching
                // transition-finished event arrives.
                InsuranceAmountRow(
                    insuranceAmount = state.insuranceAmount,
                    navigationPressed = isInsuranceLoading(insuranceLoading),
                    onClick = {
                        // The inputs are cached under this screen's key before leaving, so coming
                        // back restores them.
                        goToInsurance(stateCacheKey, onNavigate, car, pendingRequestId, stateHolder, insuranceLoading)
                    }
                )
            }
        }

        // The percentage sheet has no onHide, so nothing tracks whether it is open.
        SelectSingle(
            controller = carSelectController,
            onConfirm = { result -> onDownPaymentSelected(stateHolder, result) }
        )

        SelectSingle(
            controller = deadlineSelectController,
            onConfirm = { result -> onDeadlineSelected(stateHolder, result) },
            onHide = { closeDeadlinePicker(deadlineSheetOpen) }
        )
    }
}


@Composable
private fun LoanSummary(state: CarLoanUiState) {
  // A blank purchase price makes the down-payment and loan-amount slots show "---" instead of
  // values from state. The monthly-payment slot also shows "---" unless the price is non-blank.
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
      // The subtitle adds the insurance label only while insurance is included.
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
      // The monthly payment is drawn at size 19 instead of SummaryColumn's default of 16.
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
    // An 8dp red bar separates the summary from the form rows.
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

/**
 * These accessors read and write the holders passed in. Writing a MutableState or MutableLongState
 * triggers recomposition of whatever reads it.
 */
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

private fun setPendingRequestId(state: MutableLongState, value: Long) {
  state.longValue = value
}

private fun updateState(state: MutableState<CarLoanUiState>, value: CarLoanUiState) {
  state.value = value
}

// Listens for the chosen insurance and for the end of the pending route transition.
private fun DisposableEffectScope.insuranceEffect(
  state: MutableState<CarLoanUiState>,
  pendingRequestId: MutableLongState,
  insuranceLoading: MutableState<Boolean>,
): DisposableEffectResult {
  // Every insurance event payload is applied the same way as the sticky one consumed on entry.
  val off = EventUtil.on("car-loan.insurance") { e ->
    applyInsurancePayload(state, e)
  }
  // The id is read leniently, so a Long or a numeric string both work. A missing or unparsable id
  // becomes 0 and never matches, because 0 also means nothing is pending. For example, pending
  // 123456 matched by "123456" clears both the loading flag and the id.
  val offFinished = EventUtil.on("main.routeTransition.finished") { e ->
    val requestId = e.asRecord()?.get("__routeTransitionRequestId").asText().toLongOrNull() ?: 0L
    if (requestId != 0L && requestId == pendingRequestId.longValue) {
      setInsuranceLoading(insuranceLoading, false)
      setPendingRequestId(pendingRequestId, 0)
    }
  }
  // Removing both listeners on dispose stops events from writing to holders of a screen that has
  // left the composition.
  return onDispose {
    EventUtil.off(off)
    EventUtil.off(offFinished)
  }
}

/**
 * The payload is read as a record when it is a map, a JSONObject or a JSON string wrapped in
 * braces; any other payload leaves state unchanged. Receiving a choice also turns the insurance
 * toggle on.
 */
private fun applyInsurancePayload(
  state: MutableState<CarLoanUiState>,
  payload: Any?,
) {
  // Name and value come from the top level of the record. For example,
  // {"name":"X","value":"3200.5"} yields ("X", 3200.5); a missing value becomes 0.0 and a missing
  // name becomes "".
  val map = payload.asRecord() ?: payload.asRecordFromData() ?: return
  updateState(
    state,
    currentState(state).copy(
      isContain = true,
      insuranceAmount = CarLoanInsuranceAmount(
        map["name"].asText(),
        map["value"].asDouble()
      )
    )
  )
}

/**
 * Example: raw "200000" with "30%" selected gives a loanPrice of "200000" and a downPaymentAmount
 * of "60000.00".
 */
private fun onDownPaymentInput(state: MutableState<CarLoanUiState>, raw: String) {
  updateState(
    state,
    currentState(state).copy(loanPrice = filterMoneyInput(raw)).recalculateDownPayment()
  )
}

/**
 * Example: a price of "200000" and a typed amount of "50000" give a downPaymentAmountPer of "25%".
 */
private fun onDownPaymentRateInput(state: MutableState<CarLoanUiState>, raw: String) {
  updateState(
    state,
    currentState(state).copy(downPaymentAmount = filterMoneyInput(raw)).recalculateDownPaymentRate()
  )
}

private fun toggleInsurance(state: MutableState<CarLoanUiState>) {
  updateState(state, currentState(state).copy(isContain = !currentState(state).isContain))
}

private fun openDownPaymentPicker(
  selector: SelectSingleController,
  state: MutableState<CarLoanUiState>,
) {
  Uni.hideKeyboard()
  // The sheet opens with the current percentage preselected.
  selector.open(
    SelectSingleOpenParams(
      value = currentState(state).downPaymentAmountPer,
      tip = "选择首付比例",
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
  // The flag is set before the sheet opens, so the row highlight appears immediately and lasts
  // until onHide resets it.
  setDeadlineSheetOpen(deadlineSheetOpenState, true)
  selector.open(
    SelectSingleOpenParams(
      value = currentState(state).deadline,
      tip = "选择贷款期限",
      options = DeadlineOptions,
    )
  )
}

/**
 * The picked label becomes downPaymentAmountPer before the amount is re-derived. Picking the
 * zero-down label sets the amount to "0".
 */
private fun onDownPaymentSelected(state: MutableState<CarLoanUiState>, item: SelectSingleResult) {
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
  // Only the label is stored. The down payment does not depend on the deadline.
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
  // Repeated taps are ignored until the transition-finished listener resets the pending id to 0.
  if (pendingRequestId.longValue != 0L) return
  Uni.hideKeyboard()
  // currentPagePath is the state cache key, not a route.
  CarLoanStateCache.save(currentPagePath, currentState(state))
  // The timestamp serves as a per-tap token. It travels to the insurance route and is expected
  // back in main.routeTransition.finished.
  val requestId = System.nanoTime()
  setInsuranceLoading(insuranceLoadingState, true)
  setPendingRequestId(pendingRequestId, requestId)
  // The event name tells the insurance page where to post its result, which insuranceEffect and
  // the sticky consume then pick up.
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


/**
 * Stacks the amount, title and subtitle. Only the amount is limited to one line and ellipsized.
 */
@Composable
private fun SummaryColumn(
    amount: String,
    title: String,
    subTitle: String,
    alignment: Alignment.Horizontal,
    modifier: Modifier = Modifier,
    amountFontSize: Int = 16
) {
    Column(
        modifier = modifier,
        horizontalAlignment = alignment
    ) {
        Text(
            text = amount,
            color = CarLoanRed,
            fontSize = amountFontSize.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 25.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            modifier = Modifier.padding(top = 8.dp),
            text = title,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            color = colorResource(id = R.color.color_000000)
        )
        Text(
            modifier = Modifier.padding(top = 5.dp),
            text = subTitle,
            fontSize = 10.sp,
            color = colorResource(id = R.color.color_A9A9A9)
        )
    }
}

/**
 * The label sits at the start. The filtered text field takes the remaining width, and the unit
 * suffix follows it.
 */
@Composable
private fun LoanInputRow(
    label: String,
    value: String,
    placeholder: String,
    suffix: String,
    onValueChange: (String) -> Unit
) {
    FormRow {
        Text(
            text = label,
            fontSize = 15.sp,
            color = colorResource(id = R.color.color_000000)
        )
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            MoneyTextField(
                value,
                placeholder,
                onValueChange,
                Modifier.weight(1f)
            )
            Text(
                modifier = Modifier.padding(start = 10.dp),
                text = suffix,
                fontSize = 14.sp,
                color = colorResource(id = R.color.color_000000)
            )
        }
    }
}

/**
 * The percentage label and the amount field share one row but act separately: only the percentage
 * part is clickable.
 */
@Composable
private fun DownPaymentRow(
    onClick: () -> Unit,
    state: CarLoanUiState,
    onAmountChange: (String) -> Unit,
) {
    FormRow {
        Text(
            text = "首付金额",
            color = colorResource(cn.valrorio.discover.R.color.color_000000),
            fontSize = 15.sp,
        )
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 首付比例，点击后由 onClick 处理选择
            Row(
                modifier = Modifier
                    .padding(start = 25.dp, end = 12.dp)
                    .clickable { onClick() },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    text = state.downPaymentAmountPer,
                    color = colorResource(cn.valrorio.discover.R.color.color_000000),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(end = 5.dp)
                )
                Icon(
                    "\ueab5",
                    14f,
                    colorResource(cn.valrorio.discover.R.color.color_000000),
                )
            }
            MoneyTextField(
                value = state.downPaymentAmount,
                placeholder = "填写首付金额",
                onValueChange = onAmountChange,
                modifier = Modifier.weight(1f),
            )
            Text(
                text = "元",
                color = colorResource(cn.valrorio.discover.R.color.color_000000),
                fontSize = 14.sp,
                modifier = Modifier.padding(start = 10.dp),
            )
        }
    }
}

@Composable
private fun SelectRow(
    label: String,
    value: String,
    retainedPressed: Boolean = false,
    onClick: () -> Unit,
) {
    // Passing showPressEffect true moves the click onto the full-width outer row, where
    // retainedPressed can hold the highlight.
    FormRow(
        onClick,
        true,
        retainedPressed,
    ) {
        androidx.compose.material3.Text(
            text = label,
            color = colorResource(cn.valrorio.discover.R.color.color_000000),
            fontSize = 15.sp,
        )
        Row(
            modifier = Modifier,
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            androidx.compose.material3.Text(
                text = value,
                color = colorResource(cn.valrorio.discover.R.color.color_000000),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(end = 10.dp)
            )
            Icon(
                "\ueab5",
                14f,
                colorResource(cn.valrorio.discover.R.color.color_000000),
            )
        }
    }
}

/**
 * Shows the raw Double after the currency sign with no formatting, so 3200.5 renders as "￥3200.5".
 */
@Composable
private fun InsuranceAmountRow(
    insuranceAmount: CarLoanInsuranceAmount,
    navigationPressed: Boolean,
    onClick: () -> Unit
) {
    FormRow(onClick, true, navigationPressed) {
        Text(
            text = "商业险",
            color = colorResource(id = R.color.color_000000),
            fontSize = 15.sp
        )
        Text(
            text = "￥${insuranceAmount.value}",
            color = colorResource(id = R.color.color_000000),
            fontSize = 15.sp
        )
    }
}

@Composable
private fun InsuranceContainRow(
    isContain: Boolean, // 包含状态
    onClick: () -> Unit
) {
    // Without the press effect, the inner row takes the click. A tap anywhere on the row toggles,
    // whichever option is under the finger.
    FormRow(onClick) {
        Text(
            text = "车辆保险",
            color = colorResource(id = R.color.color_000000),
            fontSize = 15.sp
        )

        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            ToggleOption(text = "不包含", selected = !isContain)
            Spacer(modifier = Modifier.width(15.dp))
            ToggleOption(text = "包含", selected = isContain)
        }
    }
}

/**
 * Selection only swaps the image and the font weight; this composable handles no clicks itself.
 */
@Composable
private fun ToggleOption(
    text: String,
    selected: Boolean
) {
    Row(
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(
                id = if (selected) {
                    R.drawable.toggle_check
                } else {
                    R.drawable.toggle_bg
                }
            ),
            contentDescription = null,
            modifier = Modifier
                .size(19.dp)
                .padding(end = 0.dp)
        )
        Text(
            text = text,
            modifier = Modifier.padding(start = 10.dp),
            color = colorResource(id = R.color.color_000000),
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

@Composable
private fun RowScope.InsuranceAmountRowContent(amount: CarLoanInsuranceAmount) {
    Text(
        text = "保险费用",
        color = colorResource(R.color.color_000000),
        fontSize = 15.sp,
    )
    Row(
        modifier = Modifier
            .weight(1f)
            .padding(start = 16.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = amount.name,
            modifier = Modifier
                .weight(1f)
                .padding(end = 10.dp),
            color = colorResource(R.color.color_A9A9A9),
            fontSize = 12.sp,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Clip,
            maxLines = Int.MAX_VALUE,
        )
        Text(
            text = "${formatAmount(amount.value)}元",
            modifier = Modifier.padding(end = 5.dp),
            color = colorResource(R.color.color_000000),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
        Icon(
            symbol = "\ueac3",
            iconSize = 14f,
            iconColor = colorResource(R.color.color_000000),
        )
    }
}
@Composable
private fun MoneyTextField(
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // A decimal keyboard still lets other characters through, so filtering on each edit is what
    // keeps the value numeric.
    val keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
    val textStyle = TextStyle(
        color = colorResource(R.color.color_000000),
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.End,
    )
    // Every edit is filtered before it reaches the caller. For example, typing "12a.345" delivers
    // "12.34". Callers that filter again get the same text back, because the filter leaves an
    // already-filtered value unchanged.
    val onInputValueChange = remember(onValueChange) {
        { input: String -> onValueChange(filterMoneyInput(input)) }
    }
    BasicTextField(
        value = value,
        onValueChange = onInputValueChange,
        modifier = modifier,
        textStyle = textStyle,
        keyboardOptions = keyboardOptions,
        singleLine = true,
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.CenterEnd,
            ) {
                // The placeholder is drawn beneath the inner text field only while the value is
                // blank. Both are aligned to the end.
                if (value.isBlank()) {
                    Text(
                        text = placeholder,
                        color = colorResource(R.color.color_A9A9A9),
                        fontSize = 15.sp,
                        textAlign = TextAlign.End,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                innerTextField()
            }
        },
    )
}

// A pressable form row that lays out its content, followed by a thin divider row.
@Composable
internal fun FormRow(
    onClick: (() -> Unit)? = null,
    showPressEffect: Boolean = false,
    navigationPressed: Boolean = false,
    content: @Composable RowScope.() -> Unit
) {
    // Press tracking uses this source, which only the outer clickable feeds.
    val interaction = remember { MutableInteractionSource() }
    val rowPressed by interaction.collectIsPressedAsState()
    // A highlight needs both a click handler and the press effect. navigationPressed forces the
    // highlight even when the finger is not down.
    val pressEnabled = onClick != null && showPressEffect
    val backgroundColor = if (pressEnabled && (rowPressed || navigationPressed)) {
        colorResource(R.color.color_pressed)
    } else {
        colorResource(R.color.color_FFFFFF)
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(backgroundColor)
            .then(
                if (pressEnabled) {
                    // Indication is null, so the background color change is the only press
                    // feedback.
                    Modifier.clickable(interactionSource = interaction, indication = null) { onClick?.invoke() }
                } else {
                    Modifier
                }
            ),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        // The content is limited to 92% width and at least 56dp height, with items pushed to both
        // ends.
        Row(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .heightIn(min = 56.dp)
                .then(
                    // Without the press effect the inner row handles the click itself
                    if (onClick != null && !pressEnabled) {
                        Modifier.clickable { onClick.invoke() }
                    } else {
                        Modifier
                    }
                ),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
            content = content
        )
    }

    // The divider spans the same 92% width as the content, on a white background.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .height(0.5.dp)
                .background(colorResource(R.color.color_DCDCDC))
        )
    }
}

private fun readCarLoanParams(params: Map<String, Any?>): Pair<String, String> {
    // Prefers a record under "data", which may be a map, a JSONObject or a braces-wrapped JSON
    // string, and otherwise falls back to top-level keys. For example,
    // {"data":"{\"price\":\"150000\"}"} gives price "150000" and defaultPrice "".
    val data = params["data"].asRecord() ?: params
    val price = data["price"].asText()
    val defaultPrice = data["defaultPrice"].asText()
    return price to defaultPrice
}

// Derives the down-payment amount from the loan price and the selected percentage.
private fun CarLoanUiState.recalculateDownPayment(): CarLoanUiState {
    // This check runs first, so zero down yields "0" even when the price is blank.
    if (downPaymentAmountPer == "零首付购车") {
        return copy(downPaymentAmount = "0")
    }
    val price = loanPrice
    // A blank price clears the amount instead of showing 0.
    if (price.isBlank()) return copy(downPaymentAmount = "")
    // "30%" becomes 0.3. A label that does not parse counts as 0.
    val percent = downPaymentAmountPer.replace("%", "").toSafeDouble() / 100.0
    // Locale.ROOT keeps a dot as the decimal separator, so the result parses again through
    // toSafeDouble. A price of "200000" at 0.3 gives "60000.00".
    return copy(downPaymentAmount = String.format(Locale.ROOT, "%.2f", price.toSafeDouble() * percent))
}

// Derives the down-payment percentage from the entered down-payment amount.
private fun CarLoanUiState.recalculateDownPaymentRate(): CarLoanUiState {
    // With no price, the percentage is left as it was.
    if (loanPrice.isBlank()) return this
    val loanPriceValue = loanPrice.toSafeDouble()
    // A price that parses to zero or less gives "0%" without dividing.
    if (loanPriceValue <= 0.0) {
        return copy(downPaymentAmountPer = "0%")
    }
    // Rounds to a whole percent: 33333 of 100000 gives 33.333, which rounds to 33. An amount
    // larger than the price gives more than 100%.
    val rate = (downPaymentAmount.toSafeDouble() / loanPriceValue * 100.0).roundToInt()
    return copy(downPaymentAmountPer = "$rate%")
}

internal fun moneyDisplay(name: String, value: Double): CarLoanMoneyDisplay {
    return CarLoanMoneyDisplay(name, value)
}

internal fun formatAmount(value: Double): String = FormatUtil.formatStatAmount(value, 2)

/**
 * Blank or unparsable text counts as 0.0, which callers treat as a zero amount.
 */
internal fun String.toSafeDouble(): Double = toDoubleOrNull() ?: 0.0

/**
 * A Boolean maps to 1.0 or 0.0. Other non-numeric types, and strings that do not parse, give the
 * default.
 */
private fun Any?.asDouble(default: Double = 0.0): Double {
    return when (this) {
        is Number -> toDouble()
        is String -> toDoubleOrNull() ?: default
        is Boolean -> if (this) 1.0 else 0.0
        else -> default
    }
}

// Keeps digits and the first dot, cut to two decimals or to 12 characters.
private fun filterMoneyInput(value: String): String {
    // Any second or later dot is dropped along with non-digits, so "1,2.3.4" becomes "12.34".
    val normalized = buildString {
        var dotAdded = false
        value.forEach { char ->
            when {
                char.isDigit() -> append(char)
                char == '.' && !dotAdded -> {
                    append(char)
                    dotAdded = true
                }
            }
        }
    }
    val dotIndex = normalized.indexOf('.')
    // With more than two digits after the dot, the string is cut to two decimals and the
    // 12-character cap is not applied: "1234.567" gives "1234.56". Otherwise only the cap applies:
    // "12345678901234" gives "123456789012".
    return if (dotIndex >= 0 && normalized.length - dotIndex > 3) {
        normalized.substring(0, dotIndex + 3)
    } else {
        normalized.take(12)
    }
}

private fun Any?.asRecord(): Map<String, Any?>? {
    // Map keys are converted with toString. A string is parsed only when its trimmed text starts
    // with "{" and ends with "}", and a parse failure gives null. Arrays and other types give
    // null.
    return when (this) {
        is Map<*, *> -> entries.associate { it.key.toString() to it.value }
        is JSONObject -> toMap()
        is String -> {
            val text = trim()
            if (text.startsWith("{") && text.endsWith("}")) {
                runCatching { JSONObject(text).toMap() }.getOrNull()
            } else {
                null
            }
        }

        else -> null
    }
}

/**
 * Reads the "data" entry of a record and converts that entry again. It gives null when either
 * level is not a record.
 */
private fun Any?.asRecordFromData(): Map<String, Any?>? = asRecord()?.get("data").asRecord()

private fun Any?.asText(default: String = ""): String {
    // Both Kotlin null and JSONObject.NULL return the default. Strings are trimmed, and numbers
    // and booleans use toString, so 150000.0 becomes "150000.0". Any other type returns the
    // default.
    if (this == null || this == JSONObject.NULL) return default
    return when (this) {
        is String -> trim()
        is Number, is Boolean -> toString()
        else -> default
    }
}

/**
 * Converts every key, recursing through normalizeJsonValue so nested values become plain Kotlin
 * maps and lists.
 */
private fun JSONObject.toMap(): Map<String, Any?> =
    keys().asSequence().associateWith { key -> opt(key).normalizeJsonValue() }

private fun Any?.normalizeJsonValue(): Any? {
    return when (this) {
        // JSONObject.NULL becomes null. Nested objects become maps and arrays become lists of
        // normalized elements; everything else is returned as is.
        null, JSONObject.NULL -> null
        is JSONObject -> toMap()
        is JSONArray -> List(length()) { index -> opt(index).normalizeJsonValue() }
        else -> this
    }
}
