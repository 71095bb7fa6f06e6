/*
 * Edits one income item of a car bill and hands the saved item back to the car page. The page
 * seeds name, item id, amount and remarks once from the route's sale entry, and takes a picked
 * income item from the car-sale.modifyItem event. Save checks the input and calls saveSale.
 * saveSale finds or builds the BillService for the bill, fills in default payee, dates and
 * sub-items, writes the item into the bill only when the bill already has an id, and can switch
 * the car to sold. It then fires car-sale.local-updated and refreshBill. saleItemOf turns the
 * route's sale value into a CommonSaleItem.
 */
package cn.valrorio.book.pages.book.car.sale

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.car.create.components.applyCarSaleLocalUpdateToBillService
import cn.valrorio.book.pages.book.car.sale.components.SaleAllMoney
import cn.valrorio.book.pages.book.car.sale.components.SaleName
import cn.valrorio.book.pages.book.car.sale.components.SaleRemarksSection
import cn.valrorio.book.services.BillService
import cn.valrorio.book.services.asLong
import cn.valrorio.book.services.asMap
import cn.valrorio.book.services.asString
import cn.valrorio.book.services.serviceRegistry
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.BillItemMoney
import cn.valrorio.common.models.BillItemPerson
import cn.valrorio.common.models.BillSaleSubItem
import cn.valrorio.common.models.CommonSaleItem
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 页面：车辆收入项（记一笔收入 / 销售价）
 *
 * 路由带入 mode / index / billId / bookId / title / sale（当前收入项）/ saleStatus / canModifyInfo / overviewAuth；
 * 车辆页以 routeBillId 注册的 BillService 收下这一项并保存账单；从“改成已售”进来（saleStatus 为库存、
 * title 为销售价）时，存下销售价后把车辆改成已售。结果以 car-sale.local-updated 交回车辆页。
 */
@Composable
fun BookCarSaleSalePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    val title = asString(params["title"], "记一笔收入")
    // routeBillId is read first, and billId is passed to asLong as its default.
    val billId = asLong(params["routeBillId"], asLong(params["billId"]))
    // Any mode other than "edit", including a missing one, counts as adding.
    val isAdd = asString(params["mode"], "add") != "edit"
    // A missing saleStatus counts as 库存, so a sale-price entry with no status still leads to the
    // switch to sold.
    val routeSaleStatus = asString(params["saleStatus"], "库存")
    // 改成已售：销售价是这一项的名称，不能换
    val isSalePrice = title == "销售价" || title == "成交信息"
    // Only an explicit false removes a permission; a missing key or any other value keeps it.
    val overviewAuth = params["overviewAuth"] != false
    val canModifyInfo = params["canModifyInfo"] != false
    // remember has no keys, so origin is read from params on the first composition only, and later
    // changes to params are ignored.
    val origin = remember { saleItemOf(params["sale"]) }
    // Fallback order is name, then saleName, then "销售价" on a sale-price page; for example, blank
    // name and saleName on a 成交信息 page give "销售价".
    val name = remember { mutableStateOf(origin.name.ifBlank { origin.saleName }.ifBlank { if (isSalePrice) "销售价" else "" }) }
    val itemId = remember { mutableStateOf(origin.itemId) }
    // A blank allMoney value falls back to saleAmount when it is positive, so 12000.0 shows as
    // "12000.0"; otherwise the field starts empty and fails the amount check on save.
    val money = remember { mutableStateOf(origin.allMoney.value.ifBlank { if (origin.saleAmount > 0.0) origin.saleAmount.toString() else "" }) }
    val remarks = remember { mutableStateOf(origin.remarks) }
    // Blocks a second save while saveSale is still running.
    val saving = remember { mutableStateOf(false) }

    // 收入项目页（pages/book/common/custom/items）选中后以 car-sale.modifyItem 交回 { id, name }
    DisposableEffect(Unit) {
        val subscriptionId = EventUtil.on("car-sale.modifyItem") { payload ->
            val picked = asMap(payload) ?: return@on
            name.value = asString(picked["name"])
            itemId.value = asLong(picked["id"])
        }
        // Applies a sticky car-sale.modifyItem payload, if EventUtil holds one, the same way the
        // listener does.
        EventUtil.consumeSticky("car-sale.modifyItem")?.let { payload ->
            asMap(payload)?.let { name.value = asString(it["name"]); itemId.value = asLong(it["id"]) }
        }
        // Removing the listener by its id keeps a disposed page from writing into stale state.
        onDispose { EventUtil.off("car-sale.modifyItem", subscriptionId) }
    }

    Column(modifier = Modifier.fillMaxSize().background(colorResource(id = R.color.color_F5F5F5))) {
        // Without both permissions the bar gets no Save text.
        NavBar(
            title = title,
            rightText = if (overviewAuth && canModifyInfo) "保存" else "",
            onBackClick = onBack,
            onRightClick = {
                if (saving.value) return@NavBar
                if (name.value.isBlank()) {
                    Uni.showToast("请选择收入项目")
                    return@NavBar
                }
                if ((money.value.toDoubleOrNull() ?: 0.0) <= 0.0) {
                    // Text that does not parse counts as 0.0, so both "abc" and "0" show this
                    // toast.
                    Uni.showToast("请输入${if (isSalePrice) "销售价" else "总金额"}")
                    return@NavBar
                }
                saving.value = true
                scope.launch {
                    // toSold holds only for a sale-price page entered with status 库存. The picked
                    // name goes into both saleName and name, and the amount goes into both
                    // saleAmount and allMoney. A missing index becomes -1.
                    val done = saveSale(
                        billId = billId,
                        index = asLong(params["index"], -1L).toInt(),
                        isAdd = isAdd,
                        toSold = isSalePrice && routeSaleStatus == "库存",
                        sale = origin.copy(
                            saleName = name.value,
                            name = name.value,
                            itemId = itemId.value,
                            saleAmount = money.value.toDoubleOrNull() ?: 0.0,
                            allMoney = BillItemMoney(name = "总金额", value = money.value),
                            remarks = remarks.value
                        )
                    )
                    // saving is cleared on both outcomes so a failed save can be retried; the page
                    // closes only when saveSale returns true.
                    saving.value = false
                    if (done) onBack()
                }
            }
        )
        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            // The arrow is hidden on a sale-price page because that name is fixed.
            SaleName(
                title = "收入项",
                value = name.value,
                showArrow = !isSalePrice,
                pageTitle = title,
                billType = asString(params["billType"], "二手车"),
                bookId = asLong(params["bookId"]).toInt(),
                bookRole = asString(params["bookRole"]),
                itemId = itemId.value.toInt(),
                overviewAuth = overviewAuth,
                closed = params["closed"] == true,
                hasTarget = params["target"] != null,
                targetName = asString(params["targetName"]),
                canModifyInfo = canModifyInfo,
                onNavigate = { route, routeParams -> onNavigate(route, routeParams) }
            )
            SaleAllMoney(
                title = if (isSalePrice) "销售价" else "总金额",
                value = money.value,
                canEdit = overviewAuth && canModifyInfo,
                onValueChange = { money.value = it }
            )
            SaleRemarksSection(
                modifyAuth = canModifyInfo,
                overviewAuth = overviewAuth,
                remarks = remarks.value,
                onRemarksChange = { remarks.value = it }
            )
        }
    }
}

/**
 * 收入项交给车辆页的 BillService（新增 / 修改），已保存的车辆随即保存账单；toSold 时再改成已售。
 */
private suspend fun saveSale(billId: Long, index: Int, isAdd: Boolean, toSold: Boolean, sale: CommonSaleItem): Boolean {
    // A service registered for this bill id is reused; otherwise a new page instance is created
    // and loads the bill when the id is positive.
    val service: BillService = serviceRegistry.getBillService(billId)
        ?: BillService.createPageInstance().also { if (billId > 0L) it.loadBill(billId) }
    val today = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date())
    val user = userService.user
    // A payee with a blank name is replaced by the current user.
    val payee = sale.payee.takeIf { it.name.isNotBlank() } ?: BillItemPerson(userId = user.userId.toString(), name = user.nickname)
    val date = sale.receiptDate.ifBlank { today }
    // An empty items list becomes one 其他 sub-item. The first sub-item's money is always
    // overwritten with the total and the others are kept: sub-items of 3000 and 2000 with a total
    // of 8000 become 8000 and 2000.
    val item = sale.copy(
        payee = payee,
        receiptDate = date,
        saleTime = sale.saleTime.ifBlank { date },
        items = sale.items.ifEmpty { listOf(BillSaleSubItem(payType = "其他", payee = payee, receiptDate = date)) }
            .mapIndexed { i, sub -> if (i == 0) sub.copy(money = BillItemMoney(name = "金额", value = sale.allMoney.value)) else sub }
    )
    // originSale carries the item as edited, before the defaults above were filled in.
    val payload = mapOf(
        "type" to if (isAdd) "新增" else "修改",
        "index" to index,
        "billId" to billId,
        "sale" to item,
        "originSale" to sale
    )
    // 未保存的车辆由车辆页的收入列表收下这一项（随车辆一起保存）；已保存的车辆在此存入账单
    val saved = service.bill.billId > 0L
    if (saved) {
        applyCarSaleLocalUpdateToBillService(service, payload = payload)
        // A failed save returns false before any status change or event.
        val result = service.saveBill(service.bill, false)
        if (!result.success) {
            Uni.showToast(result.message.ifBlank { "保存失败" })
            return false
        }
    }
    // This runs after the bill save, whether or not the bill had an id.
    if (toSold && !service.modifyStatus("已售")) {
        Uni.showFailToast("变更失败")
        return false
    }
    // localAppliedBillId is added only when the item was already applied to the service here.
    EventUtil.fire("car-sale.local-updated", if (saved) payload + mapOf("localAppliedBillId" to billId) else payload)
    // The millisecond token makes each refresh payload differ from the previous one.
    EventUtil.fire("refreshBill", mapOf("billId" to billId, "force" to true, "token" to System.currentTimeMillis()))
    return true
}

/** 路由带入的收入项：CommonSaleItem 本身，或车辆页的 plain map */
private fun saleItemOf(value: Any?): CommonSaleItem {
    // Any value that is neither a CommonSaleItem nor a map gives an empty default item.
    if (value is CommonSaleItem) return value
    val map = asMap(value) ?: return CommonSaleItem()
    val allMoney = asMap(map["allMoney"])
    // Fields not read from the map, such as payee and items, keep their defaults; saleAmount is
    // parsed from text and becomes 0.0 when parsing fails.
    return CommonSaleItem(
        saleId = asLong(map["saleId"]),
        saleName = asString(map["saleName"]),
        name = asString(map["name"]),
        itemId = asLong(map["itemId"]),
        saleAmount = asString(map["saleAmount"]).toDoubleOrNull() ?: 0.0,
        allMoney = BillItemMoney(asString(allMoney?.get("name")), asString(allMoney?.get("value"))),
        receiptDate = asString(map["receiptDate"]),
        saleTime = asString(map["saleTime"]),
        remarks = asString(map["remarks"]),
    )
}
