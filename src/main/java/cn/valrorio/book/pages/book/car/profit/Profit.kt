/*
 * Shows a car bill's total cost, income and profit, and lets the user choose how that profit is
 * shared among members and enter each member's share on a number keyboard. The route params are
 * read once into a ProfitUiState held in one MutableState. The type picker and keyboard callbacks
 * replace that state with copies and recompute each member's earnings through withEarnings. Saving
 * builds a profitSetting map from the current type's members, hands it to the bill's service,
 * saves a bill that already has a positive id, then fires car-profit.local-updated and goes back.
 */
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
import androidx.compose.runtime.rememberCoroutineScope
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
import cn.valrorio.common.components.SelectSingle
import cn.valrorio.common.components.SelectSingleController
import cn.valrorio.common.components.SelectSingleOpenParams
import cn.valrorio.book.services.serviceRegistry
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.launch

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
    // remember has no key, so the params are parsed only on first composition; later params do not
    // reload the state.
    val state = remember { mutableStateOf(readProfitState(params)) }
    val keyboardController = remember { KeyboardController() }
    val selectController = remember { SelectSingleController() }
    val ui = state.value
    val scope = rememberCoroutineScope()

    Box(modifier = Modifier.fillMaxSize().background(colorResource(id = R.color.color_F5F5F5))) {
        Column(modifier = Modifier.fillMaxSize()) {
            NavBar(
                title = "车辆利润",
                rightText = if (ui.closed) "" else "保存",
                onBackClick = onBack,
                onRightClick = {
                    val payload = mapOf("billId" to asLong(params["billId"]), "bill" to mapOf("profitSetting" to profitSettingMap(state.value)))
                    // The car page's BillService takes the setting, as the sale page hands its item over: a saved car is
                    // saved with it at once, an unsaved one keeps it for its own save.
                    val service = serviceRegistry.getBillService(asLong(params["billId"]))
                    service?.applyLocalProfitUpdated(payload)
                    scope.launch {
                        // Only a bill whose billId is above zero is saved here. With no service,
                        // or an unsaved bill, result is null, and the page still fires the event
                        // and goes back.
                        val result = if (service != null && service.bill.billId > 0L) service.saveBill(service.bill, false) else null
                        // A failed save shows its message, or 保存失败 when the message is blank, and
                        // stays on the page without firing the event.
                        if (result != null && !result.success) { Uni.showToast(result.message.ifBlank { "保存失败" }); return@launch }
                        EventUtil.fire("car-profit.local-updated", payload)
                        onBack()
                    }
                }
            )
            ProfitLine("总成本", ui.allCost.value)
            ProfitLine("总收入", ui.allSale.value)
            ProfitLine("利润", ui.earnings.value)
            Row(
                modifier = Modifier.fillMaxWidth().background(colorResource(id = R.color.color_FFFFFF))
                    .clickable(enabled = !ui.closed, onClick = SelectProfitTypeAction(selectController, state, keyboardController))
                    .padding(15.dp)
            ) {
                Text(text = "分配方式", fontSize = 15.sp, modifier = Modifier.weight(1f))
                // profitTypeOptions holds only types 3, 2 and 1, so type 0, or any unknown type,
                // falls back to the 按比例分配 label.
                Text(text = profitTypeOptions.firstOrNull { it.index == ui.profitType }?.name ?: "按比例分配", fontSize = 15.sp)
            }
            // The members' group of the profit type: 0 and 3 share the profit in percent, 1 by the cost each put in,
            // 2 by a sum each is given.
            val members = membersOf(ui, ui.profitType)
            LazyColumn(modifier = Modifier.weight(1f)) {
                // The key includes the profit type and the index, so switching type gives every
                // row a new key, and two members with the same userId still get distinct keys.
                itemsIndexed(members, key = { index, item -> "${ui.profitType}-${item.userId}-$index" }) { index, item ->
                    val onTap: () -> Unit = when (ui.profitType) {
                        1 -> MemberInputTap1Action(index, state, keyboardController)
                        2 -> MemberInputTap2Action(index, state, keyboardController)
                        3 -> MemberInputTap3Action(index, state, keyboardController)
                        else -> MemberInputTap0Action(index, state, keyboardController)
                    }
                    val unit = if (ui.profitType == 1 || ui.profitType == 2) "元" else "%"
                    Row(
                        modifier = Modifier.fillMaxWidth().background(colorResource(id = R.color.color_FFFFFF))
                            .clickable(enabled = !ui.closed, onClick = onTap)
                            .padding(15.dp)
                    ) {
                        Text(text = item.name, fontSize = 15.sp, modifier = Modifier.weight(1f))
                        // A blank profit shows the group's hint in its place. The earnings string
                        // is the one withEarnings formatted to two decimals.
                        Text(text = item.profit.ifBlank { memberInputHint(ui.profitType) } + unit + "  " + item.earnings + "元", fontSize = 15.sp)
                    }
                }
            }
        }
        // Keyboard and SelectSingle come after the Column in the Box, so they are drawn over the
        // list.
        Keyboard(keyboardController)
        // The picker returns the chosen option's name, and applyProfitType matches it back to an
        // option by that name.
        SelectSingle(controller = selectController, onConfirm = { result -> applyProfitType(state, result.value) })
    }
}

/** The profit types the page offers, by the profitType saved in the car's profit setting. */
internal val profitTypeOptions = listOf(ProfitTypeOption(3, "填写利润"), ProfitTypeOption(2, "填写提成"), ProfitTypeOption(1, "投入成本"))

/**
 * Type 3, type 0 and any other type share the generic 请填写 hint.
 */
private fun memberInputHint(profitType: Int): String = when (profitType) {
    1 -> "投入成本"
    2 -> "填写提成"
    else -> "请填写"
}

/**
 * Group 0 and any unrecognised group both resolve to profitDetails.
 */
internal fun membersOf(state: ProfitUiState, group: Int): List<ProfitMember> = when (group) {
    1 -> state.costDetails
    2 -> state.moneyDetails
    3 -> state.perMoneyDetails
    else -> state.profitDetails
}

/**
 * Only the named group's list is replaced; the other three groups are kept as they were.
 */
private fun withMembers(state: ProfitUiState, group: Int, members: List<ProfitMember>): ProfitUiState = when (group) {
    1 -> state.copy(costDetails = members)
    2 -> state.copy(moneyDetails = members)
    3 -> state.copy(perMoneyDetails = members)
    else -> state.copy(profitDetails = members)
}

/**
 * Each member's earnings in a group: a percent of the car's profit (0, 3), the profit shared by the cost each put in
 * (1), or the sum given (2).
 */
private fun withEarnings(state: ProfitUiState, group: Int, members: List<ProfitMember>): List<ProfitMember> {
    // The total is the car's profit (yingli), not the income. Example with a total of 1000: in
    // group 1, costs of "300" and "700" give 300.00 and 700.00; in group 3, "25" gives 250.00; in
    // group 2, "500" gives 500.00 whatever the total is.
    val total = state.earnings.value
    // Text that is not a number counts as 0. If every cost in group 1 is 0, each member earns 0.00
    // rather than dividing by zero.
    val costs = members.sumOf { it.profit.toDoubleOrNull() ?: 0.0 }
    return members.map {
        val value = it.profit.toDoubleOrNull() ?: 0.0
        val earnings = when (group) {
            1 -> if (costs == 0.0) 0.0 else total * value / costs
            2 -> value
            else -> total * value / 100.0
        }
        it.copy(earnings = "%.2f".format(earnings))
    }
}

internal fun bookCarProfitProfitPageOnSelectProfitType(
    selectController: SelectSingleController,
    state: MutableState<ProfitUiState>,
    keyboardController: KeyboardController
) {
    // The keyboard is closed first, so it and the picker are never open together.
    keyboardController.close()
    val current = profitTypeOptions.firstOrNull { it.index == state.value.profitType }?.name.orEmpty()
    selectController.open(SelectSingleOpenParams(value = current, tip = "分配方式", options = profitTypeOptions.map { it.name }))
}

/** The type picked: its group holds the same members as the group left, each with the share of that group kept. */
private fun applyProfitType(state: MutableState<ProfitUiState>, name: String) {
    // A name matching no option, or the type already in use, leaves the state unchanged.
    val option = profitTypeOptions.firstOrNull { it.name == name } ?: return
    val ui = state.value
    if (option.index == ui.profitType) return
    // The member list comes from the group being left. Each member takes its profit from the
    // target group when its userId is found there, and is otherwise blanked. Example: leaving type
    // 3 with A and B, where type 2 holds A at "500", gives A 500 and a blank B. Members that exist
    // only in the target group are dropped.
    val kept = membersOf(ui, option.index)
    val members = membersOf(ui, ui.profitType).map { member ->
        kept.firstOrNull { it.userId == member.userId }?.let { member.copy(profit = it.profit) } ?: member.copy(profit = "", earnings = "0")
    }
    // lastProfitType records the type that was left, and clearing activeInputKey ends any pending
    // input highlight.
    state.value = withMembers(ui.copy(lastProfitType = ui.profitType, profitType = option.index, activeInputKey = ""), option.index,
        withEarnings(ui, option.index, members))
}

@Composable
private fun ProfitLine(name: String, value: Double) {
    Row(modifier = Modifier.fillMaxWidth().background(colorResource(id = R.color.color_FFFFFF)).padding(15.dp)) {
        Text(text = name, fontSize = 15.sp, modifier = Modifier.weight(1f))
        // Amounts always show two decimals, so 1234.5 reads as 1234.50元.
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
    // An index outside the group's list returns without opening the keyboard.
    val member = membersOf(state.value, group).getOrNull(index) ?: return
    // The key has the form member_<group>_<index>, so group 3, index 0 gives member_3_0.
    state.value = state.value.copy(activeInputKey = "member_${group}_$index")
    // onConfirm reads state.value when it runs, not when the keyboard opened, so edits made in
    // between are kept. Only the member at index gets the new text.
    keyboardController.open(
        KeyboardOptions(
            type = KeyboardPanelType.NUMX,
            title = member.name,
            defaultValue = member.profit,
            unit = if (group == 1 || group == 2) "元" else "%",
            onConfirm = { value ->
                val members = membersOf(state.value, group).mapIndexed { i, it -> if (i == index) it.copy(profit = value) else it }
                state.value = withMembers(state.value.copy(activeInputKey = ""), group, withEarnings(state.value, group, members))
            }
        )
    )
}

private fun readProfitState(params: Map<String, Any?>): ProfitUiState {
    val bill = asMap(params["bill"])
    val setting = asMap(bill["profitSetting"])
    // Both the displayed profit line and the total used for members' earnings come from the bill's
    // yingli entry.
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
        profitType = setting["profitType"].toString().toIntOrNull() ?: 3
    ).let { state ->
        val members = (setting["profitDetails"] as? List<*>).orEmpty().map { asMap(it) }.map {
            ProfitMember(
                name = it["name"]?.toString().orEmpty(),
                userId = asLong(it["userId"]),
                profit = it["profit"]?.toString().orEmpty()
            )
        }
        // Loaded members go only into the saved type's group, and their earnings are recomputed
        // from the saved profit rather than read from the saved value.
        withMembers(state, state.profitType, withEarnings(state, state.profitType, members))
    }
}

private fun profitSettingMap(state: ProfitUiState): Map<String, Any?> = mapOf(
    "profitType" to state.profitType,
    "profitDetails" to membersOf(state, state.profitType).map {
        // value carries the computed earnings and profit carries the entered share, both as
        // numbers. A blank or non-numeric share is saved as 0.0.
        mapOf("name" to it.name, "value" to (it.earnings.toDoubleOrNull() ?: 0.0), "userId" to it.userId, "profit" to (it.profit.toDoubleOrNull() ?: 0.0))
    }
)

/**
 * Any value that is not a Map gives an empty map; the key types are not checked by the cast.
 */
@Suppress("UNCHECKED_CAST")
private fun asMap(value: Any?): Map<String, Any?> = value as? Map<String, Any?> ?: emptyMap()

/**
 * Parsing goes through Double, so "12.0" and "12.7" both give 12, and null or non-numeric input
 * gives 0.
 */
private fun asLong(value: Any?): Long = value?.toString()?.toDoubleOrNull()?.toLong() ?: 0L

private fun moneyOf(value: Any?): ProfitMoneyInfo = asMap(value).let {
    // A missing name defaults to "0" and a missing or non-numeric value to 0.0.
    ProfitMoneyInfo(name = it["name"]?.toString() ?: "0", value = it["value"].toString().toDoubleOrNull() ?: 0.0)
}
