/*
 * Shows which members of a book may export each kind of bill. The book id is read from the route
 * params, and the page shows an error toast and goes back when the id is missing or not positive.
 * Each export type becomes a toggle row whose permission key is looked up by name, and the rows go
 * to the shared PermissionTable.
 */
package cn.valrorio.book.pages.book.manage.permission.export

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import cn.valrorio.book.pages.book.manage.permission.permission.PermissionKey
import cn.valrorio.book.pages.book.manage.permission.permission.PermissionRow
import cn.valrorio.book.pages.book.manage.permission.permission.PermissionRowType
import cn.valrorio.book.pages.book.manage.permission.permission.PermissionTable
import cn.valrorio.common.utils.Uni

/**
 * The list order is the order the rows appear on screen.
 */
private val ExportPermissionRows = listOf(
    ExportPermissionRow("导出车辆账单", ExportPermissionType.Car),
    ExportPermissionRow("导出日常账单", ExportPermissionType.Daily),
    ExportPermissionRow("导出报销审批记录", ExportPermissionType.Appr),
    ExportPermissionRow("导出账本流水", ExportPermissionType.Invest),
    ExportPermissionRow("导出客户资料", ExportPermissionType.Customer),
    ExportPermissionRow("导出考勤记录", ExportPermissionType.Attendance),
    ExportPermissionRow("导出考核记录", ExportPermissionType.Assess),
)

/**
 * 导出账单权限: which members of the book (params "bookId") may export each kind of bill; each export type
 * switches the member permission key of the same name (ExportCar for Car...).
 */
@Composable
fun BookManagePermissionExportPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {}
) {
    val routeState = remember(params) {
        // Accepts a number or a numeric string, so "42" gives 42, while a missing or unparsable
        // value gives 0 and the route is invalid.
        val bookId = (params["bookId"] as? Number)?.toLong() ?: params["bookId"]?.toString()?.toLongOrNull() ?: 0L
        ExportPermissionRouteState(bookId = bookId, valid = bookId > 0L)
    }
    LaunchedEffect(routeState) {
        if (!routeState.valid) {
            Uni.showFailToast("页面参数错误")
            onBack()
        }
    }
    val rows = remember {
        // Builds the key name from the type, so Car gives ExportCar; PermissionKey.valueOf throws
        // if no key has that name.
        ExportPermissionRows.map { PermissionRow(it.title, PermissionRowType.Toggle, PermissionKey.valueOf("Export${it.type.name}")) }
    }
    // The table is still composed when the route is invalid, before the effect above navigates
    // back.
    PermissionTable("导出账单权限", rows, params, onBack)
}
