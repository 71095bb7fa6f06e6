package cn.valrorio.book.pages.book.car.cost

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.car.cost.components.CostAllMoney
import cn.valrorio.book.pages.book.car.cost.components.CostDetailItemCard
import cn.valrorio.book.pages.book.car.cost.components.CostName
import cn.valrorio.book.pages.book.car.cost.components.CostRemarksSection
import cn.valrorio.book.services.asLong
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.CommonCostItem
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.launch

internal val costLogger = Logger("CostPage")

/**
 * 页面：车辆成本（支出项）
 *
 * 路由带入 billId / bookId / cost（当前支出项）/ index / costList；已有支出项可删除。
 */
@Composable
fun BookCarCostPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    val billId = remember { mutableStateOf(asLong(params["billId"])) }
    val bookId = remember { mutableStateOf(asLong(params["bookId"])) }
    val currentCost = remember { mutableStateOf(params["cost"] as? CommonCostItem ?: CommonCostItem()) }
    val canDelCost = params["canDelCost"] == true && currentCost.value.costId > 0L
    val overviewAuth = params["overviewAuth"] != false
    val canModifyInfo = params["canModifyInfo"] != false
    val latestOnBack = rememberUpdatedState<(() -> Unit)?>(onBack)
    val cost = currentCost.value

    Column(modifier = Modifier.fillMaxSize().background(colorResource(id = R.color.color_F5F5F5))) {
        NavBar(
            title = params["title"]?.toString() ?: "记一笔成本",
            rightText = if (canDelCost) "删除" else "",
            onBackClick = onBack,
            onRightClick = {
                Uni.showModal(title = "提示", content = "确定删除此支出项吗？", showCancel = true, cancelText = "取消", confirmText = "删除") { result ->
                    if (!result.confirm) return@showModal
                    scope.launch {
                        deleteCostItem(
                            billId, currentCost, bookId,
                            routeIndex = asLong(params["index"], -1L).toInt(),
                            billType = params["billType"]?.toString() ?: "二手车",
                            routeCostList = (params["costList"] as? List<*>).orEmpty().filterIsInstance<CommonCostItem>(),
                            cacheKey = "",
                            latestOnBack = latestOnBack
                        )
                    }
                }
            }
        )
        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            CostName(title = "支出项", value = cost.costName, showArrow = false)
            CostAllMoney(title = "总金额", value = cost.allMoney.value)
            cost.items.forEachIndexed { index, item ->
                CostDetailItemCard(item = item, index = index, costId = cost.costId, overviewAuth = overviewAuth, canModifyInfo = canModifyInfo)
            }
            CostRemarksSection(overviewAuth = overviewAuth, remarks = cost.remarks)
        }
    }
}

internal fun billIdOf(billId: MutableState<Long>): Long = billId.value

internal fun bookIdOf(bookId: MutableState<Long>): Long = bookId.value

internal fun currentCostOf(currentCost: MutableState<CommonCostItem>): CommonCostItem = currentCost.value

/**
 * Tells the car page (and the lists showing this bill) to reload the bill after the cost changed.
 */
internal fun emitCostUpdated(
    routeIndex: Int,
    billType: String,
    routeCostList: List<CommonCostItem>,
    billId: MutableState<Long>,
    bookId: MutableState<Long>,
    currentCost: MutableState<CommonCostItem>,
    reason: String
) {
    EventUtil.fire("refreshBill", mapOf("billId" to billId.value, "force" to true, "token" to System.currentTimeMillis()))
}

internal fun finishPage(cacheKey: String, latestOnBack: State<(() -> Unit)?>) {
    CostPageStateCache.clear(cacheKey)
    latestOnBack.value?.invoke()
}
