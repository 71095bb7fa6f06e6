/*
 * Lets the user pick cars from the stock or the sold tab for sharing. Each pager page embeds
 * StockComponent or SoldComponent in selection mode, and each reports its picks into that tab's
 * own slot in selected. The bottom button uses only the current tab's slot. With type 发送 it opens
 * the store chooser with the list and the tab's sale status; otherwise addBillsToStore posts the
 * bill ids and goes back on success.
 */
package cn.valrorio.book.pages.book.car.share.bills.bills

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.common.sold.SoldComponent
import cn.valrorio.book.pages.book.common.stock.StockComponent
import cn.valrorio.book.services.responseCode
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.Bill
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.launch

/**
 * The order sets both the pager page order and the status that
 * cashbookShareBillsPageCurrentSaleStatus returns: page 0 is 库存 and page 1 is 已售.
 */
private val shareBillsTabs = listOf("库存", "已售")

/**
 * 页面：选择要共享的车辆
 *
 * 路由带入 type（"发送"：选好后去选店铺；"添加"：加到当前店铺）与 bookId。
 */
@Composable
fun BookCarShareBillsBillsBillsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    // bookId is parsed through Double, so "12.0" gives 12; text that does not parse gives 0. A
    // missing type means 发送.
    val route = remember(params) {
        ShareBillsRouteState(type = params["type"]?.toString() ?: "发送", bookId = params["bookId"]?.toString()?.toDoubleOrNull()?.toLong() ?: 0L, valid = true)
    }
    val pagerState = rememberPagerState { shareBillsTabs.size }
    val currentTabIndex = remember { mutableIntStateOf(0) }
    // The store id is read once, when the page first composes.
    val storeId = remember { mutableStateOf(shopService.getStoreId()) }
    // Holds one selection list per tab, all starting empty.
    val selected = remember { mutableStateOf(List(shareBillsTabs.size) { emptyList<Bill>() }) }
    // Copies the pager page on every recomposition, so helpers that take the MutableIntState see
    // the visible tab.
    currentTabIndex.intValue = pagerState.currentPage

    Column(modifier = Modifier.fillMaxSize().background(colorResource(id = R.color.color_FFFFFF))) {
        NavBar(title = if (route.type == "发送") "选择车辆" else "添加车辆", onBackClick = onBack)
        Row(modifier = Modifier.fillMaxWidth()) {
            shareBillsTabs.forEachIndexed { index, name ->
                Text(
                    text = name,
                    fontSize = 15.sp,
                    fontWeight = if (index == pagerState.currentPage) FontWeight.Bold else FontWeight.Normal,
                    modifier = Modifier.weight(1f).clickable { scope.launch { animateToPageIfNeeded(pagerState, index) } }.padding(12.dp)
                )
            }
        }
        HorizontalPager(state = pagerState, modifier = Modifier.weight(1f)) { page ->
            val onChange: (List<Bill>) -> Unit = { list -> selected.value = selected.value.mapIndexed { i, it -> if (i == page) list else it } }
            if (page == 0) {
                StockComponent(selectedParam = true, bookIdParam = route.bookId, sharePageFilterStyleParam = true, onShareBillsChange = { onChange(it.list) }, onNavigate = onNavigate)
            } else {
                SoldComponent(selectedParam = true, bookIdParam = route.bookId, sharePageFilterStyleParam = true, onShareBillsChange = { onChange(it.list) }, onNavigate = onNavigate)
            }
        }
        Text(
            text = if (route.type == "发送") "下一步" else "添加",
            fontSize = 16.sp,
            color = colorResource(id = R.color.color_FFFFFF),
            modifier = Modifier.fillMaxWidth().background(colorResource(id = R.color.color_C40000)).clickable {
                // Only the visible tab's selection is used; picks left on the other tab are not
                // sent.
                val list = selected.value[currentTabIndex.intValue]
                if (list.isEmpty()) {
                    Uni.showToast("请选择车辆")
                    return@clickable
                }
                if (route.type == "发送") {
                    onNavigate("pages/book/car/share/stores/stores", mapOf("saleStatus" to cashbookShareBillsPageCurrentSaleStatus(currentTabIndex), "list" to list))
                } else {
                    scope.launch { addBillsToStore(list, currentTabIndex, storeId, onBack) }
                }
            }.padding(15.dp)
        )
    }
}

private suspend fun addBillsToStore(list: List<Bill>, currentTabIndex: MutableIntState, storeId: MutableState<Long>, onBack: () -> Unit) {
    Uni.showLoading("正在添加车辆")
    // Any exception becomes null and is reported as a network error; only the bill ids are posted.
    val response = runCatching { postSelectedBills(userService.getRuntimeUserId(), list.map { it.billId }, currentTabIndex, storeId) }.getOrNull()
    Uni.hideLoading()
    if (response == null) {
        Uni.showFailToast("网络异常，请稍后再试")
        return
    }
    // Any code other than 200 shows the server's msg, or 添加失败 when msg is blank.
    if (responseCode(response) != 200) {
        Uni.showModal(content = response["msg"]?.toString().orEmpty().ifBlank { "添加失败" }, showCancel = false, confirmText = "确定")
        return
    }
    Uni.showSuccessToast("添加成功")
    // The page goes back only after a successful add.
    onBack()
}

/**
 * Maps index 0 to 库存 and index 1 to 已售.
 */
internal fun cashbookShareBillsPageCurrentSaleStatus(currentTabIndex: MutableIntState): String = shareBillsTabs[currentTabIndex.intValue]

internal fun cashbookShareBillsPageStoreId(storeId: MutableState<Long>): Long = storeId.value
