/*
 * Shows a scrollable list of invoice entries, first built from the "invoices" route parameter and
 * then replaced by the list the payment service returns, which is fetched on the IO dispatcher.
 * The list reloads when params change and when a sticky "invoice.info.updated" event is waiting on
 * entry. It also reloads on every later event of that name until the page leaves composition. Each
 * row shows a name, an optional tax number and a status label. A tap is routed by status to the
 * info page, the invoice page or a modal, and the nav bar's right action opens the auth route.
 */
package cn.valrorio.payment.pages.payment.invoice.invoices

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import cn.valrorio.payment.R
import cn.valrorio.payment.models.InvoicesInvoiceItem
import cn.valrorio.payment.models.asMapList
import cn.valrorio.payment.services.getPaymentService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// 开票宝授权页
private const val INVOICE_AUTH_ROUTE = "pages/payment/invoice/auth/auth"

// 开票宝资料页，携带 info 参数
private const val INVOICE_INFO_ROUTE = "pages/payment/invoice/info/info"

// 开票页，携带 invoice 参数
private const val INVOICE_ROUTE = "pages/payment/invoice/invoice/invoice"

// 审核中弹窗确认后跳转的客服页
private const val SERVICES_ROUTE = "pages/user/services/services"

// 状态文字颜色
private val InvoiceStatusRed = Color(0xFFC40000)

/**
 * Only the failure path of loadInvoices writes to this logger.
 */
private val logger = Logger("InvoicesPage")

/**
 * 开票宝列表页。
 *
 * 1. 顶部标题和右侧“新开”入口，点击进入授权页；
 * 2. 列表项按顺序渲染发票图标、抬头、税号和状态文本，右箭头固定显示；
 * 3. 点击事件按 status 分流：-1 打开资料页、0 弹审核中提示、1 打开开票页、2 弹失败原因。
 */
@Composable
fun InvoicesPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val coroutineScope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    // 初始列表取自路由参数 invoices
    val invoices = remember(params) {
        mutableStateOf(asMapList(params["invoices"]).map { InvoicesInvoiceItem(it) })
    }

    val colorBg = colorResource(R.color.color_F0F0F0)
    val colorWhite = colorResource(R.color.color_FFFFFF)
    val colorPrimary = colorResource(R.color.color_333333)
    val colorSubText = colorResource(R.color.color_A9A9A9)
    val colorDivider = colorResource(R.color.color_DCDCDC)
    val colorArrow = colorResource(R.color.color_8B8B8B)

    // The fetch runs in the remembered scope, not in this effect's scope, so a change of params
    // does not cancel a load already running; if two loads overlap, whichever finishes last sets
    // the list.
    LaunchedEffect(params) {
        loadInvoices(coroutineScope, invoices)
    }

    // 企业信息保存后刷新列表：先消费粘性事件，再订阅更新事件
    DisposableEffect(Unit) {
        // A reload happens here only when consumeSticky returns a non-null value, which covers an
        // update posted while this page was not listening.
        EventUtil.consumeSticky("invoice.info.updated")?.let {
            loadInvoices(coroutineScope, invoices)
        }
        // The returned id lets onDispose remove just this listener. Because the effect is keyed on
        // Unit, the listener is registered once per composition, not again on each params change.
        val id = EventUtil.on("invoice.info.updated") {
            loadInvoices(coroutineScope, invoices)
        }
        onDispose {
            EventUtil.off("invoice.info.updated", id)
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(colorBg),
    ) {
        NavBar(
            title = "开票宝",
            rightText = "新开",
            rightTextColor = colorPrimary,
            rightTextFontSize = 16,
            onBackClick = onBack,
            onRightClick = {
                onNavigate(INVOICE_AUTH_ROUTE, emptyMap())
            },
        )

        // weight(1f) gives the scroll area all the height left below the nav bar, so only the list
        // scrolls and the nav bar stays fixed.
        Column(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorBg)
                .verticalScroll(scrollState),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Reading invoices.value here means that replacing the list recomposes the rows; with
            // an empty list only the bottom spacer is drawn.
            invoices.value.forEach { invoice ->
                // 每项上方绘制分隔线
                HorizontalDivider(thickness = 0.5.dp, color = colorDivider)
                InvoiceListRow(
                    item = invoice,
                    primaryTextColor = colorPrimary,
                    subTextColor = colorSubText,
                    arrowColor = colorArrow,
                    backgroundColor = colorWhite,
                    onClick = {
                        onItemClick(onNavigate, invoice)
                    },
                )
            }
            Spacer(Modifier.height(50.dp))
        }
    }
}

/**
 * Fire-and-forget: it returns at once, runs getInvoices on the IO dispatcher and assigns the
 * result back in the caller's scope, which updates the state that recomposes the page.
 */
private fun loadInvoices(
    coroutineScope: CoroutineScope,
    invoices: MutableState<List<InvoicesInvoiceItem>>,
) {
    coroutineScope.launch {
        try {
            val data = withContext(Dispatchers.IO) {
                getPaymentService().getInvoices()
            }
            invoices.value = data
        } catch (err: Exception) {
            // 加载失败时保留当前列表
            logger.error("[InvoicesPage] loadInvoices error", err.message)
        }
    }
}

/**
 * Shared by the status -1 tap and by the confirm button of the status 2 failure modal, so both
 * paths open the info page with the same "info" payload.
 */
private fun openInfo(
    onNavigate: (String, Map<String, Any?>) -> Unit,
    item: InvoicesInvoiceItem,
) {
    onNavigate(INVOICE_INFO_ROUTE, mapOf("info" to item.toRouteMap()))
}

// 按 status 分流到不同页面或弹窗。
private fun onItemClick(
    onNavigate: (String, Map<String, Any?>) -> Unit,
    item: InvoicesInvoiceItem,
) {
    // A status outside -1, 0, 1 and 2 matches no branch, so tapping such a row does nothing.
    when (item.status) {
        -1 -> {
            openInfo(onNavigate, item)
        }
        0 -> {
            // Only the confirm button ("联系客服") navigates, to the services route; cancel just
            // closes the modal.
            Uni.showModal(
                content = "您提交的开票宝信息正在审核开通中，示例车行客服一般会在工作日期间24小时内主动与您联系，请耐心等待下或稍后查看，如有其他疑问也可以随时联系客服咨询。",
                showCancel = true,
                cancelText = "取消",
                confirmText = "联系客服",
            ) { result ->
                if (result.confirm) {
                    onNavigate(SERVICES_ROUTE, emptyMap())
                }
            }
        }
        1 -> {
            // Only status 1 opens the invoice page, and it does so even when the row shows "已过期"
            // (days <= 0).
            onNavigate(INVOICE_ROUTE, mapOf("invoice" to item.toRouteMap()))
        }
        2 -> {
            // A blank reason, for example "   ", is shown as "无" so the modal never has empty
            // content.
            Uni.showModal(
                title = "失败原因",
                content = item.reason.ifBlank { "无" },
                showCancel = true,
                cancelText = "取消",
                confirmText = "重新修改",
            ) { result ->
                if (result.confirm) {
                    openInfo(onNavigate, item)
                }
            }
        }
    }
}

/**
 * 开票宝列表项：图标、抬头、税号、状态文字和右箭头。
 */
@Composable
private fun InvoiceListRow(
    item: InvoicesInvoiceItem,
    primaryTextColor: Color,
    subTextColor: Color,
    arrowColor: Color,
    backgroundColor: Color,
    onClick: () -> Unit,
) {
    // Computed once per recomposition and used both to decide whether to show the label and as its
    // text.
    val statusText = statusText(item)
    Row(
        Modifier
            .fillMaxWidth()
            .background(backgroundColor)
            .clickable { onClick() }
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Image(
            modifier = Modifier
                .padding(start = 15.dp)
                .size(33.dp),
            painter = painterResource(R.drawable.menu_piao),
            contentDescription = null,
            contentScale = ContentScale.Fit,
        )
        // weight(1f) lets the text column take the width left between the icon and the
        // status/arrow, and widthIn caps that at 240dp.
        Column(
            Modifier
                .padding(start = 8.dp)
                .weight(1f)
                .widthIn(max = 240.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = invoiceInfoText(item),
                color = primaryTextColor,
                fontSize = getDisplayService().getFontSize(16f).sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // When the tax number is blank the second line is left out, so the row holds only the
            // title and is shorter.
            if (item.taxNo.isNotBlank()) {
                Text(
                    text = item.taxNo,
                    modifier = Modifier.padding(top = 4.dp),
                    color = subTextColor,
                    fontSize = getDisplayService().getFontSize(13f).sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // An empty label is left out entirely; for example, status 1 with days = 5 shows no status
        // text, only the arrow.
        if (statusText.isNotEmpty()) {
            Text(
                modifier = Modifier.padding(end = 5.dp),
                text = statusText,
                color = InvoiceStatusRed,
                fontSize = getDisplayService().getFontSize(13f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The arrow glyph is drawn for every row, whatever the status.
        Icon(
            modifier = Modifier.padding(end = 15.dp),
            symbol = "\uEAC3",
            iconSize = 12f,
            iconColor = arrowColor,
        )
    }
}

// 主标题展示企业名称，为空时显示后备提示文案。
private fun invoiceInfoText(item: InvoicesInvoiceItem): String {
    // ifBlank covers whitespace-only names too, so a name of "  " shows the fallback text.
    return item.name.ifBlank { "暂未提交企业信息" }
}

// status 分支：-1 待提交；0 审核中；1 时 days<=0 已过期；2 审核失败；其他分支不渲染状态文字。
private fun statusText(item: InvoicesInvoiceItem): String {
    return when (item.status) {
        -1 -> "待提交"
        0 -> "审核中"
        // Days of 0 or -3 give "已过期", while days of 1 or more give an empty label, which the row
        // then hides.
        1 -> if (item.days <= 0) "已过期" else ""
        2 -> "审核失败"
        else -> ""
    }
}
