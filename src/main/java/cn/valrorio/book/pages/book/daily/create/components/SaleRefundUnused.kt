/*
 * Shows a saved sale or refund daily bill as a read-only card in Compose and loads that bill's
 * approval history. Loosely typed route params and server maps are converted into typed bill,
 * pay-account, approval and timeline values by the converters at the end, with fallback keys and
 * defaults wherever a field is missing. DailyCreateSaleRefundCard keeps approval records and flow
 * records in state keyed by the bill id. A LaunchedEffect fills that state from
 * loadSaleRefundApprovalData on the IO dispatcher. The rows below it read the bill, and their taps
 * go through showReadonlyTip, which explains why nothing can be edited. Navigation leaves through
 * the onNavigate callback, so the caller decides how routes and params are handled.
 */
package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.ApprTimeline
import cn.valrorio.common.components.ApprTimelineFlow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.getDisplayService
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.components.Icon
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.size
import androidx.compose.ui.layout.ContentScale
import cn.valrorio.book.components.AutoScalePersonDateLayout
import cn.valrorio.common.services.displayService
import coil.compose.AsyncImage
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.res.painterResource
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.components.ApprTimelinePerson
import cn.valrorio.common.components.ApprTimelineStep
import cn.valrorio.common.utils.Uni
import org.json.JSONArray
import org.json.JSONObject

/**
 * Route of the voucher file page; openVoucherFiles passes the same path as a literal string.
 */
private const val SALE_REFUND_ROUTE_VOUCHER_FILE = "pages/bookset/add/file/file"

// Builds the sale refund card from the route params map, converting the bill and pay-type
// entries before it calls the card overload that takes the typed values.
@Composable
fun DailyCreateSaleRefundCard(
    params: Map<String, Any>,
    modifier: Modifier = Modifier,
    onNavigate: (url: String, params: Map<String, Any>) -> Unit = { _, _ -> },
) {
    // Converts each entry of the untyped map before delegating. A missing or non-map "bill"
    // becomes a default bill whose saleStatus is "收入". Each "payTypes" element is converted by
    // toSaleRefundPayType. true is passed as the fallback for overviewAuth, while showBalance gets
    // no explicit fallback.
    DailyCreateSaleRefundCard(
        detail = toSaleRefundBill(params["bill"]),
        payTypes = asMapList(params["payTypes"]).map { toSaleRefundPayType(it) },
        showBalance = params["showBalance"].asBoolean(),
        bookId = params["bookId"].asLong(),
        booksetName = params["booksetName"].asString(),
        overviewAuth = params["overviewAuth"].asBoolean(true),
        modifier = modifier,
        onNavigate = onNavigate,
    )
}

/**
 * Card for a daily sale or refund bill: notice, main rows, readonly panel, remarks, images,
 * footer and approval timeline. Approval and flow records are reloaded when the bill changes.
 */
@Composable
fun DailyCreateSaleRefundCard(
    bill: CostRefundDailyBillDetail = CostRefundDailyBillDetail(saleStatus = "收入"),
    payTypes: List<CostRefundDailyPayAccountItem> = emptyList(),
    showBalance: Boolean = false,
    bookId: Long = 0L,
    booksetName: String = "",
    overviewAuth: Boolean = true,
    modifier: Modifier = Modifier,
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // The state is remembered per bill id, so switching to another bill starts from empty lists
    // rather than showing the previous bill's records while the new load runs.
    var approvalRecords by remember(bill.billId) { mutableStateOf(emptyList<Map<String, Any?>>()) }
    var flowRecords by remember(bill.billId) { mutableStateOf(emptyList<Map<String, Any?>>()) }
    // Seeded from the current approval status so the first frame already shows or hides the
    // pending row before the effect runs.
    var isAppring by remember(bill.billId) { mutableStateOf(bill.approval.status == "待审批") }

    // Restarts whenever the ledger, the bill id or the sale status changes; a restart cancels any
    // load that is still in flight for the old keys.
    LaunchedEffect(bookId, bill.billId, bill.saleStatus) {
        // Re-synced on every restart because the remembered value is only recomputed when billId
        // changes, not when bookId or saleStatus do.
        isAppring = bill.approval.status == "待审批"
        // Ids of zero or below mean there is nothing to query. The default bookId of 0L therefore
        // renders the card without any network call and with empty approval data.
        if (bookId <= 0L || bill.billId <= 0L) {
            approvalRecords = emptyList()
            flowRecords = emptyList()
            return@LaunchedEffect
        }
        // The query type is derived from the sale status: "收入" maps to "支出", and every other
        // value, including blank, maps to "成本".
        val bookType = if (bill.saleStatus == "收入") "支出" else "成本"
        // Any exception from the load, including one from getFlowRecords (which the loader does
        // not catch), lands in onFailure and clears both lists together.
        runCatching {
            withContext(Dispatchers.IO) {
                loadSaleRefundApprovalData(bookId, bookType, bill.billId)
            }
        }.onSuccess { (records, flows) ->
            approvalRecords = records
            flowRecords = flows
        }.onFailure {
            approvalRecords = emptyList()
            flowRecords = emptyList()
        }
    }

    // Recomputed only when the record list or the bill id changes. The result is the first record
    // for this bill whose status is "同意", or null when no such record exists.
    val approvedRecord = remember(approvalRecords, bill.billId) {
        currentApprovedRecord(approvalRecords, bill.billId)
    }
    // Both conditions read the same status string, so the pending row shows only while the bill is
    // still "待审批" and the effect has not cleared the flag.
    val showPending = isAppring && bill.approval.status == "待审批"
    // Conversion is cached per flow list, so recompositions caused by unrelated state do not
    // rebuild the timeline objects.
    val timelineFlows = remember(flowRecords) {
        flowRecords.mapNotNull { toTimelineFlow(it) }
    }

    // The sections are stacked top to bottom on a light grey background, with a 7.5dp gap above
    // the first one.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_F0F0F0))
            .padding(top = 7.5.dp)
    ) {
        // The notice, main row and money row all receive overviewAuth and the closed flag, which
        // decide what message a tap on them shows.
        SaleRefundNotice(overviewAuth, bill.closed)
        // The item name is drawn in the C40000 colour resource under the fixed "收入项目" title.
        SaleRefundMainRow("收入项目", bill.itemName, R.color.color_C40000, overviewAuth, bill.closed)
        SaleRefundMoneyRow(bill.money, overviewAuth, bill.closed)
        // The whole readonly panel is skipped when the bill has no amount text. Tapping its
        // pending row opens the approval detail route with the bill's approval id.
        if (bill.money.isNotBlank()) {
            SaleRefundReadonlyPanel(
                detail = bill,
                list = payTypes,
                showBalance = showBalance,
                overviewAuth = overviewAuth,
                booksetName = booksetName,
                showPending = showPending,
                approvalItem = approvedRecord,
                onPendingClick = {
                    onNavigate(RouteNames.APPROVAL_DETAIL, mapOf("apprId" to bill.approval.apprId))
                }
            )
        }
        // Remarks, images and the footer are always composed. Each of them handles its own empty
        // case with placeholder text or by drawing nothing.
        SaleRefundRemarks(bill.remarks, overviewAuth, bill.closed)
        SaleRefundImages(bill.imgList, overviewAuth, bill.closed, onNavigate)
        SaleRefundFooterInfo(bill)
        // One ApprTimeline entry is drawn per converted flow, and the last argument is true only
        // for the final element of the list.
        if (timelineFlows.isNotEmpty()) {
            Column(modifier = Modifier.fillMaxWidth()) {
                timelineFlows.forEachIndexed { index, flow ->
                    ApprTimeline(1, flow, index == timelineFlows.lastIndex)
                }
            }
        }
    }
}

/**
 * Queries the approval records linked to this bill, then the flow records for the ledger and type.
 * The two results are returned as a pair, approval records first.
 */
private suspend fun loadSaleRefundApprovalData(
    bookId: Long,
    bookType: String,
    billId: Long,
): Pair<List<Map<String, Any?>>, List<Map<String, Any?>>> {
    // The client is obtained outside the try block, so a failure here propagates to the caller's
    // runCatching instead of yielding an empty list.
    val authClient = ApiClientManager.getAuthInstance()
    var approvalRecords = emptyList<Map<String, Any?>>()
    // 获取审批记录
    try {
        // Requests the first page of up to 100 records for this bill in descending order. The
        // ledger id goes in the URL params and the bill id goes in the body under "associated".
        val approvalResp = authClient.call(
            interfaceTag = "queryApprovalRecordList",
            method = "POST",
            urlParams = mapOf("ledgerid" to bookId.toString()),
            body = mapOf(
                "associated" to billId,
                "type" to bookType,
                "page" to 1,
                "pagesize" to 100,
                "addorders" to "desc"
            )
        ).getOrNull()
        // A failed call gives null from getOrNull, and a null response yields an empty list rather
        // than an error.
        approvalRecords = approvalResp?.let { ApprovalModels.parseApprovalRecords(it) } ?: emptyList()
    } catch (_: Throwable) {
        approvalRecords = emptyList()
    }

    // getFlowRecords is called outside the try, so its exceptions are not converted to an empty
    // list here.
    return approvalRecords to getFlowRecords(bookId, bookType)
}

/**
 * A 45dp label-value row whose surface, text and value colours all come from the detail helpers
 * keyed on showBalance, followed by an inset divider.
 */
@Composable
private fun SaleRefundMainRow(
    title: String,
    value: String,
    colorRes: Int,
    showBalance: Boolean,
    closed: Boolean
) {
    // The value colour is resolved through detailValueColor, which takes both the showBalance flag
    // and the row's colour resource.
    val detailColor = detailTextColor(showBalance)
    val valueColor = detailValueColor(showBalance, colorRes)
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(detailSurfaceColor(showBalance))
                .height(45.dp)
                .padding(start = 15.dp, end = 15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = title, fontSize = 15.sp, color = detailColor, fontWeight = FontWeight.Normal)
            // The weighted spacer takes all free width, which pushes the value text to the end of
            // the row.
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = value,
                fontSize = 15.sp,
                color = valueColor,
                fontWeight = FontWeight.Normal
            )
        }
        // The divider is inset 15dp on both sides to line up with the row's horizontal padding.
        Divider(
            thickness = 0.5.dp,
            color = detailDividerColor(showBalance),
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, end = 15.dp)
        )
    }
}

/**
 * Draws the amount right-aligned in a tall top block and the label in a separate block beneath it,
 * both on the showBalance-dependent surface colour.
 */
@Composable
private fun SaleRefundMoneyRow(
    money: String,
    showBalance: Boolean,
    closed: Boolean
) {
    val detailText = detailTextColor(showBalance)
    // The displayed amount comes from visibleMoneyText, so whether the raw money string is shown
    // depends on that helper and showBalance.
    val moneyDisplay = visibleMoneyText(showBalance, money)
    val moneyColor = detailValueColor(showBalance, R.color.color_C40000)
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(detailSurfaceColor(showBalance))
                .padding(start = 15.dp, end = 15.dp, top = 51.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.Top
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The spacer pushes the currency sign and the amount together to the trailing
                // edge.
                Spacer(modifier = Modifier.weight(1f))
                Row {
                    Text(text = "￥", fontSize = 20.sp, color = moneyColor, fontWeight = FontWeight.SemiBold)
                    Text(text = moneyDisplay, fontSize = 20.sp, color = moneyColor, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(detailSurfaceColor(showBalance))
                .padding(15.dp)
        ) {
            // The label switches to "打烊后金额" when the bill is closed and reads "金额：" otherwise.
            Text(
                text = if (closed) "打烊后金额" else "金额：",
                fontSize = 15.sp,
                color = detailText,
                fontWeight = FontWeight.Normal
            )
        }
        Divider(thickness = 0.5.dp, color = detailDividerColor(showBalance))
    }
}

/**
 * Lists the bill's details as label-value rows: date, bookset, accounts, operator, customer,
 * supplier, custom pay entries and an optional pending-approval row. Any saleStatus other than
 * "收入", blank included, counts as a refund, which changes the account label and hides the
 * settlement-subject row.
 */
@Composable
private fun SaleRefundReadonlyPanel(
    detail: CostRefundDailyBillDetail,
    list: List<CostRefundDailyPayAccountItem>,
    showBalance: Boolean,
    overviewAuth: Boolean,
    booksetName: String,
    showPending: Boolean,
    approvalItem: CostRefundApprovalRecordItem?,
    onPendingClick: () -> Unit
) {
    val isRefund = detail.saleStatus != "收入"
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(detailSurfaceColor(showBalance))
            .padding(start = 15.dp, end = 15.dp, top = 15.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 13.dp)
        ) {
            Text(text = "日期", fontSize = 12.sp, color = detailTextColor(showBalance))
            Spacer(modifier = Modifier.weight(1f))
            // The month and day are zero-padded to two digits, so month 3 and day 12 render as
            // "03" and "12". The year is printed as stored, without padding.
            Text(
                text = "${detail.year}-${detail.month.toString().padStart(2, '0')}-${
                    detail.day.toString().padStart(2, '0')
                }",
                fontSize = 12.sp,
                color = colorResource(R.color.color_21005C)
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 13.dp)
        ) {
            Text(text = "账套", fontSize = 12.sp, color = detailTextColor(showBalance))
            Spacer(modifier = Modifier.weight(1f))
            // A blank bookset name falls back to the literal "账套1".
            Text(
                text = booksetName.ifBlank { "账套1" },
                fontSize = 12.sp,
                color = colorResource(R.color.color_21005C)
            )
        }
        // The settlement subject row appears for income bills only.
        if (!isRefund) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 13.dp)
            ) {
                Text(text = "结算科目", fontSize = 12.sp, color = detailTextColor(showBalance))
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    text = detail.payAccountName,
                    fontSize = 12.sp,
                    color = colorResource(R.color.color_21005C)
                )
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 13.dp)
        ) {
            // The same account name field is labelled "退款账户" for refunds and "收款账户" for income.
            if (isRefund) {
                Text(text = "退款账户", fontSize = 12.sp, color = detailTextColor(showBalance))
            } else {
                Text(text = "收款账户", fontSize = 12.sp, color = detailTextColor(showBalance))
            }
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = detail.incomeAccountName,
                fontSize = 12.sp,
                color = colorResource(R.color.color_21005C)
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 13.dp)
        ) {
            Text(text = "操作人", fontSize = 12.sp, color = detailTextColor(showBalance))
            Spacer(modifier = Modifier.weight(1f))
            // When the author name is blank, the author id is shown instead.
            Text(
                text = detail.authorName.ifBlank { detail.authorId },
                fontSize = 12.sp,
                color = colorResource(R.color.color_21005C)
            )
        }
        // For refunds the value is the fixed word "退款"; for income it is the bill's incomeType.
        if (detail.money.isNotBlank()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 13.dp)
            ) {
                Text(text = "收支", fontSize = 12.sp, color = detailTextColor(showBalance))
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    text = if (isRefund) "退款" else detail.incomeType,
                    fontSize = 12.sp,
                    color = colorResource(R.color.color_21005C)
                )
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 13.dp)
        ) {
            Text(text = "所属客户", fontSize = 12.sp, color = detailTextColor(showBalance))
            Spacer(modifier = Modifier.weight(1f))
            // A blank customer name is shown as "无", and the supplier row below does the same.
            Text(
                text = detail.customerName.ifBlank { "无" },
                fontSize = 12.sp,
                color = colorResource(R.color.color_21005C)
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 13.dp)
        ) {
            Text(text = "所属供应商", fontSize = 12.sp, color = detailTextColor(showBalance))
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = detail.supplierName.ifBlank { "无" },
                fontSize = 12.sp,
                color = colorResource(R.color.color_21005C)
            )
        }
        // Each custom pay entry gets its own row, keyed by index and id so that Compose ties each
        // row to that pair. An entry with a null or blank name is labelled by its 1-based
        // position, so an unnamed third entry reads "自定义3".
        if (list.isNotEmpty()) {
            list.
            forEachIndexed { index, item ->
                androidx.compose.runtime.key(index, item.id) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 13.dp)
                    ) {
                        Text(
                            text = if (item.name.isNullOrBlank()) "自定义${index + 1}" else item.name,
                            fontSize = 12.sp,
                            color = detailTextColor(showBalance)
                        )
                        Spacer(modifier = Modifier.weight(1f))
                        Text(
                            text = item.value.ifBlank { "无" },
                            fontSize = 12.sp,
                            color = colorResource(R.color.color_21005C)
                        )
                    }
                }
            }
        }
        // clickable is applied before padding, so the bottom padding is part of the tap target
        // that opens the approval detail.
        if (showPending) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onPendingClick)
                    .padding(bottom = 13.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A pill-shaped orange badge holding the "待审批" label in white text.
                Box(
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(colorResource(R.color.color_FF9466))
                        .padding(horizontal = 7.dp, vertical = 1.dp)
                ) {
                    Text(
                        text = "待审批",
                        fontSize = 10.sp,
                        color = Color.White,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center
                    )
                }
                Spacer(modifier = Modifier.width(10.dp))
                Text(
                    text = "修改后将重新发起审批",
                    fontSize = 12.sp,
                    color = detailTextColor(showBalance),
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}

/**
 * Renders a single line of notice text when the bill is closed, and nothing at all when it is
 * open.
 */
@Composable
private fun SaleRefundNotice(showBalance: Boolean, closed: Boolean) {
    if (closed) {
        Text(
            text = "收入大于成本，此刻已为正常盈利",
            modifier = Modifier
                .fillMaxWidth()
                .background(detailSurfaceColor(showBalance))
                .padding(start = 65.dp, end = 30.dp, top = 30.dp),
            fontSize = 14.sp,
            color = detailTextColor(showBalance)
        )
    }
}

/**
 * The label and the value share one Box. The value is shifted 58dp to start beside the label
 * rather than below it. Blank remarks are shown as "无".
 */
@Composable
private fun SaleRefundRemarks(remarks: String, showBalance: Boolean, closed: Boolean) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxSize()
            .background(detailSurfaceColor(showBalance))
            .padding(start = 15.dp, end = 15.dp, top = 15.dp)
    ) {
        Text(
            text = if (closed) "打烊后备注" else "备注：",
            fontSize = 15.sp,
            color = detailTextColor(showBalance),
            fontWeight = FontWeight.Normal
        )
        Text(
            text = if (remarks.isBlank()) "无" else remarks,
            modifier = Modifier.padding(start = 58.dp),
            fontSize = 15.sp,
            color = detailTextColor(showBalance)
        )
    }
}

/**
 * Draws nothing for an empty list. Otherwise it shows a label and a row of image cards whose tap
 * opens the photo route. The card reports a position and URLs, and the URLs are joined with
 * commas, so ["a","b"] becomes "a,b".
 */
@Composable
private fun SaleRefundImages(
    imgList: List<ImageItem>,
    showBalance: Boolean,
    closed: Boolean,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    if (imgList.isNotEmpty()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(detailSurfaceColor(showBalance))
                .padding(15.dp)
        ) {
            Text(
                text = if (closed) "打烊后图片" else "图片：",
                fontSize = 15.sp,
                color = detailTextColor(showBalance),
                fontWeight = FontWeight.Normal
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 58.dp, top = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                imgList.forEach { img ->
                    ImageCard(
                        img = img,
                        onClick = { pos, urls ->
                            onNavigate(
                                RouteNames.PHOTO,
                                mapOf(
                                    "imgIndex" to pos,
                                    "img_ids" to urls.joinToString(separator = ",")
                                )
                            )
                        }
                    )
                }
            }
        }
    }
}

/**
 * A record line with the bookkeeper ("无" when blank) at the start and the last-modified value at
 * the end. The colours are always those for showBalance = false.
 */
@Composable
private fun SaleRefundFooterInfo(detail: CostRefundDailyBillDetail) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(detailSurfaceColor(showBalance = false))
            .padding(15.dp),
        verticalAlignment = Alignment.Top
    ) {
        Text(text = "记录人：", fontSize = 15.sp, color = detailTextColor(false), fontWeight = FontWeight.Normal)
        Text(text = detail.bookman.ifBlank { "无" }, fontSize = 15.sp, color = detailTextColor(false), fontWeight = FontWeight.Normal)
        Spacer(modifier = Modifier.weight(1f))
        Text(text = "最后一次编辑：", fontSize = 15.sp, color = detailTextColor(false), fontWeight = FontWeight.Normal)
        Text(text = detail.lastmodify.toString(), fontSize = 15.sp, color = detailTextColor(false), textAlign = TextAlign.End, fontWeight = FontWeight.Normal)
    }
}

/**
 * Forwards every argument unchanged to DailyCreateSaleRefundCard. Its default bill is built with
 * type = "收入".
 */
@Composable
fun SaleRefund(
    bill: CostRefundDailyBillDetail = CostRefundDailyBillDetail(type = "收入"),
    payTypes: List<CostRefundDailyPayAccountItem> = emptyList(),
    showBalance: Boolean = false,
    bookId: Long = 0,
    booksetName: String = "",
    overviewAuth: Boolean = true,
    modifier: Modifier = Modifier,
    onNavigate: (route: String, params: Map<String, Any?>) -> Unit = { _, _ -> },
) {
    DailyCreateSaleRefundCard(
        bill = bill,
        payTypes = payTypes,
        showBalance = showBalance,
        bookId = bookId,
        booksetName = booksetName,
        overviewAuth = overviewAuth,
        modifier = modifier,
        onNavigate = onNavigate,
    )
}

// Banner telling the user the history below is read-only; tapping it shows the matching tip.
@Composable
private fun SaleRefundNotice(overviewAuth: Boolean, closed: Boolean) {
    // The click lambda is remembered per overviewAuth and closed pair, so recomposition passes the
    // same instance to clickable until one of them changes.
    val onClick = remember(overviewAuth, closed) { { showReadonlyTip(overviewAuth, closed) } }
    // The full-width 35dp banner is itself the tap target that explains the read-only state.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(35.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The 12sp base size is scaled through the display service, like most text in the later
        // composables.
        Text(
            text = "以下是该笔账单历史记录（仅可查看无法修改）",
            color = colorResource(R.color.color_C40000),
            fontSize = getDisplayService().getFontSize(12f).sp,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * A navigation callback that accepts a route and params and does nothing with them.
 */
private fun noOpNavigate(route: String, params: Map<String, Any?>) {
}

/**
 * Returns the current list. Reading value during composition subscribes the caller to later
 * writes.
 */
private fun readListState(state: MutableState<List<Map<String, Any>>>): List<Map<String, Any>> {
    return state.value
}

/**
 * Same as readListState: returns the state's current list.
 */
private fun readSecondListState(state: MutableState<List<Map<String, Any>>>): List<Map<String, Any>> {
    return state.value
}

/**
 * Returns the current flag value of the state.
 */
private fun readFlagState(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Assigning value notifies every composition that has read this state, which schedules them for
 * recomposition.
 */
private fun writeFlagState(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

// Opens the voucher files of the bill in read-only mode.
private fun openVoucherFiles(function: (String, Map<String, Any?>) -> Unit, detail: CostRefundDailyBillDetail) {
    // The title is the item name with "[凭证文件]" appended, so an item "X" gives "X[凭证文件]". The
    // remarks are sent as the content and the file list is passed as stored.
    function("pages/bookset/add/file/file", mapOf(("files" to detail.voucher.files), ("pdfTitle" to detail.itemName + "[凭证文件]"), ("pdfContent" to detail.remarks), ("name" to "文件"), ("look" to true)))
}

/**
 * A 55dp white row with a bold 113dp-wide title, an end-aligned value and a trailing icon. Tapping
 * anywhere on it shows the read-only tip.
 */
@Composable
private fun SaleRefundMainRow(
    title: String,
    value: String,
    valueColorRes: Int,
    overviewAuth: Boolean,
    closed: Boolean,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(55.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable { showReadonlyTip(overviewAuth, closed) },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            modifier = Modifier
                .width(113.dp)
                .padding(start = 15.dp),
            text = title,
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(17.0f).sp,
            fontWeight = FontWeight.Bold
        )
        // The weight gives the value all width between the fixed title and the icon. A long value
        // is cut to one line with an ellipsis.
        Text(
            modifier = Modifier.weight(1f),
            text = value,
            color = colorResource(valueColorRes),
            fontSize = getDisplayService().getFontSize(17.0f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Icon(
            modifier = Modifier.padding(start = 8.dp, end = 15.dp),
            symbol = "\ueac3",
            iconColor = colorResource(R.color.color_000000),
            iconSize = 12f
        )
    }
    HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
}

/**
 * The amount sits in a fixed 150dp end-aligned slot followed by "元". A blank amount leaves the
 * slot empty and uses the grey colour resource, but the unit keeps its red colour.
 */
@Composable
private fun SaleRefundMoneyRow(
    money: String,
    overviewAuth: Boolean,
    closed: Boolean,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(55.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable { showReadonlyTip(overviewAuth, closed) },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            modifier = Modifier
                .width(113.dp)
                .padding(start = 15.dp),
            text = "收入金额",
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(17.0f).sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.weight(1f))
        Text(
            modifier = Modifier.width(150.dp),
            text = money,
            color = colorResource(if (money.isBlank()) R.color.color_8B8B8B else R.color.color_C40000),
            fontSize = getDisplayService().getFontSize(17.0f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End
        )
        Text(
            modifier = Modifier.padding(start = 8.dp, end = 15.dp),
            text = "元",
            color = colorResource(R.color.color_C40000),
            fontSize = getDisplayService().getFontSize(17.0f).sp,
            fontWeight = FontWeight.Bold
        )
    }
    HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
}

/**
 * Shows the bookkeeper name and the bill date inside a panel row titled "收款人/日期".
 * AutoScalePersonDateLayout receives the name, date, base font sizes and reserved width, and hands
 * back a textScale. That scale is applied to every font size and line height inside, so the name
 * and date shrink together.
 */
@Composable
private fun SaleRefundPersonDateRow(bill: CostRefundDailyBillDetail, overviewAuth: Boolean) {
    SaleRefundPanelRow("收款人/日期", overviewAuth, bill.closed) {
        // Resolves to the trimmed bookkeeper info name, then the trimmed bookkeeper field, then
        // the "请选择" placeholder.
        val name = bill.bookkeeperName()
        val hasPortrait = bill.bookkeeperInfo.portrait.isNotBlank()
        AutoScalePersonDateLayout(
            name,
            bill.date,
            displayService.getFontSize(15f),
            displayService.getFontSize(15f),
            // Leave room for the avatar when the bookkeeper has one
            if (hasPortrait) 72.dp else 45.dp,
            Modifier
                .weight(1f)
                .height(33.dp)
                .padding(end = 15.dp),
        ) { textScale ->
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The 22dp round avatar is composed only when a portrait URL exists; this
                    // matches the wider 72dp reservation passed above.
                    if (hasPortrait) {
                        AsyncImage(
                            model = bill.bookkeeperInfo.portrait,
                            contentDescription = null,
                            modifier = Modifier
                                .padding(end = 5.dp)
                                .size(22.dp)
                                .clip(CircleShape)
                                .border(0.5.dp, colorResource(R.color.color_DCDCDC), CircleShape),
                            contentScale = ContentScale.Crop,
                        )
                    }
                    // The name is drawn in the darker colour when a real bookkeeper name exists,
                    // and in grey when the placeholder is shown.
                    Text(
                        name,
                        color = colorResource(
                            if (bill.hasBookkeeperName()) R.color.color_333333 else R.color.color_8B8B8B
                        ),
                        fontSize = (displayService.getFontSize(15f) * textScale).sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = (displayService.getFontSize(17f) * textScale).sp,
                        maxLines = 1,
                    )
                    Icon(
                        "\ueab5",
                        14f,
                        colorResource(R.color.color_000000),
                        modifier = Modifier.padding(start = 6.dp, end = 5.dp),
                    )
                }
                // The date is drawn as stored, at the same scaled size as the name, and followed
                // by its own icon.
                Text(
                    bill.date,
                    modifier = Modifier.padding(end = 6.dp),
                    color = colorResource(R.color.color_333333),
                    fontSize = (displayService.getFontSize(15f) * textScale).sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = (displayService.getFontSize(17f) * textScale).sp,
                    maxLines = 1,
                )
                Icon("\ueab5", 14f, colorResource(R.color.color_000000))
            }
        }
    }
}

/**
 * Wraps the account content in a panel row titled "收入账户". Taps on the row fall through to the
 * read-only tip because no onClick is given.
 */
@Composable
private fun SaleRefundAccountRow(
    bill: CostRefundDailyBillDetail,
    payTypes: List<CostRefundDailyPayAccountItem>,
    showBalance: Boolean,
    overviewAuth: Boolean,
) {
    SaleRefundPanelRow("收入账户", overviewAuth, bill.closed) {
        SaleRefundAccountRowContent(bill, payTypes, showBalance)
    }
}

/**
 * Shows the account name end-aligned, optionally followed by its balance, then a trailing icon.
 */
@Composable
private fun RowScope.saleRefundAccountRowContent(
    detail: CostRefundDailyBillDetail,
    payTypes: List<CostRefundDailyPayAccountItem>,
    showBalance: Boolean
) {
    Row(
        Modifier.weight(1f),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A blank pay type is shown as "其他", the same fallback that balanceText uses when it
        // matches accounts by name.
        val accountText = detail.payType.takeIf { it.isNotBlank() } ?: "其他"
        Text(
            text = accountText,
            modifier = Modifier.weight(1f),
            color = colorResource(cn.valrorio.book.R.color.color_333333),
            fontSize = getDisplayService().getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            softWrap = false,
        )
        // The text is empty when balances are hidden or no account matches, and in that case no
        // balance Text is composed.
        val balanceText = balanceText(detail, payTypes, showBalance)
        if (balanceText.isNotBlank()) {
            Text(
                balanceText,
                modifier = Modifier.padding(start = 4.dp),
                color = colorResource(cn.valrorio.book.R.color.color_606060),
                fontSize = getDisplayService().getFontSize(13f).sp
            )
        }
        Icon(
            "\ueac3",
            10f,
            colorResource(cn.valrorio.book.R.color.color_000000),
            null,
            Modifier.padding(start = 8.dp, end = 15.dp)
        )
    }
}

/**
 * Shows how many voucher files the bill has. An empty list reads "上传文件" and three files read
 * "3个文件". Taps go to the supplied onClick.
 */
@Composable
private fun SaleRefundVoucherFilesRow(
    detail: CostRefundDailyBillDetail,
    showed: Boolean,
    onClick: () -> Unit
) {
    SaleRefundPanelRow(
        title = "发票或凭证文件",
        showed = showed,
        closed = detail.closed,
        onClick = onClick
    ) {
        val text = if (detail.voucher.files.isEmpty()) "上传文件" else "${detail.voucher.files.size}个文件"
        Text(
            text,
            modifier = Modifier.weight(1f),
            color = colorResource(cn.valrorio.book.R.color.color_000000),
            fontSize = getDisplayService().getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End
        )
        Icon(
            "\ueac3",
            10f,
            colorResource(cn.valrorio.book.R.color.color_000000),
            null,
            Modifier.padding(start = 8.dp, end = 15.dp)
        )
    }
}

/**
 * Shows the approval flow name in parentheses next to a toggle image. The toggle2 drawable is used
 * while the status is "待审批" and toggle1 for every other status.
 */
@Composable
private fun SaleRefundApprovalToggleRow(
    detail: CostRefundDailyBillDetail,
    showed: Boolean
) {
    SaleRefundPanelRow(
        title = "",
        showed = showed,
        closed = detail.closed,
        divider = false,
        content = {
        }
    ) {
        // The flow name is trimmed before the parentheses are added. Without a name, a weighted
        // spacer keeps the toggle at the end.
        if (detail.approval.flowName.isNotBlank()) {
            Text(
                "(${detail.approval.flowName.trim()})",
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 5.dp),
                color = colorResource(cn.valrorio.book.R.color.color_C4C4C4),
                fontSize = getDisplayService().getFontSize(12f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                softWrap = false
            )
        } else {
            Spacer(Modifier.weight(1f))
        }
        Image(
            painterResource(if (detail.approval.status == "待审批") cn.valrorio.book.R.drawable.toggle2 else cn.valrorio.book.R.drawable.toggle1),
            contentDescription = null,
            modifier = Modifier
                .padding(end = 15.dp)
                .size(38.dp, 23.dp)
        )
    }
}

/**
 * Shows whether the bill's voucher is sent to the bookset. When it is sent, the debit and credit
 * subjects, the voucher amount, an explanatory note and the send status follow.
 */
@Composable
private fun SaleRefundBooksetSection(
    detail: CostRefundDailyBillDetail,
    overviewAuth: Boolean,
    booksetName: String
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // A 1dp white line separates this section from the rows above.
        HorizontalDivider(
            thickness = 1.dp,
            color = colorResource(id = R.color.color_FFFFFF)
        )

        SaleRefundPanelRow(
            title = "",
            overviewAuth = overviewAuth,
            disabled = detail.closed,
            extendBottom = false,
            titleContent = {}
        ) {
            Spacer(modifier = Modifier.weight(1f))
            // Toggle image reflects whether the voucher is sent to the bookset
            Image(
                painter = painterResource(id = if (detail.voucher.send) R.drawable.toggle2 else R.drawable.toggle1),
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 15.dp)
                    .size(38.dp, 23.dp)
            )
        }

        // The detail rows appear only when voucher.send is true, matching the toggle state drawn
        // above.
        if (detail.voucher.send) {
            SaleRefundSubjectRow("借方科目", detail.voucher.jieName, overviewAuth, detail.closed)
            SaleRefundSubjectRow("贷方科目", detail.voucher.daiName, overviewAuth, detail.closed)
            SaleRefundVoucherMoneyRow(detail, overviewAuth)

            Text(
                text = "注：以上信息仅发送到账套 “待记凭证”中，会计需在“待记凭证”中做进一步处理。",
                modifier = Modifier.padding(start = 40.dp, top = 5.dp, end = 15.dp),
                color = colorResource(id = R.color.color_C40000),
                fontSize = getDisplayService().getFontSize(10f).sp
            )
            // The status line is skipped when the text is blank, which voucherStatusText returns
            // for a bill without a positive id.
            val status = detail.voucherStatusText(booksetName)
            if (status.isNotBlank()) {
                Text(
                    text = status,
                    modifier = Modifier.padding(start = 40.dp, top = 4.dp, end = 15.dp, bottom = 5.dp),
                    color = colorResource(id = R.color.color_8B8B8B),
                    fontSize = getDisplayService().getFontSize(10f).sp
                )
            }
        }
    }
}

/**
 * A subject row indented 40dp. A blank value shows "请选择" in grey; otherwise the value is shown in
 * black, on one line, with an ellipsis.
 */
@Composable
private fun SaleRefundSubjectRow(
    title: String,
    value: String,
    overviewAuth: Boolean,
    closed: Boolean
) {
    SaleRefundPanelRow(
        title = title,
        overviewAuth = overviewAuth,
        disabled = closed,
        horizontalPadding = 40.dp
    ) {
        val text = value.ifBlank { "请选择" }
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = colorResource(id = if (value.isBlank()) R.color.color_8B8B8B else R.color.color_000000),
            fontSize = getDisplayService().getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Icon(
            value = "\ueac3",
            iconSize = 10f,
            iconColor = colorResource(id = R.color.color_000000),
            modifier = Modifier.padding(start = 8.dp, end = 15.dp)
        )
    }
}

/**
 * Shows the voucher amount at the end of a 40dp-indented panel row, as stored and with no unit.
 */
@Composable
private fun SaleRefundVoucherMoneyRow(
    detail: CostRefundDailyBillDetail,
    overviewAuth: Boolean
) {
    SaleRefundPanelRow(
        title = "凭证金额",
        overviewAuth = overviewAuth,
        disabled = detail.closed,
        horizontalPadding = 40.dp
    ) {
        Spacer(modifier = Modifier.weight(1f))
        Text(
            text = "${detail.voucher.money}",
            modifier = Modifier.padding(end = 15.dp)
        )
    }
}

/**
 * Draws the amount inside a bordered 130x28dp box followed by "元". A blank amount shows "请输入" in
 * grey, and a filled one is drawn in C40000.
 */
@Composable
fun RowScope.SaleRefundVoucherMoneyRow(detail: CostRefundDailyBillDetail) {
    Text(
        text = detail.voucher.money.ifBlank { "请输入" },
        modifier = Modifier
            .width(130.dp)
            .height(28.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .border(0.5.dp, colorResource(R.color.color_DCDCDC), RoundedCornerShape(3.dp))
            .padding(
                end = 4.dp
            ),
        color = colorResource(if (detail.voucher.money.isBlank()) R.color.color_8B8B8B else R.color.color_C40000),
        fontSize = displayService.getFontSize(15f).sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.End
    )
    Text(
        text = "元",
        modifier = Modifier.padding(
            start = 6.dp,
            end = 15.dp
        ),
        color = colorResource(R.color.color_000000),
        fontSize = displayService.getFontSize(15f).sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * A 34dp tappable row with a title (or a custom leading slot), then the caller's content, and an
 * optional white 1dp divider beneath.
 */
@Composable
private fun SaleRefundPanelRow(
    title: String,
    overviewAuth: Boolean,
    closed: Boolean,
    divider: Boolean = true,
    titleStartPadding: Dp = 15.dp,
    leading: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
    content: @Composable RowScope.() -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(34.dp)
            .clickable {
                // Without a handler the row is read-only and only explains why
                if (onClick != null) {
                    // The supplied handler replaces the read-only tip entirely.
                    onClick()
                } else {
                    showReadonlyTip(overviewAuth, closed)
                }
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // When a leading composable is given, it replaces the title text, and the title string is
        // not drawn.
        if (leading != null) {
            leading()
        } else {
            Text(
                text = title,
                modifier = Modifier.padding(start = titleStartPadding),
                color = colorResource(R.color.color_606060),
                fontSize = displayService.getFontSize(14f).sp
            )
        }
        content()
    }
    // The divider is drawn outside the Row, so it spans the full width below it.
    if (divider) {
        HorizontalDivider(
            thickness = 1.dp,
            color = colorResource(R.color.color_FFFFFF)
        )
    }
}

/**
 * Padding comes before background here, so the white rounded box is inset 15dp from each side and
 * the text gets a further 10dp inside it.
 */
@Composable
private fun SaleRefundRemarkBox(text: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 15.dp)
            .background(
                colorResource(R.color.color_FFFFFF),
                RoundedCornerShape(4.dp)
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = text,
            modifier = Modifier
                .fillMaxWidth()
                .padding(10.dp),
            color = colorResource(R.color.color_333333),
            fontSize = displayService.getFontSize(13f).sp,
            lineHeight = displayService.getFontSize(15f).sp
        )
    }
}

/**
 * The modifier order gives a 15dp outer margin, then the light grey rounded background, then 10dp
 * of inner padding around the grey text.
 */
@Composable
private fun SaleRefundRemarkBox(s: String) {
    Text(
        text = s,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 15.dp)
            .background(
                colorResource(R.color.color_F4F4F4),
                RoundedCornerShape(4.dp)
            )
            .padding(horizontal = 10.dp, vertical = 10.dp),
        color = colorResource(R.color.color_8B8B8B),
        fontSize = getDisplayService().getFontSize(11f).sp
    )
}

/**
 * The Box lets the seal image overlap the top-end corner of the remarks-and-approver column
 * instead of taking its own space.
 */
@Composable
private fun SaleRefundApprovedSection(item: CostRefundApprovalRecordItem) {
    // 已审批记录：备注 + 审批人 + 盖章
    Box(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 5.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A blank applicant remark is shown as "无"; the approver remark below uses the same
            // fallback.
            SaleRefundRemarkBox(
                "申请人备注：${item.remarks.ifBlank { "无" }}"
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 0.dp, top = 5.dp, end = 0.dp, bottom = 5.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "审批人 ${item.handleTime}",
                    modifier = Modifier.padding(start = 15.dp, end = 5.dp),
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = getDisplayService().getFontSize(12f).sp
                )
                Spacer(modifier = Modifier.weight(1f))
                // The approver avatar is drawn only when a portrait URL exists. The name is still
                // shown without it.
                if (item.approver.portrait.isNotBlank()) {
                    coil.compose.AsyncImage(
                        model = item.approver.portrait,
                        contentDescription = null,
                        modifier = Modifier
                            .padding(end = 4.dp)
                            .size(23.dp)
                            .clip(CircleShape)
                            .border(
                                width = 0.5.dp,
                                color = colorResource(R.color.color_DCDCDC),
                                shape = CircleShape
                            ),
                        contentScale = ContentScale.Crop,
                    )
                }
                Text(
                    text = item.approver.name,
                    modifier = Modifier.padding(end = 15.dp),
                    color = colorResource(R.color.color_606060),
                    fontSize = getDisplayService().getFontSize(13f).sp
                )
            }
            SaleRefundRemarkBox(
                "审批人备注：${item.reply.ifBlank { "无" }}"
            )
        }
        // Aligned to the top end and offset 28dp down and 45dp in, so the 75dp seal sits over the
        // approver line.
        Image(
            painter = painterResource(R.drawable.baoxiao_seal),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 28.dp, end = 45.dp)
                .size(75.dp),
            contentScale = ContentScale.Fit,
        )
    }
}

/**
 * Shows the remarks in a bordered grey box at least 50dp tall. Blank remarks show the "备注信息"
 * placeholder in grey. Tapping the box shows the read-only tip.
 */
@Composable
private fun SaleRefundRemarks(
    remarks: String,
    overviewAuth: Boolean,
    closed: Boolean,
) {
    val empty = remarks.isBlank()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .padding(horizontal = 15.dp, vertical = 10.dp)
    ) {
        Text(
            text = remarks.ifBlank { "备注信息" },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 50.dp)
                .background(colorResource(R.color.color_F0F0F0), RoundedCornerShape(4.dp))
                .border(0.5.dp, colorResource(R.color.color_DCDCDC), RoundedCornerShape(4.dp))
                .clickable(onClick = remember(overviewAuth, closed) { { showReadonlyTip(overviewAuth, closed) } })
                .padding(8.dp),
            color = colorResource(if (empty) R.color.color_8B8B8B else R.color.color_333333),
            fontSize = getDisplayService().getFontSize(14f).sp
        )
    }
}

/**
 * BoxWithConstraints exposes the measured width, and this is passed on as the scope so the image
 * grid can size its cells from it.
 */
@Composable
private fun SaleRefundImages(
    images: List<String>,
    overviewAuth: Boolean,
    closed: Boolean,
    onNavigate: (String, Map<String, Any>) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .padding(start = 15.dp, top = 5.dp, end = 15.dp, bottom = 10.dp)
    ) {
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            saleRefundImagesContent(images, overviewAuth, closed, onNavigate, this)
        }
    }
}

/**
 * Draws up to two right-aligned lines, created and last modified, each with a label, a lighter "｜"
 * separator and then the name and date. The created line needs a non-blank createDate.
 */
@Composable
private fun SaleRefundFooterInfo(detail: CostRefundDailyBillDetail) {
    val greyColorRgb = colorResource(R.color.color_A9A9A9)
    val labelColorRgb = colorResource(R.color.color_DCDCDC)
    val endPadding = 15.dp
    if (detail.createDate.isNotBlank()) {
            Text(
            text = buildAnnotatedString {
                append("创建日期")
                withStyle(style = SpanStyle(color = labelColorRgb)) { append("｜") }
                append("${detail.owner} ${detail.createDate}")
            },
            color = greyColorRgb,
            fontSize = displayService.getFontSize(13F).sp,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp, end = endPadding),
            textAlign = TextAlign.End,
        )
    }
    val updated = detail.updated
    // The modified line is skipped when there is no update info or its date is blank. It is also
    // skipped when it repeats the creation entry exactly, meaning the same name as the owner and
    // the same date as createDate.
    if (updated != null && updated.date.isNotBlank() && !(updated.name == detail.owner && updated.date == detail.createDate)) {
            Text(
            text = buildAnnotatedString {
                append("最后修改")
                withStyle(style = SpanStyle(color = labelColorRgb)) { append("｜") }
                append("${updated.name} ${updated.date}")
            },
            color = greyColorRgb,
            fontSize = displayService.getFontSize(13F).sp,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 5.dp, end = endPadding),
            textAlign = TextAlign.End,
        )
    }
}
/**
 * Lays out a five-column grid of thumbnails plus an upload tile. Each cell is (maxWidth − 4 × 8dp)
 * / 5 wide, so a 360dp width gives (360 − 32) / 5 = 65.6dp cells.
 */
@Composable
fun BoxWithConstraintsScope.saleRefundImagesBoxContent(
    list: List<String>,
    function: (String, Map<String, Any>) -> Unit,
    overviewAuth: Boolean,
    closed: Boolean,
) {
    val gridSpacing = 8.dp
    val cellSize = (maxWidth - gridSpacing * 4) / 5
    // Below 10 images an extra cell holds the upload button
    val hasAdd = list.size < 10

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The upload tile counts as one extra item while there are fewer than 10 images.
        val totalItems = list.size + (if (hasAdd) 1 else 0)
        // Ceiling division by five. Seven images plus the tile make 8 items, and (8 + 4) / 5 = 2
        // rows. An empty list still gives one row holding only the tile.
        val rows = (totalItems + 4) / 5
        for (row in 0 until rows) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = if (row == 0) 0.dp else gridSpacing),
                horizontalArrangement = Arrangement.spacedBy(gridSpacing),
                verticalAlignment = Alignment.Top,
            ) {
                for (col in 0 until 5) {
                    // The flat index is row × 5 + col, so cells past the last item in the final
                    // row compose nothing.
                    val index = row * 5 + col
                    if (index < list.size) {
                        val img = list[index]
                        ImageThumb(
                            img,
                            Modifier.clickable {
                                val images = list
                                val i = index
                                // Opens the image preview with the whole list and the tapped
                                // index. Delete controls are switched off and the callback id is
                                // empty.
                                function("pages/common/image_preview/image_preview", mapOf(
                                    "data" to mapOf(
                                        "urls" to images,
                                        "index" to i,
                                        "callbackId" to "",
                                        "delAuth" to false,
                                        "showDelete" to false,
                                    )
                                ))
                            },
                            imageHeight = cellSize,
                            imageWidth = cellSize,
                        )
                    } else if (index == list.size && hasAdd) {
                        // The upload tile does not upload anything; its tap shows the same
                        // read-only tip as the rest of the card.
                        Image(
                            painter = painterResource(id = R.drawable.upload_img),
                            contentDescription = null,
                            contentScale = ContentScale.Fit,
                            modifier = Modifier
                                .size(cellSize)
                                .clickable {
                                    showReadonlyTip(overviewAuth = overviewAuth, closed = closed)
                                },
                        )
                    }
                }
            }
        }
    }
}

/**
 * When overviewAuth is false, a modal without a cancel button explains either that the bill is
 * closed or that this is the overview ledger, depending on closed. When overviewAuth is true, the
 * refund toast is shown whatever closed is.
 */
private fun showReadonlyTip(overviewAuth: Boolean, closed: Boolean) {
    if (!overviewAuth) {
        Uni.showModal(
            content = if (closed) "该账单已封账！仅限查看无法修改；如需修改请联系账本管理员解封之后再操作。"
            else "总览账本仅可查看信息！如需修改/删除/新增信息请切换到对应的账本里操作。",
            showCancel = false
        )
        // Returning here keeps the toast from also appearing after the modal.
        return
    }

    Uni.showToast("该账单已退款！仅可查看无法修改")
}

/**
 * Both candidate names are trimmed. An info name of "  " with a bookkeeper of "A" yields "A", and
 * two blank names yield "请选择".
 */
private fun CostRefundDailyBillDetail.bookkeeperName(): String {
    return bookkeeperInfo.name.trim().ifBlank { bookkeeper.trim().ifBlank { "请选择" } }
}

/**
 * isNotBlank ignores whitespace in the same way the trimmed checks in bookkeeperName do. This
 * returns true exactly when bookkeeperName does not fall back to the placeholder.
 */
private fun CostRefundDailyBillDetail.hasBookkeeperName(): Boolean {
    return bookkeeperInfo.name.isNotBlank() || bookkeeper.isNotBlank()
}

/**
 * Finds the account matching the bill and formats its balance as "余额 <balance>元". The result is
 * empty when balances are hidden, the list is empty, or nothing matches.
 */
private fun CostRefundDailyBillDetail.balanceText(
    payTypes: List<CostRefundDailyPayAccountItem>,
    showBalance: Boolean
): String {
    if (!showBalance || payTypes.isEmpty()) return ""
    // A positive payTypeId is tried first. When no account has that id, the lookup continues with
    // the name match below instead of returning.
    if (payTypeId > 0L) {
        payTypes.find { it.id == payTypeId }?.let { return "余额 ${it.balance}元" }
    }
    // No account with this id: fall back to matching the account by name
    val targetName = payType.trim().ifBlank { "其他" }
    // Both sides are trimmed. A bill whose pay type is blank matches an account named "其他".
    return payTypes.find { it.itemName.trim() == targetName }?.let { "余额 ${it.balance}元" } ?: ""
}

/**
 * Builds "<status>：<bookset> <time>" for the voucher send state. The bill's own bookset name wins
 * over the passed-in one when it is not blank.
 */
private fun CostRefundDailyBillDetail.voucherStatusText(booksetName: String): String {
    if (billId <= 0L) return ""
    val bookset = voucher.bookset.trim().ifBlank { booksetName }
    // A positive voucher id means the voucher was already recorded. Otherwise first selects the
    // "发送到待记凭证" wording and any other case the "已发送到待记凭证" wording.
    val status = if (voucher.vid > 0L) "已发送并已记凭证" else if (voucher.first) "发送到待记凭证" else "已发送到待记凭证"
    val timeText = if (voucher.first) "" else voucher.date
    // When first is true the time is empty, and trim() removes the trailing space, so bookset "B"
    // gives "发送到待记凭证：B".
    return "$status：$bookset $timeText".trim()
}

/**
 * Returns false when the bill has no amount. Otherwise it returns true unless the approved record
 * exists and has status "同意".
 */
private fun showApprovalButton(
    bill: CostRefundDailyBillDetail,
    approvedRecord: CostRefundApprovalRecordItem?
): Boolean {
    if (bill.money.isBlank()) return false
    // A null record makes the safe call yield null, which differs from "同意", so a missing record
    // yields true.
    return approvedRecord?.status != "同意"
}

/**
 * Scans the raw records in order and converts only the first one that belongs to this bill and has
 * status "同意". Records for other bills or with other statuses are skipped, and null is returned
 * when none qualify.
 */
private fun currentApprovedRecord(records: List<Map<String, Any?>>, billId: Long): CostRefundApprovalRecordItem? {
    return records.firstNotNullOfOrNull { item ->
        val recordBillId = item["billId"].asLong()
        val status = item["status"].asString()
        if (recordBillId != billId || status != "同意") null else {
            CostRefundApprovalRecordItem(
                billId = recordBillId,
                status = status,
                remarks = item["remarks"].asString(),
                reply = item["reply"].asString(),
                handleTime = item["handleTime"].asString(),
                approver = item["approver"].toSaleRefundPersonRef()
            )
        }
    }
}

/**
 * Reads a flow map into ApprTimelineFlow. Its "steps" entries are converted one by one through
 * toTimelineStep.
 */
private fun Map<String, Any?>.toTimelineFlow(): ApprTimelineFlow {
    return ApprTimelineFlow(
        flowId = get("flowId").asInt(),
        flowName = get("flowName").asString(),
        step = get("step").asInt(),
        steps = get("steps").asMapList().map { it.toTimelineStep() },
        status = get("status").asString()
    )
}

/**
 * Each step carries one main person and a list of persons, and both go through toTimelinePerson.
 */
private fun Map<String, Any?>.toTimelineStep(): ApprTimelineStep {
    return ApprTimelineStep(
        name = get("name").asString(),
        status = get("status").asString(),
        person = get("person").toTimelinePerson(),
        date = get("date").asString(),
        remarks = get("remarks").asString(),
        persons = get("persons").asMapList().map { it.toTimelinePerson() }
    )
}

/**
 * A value that is not a map becomes an empty ApprTimelinePerson instead of failing.
 */
private fun Any?.toTimelinePerson(): ApprTimelinePerson {
    val item = asMap() ?: return ApprTimelinePerson()
    return ApprTimelinePerson(
        name = item["name"].asString(),
        portrait = item["portrait"].asString(),
        userId = item["userId"].asString()
    )
}

/**
 * A non-map value becomes a default bill whose saleStatus is "收入", the same default the card uses.
 */
private fun Any?.toSaleRefundBill(): CostRefundDailyBillDetail {
    val value = asMap() ?: return CostRefundDailyBillDetail(saleStatus = "收入")
    return value.toSaleRefundBill()
}

/**
 * Several fields accept an alternate key as the fallback: itemName falls back to "name", money to
 * "moneyStr" and bookkeeper to "bookKeeper". payTypeId falls back to "payType" read as a number,
 * and createDate falls back to the first 10 characters of "createTime". Given fallbacks also
 * include "收入" for saleStatus, "其他" for payType and "未申请" for lastApproval.
 */
private fun Map<String, Any?>.toSaleRefundBill(): CostRefundDailyBillDetail {
    return CostRefundDailyBillDetail(
        billId = get("billId").asLong(),
        ownerId = get("ownerId").asLong(),
        owner = get("owner").asString(),
        saleStatus = get("saleStatus").asString("收入"),
        itemId = get("itemId").asLong(),
        itemName = get("itemName").asString(get("name").asString()),
        money = get("money").asString(get("moneyStr").asString()),
        bookkeeper = get("bookkeeper").asString(get("bookKeeper").asString()),
        bookkeeperId = get("bookkeeperId").asLong(),
        bookkeeperInfo = get("bookkeeperInfo").toSaleRefundPersonRef(),
        date = get("date").asString(),
        payType = get("payType").asString("其他"),
        payTypeId = get("payTypeId").asLong(get("payType").asLong()),
        remarks = get("remarks").asString(),
        imgList = get("imgList").asStringList(),
        refund = get("refund").asInt(),
        refundId = get("refundId").asLong(),
        approval = get("approval").toSaleRefundApprovalInfo(),
        voucher = get("voucher").toSaleRefundVoucherInfo(),
        lastApproval = get("lastApproval").asString("未申请"),
        closed = get("closed").asBoolean(),
        createDate = get("createDate").asString(get("createTime").asString().take(10)),
        updated = get("updated").toSaleRefundUpdatedInfo()
    )
}

/**
 * Missing or non-map input gives an empty person reference. The userId is read as a Long.
 */
private fun Any?.toSaleRefundPersonRef(): CostRefundDailyPersonRef {
    val value = asMap() ?: return CostRefundDailyPersonRef()
    return CostRefundDailyPersonRef(
        name = value["name"].asString(),
        userId = value["userId"].asLong(),
        portrait = value["portrait"].asString()
    )
}

/**
 * The same field mapping as toSaleRefundPersonRef, but it produces the approval-person type used
 * in the approval info.
 */
private fun Any?.toSaleRefundApprovalPerson(): CostRefundDailyApprovalPerson {
    val value = asMap() ?: return CostRefundDailyApprovalPerson()
    return CostRefundDailyApprovalPerson(
        name = value["name"].asString(),
        userId = value["userId"].asLong(),
        portrait = value["portrait"].asString()
    )
}

/**
 * Without a map this returns default approval info. Otherwise the status falls back to "未申请" and
 * recheckStep to 1. Persons come from both the "persons" list and the three numbered person
 * entries.
 */
private fun Any?.toSaleRefundApprovalInfo(): CostRefundDailyApprovalInfo {
    val value = asMap() ?: return CostRefundDailyApprovalInfo()
    return CostRefundDailyApprovalInfo(
        status = value["status"].asString("未申请"),
        flowId = value["flowId"].asLong(),
        flowName = value["flowName"].asString(),
        recheck = value["recheck"].asBoolean(),
        recheckStep = value["recheckStep"].asInt(1),
        persons = value["persons"].asMapList().map { it.toSaleRefundApprovalPerson() },
        person1 = value["person1"].toSaleRefundApprovalPerson(),
        person2 = value["person2"].toSaleRefundApprovalPerson(),
        person3 = value["person3"].toSaleRefundApprovalPerson(),
        reply = value["reply"].asString(),
        remarks = value["remarks"].asString(),
        createTime = value["createTime"].asString()
    )
}

/**
 * Without a map this returns default voucher info. vid and first read here decide which status
 * wording voucherStatusText produces.
 */
private fun Any?.toSaleRefundVoucherInfo(): CostRefundDailyVoucherInfo {
    val value = asMap() ?: return CostRefundDailyVoucherInfo()
    return CostRefundDailyVoucherInfo(
        send = value["send"].asBoolean(),
        jie = value["jie"].asString(),
        jieName = value["jieName"].asString(),
        dai = value["dai"].asString(),
        daiName = value["daiName"].asString(),
        setting = value["setting"].asString(),
        name = value["name"].asString(),
        money = value["money"].asString(),
        files = value["files"].asAnyList(),
        date = value["date"].asString(),
        bsId = value["bsId"].asLong(),
        vid = value["vid"].asLong(),
        first = value["first"].asBoolean(),
        bookset = value["bookset"].asString()
    )
}

/**
 * Returns null when the value is not a map or when both name and date are blank, so the footer
 * then skips the last-modified line.
 */
private fun Any?.toSaleRefundUpdatedInfo(): CostRefundUpdatedInfo? {
    val value = asMap() ?: return null
    val name = value["name"].asString()
    val date = value["date"].asString()
    if (name.isBlank() && date.isBlank()) return null
    return CostRefundUpdatedInfo(name = name, date = date)
}

/**
 * The id falls back to "payTypeId" and the name falls back to "name". These id and itemName values
 * are what balanceText matches against the bill.
 */
private fun Map<String, Any?>.toSaleRefundPayType(): CostRefundDailyPayAccountItem {
    return CostRefundDailyPayAccountItem(
        id = get("id").asLong(get("payTypeId").asLong()),
        itemName = get("itemName").asString(get("name").asString()),
        balance = get("balance").asString()
    )
}
