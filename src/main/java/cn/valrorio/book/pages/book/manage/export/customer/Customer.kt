/*
 * Builds the customer export form for one book: a book id parsed from the route params, four
 * pieces of remembered form state (customer type, follow person, start date, end date) and an
 * export action that posts them. The follow person comes back through an event. The person row
 * opens the contact selector with PERSON_EVENT as its event name, and the listener registered in
 * DisposableEffect writes the selector's result into person. Both date boxes edit their state
 * through one DatePickerController, which LabelDatePicker displays. export checks the range and
 * sends the request, then either tells the user to wait or offers copyLink from a modal.
 */
package cn.valrorio.book.pages.book.manage.export.customer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.DatePickerMode
import cn.valrorio.common.components.DatePickerOptions
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.LabelDatePicker
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import java.time.LocalDate
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Export records page, opened from the nav bar with type 客户 so it can show this kind of export.
 */
private const val EXPORT_RECORD_ROUTE = "pages/book/manage/export/record/record"
private const val SELECTOR_CONTACT_ROUTE = "pages/book/common/selector_contact/selector_contact"
/**
 * The selector is given this name and the listener subscribes to the same string, so both must
 * stay identical.
 */
private const val PERSON_EVENT = "export-customer.person"

/**
 * The label itself is the value stored in customerType and handed to CustomerExportRequest, and
 * the first entry is the default.
 */
private val CustomerTypes = listOf("全部", "我的客户", "公共客户", "已成交客户", "已流失客户")

/**
 * 导出客户资料 of one customer type, created in a date range and followed by one member or all (bill/export/customerExcel);
 * a finished file's download link can be copied (bill/generate/excel/token), one still being built is found later in the export records.
 */
@Composable
fun BookManageExportCustomerPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    val controller = remember { DatePickerController() }
    // Keyed on params, so the id is parsed again only when the params change.
    val routeState = remember(params) {
        // Accepts a Number or a numeric string: "12" gives 12, while a missing value or "abc"
        // gives 0, and 0 makes valid false.
        val bookId = (params["bookId"] as? Number)?.toLong() ?: params["bookId"]?.toString()?.toLongOrNull() ?: 0L
        CustomerExportRouteState(bookId = bookId, valid = bookId > 0L)
    }
    // Remembered once, so the default range and the picker's last year stay fixed for the life of
    // the page.
    val today = remember { LocalDate.now() }
    // ISO yyyy-MM-dd strings: the start is day 1 of the current month and the end is its last day,
    // from the 28th to the 31st depending on the month.
    val startDate = remember { mutableStateOf(today.withDayOfMonth(1).toString()) }
    val endDate = remember { mutableStateOf(today.withDayOfMonth(today.lengthOfMonth()).toString()) }
    val customerType = remember { mutableStateOf(CustomerTypes.first()) }
    // The picked follow person: userId 0 (the selector's 全部) exports every member's customers.
    val person = remember { mutableStateOf(0L to "全部") }

    // An invalid route shows a toast and leaves at once, before the user can export with bookId 0.
    LaunchedEffect(routeState) {
        if (!routeState.valid) {
            Uni.showFailToast("页面参数错误")
            onBack()
        }
    }
    DisposableEffect(Unit) {
        // Results that are not maps are ignored. A missing userId becomes 0 (all members) and a
        // missing name becomes 全部.
        val eventId = EventUtil.on(PERSON_EVENT) { result ->
            val item = result as? Map<*, *> ?: return@on
            person.value = ((item["userId"] as? Number)?.toLong() ?: 0L) to (item["name"]?.toString() ?: "全部")
        }
        onDispose {
            // Removes only this page's listener by its id. hideLoading also clears an indicator
            // that export left showing if the page closes mid-request.
            EventUtil.off(PERSON_EVENT, eventId)
            Uni.hideLoading()
        }
    }

    // Opens the shared picker on the given state, limited to 1999-01-01 through December 31 of
    // next year. The confirmed label is cut to its first ten characters, the length of a
    // yyyy-MM-dd date.
    fun pickDate(date: MutableState<String>) {
        controller.open(
            DatePickerOptions(
                mode = DatePickerMode.YEAR_MONTH_DAY,
                value = date.value,
                start = "1999-01-01",
                end = "${today.year + 1}-12-31",
                onConfirm = { date.value = it.label.take(10) }
            )
        )
    }

    fun copyLink(fileId: Long) {
        scope.launch {
            // Success needs code 200 and a non-blank string in data. Either failing shows 获取链接失败,
            // while an exception from post shows the network toast.
            runCatching { httpManager.post<Map<String, Any?>>("bill/generate/excel/token", mapOf("id" to fileId)) }.onSuccess { response ->
                val url = response["data"] as? String
                if ((response["code"] as? Number)?.toInt() != 200 || url.isNullOrBlank()) {
                    Uni.showFailToast("获取链接失败")
                } else {
                    Uni.setClipboardData(url)
                    Uni.showSuccessToast("复制成功")
                }
            }.onFailure { Uni.showFailToast("网络异常，请稍后再试") }
        }
    }

    fun export() {
        // A plain string comparison works because both values are zero-padded yyyy-MM-dd, so text
        // order matches date order. Equal dates are allowed.
        if (startDate.value > endDate.value) {
            Uni.showToast("开始日期不能晚于结束日期")
            return
        }
        // Id 0 is filtered out, which sends an empty list for all members. A positive id sends a
        // one-element list.
        val personIds = listOf(person.value.first).filter { it > 0L }
        val request = CustomerExportRequest(userService.runtimeUserId, routeState.bookId, customerType.value, startDate.value, endDate.value, personIds)
        scope.launch {
            Uni.showLoading("正在导出")
            // Exceptions become null. hideLoading runs before any toast on every path.
            val response = runCatching { httpManager.post<Map<String, Any?>>("bill/export/customerExcel", request.toMap()) }.getOrNull()
            Uni.hideLoading()
            if (response == null) {
                Uni.showFailToast("网络异常，请稍后再试")
                return@launch
            }
            // On any code other than 200, the server's msg is shown, or 导出失败 if there is none.
            if ((response["code"] as? Number)?.toInt() != 200) {
                Uni.showFailToast(response["msg"]?.toString() ?: "导出失败")
                return@launch
            }
            // If data is not a JSONObject, file is null. The status check then fails and fileId
            // falls back to 0.
            val file = response["data"] as? JSONObject
            // Status -1 means the file is not ready yet, so no link is offered and the user is
            // sent to the export records.
            if (file?.optInt("status") == -1) {
                Uni.showToast("正在生成中，请5分钟之后在导出记录中下载！")
                return@launch
            }
            val fileId = file?.optLong("id") ?: 0L
            // The file name in the modal is built from the request fields and the chosen person's
            // name. Confirm copies the link only when fileId is positive, so with fileId 0 it does
            // nothing.
            Uni.showModal(
                title = "提示",
                content = "导出成功\n客户资料-${request.eType}-${person.value.second}-${request.startDate}--${request.endDate}.xlsx",
                showCancel = true,
                cancelText = "取消",
                confirmText = "复制下载链接"
            ) { result -> if (result.confirm && fileId > 0L) copyLink(fileId) }
        }
    }

    // A Box rather than only the Column, so LabelDatePicker can draw over the form.
    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
            NavBar(
                title = "导出客户资料",
                rightText = "导出记录",
                onBackClick = onBack,
                onRightClick = { onNavigate(EXPORT_RECORD_ROUTE, mapOf("bookId" to routeState.bookId, "type" to "客户")) }
            )
            Text(
                text = "导出客户类型",
                color = colorResource(R.color.color_606060),
                fontSize = displayService.getFontSize(13f).sp,
                modifier = Modifier.padding(15.dp)
            )
            Row(
                modifier = Modifier.fillMaxWidth().height(45.dp).background(colorResource(R.color.color_FFFFFF)).padding(horizontal = 15.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each of the five types gets weight 1, so they share the row equally. The one
                // matching customerType is drawn in the highlight color.
                CustomerTypes.forEach { type ->
                    Text(
                        text = type,
                        color = colorResource(if (type == customerType.value) R.color.color_C40000 else R.color.color_333333),
                        fontSize = displayService.getFontSize(13f).sp,
                        modifier = Modifier.weight(1f).clickable { customerType.value = type }
                    )
                }
            }
            Text(
                text = "跟进人",
                color = colorResource(R.color.color_606060),
                fontSize = displayService.getFontSize(13f).sp,
                modifier = Modifier.padding(15.dp)
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(45.dp)
                    .background(colorResource(R.color.color_FFFFFF))
                    .clickable {
                        // showAll lets the selector offer 全部. Its choice arrives later through the
                        // PERSON_EVENT listener, not as a return value.
                        onNavigate(
                            SELECTOR_CONTACT_ROUTE,
                            mapOf("title" to "选择跟进人", "event" to PERSON_EVENT, "bookId" to routeState.bookId, "showAll" to true)
                        )
                    }
                    .padding(horizontal = 15.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(person.value.second, color = colorResource(R.color.color_000000), fontSize = displayService.getFontSize(14f).sp)
                Spacer(modifier = Modifier.weight(1f))
                Icon(symbol = "\ueac3", iconSize = 14f, iconColor = colorResource(R.color.color_8B8B8B))
            }
            Text(
                text = "导出客户创建日期",
                color = colorResource(R.color.color_606060),
                fontSize = displayService.getFontSize(13f).sp,
                modifier = Modifier.padding(15.dp)
            )
            Row(
                modifier = Modifier.fillMaxWidth().height(45.dp).background(colorResource(R.color.color_FFFFFF)).padding(horizontal = 15.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weighted spacer pushes both date boxes to the right edge.
                Spacer(modifier = Modifier.weight(1f))
                CustomerDateBox(startDate.value) { pickDate(startDate) }
                Text(text = "-", modifier = Modifier.padding(horizontal = 2.5.dp))
                CustomerDateBox(endDate.value) { pickDate(endDate) }
            }
            // The whole rounded box is clickable and runs export.
            Box(
                modifier = Modifier
                    .padding(start = 25.dp, top = 60.dp, end = 25.dp)
                    .fillMaxWidth()
                    .height(45.dp)
                    .background(colorResource(R.color.color_C40000), RoundedCornerShape(30.dp))
                    .clickable { export() },
                contentAlignment = Alignment.Center
            ) {
                Text("导出账单", color = colorResource(R.color.color_FFFFFF), fontSize = displayService.getFontSize(16f).sp)
            }
        }
        // Placed after the Column so the picker draws on top of the form whenever pickDate opens
        // the controller.
        LabelDatePicker(controller = controller)
    }
}

@Composable
private fun CustomerDateBox(value: String, onClick: () -> Unit) {
    // Fixed 115×36 dp with a thin rounded border, and the whole box is the tap target.
    Box(
        modifier = Modifier
            .width(115.dp)
            .height(36.dp)
            .border(0.5.dp, colorResource(R.color.color_DCDCDC), RoundedCornerShape(4.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(value, color = colorResource(R.color.color_000000), fontSize = displayService.getFontSize(14f).sp)
    }
}
