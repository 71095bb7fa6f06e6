package cn.valrorio.book.pages.book.car.profit

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.Keyboard
import cn.valrorio.common.components.KeyboardController
import cn.valrorio.common.components.KeyboardOptions
import cn.valrorio.common.components.KeyboardPanelType
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.utils.EventUtil

/**
 * 页面：车辆利润
 *
 * 路由带入 billId / bookId / bill（账单）/ carSystem / staffPrice / realIncome；成员分成改后以
 * car-profit.local-updated 交回车辆页（随账单一起保存）。
 */
@Composable
fun BookCarProfitProfitPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val state = remember { mutableStateOf(readProfitState(params)) }
    val keyboardController = remember { KeyboardController() }
    val ui = state.value

    Box(modifier = Modifier.fillMaxSize().background(colorResource(id = R.color.color_F5F5F5))) {
        Column(modifier = Modifier.fillMaxSize()) {
            NavBar(
                title = "车辆利润",
                rightText = if (ui.closed) "" else "保存",
                onBackClick = onBack,
                onRightClick = {
                    EventUtil.fire("car-profit.local-updated", mapOf("billId" to asLong(params["billId"]), "bill" to mapOf("profitSetting" to profitSettingMap(state.value))))
                    onBack()
                }
            )
            ProfitLine("总成本", ui.allCost.value)
            ProfitLine("总收入", ui.allSale.value)
            ProfitLine("利润", ui.earnings.value)
            LazyColumn(modifier = Modifier.weight(1f)) {
                itemsIndexed(ui.profitDetails, key = { index, item -> "${item.userId}-$index" }) { index, item ->
                    Row(
                        modifier = Modifier.fillMaxWidth().background(colorResource(id = R.color.color_FFFFFF))
                            .clickable(enabled = !ui.closed, onClick = MemberInputTap0Action(index, state, keyboardController))
                            .padding(15.dp)
                    ) {
                        Text(text = item.name, fontSize = 15.sp, modifier = Modifier.weight(1f))
                        Text(text = item.profit.ifBlank { "请填写" } + "%  " + item.earnings + "元", fontSize = 15.sp)
                    }
                }
            }
        }
        Keyboard(keyboardController)
    }
}

@Composable
private fun ProfitLine(name: String, value: Double) {
    Row(modifier = Modifier.fillMaxWidth().background(colorResource(id = R.color.color_FFFFFF)).padding(15.dp)) {
        Text(text = name, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Text(text = "%.2f元".format(value), fontSize = 15.sp)
    }
}

/**
 * A member's share is entered in percent of the car's profit; the earnings follow from it.
 */
internal fun bookCarProfitProfitPageOnMemberInputTap(
    state: MutableState<ProfitUiState>,
    keyboardController: KeyboardController,
    group: Int,
    index: Int
) {
    val member = state.value.profitDetails.getOrNull(index) ?: return
    state.value = state.value.copy(activeInputKey = "member_${group}_$index")
    keyboardController.open(
        KeyboardOptions(
            type = KeyboardPanelType.NUMX,
            title = member.name,
            defaultValue = member.profit,
            unit = "%",
            onConfirm = { value ->
                val per = value.toDoubleOrNull() ?: 0.0
                val earnings = "%.2f".format(state.value.earnings.value * per / 100.0)
                state.value = state.value.copy(
                    activeInputKey = "",
                    profitDetails = state.value.profitDetails.mapIndexed { i, it -> if (i == index) it.copy(profit = value, earnings = earnings) else it }
                )
            }
        )
    )
}

private fun readProfitState(params: Map<String, Any?>): ProfitUiState {
    val bill = asMap(params["bill"])
    val setting = asMap(bill["profitSetting"])
    val earnings = moneyOf(bill["yingli"])
    return ProfitUiState(
        bookId = asLong(params["bookId"]),
        carSystem = params["carSystem"]?.toString().orEmpty(),
        realIncome = params["realIncome"] == true,
        closed = params["closed"] == true,
        staffPrice = params["staffPrice"].toString().toDoubleOrNull() ?: 0.0,
        allCost = moneyOf(bill["allCost"]),
        allSale = moneyOf(bill["allSale"]),
        earnings = earnings,
        profitType = setting["profitType"].toString().toIntOrNull() ?: 3,
        profitDetails = (setting["profitDetails"] as? List<*>).orEmpty().map { asMap(it) }.map {
            val per = it["profit"].toString().toDoubleOrNull() ?: 0.0
            ProfitMember(
                name = it["name"]?.toString().orEmpty(),
                userId = asLong(it["userId"]),
                profit = it["profit"]?.toString().orEmpty(),
                earnings = "%.2f".format(earnings.value * per / 100.0)
            )
        }
    )
}

private fun profitSettingMap(state: ProfitUiState): Map<String, Any?> = mapOf(
    "profitType" to state.profitType,
    "profitDetails" to state.profitDetails.map {
        mapOf("name" to it.name, "value" to (it.earnings.toDoubleOrNull() ?: 0.0), "userId" to it.userId, "profit" to (it.profit.toDoubleOrNull() ?: 0.0))
    }
)

@Suppress("UNCHECKED_CAST")
private fun asMap(value: Any?): Map<String, Any?> = value as? Map<String, Any?> ?: emptyMap()

private fun asLong(value: Any?): Long = value?.toString()?.toDoubleOrNull()?.toLong() ?: 0L

private fun moneyOf(value: Any?): ProfitMoneyInfo = asMap(value).let {
    ProfitMoneyInfo(name = it["name"]?.toString() ?: "0", value = it["value"].toString().toDoubleOrNull() ?: 0.0)
}
