/*
 * Lets the user add an applicant to a book as a member, after choosing a role and viewing ranges.
 * The book and applicant are read once per params map, and the page only submits when both ids are
 * positive. The editable contact info starts from the applicant's data. It is then changed by
 * payloads that the role and date range pages send back through EventUtil. Payloads kept while the
 * page was away are applied first, then live listeners take over. Confirming opens a modal, then
 * posts the member. A `saving` flag blocks repeated submits, and on success the contacts list is
 * told to refresh.
 */
package cn.valrorio.book.pages.book.manage.contacts.select_role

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
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.launch

private const val ROLE_ROUTE = "pages/book/manage/contacts/role/role"
private const val DATE_RANGE_ROUTE = "pages/book/manage/contacts/date_range/date_range"

/**
 * Adds an applicant to the book: the role ("选择" mode of the role page) and the viewing ranges (date range page) come
 * back on "contact-info.role" / "contact-info.dateRange"; 确定添加 posts "accountBook/addMember".
 */
@Composable
fun BookManageContactsSelectRolePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // This scope belongs to the composition, so a request started in addMember is cancelled if the
    // page leaves composition.
    val scope = rememberCoroutineScope()
    // Keyed on params, so it is only rebuilt for a different params map. valid needs both ids
    // above zero: a missing "book" entry gives bookId 0, and addMember then refuses to post.
    val initial = remember(params) {
        val book = SelectRoleBookInfo.from(params["book"])
        val applier = SelectRoleApplier.from(params["info"])
        SelectRoleInitialState(book = book, applier = applier, valid = book.bookId > 0L && applier.id > 0L)
    }
    // Keyed on initial, so new route params reset any role or ranges already picked; plain
    // recomposition keeps them.
    var info by remember(initial) { mutableStateOf(SelectRoleContactInfo.fromApplier(initial.applier)) }
    // Set before the request starts and cleared after it ends, so taps during a request neither
    // post twice nor reopen the modal.
    var saving by remember { mutableStateOf(false) }

    // A payload that is not a map is ignored. A blank role or roleName keeps the current value,
    // but roleId is always replaced: {"roleId":"7","roleName":""} gives roleId 7 and keeps the old
    // roleName, while a missing roleId becomes 0.
    fun applyRole(payload: Any?) {
        val row = payload.asMap() ?: return
        info = info.copy(
            role = row.text("role").ifBlank { info.role },
            roleId = row.value("roleId").asLong(),
            roleName = row.text("roleName").ifBlank { info.roleName }
        )
    }

    // All six date fields are overwritten together, and a missing key becomes "", so a payload
    // without soldStartDate clears that field.
    fun applyDateRange(payload: Any?) {
        val row = payload.asMap() ?: return
        info = info.copy(
            startDate = row.text("startDate"), endDate = row.text("endDate"),
            soldStartDate = row.text("soldStartDate"), soldEndDate = row.text("soldEndDate"),
            dailyStartDate = row.text("dailyStartDate"), dailyEndDate = row.text("dailyEndDate")
        )
    }

    // The picker pages hand their result back while this page is away, so a kept payload is applied first.
    DisposableEffect(Unit) {
        EventUtil.consumeSticky("contact-info.role")?.let(::applyRole)
        EventUtil.consumeSticky("contact-info.dateRange")?.let(::applyDateRange)
        // DisposableEffect must end with a DisposableEffectResult. This object, given both
        // listener ids, is what Compose calls when the page leaves composition.
        SelectRoleDisposableEffect(
            roleEventId = EventUtil.on("contact-info.role") { applyRole(it) },
            dateEventId = EventUtil.on("contact-info.dateRange") { applyDateRange(it) }
        )
    }

    // Checks run in order: a request already running ends silently, and invalid route data shows a
    // toast without posting.
    fun addMember() {
        if (saving) return
        if (!initial.valid) {
            Uni.showToast("数据异常，请稍后再试")
            return
        }
        saving = true
        Uni.showLoading("正在添加")
        scope.launch {
            // Success needs a numeric code of 200. A code sent as the string "200" fails the
            // Number cast and is handled as an error showing msg.
            runCatching { postAddMember(userService.runtimeUserId, initial.book, initial.applier, info) }
                .onSuccess { response ->
                    if ((response["code"] as? Number)?.toInt() == 200) {
                        // Listeners of "contacts.init" get refresh=true before this page closes.
                        EventUtil.fire("contacts.init", mapOf("refresh" to true))
                        Uni.showToast("添加成功")
                        onBack()
                    } else {
                        Uni.showToast(response["msg"]?.toString() ?: "添加失败")
                    }
                }
                .onFailure { Uni.showToast("网络异常，请稍后再试") }
            // runCatching never rethrows, so these two lines run after success, server error and
            // network failure alike.
            Uni.hideLoading()
            saving = false
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        NavBar(title = "添加成员", onBackClick = onBack)
        Column(modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)).padding(15.dp)) {
            // Falls back to the phone number when the applicant has no name.
            Text(
                text = initial.applier.name.ifBlank { initial.applier.phone },
                color = colorResource(R.color.color_333333),
                fontSize = displayService.getFontSize(16f).sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "${initial.applier.phone}  ${initial.applier.date}",
                modifier = Modifier.padding(top = 5.dp),
                color = colorResource(R.color.color_A9A9A9),
                fontSize = displayService.getFontSize(13f).sp
            )
        }
        // Shows the chosen role name; the role page gets the current info as a map and the "选择"
        // type.
        SelectRoleRow("设置身份", info.roleName) {
            onNavigate(ROLE_ROUTE, mapOf("info" to info.toRouteMap(), "type" to "选择"))
        }
        // This row shows no value; the range page is also given the book id alongside the current
        // info.
        SelectRoleRow("设置查看账本范围", "") {
            onNavigate(DATE_RANGE_ROUTE, mapOf("bookId" to initial.book.bookId, "type" to "选择", "info" to info.toRouteMap()))
        }
        Box(
            modifier = Modifier
                .padding(start = 15.dp, top = 55.dp, end = 15.dp)
                .fillMaxWidth()
                .height(44.dp)
                .background(colorResource(R.color.color_C40000), RoundedCornerShape(22.dp))
                .clickable(enabled = !saving) {
                    // addMember only runs when the user confirms; cancelling leaves the page
                    // unchanged.
                    Uni.showModal(title = "提示", content = "确定添加吗？", showCancel = true, cancelText = "取消", confirmText = "确定") { result ->
                        if (result.confirm) addMember()
                    }
                },
            contentAlignment = Alignment.Center
        ) {
            Text(text = "确定添加", color = colorResource(R.color.color_FFFFFF), fontSize = displayService.getFontSize(16f).sp)
        }
    }
}

/**
 * The 1dp top padding lies outside the white background, so the grey page colour shows through as
 * a divider between stacked rows.
 */
@Composable
private fun SelectRoleRow(label: String, value: String, onClick: () -> Unit) {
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

// Reading the route maps (SelectRoleApplier.from, SelectRoleBookInfo.from): the first present key wins.
internal fun Any?.asMap(): Map<String, Any?>? = (this as? Map<*, *>)?.entries?.associate { it.key.toString() to it.value }

/**
 * Keys are tried in order, and a key mapped to null counts as absent: value("a","b") on
 * {"a":null,"b":1} returns 1.
 */
internal fun Map<String, Any?>.value(vararg keys: String): Any? = keys.firstNotNullOfOrNull { this[it] }

/**
 * Null becomes "" and other values use toString, so 5 gives "5".
 */
internal fun Map<String, Any?>.text(vararg keys: String): String = value(*keys)?.toString().orEmpty()

/**
 * Numbers are truncated (3.9 gives 3) and strings are parsed as whole numbers ("12" gives 12).
 * Anything else, including "12.5" and null, gives 0.
 */
internal fun Any?.asLong(): Long = (this as? Number)?.toLong() ?: this?.toString()?.toLongOrNull() ?: 0L

/**
 * Only the Boolean true or the exact string "true" count; "TRUE" and 1 are false.
 */
internal fun Any?.asBoolean(): Boolean = this == true || this?.toString() == "true"
