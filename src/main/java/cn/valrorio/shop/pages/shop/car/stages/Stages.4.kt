package cn.valrorio.shop.pages.shop.car.stages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.components.SelectSingleController
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    // This snapshot only drives what is drawn. The toggle lambdas read billState.value when
    // tapped, so a tap uses the current value even if this composition is stale.
    val bill = billState.value

    PriceHeader(
        bill = bill,
        total = totalPrice.doubleValue,
        original = original.doubleValue,
        finance = finance.doubleValue
    )
    Spacer(Modifier.fillMaxWidth().height(5.dp).background(colorResource(R.color.color_F0F0F0)))

    ToggleRow(
        text = "对外显示首付",
        value = bill.showDownPayment == "是",
        onToggle = {
            toggleString(
                scope, params, logger, storeId, billState,
                endpoint = "stores/modify/downPayment",
                current = billState.value.showDownPayment,
                copy = { billState.value.copy(showDownPayment = it) },
                eventName = "stores-details.updateDownPayment",
                onText = "开启首付显示",
                offText = "关闭首付显示"
            )
        }
    )
    // The row shows only when the string equals "是" exactly. Any other value, empty included,
    // hides it.
    if (bill.showDownPayment == "是") {
        DownPaymentRow(
            bill = bill,
            onFirst = { showStagesPicker(priceInput, publicInput, stagesPicker, params, billState) },
            onSecond = { showFirstPayInput(stagesPicker, priceInput, publicInput, params, billState, scope, logger, storeId) }
        )
    }

    ToggleRow(
        text = "对外显示月供",
        value = bill.showMonthlyInstallment == "是",
        onToggle = {
            toggleString(
                scope, params, logger, storeId, billState,
                endpoint = "stores/modify/monthly/installment",
                current = billState.value.showMonthlyInstallment,
                copy = { billState.value.copy(showMonthlyInstallment = it) },
                eventName = "stores-details.updateMonthlyInstallment",
                onText = "开启月供显示",
                offText = "关闭月供显示"
            )
        }
    )
    if (bill.showMonthlyInstallment == "是") {
        AmountInputRow(
            "月供",
            bill.monthMoney,
            "元",
            114
        ) { monthlyInstallmentEdit(stagesPicker, publicInput, priceInput, params, billState, scope, logger, storeId) }
    }

    // The label depends on finance, so it changes when finance changes even if the flag does not.
    ToggleRow(
        text = "对外显示" + showNewpriceName(bill, finance.doubleValue),
        value = bill.showNewprice,
        onToggle = { newPriceToggle(scope, params, logger, storeId, billState) }
    )
    ToggleRow(
        text = "对外显示新车指导价",
        value = bill.showZdj,
        onToggle = { zdjToggle(scope, params, logger, storeId, billState) }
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
    Uni.hideKeyboard()
    // If auth fails, nothing is launched and no request is sent.
    if (!ensureModifyAuth(params)) return

    scope.launch {
        // This check runs before showLoading, so returning early here never leaves a loading
        // overlay up.
        if (!ensureUserStore(storeId, billState)) {
            Uni.showToast("用户信息缺失，请重新登录")
            return@launch
        }
        Uni.showLoading("请稍候...")
        try {
            val response = httpManager.post(
                endpoint,
                mapOf(
                    "userId" to userService.runtimeUserId,
                    "storeId" to storeId.longValue,
                    "sbId" to billState.value.sbId
                )
            )
            Uni.hideLoading()
            if (responseCode(response) == 200) {
                val data = asMap(response["data"]).orEmpty()
                val showZdj = data["showZdj"].asBoolean()
                val showNewprice = data["showNewprice"].asBoolean()

                // Both flags are replaced from the response in one copy, so the bill follows the
                // server's values for both and not just the one the user tapped.
                updateBill(billState, billState.value.copy(showNewprice = showNewprice, showZdj = showZdj))

                // Any eventFirst other than the newprice event takes the zdj branch. The flag
                // named by eventFirst is fired first and decides the toast text.
                if (eventFirst == "stores-details.updateShowNewprice") {
                    fireValue("stores-details.updateShowNewprice", showNewprice)
                    fireValue("stores-details.updateShowZdj", showZdj)
                    Uni.showSuccessToast(if (showNewprice) "已开启显示" else "已关闭显示")
                } else {
                    fireValue("stores-details.updateShowZdj", showZdj)
                    fireValue("stores-details.updateShowNewprice", showNewprice)
                    Uni.showSuccessToast(if (showZdj) "已开启显示" else "已关闭显示")
                }

                // This runs after updateBill, so it sees the new flag values.
                notifyDetailsChanged(billState)
            } else {
                Uni.showFailToast(responseMsg(response, "修改失败"))
            }
        } catch (e: Exception) {
            // Loading is hidden on both the success path and the exception path. A non-200 reply
            // is already past the hideLoading call above.
            Uni.hideLoading()
            logger.error("[Stages] modify price show failed", e.message)
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}
