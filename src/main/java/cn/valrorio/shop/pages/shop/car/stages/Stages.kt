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

private val StageRed = Color(0xFFC40000)

private val StageGreen = Color(0xFF279F45)

private val StagePickerOptions = listOf("首付三成", "首付二成", "首付一成", "零首付购车")

@Composable
fun ShopCarStagesPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    val logger = remember { Logger("ShopCarStagesPage") }
    val scope = rememberCoroutineScope()
    val pageParams = remember(params) { toStagesPageParams(params) }
    val pickerController = remember { SelectSingleController() }
    val monthMoneyKeyboardController = remember { KeyboardCustomController() }
    val termKeyboardController = remember { KeyboardCustomController() }
    // Keyed on the incoming bill, so new page params replace any edits held in this state.
    val bill = remember(pageParams.bill) {
        mutableStateOf(normalizedMonthMoney(pageParams.bill))
    }
    val storeId = remember(pageParams.bill.storeId) {
        mutableLongStateOf(pageParams.bill.storeId)
    }
    val newCarPrice = remember { mutableDoubleStateOf(0.0) }
    val carTax = remember { mutableDoubleStateOf(0.0) }
    val zhidaojia = remember { mutableDoubleStateOf(0.0) }

    // Invalid params show a toast and leave the page before any store id is resolved.
    LaunchedEffect(pageParams.valid) {
        if (!pageParams.valid) {
            Uni.showFailToast("页面参数错误")
            onBack()
            return@LaunchedEffect
        }
        // Fall back to the current shop's store when the bill carries no store id
        storeId.longValue = bill.value.storeId.takeIf { it > 0L } ?: shopService.storeId
    }
    // Restarts whenever car id, car type or first licence date change, cancelling any lookups
    // still running for the old values.
    LaunchedEffect(bill.value.carId, bill.value.carType, bill.value.firstLicenceDate) {
        val carId = bill.value.carId.trim()
        // With a blank car id no lookup runs, so the three prices keep their current values, which
        // start at 0.0.
        if (carId.isBlank()) return@LaunchedEffect
        // Each lookup is wrapped on its own, so one failed call yields 0.0 for that value only and
        // does not stop the other two.
        zhidaojia.doubleValue = runCatching { carService.getZhidaojia(carId, bill.value.carType) }.getOrDefault(0.0)
        newCarPrice.doubleValue = runCatching { carService.getNewCarPrice(carId, bill.value.carType) }.getOrDefault(0.0)
        // "-" means no first licence date and becomes an empty string. Otherwise the Chinese date
        // is turned into a dashed one, e.g. "2019年5月" becomes "2019-5".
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
            NavBar(title = "分期方案", onBack = onBack)
            KeyboardAwareScrollColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(colorResource(id = R.color.color_F0F0F0)),
                bottomPadding = 100.dp,
                horizontalAlignment = Alignment.Start,
            ) {
                ShopCarStagesPageStageContent(
                    pageParams = pageParams,
                    scope = scope,
                    storeId = storeId,
                    bill = bill,
                    logger = logger,
                    newCarPrice = newCarPrice,
                    carTax = carTax,
                    zhidaojia = zhidaojia,
                    monthMoneyKeyboardController = monthMoneyKeyboardController,
                    termKeyboardController = termKeyboardController,
                    pickerController = pickerController,
                )
            }
        }
        // Drawn after the Column inside the Box, so the picker and both keyboards sit above the
        // page content.
        SelectSingle(
            controller = pickerController,
            onConfirm = { result ->
                confirmStageSelection(scope, logger, storeId, bill, result)
            },
        )
        KeyboardCustom(controller = termKeyboardController)
        // Declared last, so the month money keyboard draws above the term keyboard if both are
        // shown.
        KeyboardCustom(controller = monthMoneyKeyboardController)
    }
}
