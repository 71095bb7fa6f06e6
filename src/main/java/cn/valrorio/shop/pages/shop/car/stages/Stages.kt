/*
 * Builds the instalment-plan page for one car listing: loosely typed navigation params are parsed
 * into a StagesPageParams and StagesBill, and the bill, the store id and three looked-up prices
 * are kept in Compose state for a price header, toggles and editable rows. Every edit follows one
 * path: a modify-rights check, closing the other input panels, opening the picker or numeric
 * keyboard, then a coroutine that resolves user and store, posts to a stores/modify endpoint and,
 * on success, replaces the bill through updateBill and fires change events for other pages. The
 * price lines compare the listing's current price with new-car, guide and purchase-tax figures
 * fetched from carService, and each line is hidden while its figure is 0.0.
 */
package cn.valrorio.shop.pages.shop.car.stages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.KeyboardCustom
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.components.KeyboardAwareScrollColumn
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.SelectSingle
import cn.valrorio.common.components.SelectSingleController
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.services.carService
import cn.valrorio.common.services.shopService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.R
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.SelectSingleOpenParams
import cn.valrorio.common.components.SelectSingleResult
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import cn.valrorio.common.components.KeyboardCustomInputType
import cn.valrorio.common.components.KeyboardCustomOptions
import cn.valrorio.common.components.KeyboardCustomPanelType
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.ui.res.painterResource
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.draw.clip
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.layout.RowScope
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.floor
import java.util.Locale

/**
 * Bold red used by PriceInfoLine for the saving or overpay text next to a price label.
 */
private val StageRed = Color(0xFFC40000)

/**
 * Green used for the month-money hint in the price header.
 */
private val StageGreen = Color(0xFF279F45)

/**
 * Picker rows in display order. toStageValue maps each label back to the stored stage value and
 * stagePickerLabel maps stored values to these labels, so the texts here must match the branches
 * of both functions.
 */
private val StagePickerOptions = listOf("首付三成", "首付二成", "首付一成", "零首付购车")

/**
 * Hosts the page. The content column comes first in the Box, and SelectSingle and the two
 * KeyboardCustom panels follow it, so the panels draw above the content. The controllers and
 * states created here are passed down to stagesColumnContent, and the edit helpers read and write
 * them.
 */
@Composable
fun ShopCarStagesPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    // Remembered so one logger instance serves all error logs from the edit coroutines.
    val logger = remember { Logger("ShopCarStagesPage") }
    // Coroutines launched here for requests are cancelled when the page leaves composition.
    val scope = rememberCoroutineScope()
    // Keyed on params, so a new navigation map is parsed again. A map with no usable bill yields
    // valid = false, and the first effect turns that into a toast and back navigation.
    val pageParams = remember(params) { params.toStagesPageParams() }
    val pickerController = remember { SelectSingleController() }
    val monthMoneyKeyboardController = remember { KeyboardCustomController() }
    val termKeyboardController = remember { KeyboardCustomController() }
    // Keyed on the parsed bill, so a new bill from params replaces any local edits.
    // normalizedMonthMoney fills a blank monthMoney from the current stage's month column; for
    // example, stages 二成 with monthMoney "" takes month2.
    val bill = remember(pageParams.bill) {
        mutableStateOf(pageParams.bill.normalizedMonthMoney())
    }
    // Starts from the bill's store id, which can be 0. The first effect and ensureUserStore both
    // fall back to shopService.getStoreId() before any request is sent.
    val storeId = remember(pageParams.bill.storeId) {
        mutableLongStateOf(pageParams.bill.storeId)
    }
    // The three looked-up prices start at 0.0, which the PriceInfo helpers read as not shown, so
    // their lines stay hidden until a lookup returns a nonzero value.
    val newCarPrice = remember { mutableDoubleStateOf(0.0) }
    val carTax = remember { mutableDoubleStateOf(0.0) }
    val zhidaojia = remember { mutableDoubleStateOf(0.0) }

    // Keyed on validity only. An invalid page shows 页面参数错误 (page parameter error) and goes back
    // without resolving a store.
    LaunchedEffect(pageParams.valid) {
        if (!pageParams.valid) {
            Uni.showFailToast("页面参数错误")
            onBack()
            return@LaunchedEffect
        }
        // Fall back to the current shop's store when the bill carries no store id
        storeId.longValue = bill.value.storeId.takeIf { it > 0L } ?: shopService.getStoreId()
    }
    // Re-runs whenever the car id, car type or first-licence date changes. Each lookup is wrapped
    // on its own, so one failed lookup leaves that price at 0.0 without stopping the next one.
    LaunchedEffect(bill.value.carId, bill.value.carType, bill.value.firstLicenceDate) {
        val carId = bill.value.carId.trim()
        if (carId.isBlank()) return@LaunchedEffect
        zhidaojia.doubleValue = runCatching { carService.getZhidaojia(carId, bill.value.carType) }.getOrDefault(0.0)
        newCarPrice.doubleValue = runCatching { carService.getNewCarPrice(carId, bill.value.carType) }.getOrDefault(0.0)
        // A date of "-" means none and becomes empty. Otherwise the year and month markers are
        // rewritten, so 2019年5月 becomes 2019-5 before it is passed to getCarTax.
        val startDate = bill.value.firstLicenceDate.takeIf { it != "-" }.orEmpty()
            .replace("年", "-")
            .replace("月", "")
        carTax.doubleValue = runCatching { carService.getCarTax(carId, bill.value.carType, startDate) }.getOrDefault(0.0)
    }

    Box(
        modifier = Modifier
            .customKeyboardPan()
            .fillMaxSize()
            .background(colorResource(id = R.color.color_F0F0F0)),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(id = R.color.color_F0F0F0)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            NavBar(title = "分期方案", onBackClick = onBack)
            KeyboardAwareScrollColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(colorResource(id = R.color.color_F0F0F0)),
                bottomPadding = 100.dp,
                horizontalAlignment = Alignment.Start,
            ) {
                // priceInput receives monthMoneyKeyboardController and publicInput receives
                // termKeyboardController. Both the first-pay and the month-money inputs open
                // publicInput and close priceInput, while the stage picker closes both.
                stagesColumnContent(
                    params = pageParams,
                    scope = scope,
                    storeId = storeId,
                    billState = bill,
                    logger = logger,
                    totalPrice = newCarPrice,
                    original = carTax,
                    finance = zhidaojia,
                    priceInput = monthMoneyKeyboardController,
                    publicInput = termKeyboardController,
                    stagesPicker = pickerController,
                )
            }
        }
        // Confirming sends the chosen stage. The modify-rights check already ran when
        // showStagesPicker opened the picker.
        SelectSingle(
            controller = pickerController,
            onConfirm = { result ->
                confirmStageSelection(scope, logger, storeId, bill, result)
            },
        )
        KeyboardCustom(controller = termKeyboardController)
        KeyboardCustom(controller = monthMoneyKeyboardController)
    }
}

/**
 * These readers take the state at call time, so a coroutine sees store or bill changes made after
 * it was launched.
 */
private fun getBill(state: MutableState<StagesBill>): StagesBill = state.value

private fun getStoreId(state: MutableLongState): Long = state.longValue

private fun getPercentA(state: MutableDoubleState): Double = state.doubleValue
private fun getPercentB(state: MutableDoubleState): Double = state.doubleValue
private fun getPercentC(state: MutableDoubleState): Double = state.doubleValue

/**
 * Every show and toggle entry point calls this first. Without modify rights it shows 只有车主和管理员可设置
 * (only the owner and admins may set this) and returns false.
 */
private fun ensureModifyAuth(initParams: StagesPageParams): Boolean {
    if (initParams.modifyAuth) return true
    Uni.showToast("只有车主和管理员可设置")
    return false
}

// Falls back to the bill's store id, then the shop's, when no store id is set yet.
private suspend fun ensureUserStore(
    storeIdState: MutableLongState,
    billState: MutableState<StagesBill>
): Boolean {
    if (getStoreId(storeIdState) <= 0L) {
        storeIdState.longValue = getBill(billState).storeId.takeIf { it > 0L } ?: shopService.getStoreId()
    }
    // True only when the runtime user id, the resolved store id and the bill's sbId are all
    // positive. Otherwise callers show the re-login toast instead of posting.
    return userService.runtimeUserId > 0L &&
        getStoreId(storeIdState) > 0L &&
        getBill(billState).sbId > 0L
}

/**
 * Listeners get the new value under the single key "value".
 */
private fun fireValue(event: String, value: Any?) {
    EventUtil.fire(event, mapOf("value" to value))
}

/**
 * Called once after each successful modification; both refresh events carry the same payload with
 * the bill's sbId.
 */
private fun notifyDetailsChanged(state: MutableState<StagesBill>) {
    val payload = mapOf(
        "refresh" to true,
        "sbId" to getBill(state).sbId
    )
    EventUtil.fire("details-updateInfo", payload)
    EventUtil.fire("minishop-refreshCarsInfo", payload)
}

/**
 * Every successful edit goes through here, so monthMoney stays filled. Once it is nonblank, a
 * later stage change does not replace it from the month columns.
 */
private fun updateBill(state: MutableState<StagesBill>, newBill: StagesBill) {
    state.value = newBill.normalizedMonthMoney()
}

/**
 * Opens the down-payment ratio picker with the current stage preselected. The system keyboard is
 * hidden even when the rights check then fails, and both custom keyboards are closed so only one
 * panel is open.
 */
private fun showStagesPicker(
    keyboardController: KeyboardCustomController,
    jisuanController: KeyboardCustomController,
    selectSingleController: SelectSingleController,
    initParams: StagesPageParams,
    billState: MutableState<StagesBill>
) {
    Uni.hideKeyboard()
    if (!ensureModifyAuth(initParams)) return
    keyboardController.close()
    jisuanController.close()
    selectSingleController.open(
        SelectSingleOpenParams(
            getBill(billState).stagePickerLabel(),
            "选择首付比例",
            StagePickerOptions
        )
    )
}

private fun confirmStageSelection(
    scope: CoroutineScope,
    L: Logger,
    storeIdState: MutableLongState,
    billState: MutableState<StagesBill>,
    result: SelectSingleResult
) {
    Uni.hideKeyboard()
    // Computed before the coroutine starts, so the value sent is the label picked now; for
    // example, 首付二成 becomes 二成 and any unknown label becomes 三成.
    val nextStages = result.label.toStageValue()
    scope.launch {
        if (!ensureUserStore(storeIdState, billState)) {
            Uni.showToast("用户信息缺失，请重新登录")
            return@launch
        }
        // Shown only after the user and store check passes, so the early return above never leaves
        // a spinner behind.
        Uni.showLoading("请稍候...")
        try {
            val res = httpManager.post<Map<String, Any?>>(
                "stores/modify/stages",
                mapOf(
                    "userId" to userService.runtimeUserId,
                    "storeId" to getStoreId(storeIdState),
                    "sbId" to getBill(billState).sbId,
                    "stages" to nextStages
                )
            )
            // Hidden before the code check, so both the error toast and the success path start
            // without the spinner. The catch hides it again when post throws.
            Uni.hideLoading()
            if (res.responseCode() != 200) {
                Uni.showFailToast(res.responseMsg("修改失败"))
                return@launch
            }
            // The response may carry a recalculated firstPay. When data or firstPay is missing or
            // blank, the current firstPay is kept.
            val data = res["data"].asMap().orEmpty()
            val firstPay = data["firstPay"].asString().ifBlank { getBill(billState).firstPay }
            updateBill(
                billState,
                getBill(billState).copy(
                    stages = nextStages,
                    firstPay = firstPay
                )
            )
            // Events are fired after the state update, so listeners that read back from this page
            // see the new stage and first payment.
            fireValue("stores-details.updateStages", nextStages)
            fireValue("stores-details.updateFirstPay", firstPay)
            notifyDetailsChanged(billState)
            Uni.showSuccessToast("修改成功")
        } catch (t: Exception) {
            Uni.hideLoading()
            L.error("[Stages] modify stages failed", t.message)
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

private fun submitFirstPay(
    scope: CoroutineScope,
    L: Logger,
    storeIdState: MutableLongState,
    billState: MutableState<StagesBill>,
    raw: String
) {
    // Text that is not a number returns with no message.
    val num = raw.trim().toDoubleOrNull() ?: return
    // The input is in units of ten thousand yuan (the keyboard title says 万元), so the cap of 100
    // means one million yuan.
    if (num > 100) {
        Uni.showToast("最大不超过100万")
        return
    }
    // Sent and stored as a two-decimal string; for example, 3.5 becomes "3.50".
    val money = num.fixed2()
    scope.launch {
        if (!ensureUserStore(storeIdState, billState)) {
            Uni.showToast("用户信息缺失，请重新登录")
            return@launch
        }
        Uni.showLoading("修改中...")
        try {
            val res = httpManager.post<Map<String, Any?>>(
                "stores/modify/firstPay",
                mapOf(
                    "userId" to userService.runtimeUserId,
                    "storeId" to getStoreId(storeIdState),
                    "sbId" to getBill(billState).sbId,
                    "money" to money
                )
            )
            Uni.hideLoading()
            if (res.responseCode() != 200) {
                Uni.showFailToast(res.responseMsg("修改失败"))
                return@launch
            }
            updateBill(
                billState,
                getBill(billState).copy(firstPay = money)
            )
            fireValue("stores-details.updateFirstPay", money)
            notifyDetailsChanged(billState)
            Uni.showSuccessToast("修改成功")
        } catch (t: Exception) {
            Uni.hideLoading()
            L.error("[Stages] modify firstPay failed", t.message)
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

/**
 * Opens the shared numeric keyboard prefilled with the current firstPay and limited to 4
 * characters, for example "12.5". Confirming hands the raw text to submitFirstPay, which parses
 * and caps it.
 */
private fun showFirstPayInput(
  selectController: SelectSingleController,
  keyboardController: KeyboardCustomController,
  numpadController: KeyboardCustomController,
  params: StagesPageParams,
  bill: MutableState<StagesBill>,
  scope: CoroutineScope,
  logger: Logger,
  storeId: MutableLongState,
) {
  Uni.hideKeyboard()
  if (!ensureModifyAuth(params)) return
  selectController.close()
  keyboardController.close()
  numpadController.open(
    KeyboardCustomOptions(
      type = KeyboardCustomPanelType.NUMX,
      inputType = KeyboardCustomInputType.DIGITX,
      defaultValue = bill.value.firstPay,
      maxlength = 4,
      title = "修改首付(万元)",
      unit = "万元",
      onConfirm = { value: String -> submitFirstPay(scope, logger, storeId, bill, value) },
    ),
  )
}

private fun submitMonthMoney(
  scope: CoroutineScope,
  logger: Logger,
  storeId: MutableLongState,
  bill: MutableState<StagesBill>,
  input: String,
) {
  // Text that is not a number returns silently. Otherwise 2500 is sent and stored as "2500.00".
  // The only length limit is the keyboard's maxlength of 8.
  val money = input.trim().toDoubleOrNull()?.fixed2() ?: return
  scope.launch {
    if (!ensureUserStore(storeId, bill)) {
      Uni.showToast("用户信息缺失，请重新登录")
      return@launch
    }
    Uni.showLoading("修改中...")
    try {
      val data = httpManager.post<Map<String, Any?>>(
        url = "stores/modify/monthly/money",
        data = mapOf(
          "userId" to userService.runtimeUserId,
          "storeId" to storeId.value,
          "sbId" to bill.value.sbId,
          "money" to money,
        ),
      )
      // The call sits inside the try, so a non-map response lands in the catch and the loading
      // indicator is still hidden.
      Uni.hideLoading()
      // Only code 200 counts as success here; responseCode reads code first and then status.
      if (data.responseCode() == 200) {
        updateBill(bill, bill.value.copy(monthMoney = money))
        fireValue("stores-details.updateMonthMoney", money)
        notifyDetailsChanged(bill)
        Uni.showSuccessToast("修改成功")
      } else {
        Uni.showFailToast(data.responseMsg("修改失败"))
      }
    } catch (e: Exception) {
      Uni.hideLoading()
      logger.error("[Stages] modify monthMoney failed", e.message)
      Uni.showFailToast("网络异常，请稍后再试")
    }
  }
}

/**
 * Same flow as showFirstPayInput, but prefilled with monthMoney, in yuan, with up to 8 characters.
 */
private fun showMonthMoneyInput(
  selectController: SelectSingleController,
  keyboardController: KeyboardCustomController,
  numpadController: KeyboardCustomController,
  params: StagesPageParams,
  bill: MutableState<StagesBill>,
  scope: CoroutineScope,
  logger: Logger,
  storeId: MutableLongState,
) {
  Uni.hideKeyboard()
  if (!ensureModifyAuth(params)) return
  selectController.close()
  keyboardController.close()
  numpadController.open(
    KeyboardCustomOptions(
      type = KeyboardCustomPanelType.NUMX,
      inputType = KeyboardCustomInputType.DIGITX,
      defaultValue = bill.value.monthMoney,
      maxlength = 8,
      title = "修改月供(元)",
      unit = "元",
      onConfirm = { value: String -> submitMonthMoney(scope, logger, storeId, bill, value) },
    ),
  )
}

/**
 * Shared by the two 是/否 (yes/no) toggles. currentValue is read when the row is clicked, and the
 * flipped value is applied only after the server accepts the request, which needs no value in its
 * body.
 */
private fun toggleString(
  scope: CoroutineScope,
  params: StagesPageParams,
  logger: Logger,
  storeId: MutableLongState,
  bill: MutableState<StagesBill>,
  url: String,
  currentValue: String,
  update: (String) -> StagesBill,
  eventKey: String,
  onText: String,
  offText: String,
) {
  Uni.hideKeyboard()
  if (!ensureModifyAuth(params)) return
  scope.launch {
    if (!ensureUserStore(storeId, bill)) {
      Uni.showToast("用户信息缺失，请重新登录")
      return@launch
    }
    Uni.showLoading("请稍候...")
    try {
      val data = httpManager.post<Map<String, Any?>>(
        url = url,
        data = mapOf(
          "userId" to userService.runtimeUserId,
          "storeId" to storeId.value,
          "sbId" to bill.value.sbId,
        ),
      )
      Uni.hideLoading()
      val code = data.responseCode()
      // The toggle endpoints report success with either 0 or 200.
      if (code == 0 || code == 200) {
        // Any value other than 是 flips to 是. For example, 否 gives 是 and the toast shows onText.
        val nextValue = if (currentValue == "是") "否" else "是"
        // update reads billState.value when it runs, so the copy starts from the latest bill
        // rather than the one captured at click time.
        updateBill(bill, update(nextValue))
        fireValue(eventKey, nextValue)
        notifyDetailsChanged(bill)
        Uni.showToast(if (nextValue == "是") onText else offText)
      } else {
        Uni.showFailToast(data.responseMsg("修改失败"))
      }
    } catch (e: Exception) {
      Uni.hideLoading()
      logger.error("[Stages] modify toggle failed", e.message)
      Uni.showFailToast("网络异常，请稍后再试")
    }
  }
}

// Price header followed by the toggles and rows that control what the stage bill shows publicly.
@Composable
internal fun ColumnScope.stagesColumnContent(
    params: StagesPageParams,
    scope: CoroutineScope,
    storeId: MutableLongState,
    billState: MutableState<StagesBill>,
    logger: Logger,
    totalPrice: MutableDoubleState,
    original: MutableDoubleState,
    finance: MutableDoubleState,
    priceInput: KeyboardCustomController,
    publicInput: KeyboardCustomController,
    stagesPicker: SelectSingleController
) {
    // Reading billState.value here subscribes this content to the state, so each updateBill
    // recomposes the header and rows.
    val bill = billState.value

    PriceHeader(
        bill = bill,
        newCarPrice = totalPrice.doubleValue,
        carTax = original.doubleValue,
        zhidaojia = finance.doubleValue
    )
    Spacer(Modifier.fillMaxWidth().height(5.dp).background(colorResource(R.color.color_F0F0F0)))

    // The detail row below this toggle appears only while showDownPayment is 是.
    ToggleRow(
        text = "对外显示首付",
        checked = bill.showDownPayment == "是",
        onClick = {
            toggleString(
                scope, params, logger, storeId, billState,
                url = "stores/modify/downPayment",
                currentValue = billState.value.showDownPayment,
                update = { billState.value.copy(showDownPayment = it) },
                eventKey = "stores-details.updateDownPayment",
                onText = "开启首付显示",
                offText = "关闭首付显示"
            )
        }
    )
    // The stage label and the amount box inside DownPaymentRow each open their own input.
    if (bill.showDownPayment == "是") {
        DownPaymentRow(
            bill = bill,
            onStageClick = { showStagesPicker(priceInput, publicInput, stagesPicker, params, billState) },
            onFirstPayClick = { showFirstPayInput(stagesPicker, priceInput, publicInput, params, billState, scope, logger, storeId) }
        )
    }

    ToggleRow(
        text = "对外显示月供",
        checked = bill.showMonthlyInstallment == "是",
        onClick = {
            toggleString(
                scope, params, logger, storeId, billState,
                url = "stores/modify/monthly/installment",
                currentValue = billState.value.showMonthlyInstallment,
                update = { billState.value.copy(showMonthlyInstallment = it) },
                eventKey = "stores-details.updateMonthlyInstallment",
                onText = "开启月供显示",
                offText = "关闭月供显示"
            )
        }
    )
    // The row shows the stored monthMoney in a 114dp box with the unit 元, and tapping it opens the
    // month-money keyboard.
    if (bill.showMonthlyInstallment == "是") {
        AmountInputRow(
            "月供",
            bill.monthMoney,
            "元",
            114
        ) { showMonthMoneyInput(stagesPicker, priceInput, publicInput, params, billState, scope, logger, storeId) }
    }

    // The label switches between 新车价 and 新车含税价 depending on whether the new-energy line would
    // show, so it follows the lookup result in finance.
    ToggleRow(
        text = "对外显示" + bill.showNewpriceName(finance.doubleValue),
        checked = bill.showNewprice,
        onClick = { toggleNewPrice(scope, params, logger, storeId, billState, "stores/modify/showNewprice", "stores-details.updateShowNewprice") }
    )
    // Both price toggles call toggleNewPrice, and the server returns both flags, so tapping one
    // can update the other as well.
    ToggleRow(
        text = "对外显示新车指导价",
        checked = bill.showZdj,
        onClick = { toggleNewPrice(scope, params, logger, storeId, billState, "stores/modify/showZdj", "stores-details.updateShowZdj") }
    )
}

// The server returns both flags; eventFirst decides which one is fired first and reported in the toast.
private fun toggleNewPrice(
    scope: CoroutineScope,
    params: StagesPageParams,
    logger: Logger,
    storeId: MutableLongState,
    billState: MutableState<StagesBill>,
    endpoint: String,
    eventFirst: String
) {
    // Hiding the keyboard happens before the rights check, so a denied tap still dismisses it.
    Uni.hideKeyboard()
    if (!ensureModifyAuth(params)) return

    scope.launch {
        if (!ensureUserStore(storeId, billState)) {
            Uni.showToast("用户信息缺失，请重新登录")
            return@launch
        }
        Uni.showLoading("请稍候...")
        try {
            val response = httpManager.post<Map<String, Any?>>(
                endpoint,
                mapOf(
                    "userId" to userService.runtimeUserId,
                    "storeId" to storeId.longValue,
                    "sbId" to billState.value.sbId
                )
            )
            Uni.hideLoading()
            if (response.responseCode() == 200) {
                // A flag missing from data reads as false via asBoolean, and both flags are
                // replaced from the response, not only the one tapped.
                val data = response["data"].asMap().orEmpty()
                val showZdj = data["showZdj"].asBoolean()
                val showNewprice = data["showNewprice"].asBoolean()

                updateBill(billState, billState.value.copy(showNewprice = showNewprice, showZdj = showZdj))

                if (eventFirst == "stores-details.updateShowNewprice") {
                    fireValue("stores-details.updateShowNewprice", showNewprice)
                    fireValue("stores-details.updateShowZdj", showZdj)
                    Uni.showSuccessToast(if (showNewprice) "已开启显示" else "已关闭显示")
                } else {
                    fireValue("stores-details.updateShowZdj", showZdj)
                    fireValue("stores-details.updateShowNewprice", showNewprice)
                    Uni.showSuccessToast(if (showZdj) "已开启显示" else "已关闭显示")
                }

                // Runs only after a successful response; error responses and exceptions fire no
                // refresh.
                notifyDetailsChanged(billState)
            } else {
                Uni.showFailToast(response.responseMsg("修改失败"))
            }
        } catch (e: Exception) {
            Uni.hideLoading()
            logger.error("[Stages] modify price show failed", e.message)
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

// Car title, price line with optional down-payment / monthly-installment hints, then the price info rows.
@Composable
private fun PriceHeader(
    bill: StagesBill,
    newCarPrice: Double,
    carTax: Double,
    zhidaojia: Double
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF))
            .padding(start = 15.dp, end = 15.dp, top = 12.dp, bottom = 15.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // With softWrap off the title stays on one line and is ellipsized when too wide.
        Text(
            text = bill.carSystemText(),
            modifier = Modifier.padding(top = 5.dp, bottom = 10.dp),
            color = colorResource(id = R.color.color_333333),
            fontSize = getDisplayService().getFontSize(19f).sp,
            fontWeight = FontWeight.Bold,
            lineHeight = getDisplayService().getFontSize(23f).sp,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 2
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Bottom
        ) {
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.Bottom
            ) {
                PriceText(bill)
                // The hints appear only when the current price is usable (see
                // checkExternalBiddingPrice), and each hint also needs its own 是 flag.
                if (bill.checkExternalBiddingPrice()) {
                    Row(
                        modifier = Modifier.padding(bottom = 3.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        if (bill.showDownPayment == "是") {
                            Text(
                                text = if (bill.firstPay.toDoubleOrNull() == 0.0) "零首付购车" else "首付${bill.firstPay}万左右",
                                modifier = Modifier.padding(start = 8.dp),
                                color = colorResource(id = R.color.color_8B8B8B),
                                fontSize = getDisplayService().getFontSize(13f).sp,
                                lineHeight = getDisplayService().getFontSize(14f).sp
                            )
                        }
                        if (bill.showMonthlyInstallment == "是") {
                            Text(
                                text = "月供${bill.currentMonthMoney()}元左右",
                                modifier = Modifier.padding(start = 8.dp),
                                color = StageGreen,
                                fontSize = getDisplayService().getFontSize(13f).sp,
                                lineHeight = getDisplayService().getFontSize(14f).sp
                            )
                        }
                    }
                }
            }
        }
        // The new-car, guide and tax figures go to PriceInfoRows unchanged; it receives the raw
        // Double values.
        PriceInfoRows(bill, newCarPrice, carTax, zhidaojia)
    }
}

@Composable
internal fun PriceInfoLine(label: String, value: String?, modifier: Modifier = Modifier) {
    Row(modifier = modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = label,
            fontSize = getDisplayService().getFontSize(13f).sp,
            lineHeight = getDisplayService().getFontSize(14f).sp,
            color = colorResource(R.color.color_8B8B8B),
        )
        // The delta text is only shown when there is something to show
        if (!value.isNullOrBlank()) {
            Text(
                text = value,
                fontSize = getDisplayService().getFontSize(13f).sp,
                lineHeight = getDisplayService().getFontSize(14f).sp,
                color = StageRed,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = 6.dp),
            )
        }
    }
}

@Composable
private fun ToggleRow(text: String, checked: Boolean, onClick: () -> Unit) {
    PressableRow(onClick) {
        Text(
            text = text,
            fontSize = getDisplayService().getFontSize(15f).sp,
            color = colorResource(R.color.color_000000),
        )
        Image(
            painter = painterResource(
                if (checked) R.drawable.toggle2 else R.drawable.toggle1,
            ),
            contentDescription = null,
            modifier = Modifier.size(38.dp, 23.dp),
        )
    }
}

/**
 * 购车自测 - 分期界面
 *
 * 布局结构：
 * - 顶部购车价格（不在 item 中）
 * - 仅一个 LazyColumn
 * -   1) 首付金额（分期标签可点：打开分期期数弹窗；金额可点：打开首付金额弹窗）
 * -   2) 换购省（可选）
 * -   3) 代办费用（可选）
 * -   4) 渠道优惠（可选）
 * -   5) 贷款金额
 * -   6) 附加费用 按钮
 * -   7) 附加费 list（当 sidecosts 被选中时显示）
 * -   8) 底部：4 行摘要
 * - 两个弹窗：首付金额、分期期数
 */
@Composable
private fun DownPaymentRow(
    bill: StagesBill,
    onStageClick: () -> Unit,
    onFirstPayClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .padding(start = 15.dp, end = 15.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier.height(50.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "首付金额",
                    color = colorResource(R.color.color_000000),
                    fontSize = displayService.getFontSize(15f).sp
                )

                // 分期标签（"零成" 显示为 "零首付购车"）
                val stageInteraction = remember { MutableInteractionSource() }
                // Tapping the stage label opens the ratio picker. With indication null, no ripple
                // is drawn.
                Row(
                    modifier = Modifier
                        .width(140.dp)
                        .height(40.dp)
                        .clickable(interactionSource = stageInteraction, indication = null, onClick = onStageClick),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    val stageText = if (bill.stages == "零成") "零首付购车" else bill.stages
                    Text(
                        text = stageText,
                        color = colorResource(R.color.color_000000),
                        fontSize = displayService.getFontSize(15f).sp,
                        fontWeight = FontWeight.Bold
                    )
                    Icon(
                        "\uEAB5",
                        13f,
                        iconColor = colorResource(R.color.color_606060),
                        modifier = Modifier.padding(start = 6.dp)
                    )
                }
            }

            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A separate interaction source is used, so the label and the amount box respond
                // to taps independently.
                val firstPayInteraction = remember { MutableInteractionSource() }
                // 灰底盒（点开首付输入弹窗）
                Box(
                    modifier = Modifier
                        .width(100.dp)
                        .height(35.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(colorResource(R.color.color_F0F0F0))
                        .clickable(interactionSource = firstPayInteraction, indication = null, onClick = onFirstPayClick)
                        .padding(start = 12.dp, end = 12.dp),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    // The 100dp box minus 12dp padding on each side leaves 76dp for the amount,
                    // and a longer string is cut to one ellipsized line.
                    Text(
                        text = bill.firstPay,
                        color = colorResource(R.color.color_000000),
                        fontSize = displayService.getFontSize(15f).sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }

                Text(
                    text = "万元",
                    modifier = Modifier.padding(start = 8.dp),
                    color = colorResource(R.color.color_000000),
                    fontSize = displayService.getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        BottomDivider()
    }
}

@Composable
private fun BottomDivider() {
    // 分割线 #E4E4E4 高度0.5dp,全宽,底部
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(0.5.dp)
            .background(colorResource(R.color.color_E4E4E4))
    )
}

@Composable
private fun AmountInputRow(
    title: String,
    value: String,
    unit: String,
    widthDp: Int,
    onClick: () -> Unit,
) {
    PressableRow(onClick = onClick) {
        Text(
            text = title,
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(15f).sp
        )

        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // the first 'value'
            Box(
                modifier = Modifier
                    .width(widthDp.dp)
                    .height(35.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(colorResource(R.color.color_F0F0F0))
                    .padding(start = 12.dp, end = 12.dp),
                contentAlignment = Alignment.CenterEnd
            ) {
                // The box is always widthDp wide with 12dp padding on each side, so the value gets
                // widthDp minus 24; for example, 80 leaves 56dp. Longer values are cut to one
                // ellipsized line, right-aligned.
                Text(
                    text = value,
                    color = colorResource(R.color.color_000000),
                    fontSize = displayService.getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }

            Text(
                text = unit,
                modifier = Modifier.padding(start = 8.dp),
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(15f).sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

@Composable
private fun PressableRow(
    onClick: () -> Unit,
    content: @Composable RowScope.() -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        val src = remember { MutableInteractionSource() }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .clickable(interactionSource = src, indication = null, onClick = onClick)
                .padding(start = 15.dp, end = 15.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) { content() }

        BottomDivider()
    }
}

/**
 * The shop's own price wins. A blank one falls back to externalBiddingPrice, which may be blank
 * too.
 */
internal fun StagesBill.currentPrice(): String {
    return if (shopPrice.isBlank()) externalBiddingPrice else shopPrice
}

/**
 * A usable price is nonblank, not "0" or "-1", and has no x in either case; for example, "12.8"
 * passes and "1X" fails. The price hints and every delta depend on this.
 */
private fun StagesBill.checkExternalBiddingPrice(): Boolean {
    val price = currentPrice()
    return price.isNotBlank() && price != "0" && price != "-1" && !price.contains("x", true)
}

/**
 * A nonblank monthMoney wins. Otherwise the stage picks a column: 一成→month1, 二成→month2, 三成→month3,
 * and 零成 or any other value→month0.
 */
private fun StagesBill.currentMonthMoney(): String {
    if (monthMoney.isNotBlank()) {
        return monthMoney
    }
    return when (stages) {
        "一成" -> month1
        "二成" -> month2
        "三成" -> month3
        else -> month0
    }
}

/**
 * The inverse of toStageValue. Any unknown stored stage is labelled 首付三成, which matches the 三成
 * default in toStagesBill.
 */
private fun StagesBill.stagePickerLabel(): String {
    return when (stages) {
        "一成" -> "首付一成"
        "二成" -> "首付二成"
        "零成" -> "零首付购车"
        else -> "首付三成"
    }
}

/**
 * A round trip with stagePickerLabel keeps 一成, 二成, 零成 and 三成. Any other label saves as 三成.
 */
private fun String.toStageValue(): String {
    return when (this) {
        "首付一成" -> "一成"
        "首付二成" -> "二成"
        "零首付购车" -> "零成"
        else -> "三成"
    }
}

/**
 * Returns the same instance when monthMoney is already set, and otherwise a copy whose monthMoney
 * comes from currentMonthMoney.
 */
private fun StagesBill.normalizedMonthMoney(): StagesBill {
    if (monthMoney.isNotBlank()) {
        return this
    }
    return copy(monthMoney = currentMonthMoney())
}

/**
 * Builds the title. For a non-used car, the bill type and a 丨 separator come first, and trucks
 * prefix truckType. For example, a 抵押车 (mortgaged) truck reads 不能过户车丨<truckType> <carSystem>,
 * while a 二手车 (used car) shows only the system. If that is blank, carSystem is used, then
 * truckType.
 */
private fun StagesBill.carSystemText(): String {
    val billTypeText = if (billType != "二手车") {
        val type = if (carType == "卡车货车" && billType == "抵押车") "不能过户车" else billType
        "${type}丨"
    } else {
        ""
    }
    val systemText = if (carType == "卡车货车") "$truckType $carSystem" else carSystem
    val text = "$billTypeText$systemText".trim()
    return text.ifBlank {
        if (carSystem.isBlank()) truckType else carSystem
    }
}

// New energy vehicles: range-extended, hydrogen, pure electric, hybrid or any electric motor.
private fun StagesBill.isXny(): Boolean {
    return carMotor in listOf("增程式", "氢燃料", "纯电动") ||
        carMotor.contains("混") ||
        carMotor.contains("电")
}

/**
 * A price that passes checkExternalBiddingPrice but is not numeric counts as 0.0, so the delta
 * becomes the full reference price.
 */
private fun StagesBill.priceNumber(): Double {
    return currentPrice().toDoubleOrNull() ?: 0.0
}

/**
 * The new-car line shows only for cars that are not new energy with showNewprice on and a nonzero
 * price. For example, newCarPrice 20.0 and current price "15.8" give a profit of 4.2, price1
 * "20.00" and price2 "省4.20万".
 */
internal fun StagesBill.carPriceInfo(newCarPrice: Double): PriceInfo {
    val show = newCarPrice != 0.0 && showNewprice && !isXny()
    val profitable = checkExternalBiddingPrice() && show
    val profit = if (profitable) newCarPrice - priceNumber() else 0.0
    // show2 needs floor(profit) ≠ 0. A profit of 0.5 floors to 0 and hides, while -0.3 floors to
    // -1 and shows as 高0.30万.
    return PriceInfo(show, profitable && floor(profit) != 0.0, newCarPrice.fixed2(), formatDelta(profit))
}

/**
 * Compares against the guide price, gated only by showZdj and a nonzero guide price; new-energy
 * cars are not excluded here.
 */
internal fun StagesBill.zhidaojiaInfo(zhidaojia: Double): PriceInfo {
    val show = zhidaojia != 0.0 && showZdj
    val profitable = checkExternalBiddingPrice() && show
    val profit = if (profitable) zhidaojia - priceNumber() else 0.0
    return PriceInfo(show, profitable && floor(profit) != 0.0, zhidaojia.fixed2(), formatDelta(profit))
}

/**
 * The new-energy counterpart of carPriceInfo. It uses the guide price and requires isXny, so for
 * one bill at most one of the two lines shows.
 */
internal fun StagesBill.newEnergyInfo(zhidaojia: Double): PriceInfo {
    val show = zhidaojia != 0.0 && showNewprice && isXny()
    val profitable = checkExternalBiddingPrice() && show
    val profit = if (profitable) zhidaojia - priceNumber() else 0.0
    return PriceInfo(show, profitable && floor(profit) != 0.0, zhidaojia.fixed2(), formatDelta(profit))
}

/**
 * Needs both flags and a nonzero guide price, and the saving counts the purchase tax. For example,
 * guide 20, tax 1.5 and current price 18 give price1 "20.00万+1.5万购置税" and price2 "省3.50万". The tax
 * is printed as its raw Double text.
 */
internal fun StagesBill.newPriceInfo(carTax: Double, zhidaojia: Double): PriceInfo {
    val show = showNewprice && showZdj && zhidaojia != 0.0
    val price = if (show) zhidaojia else 0.0
    val profitable = show && checkExternalBiddingPrice()
    val profit = if (profitable) zhidaojia + carTax - priceNumber() else 0.0
    return PriceInfo(
        show = show,
        show2 = profitable && floor(profit) != 0.0,
        price1 = "${price.fixed2()}万+${carTax}万购置税",
        price2 = formatDelta(profit),
    )
}

/**
 * Drives the label of the first price toggle; a zero guide price always yields 新车含税价.
 */
private fun StagesBill.showNewpriceName(zhidaojia: Double): String {
    return if (newEnergyInfo(zhidaojia).show) "新车价" else "新车含税价"
}

/**
 * Returns an empty string unless both the normalized price type and the current price are
 * nonblank. Otherwise the type is placed in a fixed image path, and a path containing undefined or
 * null also yields an empty string.
 */
internal fun StagesBill.priceImageUrl(): String {
    val priceTypeText = priceType.normalizePriceType()
    val price = currentPrice()
    if (priceTypeText.isBlank() || price.isBlank()) {
        return ""
    }
    val url = "https://download.example/app/price/$priceTypeText.png"
    return if (url.contains("undefined") || url.contains("null")) "" else url
}

/**
 * A positive delta is a saving (省) and anything else reads as higher (高), always with the absolute
 * value. For example, 2.345 gives 省2.35万 and -1.2 gives 高1.20万.
 */
private fun formatDelta(delta: Double): String {
    val prefix = if (delta > 0) "省" else "高"
    return "$prefix${abs(delta).fixed2()}万"
}

/**
 * Blank, "0" and the literal words null and undefined all map to empty. For example, "-2" also
 * becomes empty, while "3" and non-numeric types stay as they are.
 */
private fun String.normalizePriceType(): String {
    val value = trim()
    if (value.isBlank() || value == "0" || value == "null" || value == "undefined") {
        return ""
    }
    // Non-numeric price types are kept as they are; only non-positive numbers are dropped.
    val number = value.toDoubleOrNull()
    return if (number != null && number <= 0.0) "" else value
}

// The payload may wrap everything in "data", and the bill may be nested or be the payload itself.
private fun Map<String, Any?>.toStagesPageParams(): StagesPageParams {
    // A data value that is itself a JSON string is parsed as well, because asMap accepts strings.
    val data = this["data"].asMap() ?: this
    val billMap = data["bill"].asMap() ?: if (data["sbId"] != null) data else null
    if (billMap == null) {
        return StagesPageParams(valid = false)
    }
    // type defaults to 查看 (view) when it is missing or blank, and modifyAuth defaults to false, so
    // edits are refused unless the params grant them.
    return StagesPageParams(
        valid = true,
        bill = billMap.toStagesBill(),
        type = data["type"].asString("查看").ifBlank { "查看" },
        modifyAuth = data["modifyAuth"].asBoolean(),
    )
}

/**
 * Missing ids become 0, which ensureUserStore later rejects. The show flags default to 否 and
 * stages to 三成, and numeric fields stay strings exactly as received.
 */
private fun Map<String, Any?>.toStagesBill(): StagesBill {
    return StagesBill(
        sbId = this["sbId"].asLong(0L),
        storeId = this["storeId"].asLong(0L),
        carId = this["carId"].asString(),
        billType = this["billType"].asString(),
        carType = this["carType"].asString(),
        truckType = this["truckType"].asString(),
        carSystem = this["carSystem"].asString(),
        carMotor = this["carMotor"].asString(),
        carGearbox = this["carGearbox"].asString(),
        firstLicenceDate = this["firstLicenceDate"].asString(),
        shopPrice = this["shopPrice"].asString(),
        externalBiddingPrice = this["externalBiddingPrice"].asString(),
        priceType = this["priceType"].asString(),
        showDownPayment = this["showDownPayment"].asString("否").ifBlank { "否" },
        firstPay = this["firstPay"].asString(),
        stages = this["stages"].asString("三成").ifBlank { "三成" },
        showMonthlyInstallment = this["showMonthlyInstallment"].asString("否").ifBlank { "否" },
        monthMoney = this["monthMoney"].asString(),
        month0 = this["month0"].asString(),
        month1 = this["month1"].asString(),
        month2 = this["month2"].asString(),
        month3 = this["month3"].asString(),
        showNewprice = this["showNewprice"].asBoolean(),
        showZdj = this["showZdj"].asBoolean(),
    )
}

private fun Map<String, Any?>.responseCode(): Int {
    // Reads code and falls back to status, then to 0. For example, {"status":200} gives 200 and
    // {"code":"0"} gives 0; a non-numeric code string also falls through to status.
    return this["code"].asInt(this["status"].asInt(0))
}

private fun Map<String, Any?>.responseMsg(defaultValue: String): String {
    // Reads msg, then message, then the default; a blank result also becomes the default.
    return this["msg"].asString(this["message"].asString(defaultValue)).ifBlank { defaultValue }
}

/**
 * Keys are turned into strings, so a null key becomes "null". Nested values are not converted
 * here; they are converted when later read through asMap. A string that is not valid JSON gives
 * null.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { (key, value) -> key.toString() to value }
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

private fun JSONObject.toMap(): Map<String, Any?> {
    val result = mutableMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        // JSONObject.NULL is stored as a Kotlin null, so asString and the other readers fall back
        // to their defaults.
        result[key] = opt(key).takeIf { it != JSONObject.NULL }
    }
    return result
}

private fun Any?.asString(defaultValue: String = ""): String {
    // Numbers and booleans use toString, so 3L gives "3", 3.0 gives "3.0" and true gives "true".
    // Maps, lists and other types give the default.
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is String -> this
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

private fun Any?.asLong(defaultValue: Long = 0L): Long {
    // Decimal strings are truncated, so "12.7" gives 12, and true counts as 1. Unparseable strings
    // and other types give the default.
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

// Helpers that convert loosely typed values to numbers, booleans and fixed
// two-decimal strings, plus small state setters used by the stages page.

private fun Any?.asInt(defaultValue: Int): Int {
    // Mirrors asLong for Int: "200.0" gives 200, and a Number is truncated through toInt.
    return when (this) {
        is Number -> toInt()
        is String -> toIntOrNull() ?: toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

// Strings count as true for "1", "true" or "是" (yes), case-insensitively.
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    // Strings other than those three read as false, not as the default. Only null and other types
    // return defaultValue.
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> when (trim().lowercase()) {
            "1", "true", "是" -> true
            else -> false
        }
        else -> defaultValue
    }
}

/**
 * Locale.US keeps a dot as the decimal separator whatever the device locale, so the strings sent
 * to the server and shown stay in one format; for example, 3.456 gives "3.46".
 */
private fun Double.fixed2(): String {
    return String.format(Locale.US, "%.2f", this)
}

private fun shopCarStagesPageSetBill(state: MutableState<StagesBill?>, value: StagesBill?) {
    state.value = value
}

private fun shopCarStagesPageSetLong(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun shopCarStagesPageSetFirstDouble(state: MutableDoubleState, value: Double) {
    state.doubleValue = value
}

private fun shopCarStagesPageSetSecondDouble(state: MutableDoubleState, value: Double) {
    state.doubleValue = value
}

private fun shopCarStagesPageSetThirdDouble(state: MutableDoubleState, value: Double) {
    state.doubleValue = value
}
