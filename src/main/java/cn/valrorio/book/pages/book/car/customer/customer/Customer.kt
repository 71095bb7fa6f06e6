package cn.valrorio.book.pages.book.car.customer.customer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.getServiceRegistry
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.launch

/**
 * 页面：车辆销售信息（业务员、销售日期、销售方式、客户）
 *
 * 路由带入 book / bookId / billId / routeBillId / saleInfo / closed；车辆页以 routeBillId 登记了它的
 * BillService，保存时写回该账单（已保存的车辆另把客户绑定到服务器）。
 */
@Composable
fun BookCarCustomerCustomerCustomerPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    val route = remember(params) { readCarCustomerRoute(params) }
    val customer = remember { mutableStateOf(route.saleInfo.customer) }
    val saleType = route.saleInfo.saleType
    val canModify = route.saleInfo.canModifyInfo && !route.closed
    val bindCallbackId = remember { "car-customer.bind.${System.currentTimeMillis()}" }

    DisposableEffect(bindCallbackId) {
        val bindSub = EventUtil.on(bindCallbackId) { data -> asRecord(data)?.let { customer.value = it } }
        onDispose { EventUtil.off(bindCallbackId, bindSub) }
    }

    Column(modifier = Modifier.fillMaxSize().background(colorResource(id = R.color.color_F5F5F5))) {
        NavBar(
            title = "销售信息",
            rightText = if (canModify) "保存" else "",
            onBackClick = onBack,
            onRightClick = { scope.launch { saveSaleInfo(route, customer.value, onBack) } }
        )
        CustomerLine("业务员", route.saleInfo.salePerson.name)
        CustomerLine("销售日期", route.saleInfo.saleDate)
        CustomerLine("销售方式", listOf(saleType.type, saleType.loanCompany).filter { it.isNotBlank() }.joinToString(" "))
        CustomerLine("客户", customer.value["nickname"]?.toString().orEmpty().ifBlank { "请选择" }, canModify) {
            onNavigate("pages/book/car/customer/bind_customer/bind_customer", mapOf("book" to route.book, "bookId" to route.bookId, "callbackId" to bindCallbackId))
        }
    }
}

@Composable
private fun CustomerLine(name: String, value: String, enabled: Boolean = false, onClick: () -> Unit = {}) {
    Row(modifier = Modifier.fillMaxWidth().background(colorResource(id = R.color.color_FFFFFF)).clickable(enabled = enabled, onClick = onClick).padding(15.dp)) {
        Text(text = name, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Text(text = value, fontSize = 15.sp)
    }
}

private suspend fun saveSaleInfo(route: CarCustomerRouteState, customer: Map<String, Any>, onBack: () -> Unit) {
    val customerId = asLong(customer["customerId"])
    if (route.billId > 0L && customerId > 0L) {
        Uni.showLoading()
        val response = runCatching { postBindCustomer(mapOf("billId" to route.billId, "bookId" to route.bookId, "customerId" to customerId)) }.getOrNull()
        Uni.hideLoading()
        if (response == null || asLong(response["code"]) != 200L) {
            Uni.showFailToast(response?.get("msg")?.toString().orEmpty().ifBlank { "保存失败" })
            return
        }
    }
    getServiceRegistry().getBillService(route.routeBillId)?.applySaleInfoFromPagePayload(mapOf("customer" to customer), true)
    onBack()
}

private fun readCarCustomerRoute(params: Map<String, Any?>): CarCustomerRouteState {
    val saleInfo = asRecord(params["saleInfo"]).orEmpty()
    val salePerson = asRecord(saleInfo["salePerson"]).orEmpty()
    val saleType = asRecord(saleInfo["saleType"]).orEmpty()
    return CarCustomerRouteState(
        book = asRecord(params["book"]).orEmpty(),
        bookId = asLong(params["bookId"]),
        billId = asLong(params["billId"]),
        routeBillId = asLong(params["routeBillId"]),
        closed = params["closed"] == true,
        overviewAuth = params["overviewAuth"] as? Boolean,
        saleInfo = SaleInfoState(
            salePerson = SalePersonState(name = salePerson["name"]?.toString().orEmpty(), userId = asLong(salePerson["userId"])),
            saleDate = saleInfo["saleDate"]?.toString().orEmpty(),
            portrait = saleInfo["portrait"]?.toString().orEmpty(),
            saleType = SaleTypeState(
                type = saleType["type"]?.toString()?.ifBlank { null } ?: "全款销售",
                money = saleType["money"]?.toString().orEmpty(),
                downPayment = saleType["downPayment"]?.toString().orEmpty(),
                monthlyMoney = saleType["monthlyMoney"]?.toString().orEmpty(),
                loanCompany = saleType["loanCompany"]?.toString().orEmpty()
            ),
            customer = asRecord(saleInfo["customer"]).orEmpty(),
            canModifyInfo = saleInfo["canModifyInfo"] != false
        )
    )
}

private fun asRecord(value: Any?): Map<String, Any>? =
    (value as? Map<*, *>)?.entries?.filter { it.key is String && it.value != null }?.associate { it.key as String to it.value!! }

private fun asLong(value: Any?): Long = value?.toString()?.toDoubleOrNull()?.toLong() ?: 0L
