/*
 * Lets the user pick one member's role in the current book, then either hands the choice back or
 * saves it first. The route params are parsed once into an initial state. A launched effect checks
 * that state and fetches the book's custom roles, which are listed after the built-in ones. A
 * click either returns the role at once in "选择" mode, or confirms, posts, hands back, fires
 * "contacts.init" and closes. The setting flag is shared by save, the click handler and the rows,
 * so no second save starts while one is running.
 */
package cn.valrorio.book.pages.book.manage.contacts.role

import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Built-in roles: the server role type and the name shown; the first is offered only to a book administrator.
private val BaseRoles = listOf(
    RoleItem.create(0L, "管理者", "管理员"),
    RoleItem.create(0L, "合伙人", "合伙人"),
    RoleItem.create(0L, "核心员工", "核心员工"),
    RoleItem.create(0L, "员工", "普通员工"),
)

/**
 * Picks a member's role: the built-in roles and the book's custom roles ("bookRole/get"). In "选择" mode the pick is only
 * handed back on "contact-info.role"; otherwise it is saved after a confirm and then handed back.
 */
@Composable
fun BookManageContactsRolePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    // Keyed on params, so new params rebuild the state, and info and book are reset with it.
    val initial = remember(params) { params.toRoleInitialState() }
    val book = remember(initial) { mutableStateOf(initial.book) }
    var info by remember(initial) { mutableStateOf(initial.info) }
    var customRoles by remember { mutableStateOf<List<RoleItem>>(emptyList()) }
    var setting by remember { mutableStateOf(false) }
    // Recomputed on each composition. A book role of "管理员" gives all four built-in roles plus the
    // custom ones; any other book role drops the first built-in and gives three plus custom.
    val roles = (if (book.value.bookRole == "管理员") BaseRoles else BaseRoles.drop(1)) + customRoles

    LaunchedEffect(initial) {
        // An invalid state closes the page before any request is made.
        if (!initial.valid) {
            Uni.showToast("数据异常，请稍后再试")
            onBack()
            return@LaunchedEffect
        }
        runCatching {
            httpManager.post<Map<String, Any?>>("bookRole/get", mapOf("userId" to userService.runtimeUserId, "bookId" to book.value.bookId))
        }.onSuccess { response ->
            val rows = ((response["data"] as? Map<*, *>)?.get("roles") as? List<*>).orEmpty().filterIsInstance<Map<*, *>>()
            // Each custom row uses its "role" text as both role type and shown name. A row without
            // a numeric id gets 0, and handBack and the selection check then treat it as a
            // built-in role.
            customRoles = rows.map { RoleItem.create((it["id"] as? Number)?.toLong() ?: 0L, it["role"].toString(), it["role"].toString()) }
        }.onFailure {
            // Cancellation is rethrown, so leaving the page cancels the effect instead of showing
            // a network toast.
            if (it is kotlinx.coroutines.CancellationException) throw it
            Uni.showToast("网络异常，请稍后再试")
        }
    }
    DisposableEffect(Unit) { HideLoadingOnDispose() }

    fun handBack(item: RoleItem) {
        // A custom role (id > 0) is stored with role type "员工" plus its id. For example, custom id
        // 12 named "会计" gives role "员工", roleId 12, roleName "会计". A built-in role keeps its own
        // role type and id 0.
        info = info.withRole(if (item.id > 0) "员工" else item.role, item.id, item.roleName)
        EventUtil.fireSticky("contact-info.role", info.toRouteMap())
    }

    fun save(item: RoleItem) {
        // Ignores a save while another is in flight; the flag is cleared only after the request
        // finishes.
        if (setting) return
        setting = true
        Uni.showLoading("正在设置")
        scope.launch {
            runCatching { postContactRole(userService.runtimeUserId, info.userId, item, book) }
                .onSuccess { response ->
                    if ((response["code"] as? Number)?.toInt() == 200) {
                        // The role is handed back before the page closes, so the caller receives
                        // it. The one-second delay leaves the success toast visible first.
                        handBack(item)
                        EventUtil.fire("contacts.init", mapOf("refresh" to true))
                        Uni.showToast("设置成功")
                        delay(1000)
                        onBack()
                    } else {
                        // A non-200 code leaves info unchanged and shows the server's message, or
                        // a fallback text.
                        Uni.showToast(response["msg"]?.toString() ?: "设置失败")
                    }
                }
                .onFailure { Uni.showToast("网络异常，请稍后再试") }
            // Runs after success, failure and non-200 alike, so the loading dialog is hidden and
            // clicks are enabled again.
            Uni.hideLoading()
            setting = false
        }
    }

    fun onRoleClick(item: RoleItem) {
        if (setting) return
        // "选择" mode needs no confirmation and sends no request.
        if (initial.type == "选择") {
            handBack(item)
            onBack()
            return
        }
        Uni.showModal(
            title = "提示",
            content = "确定把${info.displayName}改为${item.roleName}身份吗？",
            showCancel = true,
            cancelText = "取消",
            confirmText = "确定",
            success = { result -> if (result.confirm) save(item) }
        )
    }

    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        NavBar(title = "选择身份", onBackClick = onBack)
        Column(modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())) {
            roles.forEach { item ->
                Box(modifier = Modifier.fillMaxWidth().height(0.5.dp).background(colorResource(R.color.color_DCDCDC)))
                // Custom rows match by id. Built-in rows match by name, and only when the member
                // has no custom role id. For example, roleId 0 with roleName "合伙人" marks the "合伙人"
                // row.
                val selected = if (item.id > 0) item.id == info.roleId else info.roleId <= 0 && item.roleName == info.roleName
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(55.dp)
                        .background(colorResource(R.color.color_FFFFFF))
                        .clickable(enabled = !setting) { onRoleClick(item) },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text(
                        text = item.roleName,
                        modifier = Modifier.padding(start = 25.dp),
                        color = colorResource(if (selected) R.color.color_C40000 else R.color.color_333333),
                        fontSize = displayService.getFontSize(15f).sp,
                        fontWeight = FontWeight.Bold
                    )
                    if (selected) {
                        Image(painter = painterResource(R.drawable.check), contentDescription = null, modifier = Modifier.padding(end = 75.dp).size(20.dp))
                    }
                }
            }
        }
    }
}

// Route params: "info" (the member, as ContactInfoData.toRoleRouteMap gives it), "type" and "isOverview"; the book is the
// current one. Without a book, or without a member id outside "选择" mode (the add page's member is not saved yet), the page
// is not valid.
private fun Map<String, Any?>.toRoleInitialState(): RoleInitialState {
    // A missing or non-map "info" gives an empty row, so every field falls back to "" or 0.
    val row = this["info"] as? Map<*, *> ?: emptyMap<String, Any?>()
    fun text(key: String) = row[key]?.toString().orEmpty()
    // Accepts a number or a numeric string. For example, "42" gives 42, while "abc" or a missing
    // key gives 0.
    fun number(key: String) = (row[key] as? Number)?.toLong() ?: row[key]?.toString()?.toLongOrNull() ?: 0L
    val info = RoleContactInfo(
        userId = number("userId"), name = text("name"), nickname = text("nickname"), phone = text("phone"),
        portrait = text("portrait"), role = text("role"), roleId = number("roleId"), roleName = text("roleName")
    )
    // Without a current book, bookId is 0, which makes the state invalid.
    val current = bookService.getBook()
    val book = RoleBookInfo(
        bookId = current?.bookId ?: 0L, bookRole = current?.bookRole.orEmpty(), managerRole = current?.managerRole ?: false,
        roleName = current?.roleName.orEmpty(), bookType = current?.bookType.orEmpty()
    )
    // A missing or blank type is treated as "设置".
    val type = this["type"]?.toString().orEmpty().ifBlank { "设置" }
    return RoleInitialState(
        info = info,
        book = book,
        type = type,
        isOverview = this["isOverview"] == true,
        valid = (info.userId > 0L || type == "选择") && book.bookId > 0L
    )
}
