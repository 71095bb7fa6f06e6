/*
 * Shows a form for adding a member to a book by name and phone, and posts it to
 * accountBook/addMember. The name and phone are typed in place. The role and viewing ranges come
 * from picker pages: openPicker saves the form and scroll position under a per-book key, and when
 * the page is rebuilt it restores that snapshot and then merges in any picker payloads. addMember
 * validates the form and uses the saving flag so only one post runs at a time. When the reply code
 * is 200, it fires a contacts refresh and leaves after a short pause.
 */
package cn.valrorio.book.pages.book.manage.contacts.add_member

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.PageReturnStateStore
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val ROLE_ROUTE = "pages/book/manage/contacts/role/role"
private const val DATE_RANGE_ROUTE = "pages/book/manage/contacts/date_range/date_range"

/**
 * Adds a member by name and phone. The role ("选择" mode of the role page) and the viewing ranges (date range page) come
 * back on "contact-info.role" / "contact-info.dateRange"; the form is kept in [PageReturnStateStore] while those pages are
 * open. A core staff or staff user adds with their own role.
 */
@Composable
fun BookManageContactsAddMemberPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    // A positive numeric bookId from params wins. A missing, non-numeric or zero value falls back
    // to the service's current book, so bookId 0 behaves the same as no bookId.
    val bookId = (params["bookId"] as? Number)?.toLong()?.takeIf { it > 0L } ?: bookService.getBookId()
    val bookRole = params["bookRole"]?.toString().orEmpty()
    // The key contains the book id, so a snapshot saved for one book is never restored into
    // another book's form.
    val stateKey = "book-add-member|$bookId"
    // Read only on the first composition. Later recompositions keep this value instead of asking
    // the store again.
    val snapshot = remember { PageReturnStateStore.take<AddMemberReturnSnapshot>(stateKey) }
    val scrollState = rememberScrollState(snapshot?.scrollPosition ?: 0)
    // A restored form wins over a fresh one, so the role a user picked survives the trip to a
    // picker page. Only a fresh form gets the role passed in params.
    var form by remember { mutableStateOf(snapshot?.form ?: AddMemberForm().withBookRole(bookRole)) }
    // Guards against a double submit. addMember returns early and the button is disabled while
    // this is true.
    var saving by remember { mutableStateOf(false) }

    // The picker pages hand their result back while this page is away, so a kept payload is applied first.
    DisposableEffect(Unit) {
        // Non-map payloads are ignored. A blank role or roleName keeps the previous text, but a
        // missing or non-numeric roleId resets it to 0 rather than keeping the old id.
        fun applyRole(payload: Any?) {
            val row = payload as? Map<*, *> ?: return
            form = form.copy(
                role = row["role"]?.toString().orEmpty().ifBlank { form.role },
                roleId = (row["roleId"] as? Number)?.toLong() ?: 0L,
                roleName = row["roleName"]?.toString().orEmpty().ifBlank { form.roleName }
            )
        }
        // All six date fields are replaced together. A key missing from the payload becomes "",
        // which clears that field.
        fun applyDateRange(payload: Any?) {
            val row = payload as? Map<*, *> ?: return
            fun text(key: String) = row[key]?.toString().orEmpty()
            form = form.copy(
                startDate = text("startDate"), endDate = text("endDate"), soldStartDate = text("soldStartDate"),
                soldEndDate = text("soldEndDate"), dailyStartDate = text("dailyStartDate"), dailyEndDate = text("dailyEndDate")
            )
        }
        // Sticky results are drained before subscribing, so a result fired while this page was
        // hidden is applied once here and not lost.
        EventUtil.consumeSticky("contact-info.role")?.let(::applyRole)
        EventUtil.consumeSticky("contact-info.dateRange")?.let(::applyDateRange)
        // This call's value is the effect's disposal result. It receives the two subscription ids
        // and the state key that openPicker writes under.
        AddMemberDisposeEffect(
            roleEventId = EventUtil.on("contact-info.role") { applyRole(it) },
            dateEventId = EventUtil.on("contact-info.dateRange") { applyDateRange(it) },
            focusManager = focusManager,
            stateKey = stateKey
        )
    }

    fun openPicker(route: String, args: Map<String, Any?>) {
        // Saved just before navigating so the current form and scroll offset can be rebuilt on
        // return. The offset is the value fed to rememberScrollState above.
        PageReturnStateStore.put(stateKey, AddMemberReturnSnapshot(bookId, bookRole, form, null, scrollState.value))
        onNavigate(route, args)
    }

    // Checks run in order, and only the first failure shows a toast. The phone must be exactly 11
    // characters; the phone field already keeps digits only and caps input at 11, so any shorter
    // number is rejected here.
    fun addMember() {
        if (saving) return
        if (form.name.isBlank()) {
            Uni.showToast("请输入姓名")
            return
        }
        if (form.phone.length != 11) {
            Uni.showToast("请输入正确的手机号码")
            return
        }
        // Focus is cleared before posting so the keyboard does not stay over the loading dialog.
        focusManager.clearFocus()
        saving = true
        Uni.showLoading("请稍候...")
        scope.launch {
            runCatching {
                // The body is the user and book ids plus the form's route map. With Map plus, a
                // key in the form map would replace the same key on the left.
                httpManager.post<Map<String, Any?>>(
                    "accountBook/addMember",
                    mapOf("userId" to userService.runtimeUserId, "bookId" to bookId) + form.toRouteMap()
                )
            }.onSuccess { response ->
                if ((response["code"] as? Number)?.toInt() == 200) {
                    // Fired before leaving so the contacts page reloads its list.
                    EventUtil.fire("contacts.init", mapOf("refresh" to true))
                    Uni.showToast("添加成功")
                    // Pauses so the success toast is seen before the page closes.
                    delay(1000)
                    onBack()
                } else {
                    Uni.showToast(response["msg"]?.toString() ?: "添加失败")
                }
            }.onFailure { Uni.showToast("网络异常，请稍后再试") }
            // Runs after success, an error reply and a thrown failure alike, so the loader is
            // hidden and the button is enabled again in every case.
            Uni.hideLoading()
            saving = false
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        NavBar(title = "添加账本成员", onBackClick = onBack)
        Column(modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(scrollState)) {
            // Names are cut to 10 characters as they are typed.
            AddMemberInputRow("姓名", form.name, KeyboardType.Text) { form = form.copy(name = it.take(10)) }
            // Non-digits are stripped and the result is capped at 11, so pasting "138-0013-8000"
            // leaves "13800138000".
            AddMemberInputRow("手机号", form.phone, KeyboardType.Phone) { form = form.copy(phone = it.filter(Char::isDigit).take(11)) }
            AddMemberRow("设置身份", form.roleName) {
                openPicker(ROLE_ROUTE, mapOf("info" to form.toRouteMap(), "type" to "选择"))
            }
            // No value is shown for this row; the chosen ranges are kept only in the form.
            AddMemberRow("设置查看账本范围", "") {
                openPicker(DATE_RANGE_ROUTE, mapOf("bookId" to bookId, "type" to "选择", "info" to form.toRouteMap()))
            }
            // The submit button stops taking clicks while a post is running.
            Box(
                modifier = Modifier
                    .padding(start = 15.dp, top = 55.dp, end = 15.dp)
                    .fillMaxWidth()
                    .height(44.dp)
                    .background(colorResource(R.color.color_C40000), RoundedCornerShape(22.dp))
                    .clickable(enabled = !saving) { addMember() },
                contentAlignment = Alignment.Center
            ) {
                Text(text = "立即添加", color = colorResource(R.color.color_FFFFFF), fontSize = displayService.getFontSize(16f).sp)
            }
        }
    }
}

/**
 * A row with the label on the left and a single-line field that fills the rest, with its text
 * aligned to the end.
 */
@Composable
private fun AddMemberInputRow(label: String, value: String, keyboardType: KeyboardType, onValueChange: (String) -> Unit) {
    Row(
        modifier = Modifier.padding(top = 1.dp).fillMaxWidth().height(55.dp).background(colorResource(R.color.color_FFFFFF)).padding(horizontal = 15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = label, color = colorResource(R.color.color_333333), fontSize = displayService.getFontSize(15f).sp)
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.padding(start = 15.dp).weight(1f),
            singleLine = true,
            textStyle = TextStyle(color = colorResource(R.color.color_000000), fontSize = displayService.getFontSize(16f).sp, textAlign = TextAlign.End),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType)
        )
    }
}

/**
 * The whole row is clickable, with the label and the value pushed to opposite ends.
 */
@Composable
private fun AddMemberRow(label: String, value: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .padding(top = 1.dp)
            .fillMaxWidth()
            .height(55.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick)
            .padding(horizontal = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(text = label, color = colorResource(R.color.color_333333), fontSize = displayService.getFontSize(15f).sp)
        Text(text = value, color = colorResource(R.color.color_C40000), fontSize = displayService.getFontSize(15f).sp)
    }
}
