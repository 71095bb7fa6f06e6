package cn.valrorio.discover.pages.discover.car_loan

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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

@Composable
fun CarLoan(
    price: String = "",
    defaultPrice: String = "",
    car: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val focusManager = LocalFocusManager.current
    val carSelectController = remember { SelectSingleController() }
    val deadlineSelectController = remember { SelectSingleController() }
    val stateCacheKey = remember(price, defaultPrice) { CarLoanStateCache.buildKey(price, defaultPrice) }
    // A new cache key (either price changing) starts a fresh state. Otherwise the cached state
    // wins over one built from defaultPrice, falling back to price when defaultPrice is blank.
    var state by remember(stateCacheKey) {
        mutableStateOf(CarLoanStateCache.restore(stateCacheKey, CarLoanUiState(loanPrice = defaultPrice.ifBlank { price }.filterMoneyInput()).recalculateDownPayment()))
    }
    var deadlineError by remember { mutableStateOf(false) }
    var insuranceLocked by remember { mutableStateOf(false) }
    var refreshStamp by remember { mutableLongStateOf(0L) }

    // Receivers stay registered only while this screen is in the composition
    DisposableEffect(Unit) {
        // The lambda reads the delegated state when it runs, so a car applied from the bus builds
        // on the latest inputs.
        CarLoanStateBus.receiver = { carData ->
            state = state.applyCarSelected(carData)
        }
        CarLoanStateBus.refreshBasicInfoReceiver = {
            refreshStamp++
        }
        CarLoanStateBus.insuranceLockedReceiver = { locked ->
            insuranceLocked = locked
        }
        // Clearing the receivers keeps the bus from writing into state after this screen leaves
        // the composition.
        onDispose {
            CarLoanStateBus.receiver = null
            CarLoanStateBus.refreshBasicInfoReceiver = null
            CarLoanStateBus.insuranceLockedReceiver = null
        }
    }
    // Every state change is written to the cache, so coming back to this screen restores the last
    // inputs.
    LaunchedEffect(stateCacheKey, state) {
        CarLoanStateCache.save(stateCacheKey, state)
    }
    LaunchedEffect(Unit) {
        // The sticky payload is taken once, on first composition, and is not applied again on
        // recomposition.
        EventUtil.consumeSticky<Any>("car-loan.insurance")?.let { payload ->
            state = state.applyInsurancePayload(payload)
        }
        // Failures in behavior logging are swallowed so they cannot break the screen.
        runCatching {
            getSystemService().reportBehaviorLog("查看", "车贷月供计算器")
        }
    }

    Box(
        modifier = modifier
            .customKeyboardPan()
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF))
            .pointerInput(focusManager) { awaitEachGesture { focusManager.clearFocusOnTap() } },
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

            LoanInputRow(
                label = "购车价格",
                value = state.loanPrice,
                hint = "填写购车价",
                unit = "元",
                onValueChange = { state = state.copy(loanPrice = it.filterMoneyInput()).recalculateDownPayment() }
            )

            DownPaymentRow(
                state = state,
                onSelectClick = {
                    val currentCarData = state.carData
                    if (currentCarData == null) {
                        Snackbar.show("请先确认购车价")
                    } else {
                        carSelectController.show(20)
                    }
                },
                onRateChanged = { rateValue ->
                    state = state.copy(downPaymentRate = rateValue).recalculateDownPayment()
                }
            )

            SelectRow(
                label = "贷款期限",
                value = state.deadline,
                isError = deadlineError,
                onClick = {
                    deadlineError = !deadlineSelectController.show(20, default = true)
                }
            )

            LoanInputRow(
                label = "年利率",
                value = state.annualInterestRate,
                hint = "填写年利率",
                unit = "%",
                onValueChange = { state = state.copy(annualInterestRate = it.filterRateInput()).recalculateDownPayment() }
            )

            InsuranceContainRow(
                isContain = state.isContain,
                onToggle = {
                    val nextIsContain = state.isContain.not()
                    state = state.copy(isContain = nextIsContain)
                }
            )
            if (state.isContain) {
                InsuranceAmountRow(
                    value = state.insuranceAmount,
                    isDisabled = insuranceLocked,
                    onClick = {
                        if (!insuranceLocked) {
                            // Saves right away, without waiting for the effect above, so the cache
                            // holds the current state before leaving.
                            CarLoanStateCache.save(stateCacheKey, state)
                            // The car entries go in first, so the from, insuranceAmount and
                            // refreshStamp keys below replace any car entries with the same names.
                            onNavigate(RouterConst.PAGE_STANDARD_INSURANCE_HOME, linkedMapOf<String, Any?>().apply {
                                putAll(car)
                                put("from", "car_loan")
                                put("insuranceAmount", state.insuranceAmount)
                                // Each refresh signal from the bus bumps this stamp, so every
                                // navigation after a refresh carries a new value.
                                put("refreshStamp", refreshStamp)
                            })
                        }
                    }
                )
            }
        }

        SelectSingle(
            controller = carSelectController,
            showSearch = false,
            onSelect = { result ->
                val carData = result.data as CarData
                state = state.applyCarSelected(carData)
            }
        )

        SelectSingle(
            controller = deadlineSelectController,
            showSearch = false,
            onSelect = { result ->
                state = state.copy(deadline = (result.data as SelectSingleOption).data.toString())
            },
            onDismiss = {
                deadlineError = false
            }
        )
    }
}
