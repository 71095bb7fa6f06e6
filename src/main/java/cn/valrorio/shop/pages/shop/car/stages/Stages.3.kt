package cn.valrorio.shop.pages.shop.car.stages

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.components.KeyboardCustomInputType
import cn.valrorio.common.components.KeyboardCustomOptions
import cn.valrorio.common.components.KeyboardCustomPanelType
import cn.valrorio.common.components.SelectSingleController
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
  // On a failed permission check nothing is closed and no input opens.
  if (!ensureModifyAuth(params)) return
  // Close the other input panels first so only the numpad is open.
  selectController.close()
  keyboardController.close()
  numpadController.open(
    KeyboardCustomOptions(
      panelType = KeyboardCustomPanelType.NUMX,
      inputType = KeyboardCustomInputType.DIGITX,
      value = readBill(bill).firstPay,
      num = 6,
      max = 4,
      title = "修改首付(万元)",
      unit = "万元",
      closeOnMask = false,
      closeOnConfirm = true,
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
  // Blank or non-numeric input returns here silently, with no request and no message.
  val money = input.trim().toDoubleOrNull()?.let(::fixed2) ?: return
  scope.launch {
    // Checked before the loading indicator is shown, so this early exit never leaves a spinner up.
    if (!ensureUserStore(storeId, bill)) {
      Uni.showToast("用户信息缺失，请重新登录")
      return@launch
    }
    Uni.showLoading("修改中...")
    try {
      val data = httpManager.post(
        url = "stores/modify/monthly/money",
        data = mapOf(
          "userId" to userService.runtimeUserId,
          "storeId" to readStoreId(storeId),
          "sbId" to readBill(bill).sbId,
          "money" to money,
        ),
      )
      // The cast sits inside the try, so a non-map response lands in the catch and the loading
      // indicator is still hidden.
      val map = data as Map<String, Any?>
      Uni.hideLoading()
      // Unlike the toggle endpoints, only 200 counts as success here.
      if (responseCode(map) == 200) {
        // The local bill changes only after the server confirms; on failure it keeps the old
        // amount.
        updateBill(bill, readBill(bill).copy(monthMoney = money))
        fireValue("stores-details.updateMonthMoney", money)
        notifyDetailsChanged(bill)
        Uni.showSuccessToast("修改成功")
      } else {
        Uni.showFailToast(responseMsg(map, "修改失败"))
      }
    } catch (e: Exception) {
      Uni.hideLoading()
      logger.error("[Stages] modify monthMoney failed", e.message)
      Uni.showFailToast("网络异常，请稍后再试")
    }
  }
}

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
      panelType = KeyboardCustomPanelType.NUMX,
      inputType = KeyboardCustomInputType.DIGITX,
      value = readBill(bill).monthMoney,
      num = 10,
      max = 2,
      title = "修改月供(元)",
      unit = "元",
      closeOnMask = false,
      closeOnConfirm = true,
      onConfirm = { value: String -> submitMonthMoney(scope, logger, storeId, bill, value) },
    ),
  )
}

/**
 * Shared by the yes/no switches; url, update and eventKey pick the field, onText and offText the
 * toast.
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
      val data = httpManager.post(
        url = url,
        data = mapOf(
          "userId" to userService.runtimeUserId,
          "storeId" to readStoreId(storeId),
          "sbId" to readBill(bill).sbId,
        ),
      )
      val map = data as Map<String, Any?>
      Uni.hideLoading()
      val code = responseCode(map)
      // The toggle endpoints report success with either 0 or 200.
      if (code == 0 || code == 200) {
        // The next value comes from currentValue as captured when the toggle was triggered, not
        // from the bill at response time; anything other than "是" flips to "是".
        val nextValue = if (currentValue == "是") "否" else "是"
        updateBill(bill, update(nextValue))
        fireValue(eventKey, nextValue)
        notifyDetailsChanged(bill)
        Uni.showToast(if (nextValue == "是") onText else offText)
      } else {
        Uni.showFailToast(responseMsg(map, "修改失败"))
      }
    } catch (e: Exception) {
      Uni.hideLoading()
      logger.error("[Stages] modify toggle failed", e.message)
      Uni.showFailToast("网络异常，请稍后再试")
    }
  }
}
