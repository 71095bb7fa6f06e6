package cn.valrorio.book.pages.book.daily.create.components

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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
    // These states are keyed on the bill id, so switching to another bill resets them to empty
    // before the new load finishes.
    var approvalRecords by remember(bill.billId) { mutableStateOf(emptyList<Map<String, Any?>>()) }
    var flowRecords by remember(bill.billId) { mutableStateOf(emptyList<Map<String, Any?>>()) }
    // The pending flag starts from the status seen at first composition. The effect below re-syncs
    // it when its keys change.
    var isAppring by remember(bill.billId) { mutableStateOf(bill.approval.status == "待审批") }

    // The load restarts whenever the book, the bill or its sale status changes. Starting it again
    // cancels the load still running for the previous keys.
    LaunchedEffect(bookId, bill.billId, bill.saleStatus) {
        isAppring = bill.approval.status == "待审批"
        // With a non-positive book or bill id, no request is sent. Both lists are cleared so
        // records from an earlier bill are not shown.
        if (bookId <= 0L || bill.billId <= 0L) {
            approvalRecords = emptyList()
            flowRecords = emptyList()
            return@LaunchedEffect
        }
        // Income bills ("收入") query approvals under "支出" and every other status under "成本". The
        // same type is used for both the approval query and the flow query.
        val bookType = if (bill.saleStatus == "收入") "支出" else "成本"
        // Any failure of the load, including the IO work, leaves both lists empty rather than
        // keeping the previous bill's records.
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

    // The approved record is recomputed only when the loaded records or the bill id change.
    val approvedRecord = remember(approvalRecords, bill.billId) {
        currentApprovedRecord(approvalRecords, bill.billId)
    }
    // Both the state flag and the live status must read "待审批". A status change that does not
    // restart the effect still hides the pending row.
    val showPending = isAppring && bill.approval.status == "待审批"
    // Flow maps that toTimelineFlow cannot convert are dropped rather than shown as empty steps.
    val timelineFlows = remember(flowRecords) {
        flowRecords.mapNotNull { toTimelineFlow(it) }
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_F0F0F0))
            .padding(top = 7.5.dp)
    ) {
        SaleRefundNotice(overviewAuth, bill.closed)
        // The overviewAuth flag is passed into the rows' colour parameter, so it picks their text
        // and surface colours.
        SaleRefundMainRow("收入项目", bill.itemName, R.color.color_C40000, overviewAuth, bill.closed)
        SaleRefundMoneyRow(bill.money, overviewAuth, bill.closed)
        // The readonly panel appears only once a money value exists. A blank amount hides date,
        // accounts and custom fields entirely.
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
        SaleRefundRemarks(bill.remarks, overviewAuth, bill.closed)
        SaleRefundImages(bill.imgList, overviewAuth, bill.closed, onNavigate)
        SaleRefundFooterInfo(bill)
        if (timelineFlows.isNotEmpty()) {
            Column(modifier = Modifier.fillMaxWidth()) {
                // Only the last step is flagged, so the timeline's connecting line ends there.
                timelineFlows.forEachIndexed { index, flow ->
                    ApprTimeline(1, flow, index == timelineFlows.lastIndex)
                }
            }
        }
    }
}

private suspend fun loadSaleRefundApprovalData(
    bookId: Long,
    bookType: String,
    billId: Long,
): Pair<List<Map<String, Any?>>, List<Map<String, Any?>>> {
    val authClient = ApiClientManager.getAuthInstance()
    var approvalRecords = emptyList<Map<String, Any?>>()
    // 获取审批记录
    try {
        // Only the first page is requested, at most 100 records, newest first. Records beyond 100
        // are not loaded.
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
        // A failed call (getOrNull gives null) and a parse result both end in a list, so callers
        // never see null.
        approvalRecords = approvalResp?.let { ApprovalModels.parseApprovalRecords(it) } ?: emptyList()
    } catch (_: Throwable) {
        approvalRecords = emptyList()
    }

    // Flow records are fetched even when the approval query failed, so the timeline can still show
    // without approval records.
    return approvalRecords to getFlowRecords(bookId, bookType)
}

@Composable
private fun SaleRefundMainRow(
    title: String,
    value: String,
    colorRes: Int,
    showBalance: Boolean,
    closed: Boolean
) {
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
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = value,
                fontSize = 15.sp,
                color = valueColor,
                fontWeight = FontWeight.Normal
            )
        }
        Divider(
            thickness = 0.5.dp,
            color = detailDividerColor(showBalance),
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, end = 15.dp)
        )
    }
}

@Composable
private fun SaleRefundMoneyRow(
    money: String,
    showBalance: Boolean,
    closed: Boolean
) {
    val detailText = detailTextColor(showBalance)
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
                Spacer(modifier = Modifier.weight(1f))
                Row {
                    // The currency sign is a separate Text, so moneyDisplay must not contain it.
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
            // Closed bills label the amount as the after-closing amount.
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
    // Any sale status other than "收入" is shown as a refund, including an empty status.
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
            // Month and day are zero-padded to two digits, so month 3 and day 7 become "03" and
            // "07". The year is printed as stored.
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
            // A blank bookset name falls back to the default label "账套1".
            Text(
                text = booksetName.ifBlank { "账套1" },
                fontSize = 12.sp,
                color = colorResource(R.color.color_21005C)
            )
        }
        // The settlement-subject row exists only for income bills. Refunds skip it.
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
            // The same incomeAccountName field is labelled as a refund account or a receiving
            // account depending on the bill type.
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
            // When the author name is blank, the raw author id is shown instead, so the row is
            // never empty unless both are blank.
            Text(
                text = detail.authorName.ifBlank { detail.authorId },
                fontSize = 12.sp,
                color = colorResource(R.color.color_21005C)
            )
        }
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
        if (list.isNotEmpty()) {
            list.
            forEachIndexed { index, item ->
                androidx.compose.runtime.key(index, item.id) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 13.dp)
                    ) {
                        // Unnamed custom fields are labelled by 1-based position: index 0 gives
                        // "自定义1", index 2 gives "自定义3".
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
        // The whole pending row is clickable and opens the approval detail for this bill's apprId.
        if (showPending) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onPendingClick)
                    .padding(bottom = 13.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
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

@Composable
private fun SaleRefundNotice(showBalance: Boolean, closed: Boolean) {
    // The profit notice appears only for closed bills. Otherwise nothing is drawn and the card
    // starts with the main row.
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

@Composable
private fun SaleRefundRemarks(remarks: String, showBalance: Boolean, closed: Boolean) {
    // Label and value share one Box and are drawn on top of each other. The value's 58 dp start
    // padding places it after the label.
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
        // The 58 dp offset must match the label width used here and in the image row, or the text
        // overlaps.
        Text(
            text = if (remarks.isBlank()) "无" else remarks,
            modifier = Modifier.padding(start = 58.dp),
            fontSize = 15.sp,
            color = detailTextColor(showBalance)
        )
    }
}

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
            // Thumbnails use the same 58 dp indent as the remarks value, so both line up under
            // their labels.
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

@Composable
private fun SaleRefundFooterInfo(detail: CostRefundDailyBillDetail) {
    // The footer always uses the showBalance = false colours, whatever the card's auth flag is.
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
        // The last-modified value is shown through toString with no formatting.
        Text(text = detail.lastmodify.toString(), fontSize = 15.sp, color = detailTextColor(false), textAlign = TextAlign.End, fontWeight = FontWeight.Normal)
    }
}
