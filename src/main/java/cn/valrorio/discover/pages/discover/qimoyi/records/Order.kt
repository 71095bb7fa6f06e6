/*
 * Builds the order detail screen from a loosely typed navigation parameter map. The map is first
 * reduced to a single order record, taken from "item", "order" or the map itself, and converted
 * into a QimoyiOrderDetail by tolerant field readers that fall back to empty strings. The private
 * screen composable then draws a nav bar, a summary block, action rows that copy numbers or dial
 * the courier, a contact row and a vertical logistics timeline. Parsing is remembered per params
 * instance, and a failed parse of non-empty params shows a failure toast through a LaunchedEffect
 * keyed on the parsed order.
 */
package cn.valrorio.discover.pages.discover.qimoyi.records

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import cn.valrorio.discover.services.asMap
import cn.valrorio.discover.services.asRecordList
import cn.valrorio.discover.services.asString

/**
 * Only copyText uses this logger, to record clipboard failures.
 */
private val logger = Logger("DiscoverQimoyiRecordsOrder")

// 参数本身即为订单数据时可识别的根字段
private val OrderRootKeys = setOf(
    "id",
    "orderId",
    "body",
    "totalFee",
    "orderNumber",
    "logistics",
    "contactName",
    "contactPhone",
    "contactAddress"
)

/**
 * The public page functions only forward params and onBack; with default arguments the screen gets
 * an empty map and shows the not-found text without a toast.
 */
@Composable
fun DiscoverQimoyiRecordsOrderPage(params: Map<String, Any?> = emptyMap(), onBack: () -> Unit = {}) {
    // 发现-订单详情页
    QimoyiRecordsOrderScreen(params = params, onBack = onBack)
}

@Composable
fun QimoyiRecordsOrderPage(params: Map<String, Any?> = emptyMap(), onBack: () -> Unit = {}) {
    // 订单详情页别名
    QimoyiRecordsOrderScreen(params = params, onBack = onBack)
}

@Composable
fun OrderPage(params: Map<String, Any?> = emptyMap(), onBack: () -> Unit = {}) {
    QimoyiRecordsOrderScreen(params = params, onBack = onBack)
}

@Composable
private fun QimoyiRecordsOrderScreen(params: Map<String, Any?>, onBack: () -> Unit) {
    val density = LocalDensity.current
    val scrollState = rememberScrollState()
    // Converts the navigation bar inset from pixels to dp so the scrolling content can be padded
    // to end above the system bar.
    val navBottomPadding = with(density) { WindowInsets.navigationBars.getBottom(density).toDp() }
    // Keyed on params, so the map is parsed again only when a different params value arrives; null
    // means no order record could be located.
    val order = remember(params) { params.toQimoyiOrderDetailOrNull() }

    // Runs on first composition and again whenever the parsed order changes; empty params count as
    // "no data" rather than bad data, so no toast appears for them.
    LaunchedEffect(order) {
        // 无法解析订单详情时给出容错提示
        if (order == null && params.isNotEmpty()) {
            Uni.showFailToast("参数错误")
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = cn.valrorio.discover.R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Without a parsed order the title falls back to the fixed order-detail text.
        NavBar(
            title = order?.title ?: "订单详情",
            navBackgroundColor = colorResource(id = cn.valrorio.discover.R.color.color_FFFFFF),
            titleColor = colorResource(id = cn.valrorio.discover.R.color.color_333333),
            backIconColor = colorResource(id = cn.valrorio.discover.R.color.color_333333),
            onBackClick = onBack
        )

        // return@Column leaves the outer Column's content lambda early, so none of the detail rows
        // below are composed; the weighted Box takes all height under the nav bar.
        if (order == null) {
            // 订单不存在时的容错展示
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.TopCenter
            ) {
                Text(
                    text = "订单信息不存在",
                    modifier = Modifier.padding(top = 100.dp),
                    color = colorResource(id = cn.valrorio.discover.R.color.color_606060),
                    fontSize = 15.sp
                )
            }
            return@Column
        }

        // weight(1f) gives this column the space below the nav bar, and the padding comes after
        // verticalScroll, so it pads the scrolled content and the last row can scroll clear of the
        // navigation bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(scrollState)
                .padding(bottom = navBottomPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            QimoyiOrderSummary(order = order)
            // This row is always shown, even with an empty tracking number; in that case tapping
            // copy does nothing because copyText ignores blank text.
            QimoyiActionRow(
                text = order.logisticsNumberLabel(),
                actionText = "复制",
                onAction = { copyText(order.logistics.number, "快递单号") }
            )

            // The courier row depends only on the phone; with a blank courier name it still shows
            // the phone number after the label.
            if (order.logistics.courierPhone.isNotBlank()) {
                QimoyiActionRow(
                    text = "快递员：${order.logistics.courier} ${order.logistics.courierPhone}",
                    actionText = "打电话",
                    onAction = { Uni.makePhoneCall(order.logistics.courierPhone) }
                )
            }

            // As with the tracking row, an empty order number makes the copy action a silent
            // no-op.
            QimoyiActionRow(
                text = "订单编号：${order.orderNumber}",
                actionText = "复制",
                onAction = { copyText(order.orderNumber, "订单编号") }
            )

            QimoyiInfoRow(
                text = "收货信息：${order.contactName}，${order.contactPhone}，${order.contactAddress}"
            )

            if (order.logistics.list.isNotEmpty()) {
                // 物流节点，最新状态倒序展示
                QimoyiLogisticsSteps(steps = order.logistics.list.sortedForDisplay())
            }
        }
    }
}

@Composable
private fun QimoyiOrderSummary(order: QimoyiOrderDetail) {
    // Exact string match: any other status text, including one with extra spaces, keeps the
    // default black color.
    val isCompleted = order.logistics.status == "已签收"

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = cn.valrorio.discover.R.color.color_FFFFFF))
            .padding(horizontal = 15.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = order.body,
                    color = colorResource(id = cn.valrorio.discover.R.color.color_000000),
                    fontSize = 16.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                if (order.color.isNotBlank()) {
                    Text(
                        text = "${order.color}色",
                        modifier = Modifier.padding(start = 10.dp),
                        color = colorResource(id = cn.valrorio.discover.R.color.color_000000),
                        fontSize = 14.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }
            // totalFee is already defaulted to "0" during parsing, so a missing amount renders as
            // "-0元".
            Text(
                text = "-${order.totalFee}元",
                color = Color(0xFFD41515),
                fontSize = 17.sp
            )
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // payTime is shown exactly as received, taken from payTime or else createTime.
            Text(
                text = order.payTime,
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 10.dp),
                color = colorResource(id = cn.valrorio.discover.R.color.color_272727),
                fontSize = 14.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // The label may be empty when there is no status and no invoice; the Text then takes
            // no visible space.
            Text(
                text = order.logisticsStatusLabel(),
                // 已签收绿色提示，其他物流状态保持默认文字色
                color = colorResource(
                    id = if (isCompleted) {
                        cn.valrorio.discover.R.color.color_008000
                    } else {
                        cn.valrorio.discover.R.color.color_000000
                    }
                ),
                fontSize = 14.sp
            )
        }
    }

    // The grey 5dp spacer separates the summary from the white action rows, matching the page
    // background.
    Spacer(
        modifier = Modifier
            .fillMaxWidth()
            .height(5.dp)
            .background(colorResource(id = cn.valrorio.discover.R.color.color_F0F0F0))
    )
}

/**
 * A white row with up to two lines of text on the left and a small bordered, clickable action
 * label on the right, followed by a hairline divider.
 */
@Composable
private fun QimoyiActionRow(
    text: String,
    actionText: String,
    onAction: () -> Unit
) {
    Column(
        modifier = Modifier.background(colorResource(id = cn.valrorio.discover.R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 15.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = text,
                // 快递单号信息使用红色强调
                color = if (text.startsWith("快递单号") || text.contains("快递单号：")) {
                    colorResource(id = cn.valrorio.discover.R.color.color_C40000)
                } else {
                    colorResource(id = cn.valrorio.discover.R.color.color_333333)
                },
                fontSize = 15.sp,
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 10.dp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
            // clickable sits before padding in the chain, so the padded area is part of the tap
            // target; the border is drawn around that padding.
            Text(
                text = actionText,
                color = colorResource(id = cn.valrorio.discover.R.color.color_333333),
                fontSize = 12.sp,
                modifier = Modifier
                    .border(
                        width = 0.5.dp,
                        color = colorResource(id = cn.valrorio.discover.R.color.color_DCDCDC),
                        shape = RoundedCornerShape(3.dp)
                    )
                    .clickable(onClick = onAction)
                    .padding(horizontal = 8.dp, vertical = 2.dp)
            )
        }
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(id = cn.valrorio.discover.R.color.color_DCDCDC)
        )
    }
}

/**
 * Unlike QimoyiActionRow, no maxLines is set, so a long shipping address wraps in full.
 */
@Composable
private fun QimoyiInfoRow(text: String) {
    Column(
        modifier = Modifier.background(colorResource(id = cn.valrorio.discover.R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = text,
            color = colorResource(id = cn.valrorio.discover.R.color.color_333333),
            fontSize = 15.sp,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 15.dp, vertical = 10.dp)
        )
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(id = cn.valrorio.discover.R.color.color_DCDCDC)
        )
    }
}

@Composable
private fun QimoyiLogisticsSteps(steps: List<QimoyiLogisticsNode>) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = cn.valrorio.discover.R.color.color_F0F0F0))
            .padding(top = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // IntrinsicSize.Min gives each row the card's height, which lets the axis column's
        // fillMaxHeight and weighted connector line span the whole card.
        steps.forEachIndexed { index, item ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The first node hides the connector above its dot and the last hides the one
                // below; a single node shows just the dot.
                QimoyiStepAxis(
                    isFirst = index == 0,
                    isLast = index == steps.lastIndex
                )
                QimoyiStepCard(
                    item = item,
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 10.dp, end = 10.dp, bottom = 10.dp)
                )
            }
        }
    }
}

@Composable
private fun QimoyiStepCard(
    item: QimoyiLogisticsNode,
    modifier: Modifier = Modifier
) {
    // The shadow and background share the same rounded shape, so the shadow follows the card's
    // corners.
    val cardShape = RoundedCornerShape(5.dp)
    Column(
        modifier = modifier
            .shadow(
                elevation = 8.dp,
                shape = cardShape,
                ambientColor = colorResource(id = cn.valrorio.discover.R.color.color_000000).copy(alpha = 0.08f),
                spotColor = colorResource(id = cn.valrorio.discover.R.color.color_000000).copy(alpha = 0.10f)
            )
            .background(
                color = colorResource(id = cn.valrorio.discover.R.color.color_FFFFFF),
                shape = cardShape
            )
            .padding(15.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // A blank time drops both the time line and the 5dp gap above the status text.
        if (item.time.isNotBlank()) {
            Text(
                text = item.time,
                color = colorResource(id = cn.valrorio.discover.R.color.color_333333),
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 25.sp
            )
        }
        Text(
            text = item.status,
            color = colorResource(id = cn.valrorio.discover.R.color.color_606060),
            fontSize = 14.sp,
            lineHeight = 20.sp,
            modifier = Modifier.padding(top = if (item.time.isNotBlank()) 5.dp else 0.dp)
        )
    }
}

/**
 * A 40dp-wide column: a 20dp top connector, a 15dp dot, then a connector that fills the rest of
 * the row height.
 */
@Composable
private fun QimoyiStepAxis(
    isFirst: Boolean,
    isLast: Boolean
) {
    val lineColor = colorResource(id = cn.valrorio.discover.R.color.color_C40000)
    Column(
        modifier = Modifier
            .width(40.dp)
            .fillMaxHeight(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .width(1.dp)
                .height(20.dp)
                .background(if (isFirst) Color.Transparent else lineColor)
        )
        Box(
            modifier = Modifier
                .size(15.dp)
                .background(color = lineColor, shape = CircleShape)
        )
        // weight(1f) inside fillMaxHeight needs a bounded height, which the parent row's intrinsic
        // height supplies.
        Box(
            modifier = Modifier
                .width(1.dp)
                .weight(1f)
                .background(if (isLast) Color.Transparent else lineColor)
        )
    }
}

// 复制文本到剪贴板并提示结果
private fun copyText(text: String, label: String) {
    // Blank text returns before touching the clipboard, so the user sees no toast at all.
    if (text.isBlank()) return
    // runCatching turns an exception from setClipboardData into the failure branch; success shows
    // e.g. "复制订单编号成功" using the label.
    runCatching { Uni.setClipboardData(text) }
        .onSuccess {
            Uni.showToast("复制${label}成功")
        }
        .onFailure {
            // Only the exception message is logged, not the stack trace.
            logger.error("[QimoyiRecordsOrder] copy failed", it.message)
            Uni.showFailToast("复制失败")
        }
}

/**
 * The first of this["item"] or this["order"] that asMap returns as a map wins; otherwise the map
 * itself is used if any key is in OrderRootKeys. For example {"orderId": 5} parses from the root,
 * while {"foo": 1} gives null.
 */
private fun Map<String, Any?>.toQimoyiOrderDetailOrNull(): QimoyiOrderDetail? {
    val source = asMap(this["item"])
        ?: asMap(this["order"])
        ?: if (keys.any { it in OrderRootKeys }) {
            this
        } else {
            null
        }

    if (source == null) return null
    return source.toQimoyiOrderDetail()
}

private fun Map<String, Any?>.toQimoyiOrderDetail(): QimoyiOrderDetail {
    // A missing or non-map "logistics" value becomes an empty map, so every logistics string ends
    // up empty.
    val logisticsSource = asMap(this["logistics"]) ?: emptyMap()
    return QimoyiOrderDetail(
        id = (this["id"] ?: this["orderId"]).text(),
        body = this["body"].text(),
        color = this["color"].text(),
        totalFee = (this["totalFee"] ?: this["totalAmount"] ?: this["price"]).text("0"),
        payTime = (this["payTime"] ?: this["createTime"]).text(),
        orderNumber = this["orderNumber"].text(),
        contactName = this["contactName"].text(),
        contactPhone = this["contactPhone"].text(),
        contactAddress = this["contactAddress"].text(),
        logisticsPlatform = this["logisticsPlatform"].text(),
        invoice = this["invoice"].truthy(),
        logistics = logisticsSource.toQimoyiLogisticsInfo()
    )
}

/**
 * Reads the nested logistics object; each element that asRecordList returns from "list" becomes
 * one timeline node.
 */
private fun Map<String, Any?>.toQimoyiLogisticsInfo(): QimoyiLogisticsInfo {
    return QimoyiLogisticsInfo(
        status = this["status"].text(),
        number = this["number"].text(),
        courier = this["courier"].text(),
        courierPhone = this["courierPhone"].text(),
        list = asRecordList(this["list"]).map { it.toQimoyiLogisticsNode() }
    )
}

/**
 * Each node keeps just its time and status text; other keys are ignored.
 */
private fun Map<String, Any?>.toQimoyiLogisticsNode(): QimoyiLogisticsNode {
    return QimoyiLogisticsNode(
        time = this["time"].text(),
        status = this["status"].text()
    )
}

private fun List<QimoyiLogisticsNode>.sortedForDisplay(): List<QimoyiLogisticsNode> {
    // Compares time strings lexicographically in descending order, which matches chronological
    // order only for a fixed-width, most-significant-first format; blank times sort last, and the
    // stable sort keeps nodes with equal times in input order.
    return sortedWith(Comparator { current, next -> next.time.compareTo(current.time) })
}

/**
 * Joins the non-blank parts with a space: status "已签收" with invoice true gives "已签收 已开发票", while a
 * blank status and no invoice give "".
 */
internal fun QimoyiOrderDetail.logisticsStatusLabel(): String {
    return listOf(
        logistics.status,
        if (invoice) "已开发票" else ""
    ).filter { it.isNotBlank() }.joinToString(" ")
}

internal fun QimoyiOrderDetail.logisticsNumberLabel(): String {
    // A platform value "X" yields "X快递单号：" plus the number; a blank platform gives just "快递单号："
    // plus the number.
    val prefix = if (logisticsPlatform.isNotBlank()) "${logisticsPlatform}快递单号" else "快递单号"
    return "${prefix}：${logistics.number}"
}

private fun Any?.text(defaultValue: String = ""): String {
    // Whatever asString returns is replaced by defaultValue when blank, so whitespace-only values
    // also fall back.
    return asString(this).ifBlank { defaultValue }
}

/**
 * Loose boolean reading: numbers are truncated by toInt, so 0.5 counts as false; the string "
 * False " trims and lowercases to "false" and is false, while "1" or "yes" is true; null and any
 * other type are false.
 */
private fun Any?.truthy(): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> this.toInt() != 0
        is String -> {
            val value = trim()
            value.isNotBlank() && value != "0" && value.lowercase() != "false"
        }
        else -> false
    }
}
