package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Sale entry of the daily create page; passes its arguments straight to the sale form.
@Composable
fun Sale(
    bill: CostRefundDailyBillDetail = CostRefundDailyBillDetail(type = "收入"),
    isCreate: Boolean = true,
    book: SaleDailyCreateBook = SaleDailyCreateBook(),
    isAppring: Boolean = false,
    isApprer: Boolean = false,
    approvalRecords: List<Map<String, Any?>> = emptyList(),
    flowRecords: List<Map<String, Any?>> = emptyList(),
    flows: List<SaleDailyApprovalFlow> = emptyList(),
    payTypes: List<CostRefundDailyPayAccountItem> = emptyList(),
    showBalance: Boolean = false,
    bindItems: List<SaleDailySubjectBindItem> = emptyList(),
    subjects: List<SaleDailySubjectItem> = emptyList(),
    bookset: SaleDailyLinkedBookset? = null,
    refundBill: CostRefundDailyBillDetail? = null,
    canModify: Boolean = true,
    overviewAuth: Boolean = true,
    autoFocusAmount: Boolean = false,
    onAutoFocusAmountConsumed: () -> Unit = {},
    restoreAmountFocus: Boolean = false,
    onRestoreAmountFocusRequested: () -> Unit = {},
    onRestoreAmountFocusConsumed: () -> Unit = {},
    modifier: Modifier = Modifier,
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
    onBillChange: (CostRefundDailyBillDetail) -> Unit = {},
    onDirty: () -> Unit = {},
) {
    // Arguments are forwarded by name, so a parameter added to this signature has no effect until
    // it is also passed here. When the caller omits bill, the form receives this file's default, a
    // new detail with type "收入", not any default the form declares. The bill changes only through
    // onBillChange; nothing here keeps a copy.
    DailyCreateSaleForm(
        bill = bill,
        isCreate = isCreate,
        book = book,
        isAppring = isAppring,
        isApprer = isApprer,
        approvalRecords = approvalRecords,
        flowRecords = flowRecords,
        flows = flows,
        payTypes = payTypes,
        showBalance = showBalance,
        bindItems = bindItems,
        subjects = subjects,
        bookset = bookset,
        refundBill = refundBill,
        canModify = canModify,
        overviewAuth = overviewAuth,
        autoFocusAmount = autoFocusAmount,
        onAutoFocusAmountConsumed = onAutoFocusAmountConsumed,
        restoreAmountFocus = restoreAmountFocus,
        onRestoreAmountFocusRequested = onRestoreAmountFocusRequested,
        onRestoreAmountFocusConsumed = onRestoreAmountFocusConsumed,
        modifier = modifier,
        onNavigate = onNavigate,
        onBillChange = onBillChange,
        onDirty = onDirty,
    )
}
