/*
 * Shows one car cost item, either as a read-only view with a delete action or as a form for adding
 * a new item. In add mode, the item name comes back from the item picker through an event. The
 * total and paid amounts and the remarks live in remembered states. The save button hands these to
 * saveAddedCost, which puts the item into the car page's BillService and fires the update events.
 * Deleting goes through deleteCostItem with the route's index and cost list. The helpers at the
 * end read the page states, fire refreshBill, and clear the page cache before going back.
 */
package cn.valrorio.book.pages.book.car.cost

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.car.cost.components.ChildMoney
import cn.valrorio.book.pages.book.car.cost.components.CostAllMoney
import cn.valrorio.book.pages.book.car.cost.components.CostDetailItemCard
import cn.valrorio.book.pages.book.car.cost.components.CostName
import cn.valrorio.book.pages.book.car.cost.components.CostRemarksSection
import cn.valrorio.book.pages.book.car.create.components.applyCarCostLocalUpdateToBillService
import cn.valrorio.book.services.BillService
import cn.valrorio.book.services.asLong
import cn.valrorio.book.services.serviceRegistry
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.BillCostSubItem
import cn.valrorio.common.models.BillItemMoney
import cn.valrorio.common.models.BillItemPerson
import cn.valrorio.common.models.CommonCostItem
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.launch
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal val costLogger = Logger("CostPage")

/**
 * 页面：车辆成本（支出项）
 *
 * 路由带入 mode / billId / bookId / cost（当前支出项）/ index / costList；记成本（add）时填写并保存，已有支出项可删除。
 */
@Composable
fun BookCarCostPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Save and delete both launch here, so they are cancelled if the page leaves composition
    // mid-call.
    val scope = rememberCoroutineScope()
    val billId = remember { mutableStateOf(asLong(params["billId"])) }
    val bookId = remember { mutableStateOf(asLong(params["bookId"])) }
    // A missing or wrongly typed "cost" param gives an empty item, whose costId is not positive,
    // so delete is never offered for it.
    val currentCost = remember { mutableStateOf(params["cost"] as? CommonCostItem ?: CommonCostItem()) }
    // Both conditions are needed: the route must allow deletion, and the item must already exist
    // with a positive costId.
    val canDelCost = params["canDelCost"] == true && currentCost.value.costId > 0L
    // Only an explicit false removes a permission; a missing key counts as granted.
    val overviewAuth = params["overviewAuth"] != false
    val canModifyInfo = params["canModifyInfo"] != false
    // The delete runs after a modal and a coroutine, so it reads the newest onBack through this
    // state rather than the one captured at click time.
    val latestOnBack = rememberUpdatedState<(() -> Unit)?>(onBack)
    val cost = currentCost.value
    // 记成本（mode add）：支出项、总金额、备注可填，保存后交给车辆页的 BillService
    val isAdd = params["mode"]?.toString() == "add" && cost.costId <= 0L
    // A blank costName falls back to name, so items that only carry name still show a label.
    val costName = remember { mutableStateOf(cost.costName.ifBlank { cost.name }) }
    val costItemId = remember { mutableStateOf(cost.itemId) }
    val allMoney = remember { mutableStateOf(cost.allMoney.value) }
    // 第1笔付款（ChildMoney）：已付的部分；总金额改动时随之改为总金额（applyCostAllMoneyChange 的 setFirstItemMoney）
    val paidMoney = remember { mutableStateOf(cost.items.firstOrNull()?.money?.value ?: cost.allMoney.value) }
    val remarks = remember { mutableStateOf(cost.remarks) }
    val saving = remember { mutableStateOf(false) }

    // 支出项目页（pages/book/common/custom/items）选中后以 car-cost.modifyItem 交回 { id, name }
    DisposableEffect(Unit) {
        // A payload that is not a Map is ignored, so the current selection stays unchanged.
        val subscriptionId = EventUtil.on("car-cost.modifyItem") { payload ->
            val picked = payload as? Map<*, *> ?: return@on
            costName.value = picked["name"]?.toString().orEmpty()
            costItemId.value = asLong(picked["id"])
        }
        (EventUtil.consumeSticky("car-cost.modifyItem") as? Map<*, *>)?.let { picked ->
            costName.value = picked["name"]?.toString().orEmpty()
            costItemId.value = asLong(picked["id"])
        }
        onDispose { EventUtil.off("car-cost.modifyItem", subscriptionId) }
    }

    Column(modifier = Modifier.fillMaxSize().background(colorResource(id = R.color.color_F5F5F5))) {
        NavBar(
            title = params["title"]?.toString() ?: "记一笔成本",
            rightText = if (isAdd && overviewAuth && canModifyInfo) "保存" else if (canDelCost) "删除" else "",
            onBackClick = onBack,
            onRightClick = {
                if (isAdd) {
                    // The saving flag blocks a second tap while a save coroutine is still running.
                    if (saving.value) return@NavBar
                    if (costName.value.isBlank()) {
                        Uni.showToast("请选择支出项目")
                        return@NavBar
                    }
                    // Empty or non-numeric text becomes 0.0 and is rejected the same way as "0";
                    // for example, "abc" shows the total-amount toast.
                    if ((allMoney.value.toDoubleOrNull() ?: 0.0) <= 0.0) {
                        Uni.showToast("请输入总金额")
                        return@NavBar
                    }
                    // The flag is set before launch so the guard above already holds for the next
                    // tap.
                    saving.value = true
                    scope.launch {
                        // The route's routeBillId is passed first, with billId.value as the
                        // fallback argument. The copy fills both costName and name from the picked
                        // item, and costAmount from the same total text.
                        val done = saveAddedCost(
                            billId = asLong(params["routeBillId"], billId.value),
                            cost = cost.copy(
                                costName = costName.value,
                                name = costName.value,
                                itemId = costItemId.value,
                                costAmount = allMoney.value.toDoubleOrNull() ?: 0.0,
                                allMoney = BillItemMoney(name = "总金额", value = allMoney.value),
                                remarks = remarks.value
                            ),
                            paid = paidMoney.value
                        )
                        // The flag is cleared on failure as well, so the user can retry; the page
                        // closes only when the save returns true.
                        saving.value = false
                        if (done) onBack()
                    }
                    return@NavBar
                }
                Uni.showModal(title = "提示", content = "确定删除此支出项吗？", showCancel = true, cancelText = "取消", confirmText = "删除") { result ->
                    if (!result.confirm) return@showModal
                    scope.launch {
                        // The index defaults to -1 when the route gives none, and only
                        // CommonCostItem entries of the route's costList are passed on.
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
            if (isAdd) {
                CostName(title = "支出项", value = costName.value, showArrow = true, onItemClick = {
                    onNavigate(
                        "pages/book/common/custom/items",
                        mapOf(
                            "title" to "选择支出项目",
                            "type" to if (params["billType"]?.toString() == "新车") "newCar" else "car",
                            "event" to "car-cost.modifyItem",
                            "book" to mapOf("bookId" to bookId.value, "bookRole" to params["bookRole"]?.toString().orEmpty(), "managerRole" to false, "customItem" to false),
                            "curItem" to costName.value,
                            "curItemId" to costItemId.value
                        )
                    )
                })
                // Editing the total overwrites the paid amount too, so a partial payment typed
                // earlier is reset to the new total.
                CostAllMoney(title = "总金额", value = allMoney.value, canEdit = overviewAuth && canModifyInfo, onValueChange = {
                    allMoney.value = it
                    paidMoney.value = it
                })
                // The sub-item is rebuilt from paidMoney on every recomposition, so the field
                // always shows the current paid text.
                ChildMoney(
                    item = BillCostSubItem(money = BillItemMoney(name = "金额", value = paidMoney.value)),
                    canEditItemMoney = overviewAuth && canModifyInfo,
                    onItemMoneyChange = { _, value -> paidMoney.value = value }
                )
                CostRemarksSection(modifyAuth = canModifyInfo, overviewAuth = overviewAuth, remarks = remarks.value, onRemarksChange = { remarks.value = it })
            } else {
                // The read-only branch renders the route's cost snapshot, not the editable states
                // above.
                CostName(title = "支出项", value = cost.costName, showArrow = false)
                CostAllMoney(title = "总金额", value = cost.allMoney.value)
                cost.items.forEachIndexed { index, item ->
                    CostDetailItemCard(item = item, index = index, costId = cost.costId, overviewAuth = overviewAuth, canModifyInfo = canModifyInfo)
                }
                CostRemarksSection(overviewAuth = overviewAuth, remarks = cost.remarks)
            }
        }
    }
}

/**
 * 新的支出项交给车辆页以 routeBillId 注册的 BillService，已保存的车辆随即保存账单（利润随成本重算），
 * 再以 car-cost.local-updated 告诉车辆页。第1笔付款为已付的部分（paid），余款与付款状态随之而定。
 */
private suspend fun saveAddedCost(billId: Long, cost: CommonCostItem, paid: String): Boolean {
    // Reuses the service the car page registered under this id. Otherwise it creates a new one and
    // loads the bill only for a positive id.
    val service = serviceRegistry.getBillService(billId)
        ?: BillService.createPageInstance().also { if (billId > 0L) it.loadBill(billId) }
    val today = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date())
    val user = userService.user
    // A payer with a blank name is replaced by the current user.
    val payer = cost.payer.takeIf { it.name.isNotBlank() } ?: BillItemPerson(userId = user.userId.toString(), name = user.nickname)
    val date = cost.payDate.ifBlank { today }
    // Unparsable amounts count as zero. For example, total 1000 and paid 300 give 700 (未付清), paid
    // 1200 gives -200 (已多付), and paid 1000 gives 0 (已付清).
    val left = (cost.allMoney.value.toBigDecimalOrNull() ?: BigDecimal.ZERO) - (paid.toBigDecimalOrNull() ?: BigDecimal.ZERO)
    val payStatus = when (left.signum()) { 1 -> "未付清"; -1 -> "已多付"; else -> "已付清" }
    val item = cost.copy(
        payStatus = payStatus,
        payer = payer,
        payDate = date,
        costTime = cost.costTime.ifBlank { date },
        items = cost.items.ifEmpty { listOf(BillCostSubItem(payType = "其他", payer = payer, payDate = date)) }
            .mapIndexed { i, sub ->
                if (i == 0) {
                    // Only the first sub-item gets the paid amount and status. Its remainder is
                    // the absolute difference without trailing zeros, so -200.00 becomes "200",
                    // used as both name and value. With no sub-items, one default 其他 entry is
                    // created first.
                    sub.copy(
                        money = BillItemMoney(name = "金额", value = paid),
                        remainder = left.abs().stripTrailingZeros().toPlainString().let { BillItemMoney(name = it, value = it) },
                        payStatus = payStatus
                    )
                } else sub
            }
    )
    // Index -1 with type 新增 marks an appended item rather than a replacement.
    val payload = mapOf("type" to "新增", "index" to -1, "billId" to billId, "cost" to item)
    // 未保存的车辆由车辆页的成本列表收下这一项（随车辆一起保存）；已保存的车辆在此存入账单
    val saved = service.bill.billId > 0L
    if (saved) {
        // The item is applied to the service before saveBill, so the save includes it. On failure
        // the function returns false before any event fires.
        applyCarCostLocalUpdateToBillService(service, payload = payload)
        val result = service.saveBill(service.bill, false)
        if (!result.success) {
            Uni.showToast(result.message.ifBlank { "保存失败" })
            return false
        }
    }
    // When the bill was saved here, the payload also carries localAppliedBillId with this id.
    EventUtil.fire("car-cost.local-updated", if (saved) payload + mapOf("localAppliedBillId" to billId) else payload)
    // The millisecond token makes each refresh payload differ from the previous one.
    EventUtil.fire("refreshBill", mapOf("billId" to billId, "force" to true, "token" to System.currentTimeMillis()))
    return true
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
    // Only refreshBill fires, with the id and a millisecond token; the other arguments do not
    // affect the payload.
    EventUtil.fire("refreshBill", mapOf("billId" to billId.value, "force" to true, "token" to System.currentTimeMillis()))
}

internal fun finishPage(cacheKey: String, latestOnBack: State<(() -> Unit)?>) {
    // The cache entry is cleared before navigating back. If the state holds null, nothing
    // navigates.
    CostPageStateCache.clear(cacheKey)
    latestOnBack.value?.invoke()
}
