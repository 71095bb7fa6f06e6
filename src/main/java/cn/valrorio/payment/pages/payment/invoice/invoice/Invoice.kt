/*
 * Shows an invoice service's details from route params and runs its renewal payment through the
 * cashier page. InvoicePage keeps per-params MutableState holders (invoice info, selected product
 * item, latest order, trade status, paying flag, callback id) and hands them to top-level helpers,
 * which write them back from coroutines and event listeners. On entry it loads product items and
 * listens for invoice update events; each event merges its fields and then reloads the invoice
 * list to pick up id, status and days. Renewing creates an order on the IO dispatcher, registers a
 * one-shot listener under a fresh callback id and opens the cashier. The cashier's report sets the
 * trade status, and a completed status triggers a toast and back navigation; the card composables
 * below only lay out the current info.
 */
package cn.valrorio.payment.pages.payment.invoice.invoice

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import cn.valrorio.payment.R
import cn.valrorio.payment.models.CashierOrderInfo
import cn.valrorio.payment.models.InvoiceAuthItem
import cn.valrorio.payment.models.InvoiceInvoiceInfo
import cn.valrorio.payment.models.asBool
import cn.valrorio.payment.models.asLong
import cn.valrorio.payment.models.asMap
import cn.valrorio.payment.models.asText

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CoroutineScope

/**
 * Screen entry point. The params key "target" is read as a Long and "invoice" as a map; the rest
 * of the state is built on this page.
 */
@Composable
fun InvoicePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Scope tied to this composition. Every coroutine the helpers launch runs here and is
    // cancelled when the page leaves, so a late load cannot write into discarded state.
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()

    // A target of 0L shows the right-side nav action that opens the auth page; any other value
    // hides it. The value is also passed to renewOrder.
    val target = params["target"].asLong()
    // Every holder is remembered with params as its key, so a new params map rebuilds all page
    // state instead of keeping values from the previous invoice.
    val invoiceInfo = remember(params) {
        mutableStateOf(
            InvoiceInvoiceInfo(
                params["invoice"].asMap() ?: emptyMap()
            )
        )
    }
    val selectedItem = remember(params) { mutableStateOf(defaultInvoiceItem()) }
    val latestOrder = remember(params) { mutableStateOf(CashierOrderInfo()) }
    // Starts at the same pending status string that onRenewClick sets before each payment.
    val tradeStatus = remember(params) { mutableStateOf("待付款") }
    val paying = remember(params) { mutableStateOf(false) }
    val paymentCallbackId = remember(params) { mutableStateOf("") }
    // Makes the completion effect below run its toast and back navigation at most once per params,
    // even if the status comes back to the completed value.
    val renewSuccessHandled = remember(params) { mutableStateOf(false) }

    val pageBackground = colorResource(R.color.color_F0F0F0)
    val cardBackground = colorResource(R.color.color_FFFFFF)
    val primaryTextColor = colorResource(R.color.color_333333)
    val titleTextColor = colorResource(R.color.color_000000)
    val secondaryTextColor = colorResource(R.color.color_8B8B8B)
    val dividerColor = colorResource(R.color.color_DCDCDC)

    // Runs again whenever params changes; the first product item that loads replaces the default
    // in selectedItem.
    LaunchedEffect(params) {
        params["invoice"].asMap()?.let { invoiceInfo.value = InvoiceInvoiceInfo(it) }
        loadItemData(scope, selectedItem)
    }

    // consumeSticky first picks up an update posted before this page subscribed, then the live
    // listener catches later ones. Keyed on Unit, so it subscribes once per composition, and
    // onDispose removes the listener.
    DisposableEffect(Unit) {
        val eventName = "invoice.info.updated"
        EventUtil.consumeSticky(eventName)?.asMap()?.let { info ->
            refreshInvoiceInfo(scope, invoiceInfo, info)
        }
        val listenerId = EventUtil.on(eventName) { event -> refreshInvoiceInfo(scope, invoiceInfo, event.asMap()) }
        onDispose {
            EventUtil.off(listenerId)
        }
    }

    // Restarts on each status change. When the status becomes the completed string, the 1000 ms
    // delay lets the toast show before onBack. Resetting to "" restarts this effect with a value
    // that does nothing.
    LaunchedEffect(tradeStatus.value) {
        if (tradeStatus.value == "已完成" && !renewSuccessHandled.value) {
            renewSuccessHandled.value = true
            Uni.showSuccessToast("续费成功！")
            delay(1000)
            tradeStatus.value = ""
            onBack()
        }
    }

    // Removes any outstanding cashier listener when the page leaves composition, so a late report
    // cannot update this page's state.
    DisposableEffect(Unit) {
        onDispose {
            unregisterPaymentCallback(paymentCallbackId)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBackground)
    ) {
        // The "新开" action and its click handler exist only when target is 0L; otherwise the right
        // text is empty and onRightClick is null.
        NavBar(
            title = "开票宝",
            rightText = if (target == 0L) "新开" else "",
            rightTextColor = primaryTextColor,
            rightTextFontSize = 16,
            onBackClick = onBack,
            onRightClick = if (target == 0L) {
                { onNavigate("pages/payment/invoice/auth/auth", emptyMap()) }
            } else null
        )

        // weight(1f) gives the Box all height below the nav bar, and the Box lets the button bar
        // overlay the bottom of the scrolling content.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(pageBackground)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                InvoiceInfoCard(
                    invoiceInfo = invoiceInfo.value,
                    cardBackground = cardBackground,
                    titleTextColor = titleTextColor,
                    primaryTextColor = primaryTextColor,
                    secondaryTextColor = secondaryTextColor,
                    dividerColor = dividerColor
                )

                // The 110 dp spacer lets the last rows scroll clear of the button bar that
                // overlays the bottom of the Box.
                Spacer(modifier = Modifier.height(110.dp))
            }

            // The click only launches work in scope; the state holders are passed so the order
            // flow can write into them.
            InvoiceRenewButtonBar(
                onRenewClick = {
                    onRenewClick(
                        scope = scope,
                        onNavigate = onNavigate,
                        target = target,
                        selectedItem = selectedItem,
                        invoiceInfo = invoiceInfo,
                        latestOrder = latestOrder,
                        tradeStatus = tradeStatus,
                        paying = paying,
                        paymentCallbackId = paymentCallbackId
                    )
                },
                dividerColor = dividerColor,
                cardBackground = cardBackground,
                modifier = Modifier.align(Alignment.BottomCenter)
            )
        }
    }
}

/**
 * Read-only card centred at 89.3% of the screen width, with the validity row, the enterprise group
 * and five field rows.
 */
@Composable
private fun InvoiceInfoCard(
    invoiceInfo: InvoiceInvoiceInfo,
    cardBackground: Color,
    titleTextColor: Color,
    primaryTextColor: Color,
    secondaryTextColor: Color,
    dividerColor: Color
) {
    // Modifier order matters here: the first padding sits outside the clip and background, so it
    // acts as outer margin. The padding after background is inner bottom space inside the white
    // card.
    Column(
        modifier = Modifier
            .padding(start = 0.dp, top = 20.dp, end = 0.dp, bottom = 35.dp)
            .fillMaxWidth(0.893f)
            .clip(RoundedCornerShape(10.dp))
            .background(cardBackground)
            .padding(bottom = 35.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(id = R.drawable.fp_icon),
            contentDescription = null,
            modifier = Modifier
                .padding(top = 35.dp, bottom = 10.dp)
                .size(70.dp),
            contentScale = ContentScale.Fit
        )
        Text(
            text = "车商记开票宝",
            modifier = Modifier.padding(bottom = 25.dp),
            color = titleTextColor,
            fontSize = displayService.getFontSize(15f).sp,
            fontWeight = FontWeight.Bold
        )

        Column(
            modifier = Modifier.fillMaxWidth(0.88f),
            horizontalAlignment = Alignment.Start
        ) {
            // The only row built with isDate, so its colour follows invoiceInfo.days.
            InvoiceInfoItem(
                title = "开通有效期",
                content = invoiceInfo.endTime,
                isDate = true,
                days = invoiceInfo.days,
                primaryTextColor = primaryTextColor,
                secondaryTextColor = secondaryTextColor,
                dividerColor = dividerColor
            )
            EnterpriseInfoGroup(
                name = invoiceInfo.name,
                taxNo = invoiceInfo.taxNo,
                primaryTextColor = primaryTextColor,
                secondaryTextColor = secondaryTextColor,
                dividerColor = dividerColor
            )
            InvoiceInfoItem(
                title = "企业对接人邮箱:",
                content = invoiceInfo.email,
                primaryTextColor = primaryTextColor,
                secondaryTextColor = secondaryTextColor,
                dividerColor = dividerColor
            )
            InvoiceInfoItem(
                title = "纳税省份:",
                content = invoiceInfo.province,
                primaryTextColor = primaryTextColor,
                secondaryTextColor = secondaryTextColor,
                dividerColor = dividerColor
            )
            // Type 0 shows the small-scale taxpayer label; every other value shows the general
            // taxpayer label.
            InvoiceInfoItem(
                title = "企业资质:",
                content = if (invoiceInfo.type == 0) "小规模纳税人" else "一般纳税人",
                primaryTextColor = primaryTextColor,
                secondaryTextColor = secondaryTextColor,
                dividerColor = dividerColor
            )
            // isUk true shows UKey issuing; false shows digital issuing.
            InvoiceInfoItem(
                title = "开票方式:",
                content = if (invoiceInfo.isUk) "UKey开票" else "数电开票",
                primaryTextColor = primaryTextColor,
                secondaryTextColor = secondaryTextColor,
                dividerColor = dividerColor
            )
            InvoiceInfoItem(
                title = "企业联系人电话:",
                content = invoiceInfo.phone,
                primaryTextColor = primaryTextColor,
                secondaryTextColor = secondaryTextColor,
                dividerColor = dividerColor
            )
        }
    }
}

/**
 * One label/value row plus a divider. The title takes the remaining width through weight, and the
 * value is fixed at 175 dp and right-aligned, so long values wrap or ellipsize instead of pushing
 * the title.
 */
@Composable
private fun InvoiceInfoItem(
    title: String,
    content: String,
    isDate: Boolean = false,
    days: Int = 0,
    primaryTextColor: Color,
    secondaryTextColor: Color,
    dividerColor: Color
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = primaryTextColor,
                fontSize = displayService.getFontSize(13f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Text(
                text = content,
                modifier = Modifier.width(175.dp),
                color = if (isDate) {
                    // Zero or negative days are red, positive days blue: days = 0 gives red, days
                    // = 30 gives blue.
                    if (days <= 0) InvoiceRenewRed else InvoiceRenewBlue
                } else {
                    secondaryTextColor
                },
                fontSize = displayService.getFontSize(12f).sp,
                textAlign = TextAlign.End,
                lineHeight = 16.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = if (isDate) 1 else 2
            )
        }
        HorizontalDivider(thickness = 0.5.dp, color = dividerColor)
    }
}

/**
 * Name and tax number share one divider. A missing tax number shows a centred placeholder line in
 * place of the tax number row.
 */
@Composable
private fun EnterpriseInfoGroup(
    name: String,
    taxNo: String,
    primaryTextColor: Color,
    secondaryTextColor: Color,
    dividerColor: Color
) {
    // A blank tax number and one equal to the placeholder text both count as absent, so the
    // placeholder is never shown as a value in the tax number row.
    val hasTaxNo = taxNo.isNotBlank() && taxNo != "暂未提供企业信息"
    Column(modifier = Modifier.fillMaxWidth()) {
        InvoiceInfoContentRow(
            title = "企业名称:",
            content = name,
            primaryTextColor = primaryTextColor,
            secondaryTextColor = secondaryTextColor,
            modifier = Modifier.padding(top = 10.dp)
        )
        Spacer(modifier = Modifier.height(5.dp))
        if (!hasTaxNo) {
            Text(
                text = "暂未提供企业信息",
                modifier = Modifier.fillMaxWidth(),
                color = secondaryTextColor,
                fontSize = displayService.getFontSize(12f).sp,
                textAlign = TextAlign.Center,
                lineHeight = displayService.getFontSize(12f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = InvoiceCompactTextStyle
            )
        } else {
            InvoiceInfoContentRow(
                title = "企业税号:",
                content = taxNo,
                primaryTextColor = primaryTextColor,
                secondaryTextColor = secondaryTextColor
            )
        }
        Spacer(modifier = Modifier.height(10.dp))
        HorizontalDivider(thickness = 0.5.dp, color = dividerColor)
    }
}

/**
 * Divider-less row for the enterprise group. lineHeight equals the font size and the compact style
 * removes font padding, which keeps the two stacked rows tighter than InvoiceInfoItem.
 */
@Composable
private fun InvoiceInfoContentRow(
    title: String,
    content: String,
    modifier: Modifier = Modifier,
    primaryTextColor: Color,
    secondaryTextColor: Color
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = primaryTextColor,
            fontSize = displayService.getFontSize(13f).sp,
            lineHeight = displayService.getFontSize(13f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = InvoiceCompactTextStyle
        )
        Text(
            text = content,
            modifier = Modifier.width(175.dp),
            color = secondaryTextColor,
            fontSize = displayService.getFontSize(12f).sp,
            textAlign = TextAlign.End,
            lineHeight = displayService.getFontSize(12f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = InvoiceCompactTextStyle
        )
    }
}

/**
 * Bottom bar with a single pill button; the caller aligns it to the bottom of the content Box.
 */
@Composable
private fun InvoiceRenewButtonBar(
    onRenewClick: () -> Unit,
    dividerColor: Color,
    cardBackground: Color,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(cardBackground)
    ) {
        HorizontalDivider(thickness = 0.5.dp, color = dividerColor)
        // navigationBarsPadding lifts the button above the system navigation bar.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(top = 6.dp, bottom = 10.dp),
            contentAlignment = Alignment.Center
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.92f)
                    .height(42.dp)
                    .clip(RoundedCornerShape(21.dp))
                    .background(InvoiceRenewRed)
                    .clickable(onClick = onRenewClick),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "立即续费",
                    color = InvoiceRenewWhite,
                    fontSize = displayService.getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * Placeholder product shown until loadItemData replaces it. Its pid is later used when
 * registerPaymentCallback rebuilds an order from the cashier's report.
 */
private fun defaultInvoiceItem(): InvoiceAuthItem = InvoiceAuthItem(
    "NO.900000000599",
    "车商记-开票宝",
    "599",
    "未开通"
)

/**
 * Renew flow: create the order off the main thread, reset the payment state, register a listener,
 * then navigate to the cashier with the same callback id.
 */
private fun onRenewClick(
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    target: Long,
    selectedItem: MutableState<InvoiceAuthItem>,
    invoiceInfo: MutableState<InvoiceInvoiceInfo>,
    latestOrder: MutableState<CashierOrderInfo>,
    tradeStatus: MutableState<String>,
    paying: MutableState<Boolean>,
    paymentCallbackId: MutableState<String>
) {
    scope.launch {
        try {
            Uni.showLoading()
            // renewOrder is called on the IO dispatcher with the current selected item, invoice
            // info and target; a null result stops the flow with a failure modal.
            val orderInfo = withContext(Dispatchers.IO) {
                renewOrder(selectedItem, invoiceInfo, target)
            }
            // Loading is hidden before the null check, so both the failure path and the success
            // path close it.
            Uni.hideLoading()
            if (orderInfo == null) {
                Uni.showModal(content = "下单失败", showCancel = false, confirmText = "确定")
                return@launch
            }
            latestOrder.value = orderInfo
            tradeStatus.value = "待付款"
            paying.value = true
            // The id is built once, so the listener and the cashier route get the same event name.
            val callbackId = buildPaymentCallbackId()
            registerPaymentCallback(
                paymentCallbackId = paymentCallbackId,
                paying = paying,
                tradeStatus = tradeStatus,
                selectedItem = selectedItem,
                latestOrder = latestOrder,
                callbackId = callbackId
            )
            // The callbackId in this map is the event name the registered listener waits on; the
            // order is passed as its route map.
            onNavigate(
                "pages/payment/cashier/cashier",
                mapOf(
                    "order" to orderInfo.toRouteMap(),
                    "type" to "INVOICE",
                    "callbackId" to callbackId
                )
            )
        } catch (err: CancellationException) {
            Uni.hideLoading()
            throw err
        } catch (err: Exception) {
            Uni.hideLoading()
            logger.error("[InvoicePage] onRenewClick error", err.message)
            Uni.showModal(content = "获取订单信息失败", showCancel = false, confirmText = "确定")
        }
    }
}

/**
 * Example shape: "invoice-page-payment-<currentTimeMillis>-<0..9999>". Two ids collide only if the
 * millisecond and the random part both match.
 */
private fun buildPaymentCallbackId(): String {
    return "invoice-page-payment-${System.currentTimeMillis()}-${(0..9999).random()}"
}

/**
 * Replaces any earlier listener with a one-shot listener for callbackId. The cashier event may
 * update status and order and marks completion.
 */
private fun registerPaymentCallback(
    paymentCallbackId: MutableState<String>,
    paying: MutableState<Boolean>,
    tradeStatus: MutableState<String>,
    selectedItem: MutableState<InvoiceAuthItem>,
    latestOrder: MutableState<CashierOrderInfo>,
    callbackId: String
) {
    // Removing the earlier listener first keeps at most one outstanding callback per page.
    unregisterPaymentCallback(paymentCallbackId)
    paymentCallbackId.value = callbackId
    paying.value = true
    EventUtil.on(callbackId) { event ->
        val payload = event.asMap() ?: emptyMap()
        // A blank tradeStatus in the payload leaves the current status unchanged.
        payload["tradeStatus"].asText().also { status ->
            if (status.isNotBlank()) {
                tradeStatus.value = status
            }
        }
        // An order map in the payload is rebuilt into latestOrder with the selected item's pid.
        payload["order"].asMap()?.let { rawOrder ->
            latestOrder.value = CashierOrderInfo(rawOrder, selectedItem.value.pid)
        }
        // Either a success flag or an already-completed status sets the completed string, and the
        // status effect in InvoicePage reacts to that with the toast and back navigation.
        if (payload["success"].asBool() || tradeStatus.value == "已完成") {
            tradeStatus.value = "已完成"
            paying.value = false
        }
        // The listener removes itself after the first event, whatever the result, so a second
        // report under the same id is ignored.
        unregisterPaymentCallback(paymentCallbackId)
    }
}

/**
 * Safe to call repeatedly: a blank id returns at once, and clearing the id to "" makes the next
 * call a no-op.
 */
internal fun unregisterPaymentCallback(paymentCallbackId: MutableState<String>) {
    val callbackId = paymentCallbackId.value
    if (callbackId.isBlank()) {
        return
    }
    EventUtil.off(callbackId)
    paymentCallbackId.value = ""
}

/**
 * The purchase pages' pay step: opens the cashier for the order under a new callback id
 * ("<idPrefix>-<time>-<random>") that replaces any earlier one in paymentCallbackId. The listener
 * outlives the page's composition while the cashier is shown and removes itself on the cashier's
 * report; only a report of a paid order runs onPaid.
 */
internal fun payThroughCashier(
    idPrefix: String,
    type: String,
    order: Map<String, Any?>,
    paymentCallbackId: MutableState<String>,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    onPaid: () -> Unit,
) {
    val callbackId = "$idPrefix-${System.currentTimeMillis()}-${(0..9999).random()}"
    // The old listener is removed before the new id is stored; reversing these steps would
    // unregister the new id instead.
    unregisterPaymentCallback(paymentCallbackId)
    paymentCallbackId.value = callbackId
    EventUtil.on(callbackId) { event ->
        val payload = event.asMap() ?: emptyMap()
        // The listener is removed before onPaid runs, so failed reports and paid reports both end
        // it.
        unregisterPaymentCallback(paymentCallbackId)
        if (payload["success"].asBool() || payload["tradeStatus"].asText() == "已完成") onPaid()
    }
    onNavigate(CASHIER_ROUTE, mapOf("type" to type, "order" to order, "callbackId" to callbackId))
}

/**
 * Loads product items on the IO dispatcher and selects the first. An empty list or an exception
 * keeps the current item, and the exception is only logged.
 */
private fun loadItemData(
    scope: CoroutineScope,
    selectedItem: MutableState<InvoiceAuthItem>
) {
    scope.launch {
        try {
            val items = withContext(Dispatchers.IO) { loadInvoiceAuthItems() }
            items.firstOrNull()?.let { selectedItem.value = it }
        } catch (err: Exception) {
            logger.error("[InvoicePage] loadItemData error", err.message)
        }
    }
}

/**
 * Two steps: a synchronous merge of sourceInfo into the current info, then an async reload that
 * matches the invoice in the list. A null sourceInfo skips the merge but still reloads.
 */
private fun refreshInvoiceInfo(
    scope: CoroutineScope,
    invoiceInfo: MutableState<InvoiceInvoiceInfo>,
    sourceInfo: Map<String, Any?>? = null
) {
    sourceInfo?.let {
        // Each field passes the current value to asText/asLong/asBool as the default argument.
        // taxNo tries "taxNo" with "taxNumber" nested as its default, then the current value;
        // phone tries "phone", then "contactPhone", then the current value.
        invoiceInfo.value = invoiceInfo.value.copy(
            name = it["name"].asText(invoiceInfo.value.name),
            taxNo = it["taxNo"].asText(it["taxNumber"].asText(invoiceInfo.value.taxNo)),
            email = it["email"].asText(invoiceInfo.value.email),
            province = it["province"].asText(invoiceInfo.value.province),
            type = it["type"].asLong(invoiceInfo.value.type.toLong()).toInt(),
            phone = it["phone"].asText(it["contactPhone"].asText(invoiceInfo.value.phone)),
            contactPhone = it["contactPhone"].asText(invoiceInfo.value.contactPhone),
            contactName = it["contactName"].asText(invoiceInfo.value.contactName),
            address = it["address"].asText(invoiceInfo.value.address),
            isUk = it["isUk"].asBool(invoiceInfo.value.isUk)
        )
    }
    // The id is captured before launch, but name and taxNo are read inside the lambda, so a merge
    // that lands during the load is used for the fallback match.
    val currentId = invoiceInfo.value.id
    scope.launch {
        try {
            val invoices = withContext(Dispatchers.IO) { loadInvoices() }
            // Match by a known id first, otherwise by name and tax number.
            val latest = invoices.firstOrNull { currentId > 0L && it.id == currentId }
                ?: invoices.firstOrNull {
                    it.name == invoiceInfo.value.name && it.taxNo == invoiceInfo.value.taxNo
                }

            if (latest != null) {
                // The current id is kept when latest.id is not positive. With Map plus, the keys
                // from latest.toRouteMap() override equal keys already in rawData.
                invoiceInfo.value = invoiceInfo.value.copy(
                    id = if (latest.id > 0) latest.id else invoiceInfo.value.id,
                    status = latest.status,
                    name = latest.name,
                    taxNo = latest.taxNo,
                    days = latest.days,
                    rawData = invoiceInfo.value.rawData + latest.toRouteMap()
                )
            }
        } catch (err: Exception) {
            logger.error("[InvoicePage] refreshInvoiceInfo error", err.message)
        }
    }
}

/**
 * Used for the renew button and for zero or negative validity days.
 */
private val InvoiceRenewRed = Color(0xFFC40000)

private val InvoiceRenewBlue = Color(0xFF0000FF)

private val InvoiceRenewWhite = Color(0xFFFFFFFF)

/**
 * Route used by payThroughCashier.
 */
private const val CASHIER_ROUTE = "pages/payment/cashier/cashier"

private const val INVOICE_AUTH_ROUTE = "pages/payment/invoice/auth/auth"

/**
 * includeFontPadding = false removes the extra platform font padding, so rows whose lineHeight
 * equals the font size stay compact.
 */
private val InvoiceCompactTextStyle = TextStyle(
    platformStyle = PlatformTextStyle(includeFontPadding = false)
)

/**
 * Log tag shared by the error logs in this file.
 */
private val logger = Logger("InvoicePage")
