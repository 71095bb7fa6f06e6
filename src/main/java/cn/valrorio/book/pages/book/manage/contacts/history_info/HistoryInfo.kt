/*
 * Shows one former member of a book and, to the book's manager only, offers to add them back or
 * delete them from the history. The page parses its route params into contact and book info,
 * leaves at once when either id is missing, and then refreshes the book from bookService. Both
 * buttons go through submit, which asks for confirmation and runs the request in the page's
 * coroutine scope. On a 200 code, submit fires contacts.init before leaving. A shared submitting
 * flag makes taps do nothing while a request is running.
 */
package cn.valrorio.book.pages.book.manage.contacts.history_info

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A member who left the book (from the history page: info, type = role, book). The book's manager may add the member
 * back with the former role and ranges, or remove them from the history for good.
 */
@Composable
fun BookManageContactsHistoryInfoPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onBackBy: (Int) -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    // Keyed on params, so a new params map parses both again; the book state is later overwritten
    // with the fetched book.
    val info = remember(params) { mutableStateOf(toHistoryInfoContactInfo(params["info"] as? Map<*, *>)) }
    val book = remember(params) { mutableStateOf(toHistoryInfoBookInfo(params["book"] as? Map<*, *>)) }
    val submitting = remember { mutableStateOf(false) }
    // Manager check: bookRole must equal "管理员". When bookRole is blank, toHistoryInfoBookInfo
    // derives that value from managerRole == true. Any other role hides both buttons.
    val isRoot = book.value.bookRole == "管理员"

    LaunchedEffect(params) {
        // The parsers yield 0 for a missing or unparseable id, so info without a userId leaves the
        // page before any request is made.
        if (info.value.userId <= 0L || book.value.bookId <= 0L) {
            Uni.showFailToast("页面参数错误")
            onBack()
            return@LaunchedEffect
        }
        // A null result keeps the book info taken from params.
        bookService.getBookById(book.value.bookId)?.let { book.value = book.value.updateFromEntity(it) }
    }

    DisposableEffect(Unit) { HideLoadingOnDispose() }

    fun submit(content: String, request: suspend () -> Map<String, Any?>, done: String, leave: () -> Unit) {
        // Only the tap is blocked here. The flag is set once the modal is confirmed and cleared
        // after either outcome.
        if (submitting.value) return
        Uni.showModal(title = "提示", content = content, showCancel = true, cancelText = "取消", confirmText = "确定") { result ->
            if (!result.confirm) return@showModal
            submitting.value = true
            Uni.showLoading("请稍候...")
            scope.launch {
                // runCatching turns a thrown request into the failure branch; code inside the
                // onSuccess body is not covered by it.
                runCatching { request() }.onSuccess { response ->
                    Uni.hideLoading()
                    // The code may arrive as any Number type, e.g. 200.0 from a JSON parse, so it
                    // is normalised with toInt before the comparison; a missing or non-numeric
                    // code counts as failure.
                    if ((response["code"] as? Number)?.toInt() == 200) {
                        EventUtil.fire("contacts.init", mapOf("refresh" to true))
                        Uni.showToast(done)
                        // Waits one second so the success toast is seen before the page goes away.
                        delay(1000)
                        leave()
                    } else {
                        Uni.showToast(response["msg"]?.toString() ?: "操作失败")
                    }
                }.onFailure {
                    Uni.hideLoading()
                    Uni.showToast("网络异常，请稍后再试")
                }
                // Reset after both branches; on success this runs after leave() has already been
                // called.
                submitting.value = false
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        NavBar(title = "历史成员", onBackClick = onBack)
        HistoryInfoRow("姓名", info.value.displayName)
        HistoryInfoRow("手机号", info.value.phone)
        HistoryInfoRow("原身份", info.value.roleName.ifBlank { info.value.role })
        HistoryInfoRow("移除时间", info.value.delTime)
        // Non-managers see only the four read-only rows.
        if (isRoot) {
            HistoryInfoButton("重新添加到账本", Modifier.padding(top = 40.dp)) {
                // Back past the history list to the contacts page, which reloads on contacts.init.
                submit("确定将${info.value.displayName}重新添加到账本吗？", { postAddMember(info, book) }, "添加成功") { onBackBy(2) }
            }
            HistoryInfoButton("彻底删除", Modifier.padding(top = 1.dp)) {
                submit("彻底删除后将不再显示在历史成员中，确定删除吗？", {
                    // The delete request carries the acting user's id from userService, together
                    // with the book and the member.
                    postDeleteContact(userService.runtimeUserId, book, info)
                }, "删除成功", onBack)
            }
        }
    }
}

@Composable
private fun HistoryInfoRow(label: String, value: String) {
    // padding(top = 1.dp) comes before background, so that strip stays uncovered and the grey
    // column background shows through as a 1dp divider between rows.
    Row(
        modifier = Modifier.padding(top = 1.dp).fillMaxWidth().height(55.dp).background(colorResource(R.color.color_FFFFFF)).padding(horizontal = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(text = label, color = colorResource(R.color.color_333333), fontSize = displayService.getFontSize(15f).sp)
        Text(text = value, color = colorResource(R.color.color_000000), fontSize = displayService.getFontSize(15f).sp)
    }
}

@Composable
private fun HistoryInfoButton(text: String, modifier: Modifier, onClick: () -> Unit) {
    Box(
        modifier = modifier.fillMaxWidth().height(55.dp).background(colorResource(R.color.color_FFFFFF)).clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(text = text, color = colorResource(R.color.color_C40000), fontSize = displayService.getFontSize(15f).sp)
    }
}

private fun toHistoryInfoContactInfo(source: Map<*, *>?): HistoryInfoContactInfo {
    // Null values are dropped, so text() returns "" for both missing and null keys.
    val row = source.orEmpty().entries.mapNotNull { (k, v) -> if (v == null) null else k.toString() to v }.toMap()
    fun text(key: String) = row[key]?.toString().orEmpty()
    // userId accepts a number or a numeric string ("42" gives 42L); anything else gives 0, which
    // the page treats as invalid. roleId accepts only a number.
    return HistoryInfoContactInfo(
        userId = (row["userId"] as? Number)?.toLong() ?: text("userId").toLongOrNull() ?: 0L,
        phone = text("phone"), name = text("name"), role = text("role"),
        roleId = (row["roleId"] as? Number)?.toLong() ?: 0L, roleName = text("roleName"), portrait = text("portrait"),
        nickname = text("nickname"), startDate = text("startDate"), endDate = text("endDate"),
        soldStartDate = text("soldStartDate"), soldEndDate = text("soldEndDate"),
        dailyStartDate = text("dailyStartDate"), dailyEndDate = text("dailyEndDate"), delTime = text("delTime")
    )
}

private fun toHistoryInfoBookInfo(source: Map<*, *>?): HistoryInfoBookInfo {
    // Nulls are kept here, but ?.toString().orEmpty() turns a null bookRole into "", which lets
    // the managerRole fallback apply.
    val row = source.orEmpty().entries.associate { (k, v) -> k.toString() to v }
    return HistoryInfoBookInfo(
        bookId = (row["bookId"] as? Number)?.toLong() ?: 0L,
        bookRole = row["bookRole"]?.toString().orEmpty().ifBlank { if (row["managerRole"] == true) "管理员" else "" }
    )
}
