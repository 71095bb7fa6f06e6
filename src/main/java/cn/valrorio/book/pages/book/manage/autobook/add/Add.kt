/*
 * Shows a page for creating a cost or sale entry, or for opening an existing one to delete it, and
 * turns loosely typed route params into the cost and sale models it displays. Params are unwrapped
 * from an optional "param" or "data" wrapper and parsed into an initial state. That state seeds
 * the remembered tab, add flag and records. Both tab components stay composed in one box, with the
 * active one drawn on top and the other made transparent, and they share one approval controller.
 * The private converters accept Maps, org.json values, JSON text and scalars, and fall back to
 * defaults instead of throwing.
 */
package cn.valrorio.book.pages.book.manage.autobook.add

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

import cn.valrorio.book.R
import cn.valrorio.book.pages.book.manage.autobook.add.components.cost.AutobookCostApproval
import cn.valrorio.book.pages.book.manage.autobook.add.components.cost.AutobookCostApprovalPerson
import cn.valrorio.book.pages.book.manage.autobook.add.components.cost.AutobookCostChildItem
import cn.valrorio.book.pages.book.manage.autobook.add.components.cost.AutobookCostData
import cn.valrorio.book.pages.book.manage.autobook.add.components.cost.AutobookCostFile
import cn.valrorio.book.pages.book.manage.autobook.add.components.cost.AutobookCostMoney
import cn.valrorio.book.pages.book.manage.autobook.add.components.cost.AutobookCostPerson
import cn.valrorio.book.pages.book.manage.autobook.add.components.cost.AutobookCostVoucher
import cn.valrorio.book.pages.book.manage.autobook.add.components.cost.CostComponent
import cn.valrorio.book.pages.book.manage.autobook.add.components.cost.createDefaultAutobookCost
import cn.valrorio.book.pages.book.manage.autobook.add.components.cost.createDefaultAutobookCostItem
import cn.valrorio.book.pages.book.manage.autobook.add.components.sale.AutobookSaleApproval
import cn.valrorio.book.pages.book.manage.autobook.add.components.sale.AutobookSaleApprovalPerson
import cn.valrorio.book.pages.book.manage.autobook.add.components.sale.AutobookSaleChildItem
import cn.valrorio.book.pages.book.manage.autobook.add.components.sale.AutobookSaleData
import cn.valrorio.book.pages.book.manage.autobook.add.components.sale.AutobookSaleFile
import cn.valrorio.book.pages.book.manage.autobook.add.components.sale.AutobookSaleMoney
import cn.valrorio.book.pages.book.manage.autobook.add.components.sale.AutobookSalePerson
import cn.valrorio.book.pages.book.manage.autobook.add.components.sale.AutobookSaleVoucher
import cn.valrorio.book.pages.book.manage.autobook.add.components.sale.SaleComponent
import cn.valrorio.book.pages.book.manage.autobook.add.components.sale.createDefaultAutobookSale
import cn.valrorio.book.pages.book.manage.autobook.add.components.sale.createDefaultAutobookSaleItem
import cn.valrorio.common.components.ApprFlow
import cn.valrorio.common.components.ApprFlowController
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.services.getBookService
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

import org.json.JSONArray
import org.json.JSONObject

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * In add mode a type row lets the user switch between cost (tab 0) and sale (tab 1). When the page
 * is opened on an existing record the tab is fixed, the right nav action deletes the record, and a
 * successful delete fires AUTOBOOK_RELOAD_EVENT before calling onBack.
 */
@Composable
fun BookManageAutobookAddPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val scope = rememberCoroutineScope()
    // One controller is handed to both tab components and to the ApprFlow overlay at the bottom of
    // the page, so either tab works with the same approval flow UI.
    val approvalController = remember { ApprFlowController() }
    val background = colorResource(R.color.color_F0F0F0)
    val white = colorResource(R.color.color_FFFFFF)
    val border = colorResource(R.color.color_DCDCDC)
    val red = colorResource(R.color.color_C40000)
    val green = colorResource(R.color.color_279F45)

    // Recomputed only when params changes. Every remember below that is keyed on initialState or
    // one of its fields therefore resets together when new params arrive.
    val initialState = remember(params) { toAutobookAddInitialState(params) }
    // Saveable, so the chosen tab survives configuration changes. It has no key, so
    // initialState.index is read only when the state is first created.
    var tab by rememberSaveable { mutableIntStateOf(initialState.index) }
    // This remember has no key of its own, so the LaunchedEffect below re-applies
    // initialState.isAdd whenever params changes.
    var isAdd by remember { mutableStateOf(initialState.isAdd) }
    // Read once from the book service. A value of zero or less means no book id was available yet,
    // and it is retried in the LaunchedEffect and again before deleting.
    var bookId by remember { mutableLongStateOf(getBookService().bookId) }
    // Lets deleteItem return early while an earlier delete coroutine is still running.
    var isDeleting by remember { mutableStateOf(false) }
    // These are counters, not list positions. Each increment changes the addSignal passed to the
    // matching component, which is how the nav bar asks that tab to add an item. For example, two
    // taps on the cost tab move costIndex from 0 to 2.
    var costIndex by remember { mutableIntStateOf(0) }
    var saleIndex by remember { mutableIntStateOf(0) }
    // Set by each component through onAdditionalItemsChange and reset to false whenever
    // initialState changes. While the active tab reports true, the nav bar shows no add label.
    var costHasAdditionalItems by remember(initialState) { mutableStateOf(false) }
    var saleHasAdditionalItems by remember(initialState) { mutableStateOf(false) }
    // The record and list objects come straight from initialState. Keyed remember keeps passing
    // the same instances to the components across recompositions until params produces new ones.
    val cost = remember(initialState.cost) { initialState.cost }
    val sale = remember(initialState.sale) { initialState.sale }
    val costs = remember(initialState.costs) { initialState.costs }
    val sales = remember(initialState.sales) { initialState.sales }

    // Runs on first composition and on each params change. It re-applies the add flag and retries
    // the book id only while the id is still not positive.
    LaunchedEffect(params) {
        isAdd = initialState.isAdd
        if (bookId <= 0L) {
            bookId = getBookService().bookId
        }
    }

    // Selected by tab, so switching tabs immediately changes which component's flag controls the
    // nav bar label.
    val activeHasAdditionalItems = if (tab == 0) costHasAdditionalItems else saleHasAdditionalItems

    // Used in the delete confirmation text. A blank record name falls back to a generic label for
    // the active tab.
    fun activeName(): String {
        return if (tab == 0) cost.name.ifBlank { "支出项目" } else sale.name.ifBlank { "收入项目" }
    }

    // Returns the trimmed id of the active tab's record. A blank result means the record has no
    // saved id, and deleteItem then refuses to send a request.
    fun activeId(): String {
        return if (tab == 0) cost.id.trim() else sale.id.trim()
    }

    // The type can be switched only in add mode. An opened record stays on the tab chosen from its
    // costId.
    fun toggleType() {
        if (!isAdd) return
        tab = if (tab == 0) 1 else 0
    }

    // Hides any loading indicator left by a pending delete before leaving the page.
    fun onBackClick() {
        Uni.hideLoading()
        onBack()
    }

    // Returns early in add mode, or once isDeleting has been set by a running delete coroutine.
    fun deleteItem() {
        if (isAdd || isDeleting) return

        val delId = activeId()
        if (delId.isBlank()) {
            Uni.showToast("当前项目未保存，无法删除")
            return
        }

        // Retries the book service in case the id was not ready at composition. The check after it
        // stops the request when either the book id or the user id is still zero or negative.
        if (bookId <= 0L) {
            bookId = getBookService().bookId
        }
        val userId = getUserService().user.userId
        if (bookId <= 0L || userId <= 0L) {
            Uni.showFailToast("用户或账本信息异常，请稍后重试")
            return
        }

        // isDeleting is set inside the coroutine and cleared in finally. It therefore covers the
        // request, the toasts and the one-second wait on every exit path.
        scope.launch {
            isDeleting = true
            Uni.showLoading("正在删除")
            try {
                // The request runs on the IO dispatcher. Its map result is read by responseCode
                // and responseMessage.
                val result = withContext(Dispatchers.IO) {
                    deleteItemResponse(delId, userId, bookId)
                }
                // Any code other than 200 shows the server's msg, or a default text, and leaves
                // the page open. The finally block still hides loading and clears isDeleting.
                if (result.responseCode() != 200) {
                    Uni.showFailToast(result.responseMessage("删除失败"))
                    return@launch
                }

                Uni.showSuccessToast("删除成功")
                // The event carries the current time as its token, so separate deletes produce
                // distinct payloads.
                EventUtil.fire(
                    AUTOBOOK_RELOAD_EVENT,
                    mapOf("source" to "autobook_item_delete", "token" to System.currentTimeMillis())
                )
                // Waits one second after the success toast, then calls onBack directly. The
                // loading indicator is cleared by the finally block that runs afterwards, not by
                // onBackClick.
                delay(1000)
                onBack()
            } catch (e: CancellationException) {
                // If the coroutine is cancelled during the request or the wait, for example
                // because the page leaves composition, the reload event is still fired. The
                // CancellationException is then rethrown so the coroutine ends as cancelled.
                EventUtil.fire(
                    AUTOBOOK_RELOAD_EVENT,
                    mapOf("source" to "autobook_item_delete", "token" to System.currentTimeMillis())
                )
                throw e
            } catch (e: Exception) {
                // Any other exception, including one thrown by the IO call, shows a generic
                // network failure toast and keeps the page open.
                Uni.showFailToast("网络异常，请稍后再试")
            } finally {
                Uni.hideLoading()
                isDeleting = false
            }
        }
    }

    // Asks for confirmation, naming the active record. Only a confirmed result reaches deleteItem,
    // which then repeats its own guards.
    fun confirmDelete() {
        Uni.showModal(
            content = "确定删除${activeName()}吗?",
            showCancel = true,
            cancelText = "取消",
            confirmText = "确定"
        ) { result ->
            if (result.confirm) {
                deleteItem()
            }
        }
    }

    // The outer Box lets ApprFlow be layered over the whole column.
    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .customKeyboardPan()
                .background(background)
        ) {
            // In edit mode the right action is delete. In add mode it increments the counter of
            // the tab shown at tap time, and its label is empty while that tab reports additional
            // items.
            NavBar(
                title = "车辆记账",
                rightText = if (!isAdd) "删除" else if (activeHasAdditionalItems) "" else "添加账户",
                rightTextColor = colorResource(R.color.color_333333),
                rightTextEndPadding = 15.dp,
                onBackClick = ::onBackClick,
                onRightClick = if (!isAdd) ::confirmDelete else {
                    {
                        if (tab == 0) {
                            costIndex += 1
                        } else {
                            saleIndex += 1
                        }
                    }
                },
            )

            // The type row exists only in add mode. A tap anywhere on it flips between cost, shown
            // in green, and sale, shown in red.
            if (isAdd) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(white)
                        .clickable { toggleType() }
                ) {
                    HorizontalDivider(thickness = 0.5.dp, color = border)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(60.dp)
                            .padding(horizontal = 15.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "收支类型",
                            color = colorResource(R.color.color_000000),
                            fontSize = getDisplayService().getFontSize(19f).sp,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(modifier = Modifier.weight(1f))
                        Text(
                            text = if (tab == 0) "支出" else "收入",
                            modifier = Modifier.padding(end = 10.dp),
                            color = if (tab == 0) green else red,
                            fontSize = getDisplayService().getFontSize(19f).sp,
                            fontWeight = FontWeight.Bold
                        )
                        Icon(symbol = "\ueab5", iconSize = 18f, iconColor = colorResource(R.color.color_000000))
                    }
                }
            }

            // weight(1f) gives the two stacked components all the height left under the nav bar
            // and the optional type row.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(background)
            ) {
                // Both components stay in composition, so their state survives a tab switch. The
                // inactive one is made fully transparent and placed under the active one with
                // zIndex.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .zIndex(if (tab == 0) 1f else 0f)
                        .alpha(if (tab == 0) 1f else 0f)
                ) {
                    // The cost tab receives the parsed cost record, the costs list and its own add
                    // counter, and reports back through onAdditionalItemsChange.
                    CostComponent(
                        cost = cost,
                        costs = costs,
                        addSignal = costIndex,
                        approvalController = approvalController,
                        onAdditionalItemsChange = { costHasAdditionalItems = it },
                        onBack = onBack,
                        onNavigate = onNavigate
                    )
                }
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .zIndex(if (tab == 1) 1f else 0f)
                        .alpha(if (tab == 1) 1f else 0f)
                ) {
                    // Wired the same way as the cost tab, using the sale record, the sales list
                    // and saleIndex.
                    SaleComponent(
                        sale = sale,
                        sales = sales,
                        addSignal = saleIndex,
                        approvalController = approvalController,
                        onAdditionalItemsChange = { saleHasAdditionalItems = it },
                        onBack = onBack,
                        onNavigate = onNavigate
                    )
                }
            }
        }

        // Composed after the Column, so it is drawn above the page content. It receives the
        // controller shared with both tabs.
        ApprFlow(controller = approvalController)
    }
}

/**
 * Exposes the same page under a second name, passing every argument through unchanged.
 */
@Composable
fun CashbookManageAutobookAddPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookManageAutobookAddPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * Fired with the same payload shape both after a successful delete and on cancellation.
 */
private const val AUTOBOOK_RELOAD_EVENT = "autobook.reload"

/**
 * Takes the record from a "data" entry, or from the unwrapped params themselves when they carry
 * costId, saleId, allMoney or items (plain or prefixed). With no record, only costs and sales are
 * filled, and every other field keeps AutobookAddInitialState's defaults. With a record, isAdd is
 * false, and a non-null costId selects the cost tab and defaults the sale record; otherwise the
 * sale tab is chosen. For example, {"costId": null, "saleId": 7} yields tab 1 and a parsed sale,
 * because a null costId does not count.
 */
private fun toAutobookAddInitialState(params: Map<String, Any?>): AutobookAddInitialState {
    val source = unwrapAutobookAddParams(params)
    val data = source.asRecord("data")
        ?: source.takeIf { it.hasAnyExactField("costId", "saleId", "allMoney", "items") }
    val costs = source.asRecordList("costs")
    val sales = source.asRecordList("sales")

    return if (data == null) {
        AutobookAddInitialState(
            costs = costs,
            sales = sales
        )
    } else {
        val hasCostId = data.hasNonNullExactField("costId")
        AutobookAddInitialState(
            index = if (hasCostId) 0 else 1,
            isAdd = false,
            cost = if (hasCostId) data.toAutobookCostData() else createDefaultAutobookCost(),
            sale = if (hasCostId) createDefaultAutobookSale() else data.toAutobookSaleData(),
            costs = costs,
            sales = sales
        )
    }
}

/**
 * Accepts the route map either as is or wrapped one level deep under "param" or "data", where the
 * wrapper may be a Map, a JSONObject or JSON text. The top level wins when it already looks like
 * route params or a record. Otherwise "param" is tried before "data", and the first wrapper that
 * qualifies is returned. For example, {"param": "{\"costs\":[]}"} parses the string, finds costs
 * and returns that inner map. When nothing qualifies, the original map is returned unchanged.
 */
private fun unwrapAutobookAddParams(params: Map<String, Any?>): Map<String, Any?> {
    if (params.isAutobookAddRouteParams() || params.hasAnyExactField("costId", "saleId", "allMoney", "items")) {
        return params
    }

    listOf("param", "data")
        .firstNotNullOfOrNull { key ->
            params.asRecord(key)?.takeIf {
                it.isAutobookAddRouteParams() || it.hasAnyExactField("costId", "saleId", "allMoney", "items")
            }
        }
        ?.let { return it }

    return params
}

/**
 * True when the map has a costs or sales key, even one holding null. Also true when a "data" entry
 * converts to a record that carries one of the record fields.
 */
private fun Map<String, Any?>.isAutobookAddRouteParams(): Boolean {
    return containsKey("costs") || containsKey("sales") || asRecord("data")?.hasAnyExactField("costId", "saleId", "allMoney", "items") == true
}

// Fields may also arrive under this prefix.
private val AUTOBOOK_FIELD_PREFIX = "__ob_"

/**
 * Reads the plain key first and uses the prefixed key only when the plain value is missing or
 * null. A plain JSONObject.NULL is not a Kotlin null, so it wins over a prefixed value.
 */
private fun Map<String, Any?>.autobookFieldValue(name: String): Any? {
    return this[name] ?: this[AUTOBOOK_FIELD_PREFIX + name]
}

/**
 * Starts from createDefaultAutobookCost and overwrites each field from the map, so absent or
 * unconvertible values become the converters' empty defaults. The exceptions are name,
 * lastApproval and isOffChildItem, which keep the default record's values when missing.
 */
private fun Map<String, Any?>.toAutobookCostData(): AutobookCostData {
    val source = this
    return createDefaultAutobookCost().apply {
        id = source.autobookFieldValue("id").asRouteId()
        costId = source.autobookFieldValue("costId").asLong()
        ownerId = source.autobookFieldValue("ownerId").asText()
        owner = source.autobookFieldValue("owner").asText()
        // A blank or missing name keeps the default record's name instead of clearing it.
        name = source.autobookFieldValue("name").asText(name).ifBlank { name }
        itemId = source.autobookFieldValue("itemId").asLong()
        allMoney = source.autobookFieldValue("allMoney").asCostMoney()
        payStatus = source.autobookFieldValue("payStatus").asText()
        payer = source.autobookFieldValue("payer").asCostPerson()
        payDate = source.autobookFieldValue("payDate").asText()
        remarks = source.autobookFieldValue("remarks").asText()
        imgList = source.autobookFieldValue("imgList").asStringList()
        refund = source.autobookFieldValue("refund").asDouble()
        refundId = source.autobookFieldValue("refundId").asLong()
        approval = source.autobookFieldValue("approval").asCostApproval()
        lastApproval = source.autobookFieldValue("lastApproval").asText(lastApproval)
        isOffChildItem = source.autobookFieldValue("isOffChildItem").asBoolean(isOffChildItem)
        // Child items replace the defaults only when the list yields at least one record. An empty
        // or unparseable list keeps the default items.
        source.autobookFieldValue("items").asRecordList().takeIf { it.isNotEmpty() }?.let { childItems ->
            items = childItems.map { it.toAutobookCostItem() }
        }
    }
}

/**
 * Mirrors the cost conversion for sale records, reading saleId, saleStatus, payee and receiptDate
 * in place of the cost-specific fields. The same default-keeping rules apply to name,
 * lastApproval, isOffChildItem and items.
 */
private fun Map<String, Any?>.toAutobookSaleData(): AutobookSaleData {
    val source = this
    return createDefaultAutobookSale().apply {
        id = source.autobookFieldValue("id").asRouteId()
        saleId = source.autobookFieldValue("saleId").asLong()
        ownerId = source.autobookFieldValue("ownerId").asText()
        owner = source.autobookFieldValue("owner").asText()
        name = source.autobookFieldValue("name").asText(name).ifBlank { name }
        itemId = source.autobookFieldValue("itemId").asLong()
        allMoney = source.autobookFieldValue("allMoney").asSaleMoney()
        saleStatus = source.autobookFieldValue("saleStatus").asText()
        payee = source.autobookFieldValue("payee").asSalePerson()
        receiptDate = source.autobookFieldValue("receiptDate").asText()
        remarks = source.autobookFieldValue("remarks").asText()
        imgList = source.autobookFieldValue("imgList").asStringList()
        refund = source.autobookFieldValue("refund").asDouble()
        refundId = source.autobookFieldValue("refundId").asLong()
        approval = source.autobookFieldValue("approval").asSaleApproval()
        lastApproval = source.autobookFieldValue("lastApproval").asText(lastApproval)
        isOffChildItem = source.autobookFieldValue("isOffChildItem").asBoolean(isOffChildItem)
        source.autobookFieldValue("items").asRecordList().takeIf { it.isNotEmpty() }?.let { childItems ->
            items = childItems.map { it.toAutobookSaleItem() }
        }
    }
}

/**
 * Builds a cost child item on top of createDefaultAutobookCostItem. Money and remainder accept
 * either an object or a scalar amount.
 */
private fun Map<String, Any?>.toAutobookCostItem(): AutobookCostChildItem {
    val source = this
    return createDefaultAutobookCostItem().apply {
        itemId = source.autobookFieldValue("itemId").asLong()
        money = source.autobookFieldValue("money").asCostMoney()
        remainder = source.autobookFieldValue("remainder").asCostMoney()
        // A missing or blank pay type becomes the fixed fallback label rather than an empty
        // string.
        payType = source.autobookFieldValue("payType").asText("其他").ifBlank { "其他" }
        payTypeId = source.autobookFieldValue("payTypeId").asLong()
        payStatus = source.autobookFieldValue("payStatus").asText()
        payer = source.autobookFieldValue("payer").asCostPerson()
        payDate = source.autobookFieldValue("payDate").asText()
        approval = source.autobookFieldValue("approval").asCostApproval()
        voucher = source.autobookFieldValue("voucher").asCostVoucher()
    }
}

/**
 * Sale child item counterpart, which additionally reads serviceCharge as a money value.
 */
private fun Map<String, Any?>.toAutobookSaleItem(): AutobookSaleChildItem {
    val source = this
    return createDefaultAutobookSaleItem().apply {
        itemId = source.autobookFieldValue("itemId").asLong()
        money = source.autobookFieldValue("money").asSaleMoney()
        remainder = source.autobookFieldValue("remainder").asSaleMoney()
        serviceCharge = source.autobookFieldValue("serviceCharge").asSaleMoney()
        payType = source.autobookFieldValue("payType").asText("其他").ifBlank { "其他" }
        payTypeId = source.autobookFieldValue("payTypeId").asLong()
        saleStatus = source.autobookFieldValue("saleStatus").asText()
        payee = source.autobookFieldValue("payee").asSalePerson()
        receiptDate = source.autobookFieldValue("receiptDate").asText()
        approval = source.autobookFieldValue("approval").asSaleApproval()
        voucher = source.autobookFieldValue("voucher").asSaleVoucher()
    }
}

/**
 * An object yields its value text, with name falling back to that value when blank. A scalar is
 * trimmed and used as both name and value. For example, 120 gives name and value "120", while a
 * blank string or an unsupported type such as a list gives the default AutobookCostMoney.
 */
private fun Any?.asCostMoney(): AutobookCostMoney {
    val source = asRecord()
    if (source != null) {
        val value = source.autobookFieldValue("value").asText()
        return AutobookCostMoney(
            name = source.autobookFieldValue("name").asText().ifBlank { value },
            value = value
        )
    }
    val value = asText().trim()
    return if (value.isBlank()) AutobookCostMoney() else AutobookCostMoney(name = value, value = value)
}

/**
 * Follows the same rules as asCostMoney, producing AutobookSaleMoney.
 */
private fun Any?.asSaleMoney(): AutobookSaleMoney {
    val source = asRecord()
    if (source != null) {
        val value = source.autobookFieldValue("value").asText()
        return AutobookSaleMoney(
            name = source.autobookFieldValue("name").asText().ifBlank { value },
            value = value
        )
    }
    val value = asText().trim()
    return if (value.isBlank()) AutobookSaleMoney() else AutobookSaleMoney(name = value, value = value)
}

/**
 * Non-record input gives an empty person. Each field is read as text, so a numeric userId such as
 * 42 becomes "42".
 */
private fun Any?.asCostPerson(): AutobookCostPerson {
    val source = asRecord() ?: return AutobookCostPerson()
    return AutobookCostPerson(
        userId = source.autobookFieldValue("userId").asText(),
        name = source.autobookFieldValue("name").asText(),
        portrait = source.autobookFieldValue("portrait").asText()
    )
}

/**
 * Sale counterpart of asCostPerson, with identical field rules.
 */
private fun Any?.asSalePerson(): AutobookSalePerson {
    val source = asRecord() ?: return AutobookSalePerson()
    return AutobookSalePerson(
        userId = source.autobookFieldValue("userId").asText(),
        name = source.autobookFieldValue("name").asText(),
        portrait = source.autobookFieldValue("portrait").asText()
    )
}

/**
 * Reads only name and userId. Non-record input gives the default instance.
 */
private fun Any?.asCostApprovalPerson(): AutobookCostApprovalPerson {
    val source = asRecord() ?: return AutobookCostApprovalPerson()
    return AutobookCostApprovalPerson(
        name = source.autobookFieldValue("name").asText(),
        userId = source.autobookFieldValue("userId").asText()
    )
}

private fun Any?.asSaleApprovalPerson(): AutobookSaleApprovalPerson {
    val source = asRecord() ?: return AutobookSaleApprovalPerson()
    return AutobookSaleApprovalPerson(
        name = source.autobookFieldValue("name").asText(),
        userId = source.autobookFieldValue("userId").asText()
    )
}

/**
 * Reads an approval object. Status falls back to the fixed default text when missing or blank, and
 * the three numbered persons go through asCostApprovalPerson. Here charges is read as text,
 * whereas the sale version reads it as a boolean.
 */
private fun Any?.asCostApproval(): AutobookCostApproval {
    val source = asRecord() ?: return AutobookCostApproval()
    return AutobookCostApproval(
        status = source.autobookFieldValue("status").asText("未申请").ifBlank { "未申请" },
        flowId = source.autobookFieldValue("flowId").asLong(),
        flowName = source.autobookFieldValue("flowName").asText(),
        recheck = source.autobookFieldValue("recheck").asBoolean(),
        recheckStep = source.autobookFieldValue("recheckStep").asInt(),
        charges = source.autobookFieldValue("charges").asText(),
        persons = source.autobookFieldValue("persons").asStringList(),
        person1 = source.autobookFieldValue("person1").asCostApprovalPerson(),
        person2 = source.autobookFieldValue("person2").asCostApprovalPerson(),
        person3 = source.autobookFieldValue("person3").asCostApprovalPerson(),
        reply = source.autobookFieldValue("reply").asText(),
        remarks = source.autobookFieldValue("remarks").asText(),
        createTime = source.autobookFieldValue("createTime").asText()
    )
}

/**
 * Same mapping as asCostApproval except for charges, which passes through asBoolean, so "1", "yes"
 * or a nonzero number count as true.
 */
private fun Any?.asSaleApproval(): AutobookSaleApproval {
    val source = asRecord() ?: return AutobookSaleApproval()
    return AutobookSaleApproval(
        status = source.autobookFieldValue("status").asText("未申请").ifBlank { "未申请" },
        flowId = source.autobookFieldValue("flowId").asLong(),
        flowName = source.autobookFieldValue("flowName").asText(),
        recheck = source.autobookFieldValue("recheck").asBoolean(),
        recheckStep = source.autobookFieldValue("recheckStep").asInt(),
        charges = source.autobookFieldValue("charges").asBoolean(),
        persons = source.autobookFieldValue("persons").asStringList(),
        person1 = source.autobookFieldValue("person1").asSaleApprovalPerson(),
        person2 = source.autobookFieldValue("person2").asSaleApprovalPerson(),
        person3 = source.autobookFieldValue("person3").asSaleApprovalPerson(),
        reply = source.autobookFieldValue("reply").asText(),
        remarks = source.autobookFieldValue("remarks").asText(),
        createTime = source.autobookFieldValue("createTime").asText()
    )
}

/**
 * Maps voucher fields one to one. Entries in files that are not records are dropped, and the rest
 * become AutobookCostFile through asCostFile.
 */
private fun Any?.asCostVoucher(): AutobookCostVoucher {
    val source = asRecord() ?: return AutobookCostVoucher()
    return AutobookCostVoucher(
        send = source.autobookFieldValue("send").asBoolean(),
        jie = source.autobookFieldValue("jie").asText(),
        jieName = source.autobookFieldValue("jieName").asText(),
        dai = source.autobookFieldValue("dai").asText(),
        daiName = source.autobookFieldValue("daiName").asText(),
        setting = source.autobookFieldValue("setting").asText(),
        name = source.autobookFieldValue("name").asText(),
        money = source.autobookFieldValue("money").asText(),
        files = source.autobookFieldValue("files").asRecordList().map { it.asCostFile() },
        date = source.autobookFieldValue("date").asText(),
        bsId = source.autobookFieldValue("bsId").asLong(),
        vid = source.autobookFieldValue("vid").asLong(),
        first = source.autobookFieldValue("first").asBoolean(),
        bookset = source.autobookFieldValue("bookset").asText()
    )
}

/**
 * Sale voucher counterpart, building its files with asSaleFile.
 */
private fun Any?.asSaleVoucher(): AutobookSaleVoucher {
    val source = asRecord() ?: return AutobookSaleVoucher()
    return AutobookSaleVoucher(
        send = source.autobookFieldValue("send").asBoolean(),
        jie = source.autobookFieldValue("jie").asText(),
        jieName = source.autobookFieldValue("jieName").asText(),
        dai = source.autobookFieldValue("dai").asText(),
        daiName = source.autobookFieldValue("daiName").asText(),
        setting = source.autobookFieldValue("setting").asText(),
        name = source.autobookFieldValue("name").asText(),
        money = source.autobookFieldValue("money").asText(),
        files = source.autobookFieldValue("files").asRecordList().map { it.asSaleFile() },
        date = source.autobookFieldValue("date").asText(),
        bsId = source.autobookFieldValue("bsId").asLong(),
        vid = source.autobookFieldValue("vid").asLong(),
        first = source.autobookFieldValue("first").asBoolean(),
        bookset = source.autobookFieldValue("bookset").asText()
    )
}

/**
 * The display name falls back to the file name taken from url only when name is missing, null or
 * not a scalar. An empty name string is kept as empty.
 */
private fun Map<String, Any?>.asCostFile(): AutobookCostFile {
    val source = this
    val url = source.autobookFieldValue("url").asText()
    return AutobookCostFile(
        id = source.autobookFieldValue("id").asLong(),
        name = source.autobookFieldValue("name").asText(url.extractFileName()),
        url = url,
        size = source.autobookFieldValue("size").asText()
    )
}

/**
 * Applies the same rules as asCostFile to sale attachments.
 */
private fun Map<String, Any?>.asSaleFile(): AutobookSaleFile {
    val source = this
    val url = source.autobookFieldValue("url").asText()
    return AutobookSaleFile(
        id = source.autobookFieldValue("id").asLong(),
        name = source.autobookFieldValue("name").asText(url.extractFileName()),
        url = url,
        size = source.autobookFieldValue("size").asText()
    )
}

/**
 * Looks up key and converts its value with the Any?.asRecord rules, so a nested JSON string also
 * counts as a record.
 */
private fun Map<String, Any?>.asRecord(key: String): Map<String, Any?>? {
    return this[key].asRecord()
}

/**
 * Checks only for key presence, plain or prefixed, so a field explicitly set to null still counts.
 */
private fun Map<String, Any?>.hasAnyExactField(vararg names: String): Boolean {
    return names.any { containsKey(it) || containsKey(AUTOBOOK_FIELD_PREFIX + it) }
}

/**
 * Stricter than hasAnyExactField: the plain or prefixed key must hold something other than null
 * and JSONObject.NULL.
 */
private fun Map<String, Any?>.hasNonNullExactField(name: String): Boolean {
    return (containsKey(name) && this[name] != null && this[name] != JSONObject.NULL) ||
        (containsKey(AUTOBOOK_FIELD_PREFIX + name) && this[AUTOBOOK_FIELD_PREFIX + name] != null && this[AUTOBOOK_FIELD_PREFIX + name] != JSONObject.NULL)
}

/**
 * Normalizes to a String-keyed map. Map keys are converted with toString and their values are kept
 * as they are. A JSONObject is converted deeply, and a string is parsed as a JSON object. A parse
 * failure or any other type gives null.
 */
private fun Any?.asRecord(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> this.entries.associate { (key, value) -> key.toString() to value }
        is JSONObject -> this.toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

private fun Map<String, Any?>.asRecordList(key: String): List<Map<String, Any?>> {
    return this[key].asRecordList()
}

/**
 * Elements that do not convert to a record are skipped, so ["x", {"a":1}] gives one map. Text that
 * is not a JSON array gives an empty list.
 */
private fun Any?.asRecordList(): List<Map<String, Any?>> {
    return when (this) {
        is List<*> -> mapNotNull { it.asRecord() }
        is JSONArray -> (0 until length()).mapNotNull { index -> opt(index).asRecord() }
        is String -> runCatching { JSONArray(this).asRecordList() }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

/**
 * JSONArray form of the same rule, used when JSON text is parsed inside Any?.asRecordList.
 */
private fun JSONArray.asRecordList(): List<Map<String, Any?>> {
    return (0 until length()).mapNotNull { index -> opt(index).asRecord() }
}

/**
 * Converts every key and normalizes nested values, so callers only see Kotlin maps, lists and
 * scalars.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val source = this
    return source.keys().asSequence().associateWith { key -> source.opt(key).normalizeJsonValue() }
}

/**
 * JSONObject.NULL becomes null, and nested objects and arrays are converted recursively. Other
 * values are returned as they are.
 */
private fun Any?.normalizeJsonValue(): Any? {
    return when (this) {
        JSONObject.NULL -> null
        is JSONObject -> toMap()
        is JSONArray -> (0 until length()).map { index -> opt(index).normalizeJsonValue() }
        else -> this
    }
}

/**
 * Each element is turned into text, trimmed and dropped when blank; records become blank through
 * asText, so they are dropped too. Bracketed text is parsed as a JSON array, so "[\"a.jpg\",\"
 * \"]" gives ["a.jpg"], and invalid bracketed text gives an empty list. Other non-blank text
 * becomes a one-element list.
 */
private fun Any?.asStringList(): List<String> {
    return when (this) {
        is List<*> -> mapNotNull { it.asText().trim().takeIf { value -> value.isNotBlank() } }
        is JSONArray -> (0 until length()).mapNotNull { index ->
            opt(index).asText().trim().takeIf { value -> value.isNotBlank() }
        }
        is String -> {
            val value = trim()
            // Text is parsed only when it both starts with [ and ends with ], so "[a.jpg" is kept
            // as a single entry.
            if (value.startsWith("[") && value.endsWith("]")) {
                runCatching { JSONArray(value).asStringList() }.getOrDefault(emptyList())
            } else {
                listOfNotNull(value.takeIf { it.isNotBlank() })
            }
        }
        else -> emptyList()
    }
}

/**
 * JSONArray form, with the same trimming and blank-dropping rule.
 */
private fun JSONArray.asStringList(): List<String> {
    return (0 until length()).mapNotNull { index -> opt(index).asText().trim().takeIf { it.isNotBlank() } }
}

/**
 * Strings are returned untrimmed, and numbers and booleans go through toString, so 1.0 gives
 * "1.0". Null, JSONObject.NULL, maps and lists give defaultValue.
 */
private fun Any?.asText(defaultValue: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is String -> this
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

/**
 * Strings are trimmed. Numbers are truncated to Long and zero becomes an empty id, so 15.0 gives
 * "15" and 0 gives "". deleteItem treats this empty id as unsaved.
 */
private fun Any?.asRouteId(): String {
    return when (this) {
        is String -> trim()
        is Number -> this.toLong().takeIf { it != 0L }?.toString().orEmpty()
        else -> ""
    }
}

/**
 * Numbers are truncated, so 12.9 gives 12. A string must be a whole number, so "12.5" gives
 * defaultValue. Booleans give 1 or 0.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Int version of asLong; a string must be a whole number and booleans give 1 or 0.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        is Number -> toInt()
        is String -> toIntOrNull() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

/**
 * Numbers and numeric strings become Double, booleans give 1.0 or 0.0, and anything else gives
 * defaultValue.
 */
private fun Any?.asDouble(defaultValue: Double = 0.0): Double {
    return when (this) {
        is Number -> toDouble()
        is String -> toDoubleOrNull() ?: defaultValue
        is Boolean -> if (this) 1.0 else 0.0
        else -> defaultValue
    }
}

/**
 * defaultValue applies only to null and non-scalar types. Any string other than "true", "1" or
 * "yes", after trimming and lowercasing, is false. A number is truncated first, so 0.5 is false.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> {
            val value = trim().lowercase()
            value == "true" || value == "1" || value == "yes"
        }
        else -> defaultValue
    }
}

/**
 * Drops any query and fragment, then keeps the last path segment, so "/a/b.jpg?x=1#top" gives
 * "b.jpg". Blank input, or a path ending in "/", gives the fixed fallback label.
 */
private fun String.extractFileName(): String {
    val value = trim()
    if (value.isBlank()) return "文件"
    return value
        .substringBefore("?")
        .substringBefore("#")
        .substringAfterLast("/")
        .ifBlank { "文件" }
}

/**
 * Prefers code and falls back to status only when code is missing or not a whole number. For
 * example, {"status": 200} and {"code": "abc", "status": 200} both give 200, and a map with
 * neither key gives 0.
 */
private fun Map<String, Any?>.responseCode(): Int {
    return this["code"].asLong(this["status"].asLong()).toInt()
}

/**
 * msg is used when it is a non-blank scalar; otherwise the caller's default text is returned.
 */
private fun Map<String, Any?>.responseMessage(defaultValue: String): String {
    return this["msg"].asText(defaultValue).ifBlank { defaultValue }
}
