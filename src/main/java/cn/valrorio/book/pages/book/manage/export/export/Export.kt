/*
 * Lists the kinds of export available for one book and opens the chosen one. The book id is parsed
 * from the route params, and an invalid id shows a toast and navigates back. ExportEntries drives
 * the rows: each entry supplies the title (text), a grey subtitle (typeName), the type value and
 * the target route. A tap passes bookId and type to that route.
 */
package cn.valrorio.book.pages.book.manage.export.export

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni

/**
 * Same records route as the customer export page, but opened here with bookId only.
 */
private const val EXPORT_RECORD_ROUTE = "pages/book/manage/export/record/record"

/**
 * List order is row order on screen.
 */
private val ExportEntries = listOf(
    ExportEntry("车辆账单", "车源", "车辆的收车、成本、销售账单", "pages/book/manage/export/car/car"),
    ExportEntry("日常账单", "日常", "日常收入、支出账单", "pages/book/manage/export/daily/daily"),
    ExportEntry("账本流水", "账本流水", "各收支账户的流水", "pages/book/manage/export/investment/investment"),
    ExportEntry("报销审批记录", "报销审批", "申请报销的审批记录", "pages/book/manage/export/approval/approval"),
    ExportEntry("考核记录", "考核", "员工考核记录", "pages/book/manage/export/assess/assess"),
    ExportEntry("考勤记录", "考勤", "员工打卡、请假记录", "pages/book/manage/export/attendance/attendance"),
    ExportEntry("客户资料", "客户", "客户及跟进记录", "pages/book/manage/export/customer/customer"),
)

/**
 * 导出账单: one row per kind of export; each opens its export page with the book id. The nav bar opens the export records.
 */
@Composable
fun BookManageExportExportPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val routeState = remember(params) {
        // A Number or a numeric string is accepted. "7" gives 7, and a missing or non-numeric
        // value gives 0, which marks the route invalid.
        val bookId = (params["bookId"] as? Number)?.toLong() ?: params["bookId"]?.toString()?.toLongOrNull() ?: 0L
        ExportRouteState(bookId = bookId, valid = bookId > 0L)
    }

    // Runs when routeState changes. An invalid id shows a toast and leaves, before any row can
    // send bookId 0.
    LaunchedEffect(routeState) {
        if (!routeState.valid) {
            Uni.showFailToast("页面参数错误")
            onBack()
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        NavBar(
            title = "导出账单",
            rightText = "导出记录",
            onBackClick = onBack,
            onRightClick = { onNavigate(EXPORT_RECORD_ROUTE, mapOf("bookId" to routeState.bookId)) }
        )
        // The 1 dp top padding sits outside the white background, so the page's grey shows through
        // as a divider between rows. A tap sends bookId and the entry's type to entry.routeName.
        ExportEntries.forEach { entry ->
            Row(
                modifier = Modifier
                    .padding(top = 1.dp)
                    .fillMaxWidth()
                    .height(60.dp)
                    .background(colorResource(R.color.color_FFFFFF))
                    .clickable { onNavigate(entry.routeName, mapOf("bookId" to routeState.bookId, "type" to entry.type)) }
                    .padding(horizontal = 15.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1 lets the text column take all remaining width, pushing the arrow to the
                // end.
                Column(modifier = Modifier.weight(1f)) {
                    Text(text = entry.text, color = colorResource(R.color.color_333333), fontSize = displayService.getFontSize(15f).sp)
                    Text(text = entry.typeName, color = colorResource(R.color.color_8B8B8B), fontSize = displayService.getFontSize(12f).sp)
                }
                // Keeps at least 10 dp between long text and the arrow.
                Spacer(modifier = Modifier.padding(start = 10.dp))
                Icon(symbol = "\ueac3", iconSize = 14f, iconColor = colorResource(R.color.color_8B8B8B))
            }
        }
    }
}
