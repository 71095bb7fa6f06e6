package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier

private const val SALE_RETURN_FOCUS_DELAY_MS = 650L
private const val SALE_ROUTE_IMAGE_PREVIEW = "pages/common/image_preview/image_preview"
private const val SALE_ROUTE_ITEM = "pages/book/common/custom/items"
private const val SALE_ROUTE_LINK_BOOKSET = "pages/book/manage/linkbookset/linkbookset"
private const val SALE_ROUTE_PAY_TYPE = "pages/book/common/paytype_selector/paytype_selector"
private const val SALE_ROUTE_PERSON = "pages/book/common/selector/selector"
private const val SALE_ROUTE_SUBJECT = "pages/bookset/subjects/select/select"
private const val SALE_ROUTE_VOUCHER_FILE = "pages/bookset/add/file/file"

/**
 * Without a provider above them, readers get true, so system input focus is on by default.
 */
private val LocalSaleSystemInputFocusEnabled: ProvidableCompositionLocal<Boolean> = compositionLocalOf { true }

// Builds the sale form from a raw parameter map, converting each entry to its typed value.
@Composable
fun DailyCreateSaleForm(
    params: Map<String, Any?>,
    modifier: Modifier = Modifier,
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
    onBillChange: (CostRefundDailyBillDetail) -> Unit = {},
) {
    // Map keys differ from parameter names ("approvalRecords" feeds applyRecords, "flowRecords"
    // feeds logRecords), so renaming a key breaks callers that build this map. Missing isCreate,
    // canModify and overviewAuth fall back to true. Bookset and refundBill use the OrNull
    // converters, so a missing entry gives null.
    DailyCreateSaleForm(
        bill = toSaleBill(params["bill"]),
        isCreate = asBoolean(params["isCreate"], true),
        userBook = toSaleBook(params["book"]),
        isAppring = asBoolean(params["isAppring"]),
        isApprer = asBoolean(params["isApprer"]),
        applyRecords = asMapList(params["approvalRecords"]),
        logRecords = asMapList(params["flowRecords"]),
        applyFlows = toSaleApprovalFlows(params["flows"]),
        payTypes = toSalePayTypes(params["payTypes"]),
        showPayTypeBalance = asBoolean(params["showBalance"]),
        bindItems = toSaleBindItems(params["bindItems"]),
        subjects = toSaleSubjects(params["subjects"]),
        linkedBookset = toSaleBooksetOrNull(params["bookset"]),
        refundBill = toSaleBillOrNull(params["refundBill"]),
        canModifyCostRefundRate = asBoolean(params["canModify"], true),
        hasOverviewAuthority = asBoolean(params["overviewAuth"], true),
        autoFocusAmountDigital = asBoolean(params["autoFocusAmount"]),
        modifier = modifier,
        onNavigate = onNavigate,
        onBillChange = onBillChange,
    )
}
