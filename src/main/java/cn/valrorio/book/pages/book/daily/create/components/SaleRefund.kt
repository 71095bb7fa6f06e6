package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private const val SALE_REFUND_ROUTE_VOUCHER_FILE = "pages/bookset/add/file/file"

// Builds the sale refund card from the route params map, converting the bill and pay-type
// entries before it calls the card overload that takes the typed values.
@Composable
fun DailyCreateSaleRefundCard(
    params: Map<String, Any>,
    modifier: Modifier = Modifier,
    onNavigate: (url: String, params: Map<String, Any>) -> Unit = { _, _ -> },
) {
    // Raw route values are converted here, so the typed overload never sees the untyped map.
    // overviewAuth alone passes true to asBoolean, while showBalance takes the call's default.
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
