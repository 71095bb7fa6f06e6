package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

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
    // Every argument is forwarded unchanged; with no arguments, the card gets a bill of the
    // default type and an empty pay-account list.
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
    // Keyed on both flags, so the click lambda is rebuilt only when one of them changes and the
    // tip always reflects the current values.
    val onClick = remember(overviewAuth, closed) { { showReadonlyTip(overviewAuth, closed) } }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(35.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "以下是该笔账单历史记录（仅可查看无法修改）",
            color = colorResource(R.color.color_C40000),
            fontSize = getDisplayService().getFontSize(12f).sp,
            textAlign = TextAlign.Center,
        )
    }
}

private fun noOpNavigate(route: String, params: Map<String, Any?>) {
}

private fun readListState(state: MutableState<List<Map<String, Any>>>): List<Map<String, Any>> {
    return state.value
}

private fun readSecondListState(state: MutableState<List<Map<String, Any>>>): List<Map<String, Any>> {
    return state.value
}

private fun readFlagState(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Writing the value makes composables that read this state recompose.
 */
private fun writeFlagState(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

// Opens the voucher files of the bill in read-only mode.
private fun openVoucherFiles(function: (String, Map<String, Any?>) -> Unit, detail: CostRefundDailyBillDetail) {
    // The title is the item name with a fixed suffix, so an item named "A" gets the title "A"
    // followed by that suffix; the remarks are passed as the content.
    function("pages/bookset/add/file/file", mapOf(("files" to detail.voucher.files), ("pdfTitle" to detail.itemName + "[凭证文件]"), ("pdfContent" to detail.remarks), ("name" to "文件"), ("look" to true)))
}
