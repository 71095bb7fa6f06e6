package cn.valrorio.book.pages.book.statistics.investment.create

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private const val CUSTOM_ITEM_API = "customItem/get/items"
private const val CUSTOM_ITEMS_ROUTE = "pages/book/common/custom/items"
private const val PERSON_SELECTOR_ROUTE = "pages/book/common/selector/selector"
private const val SAVE_ADD_API = "v3/bill/account/invest/add"
private const val SAVE_UPDATE_API = "v3/bill/account/invest/upt"
private const val DELETE_API = "v3/bill/account/invest/del"
private const val MAX_IMAGE_COUNT = 5

private val INVESTMENT_DIVIDER_COLOR = Color(0xFFF0F0F0)

// Draws a 0.5dp line along the bottom edge of the element.
private fun Modifier.investmentBottomDivider(color: Color = INVESTMENT_DIVIDER_COLOR): Modifier = drawBehind {
  val strokeWidth = 0.5.dp.toPx()
  // The centre is raised by half the stroke so the whole line stays inside the bounds and is not
  // half clipped. With a height of 100px and a 1.5px stroke, y is 99.25.
  val y = size.height - strokeWidth / 2f
  drawLine(color, Offset(0f, y), Offset(size.width, y), strokeWidth)
}

// Key identifying this page instance: book, account and the bill of the active tab
// ("new" when creating).
private fun RouteState.pageStateKey(): String {
  // Tab 0 uses the cost bill; any other tab uses the sale bill.
  val bill = when (activeTab) {
    0 -> costBill
    else -> saleBill
  }
  // While creating, the key ends in "new" whatever the bill id, so every new entry for one book
  // and account shares a key.
  return "investment_create:${book.bookId}:${account.id}:${if (isCreate) "new" else bill.billId}"
}

/**
 * Joins the page key, picker kind and tab, giving a separate event name for each tab of each page.
 */
private fun investmentCreatePickerEvent(
  pageStateKey: String,
  kind: String,
  tab: Int,
): String = "$pageStateKey:$kind:$tab"

@Composable
fun BookStatisticsInvestmentCreateCreatePage(
  params: Map<String, Any> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
  InvestmentCreateContent(params, onBack, onNavigate)
}

/**
 * Renders the same content as the book statistics page.
 */
@Composable
fun CashbookStatisticsInvestmentCreatePage(
  params: Map<String, Any> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
  InvestmentCreateContent(params, onBack, onNavigate)
}
