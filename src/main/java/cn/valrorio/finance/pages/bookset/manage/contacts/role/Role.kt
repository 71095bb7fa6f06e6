/*
 * Shows a page that lets the user pick or change a contact's role in an account book, using
 * string-map parameters passed in on navigation. applyParams parses those parameters into book,
 * info and type, and syncRoleName marks the matching row. A row click either hands the pick
 * straight back through a sticky event when type equals TYPE_SELECT, or asks for confirmation and
 * posts the change to the server through confirmSetting. The isSetting flag is shared by both
 * paths and blocks further clicks while a request is running. The private helpers at the end
 * convert loosely typed Map and JSONObject values into the page's data.
 */
package cn.valrorio.finance.pages.bookset.manage.contacts.role

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.R

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * When the page's type equals this value, a row click only reports the chosen role back and never
 * calls the server.
 */
private const val TYPE_SELECT = "\u9009\u62e9"

/**
 * FullRoleList is used only when the book's own role equals this list's first entry.
 * MemberRoleList is the same list without that entry.
 */
private val FullRoleList = listOf(
    "\u7ba1\u7406\u5458",
    "\u5408\u4f19\u4eba",
    "\u6838\u5fc3\u5458\u5de5",
    "\u666e\u901a\u5458\u5de5"
)

private val MemberRoleList = listOf(
    "\u5408\u4f19\u4eba",
    "\u6838\u5fc3\u5458\u5de5",
    "\u666e\u901a\u5458\u5de5"
)

@Composable
fun ContactsRolePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("BooksetRolePage") }
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()

    var book by remember { mutableStateOf(BookInfo()) }
    var info by remember { mutableStateOf(ContactInfo()) }
    var type by remember { mutableStateOf("\u8bbe\u7f6e") }
    var roleName by remember { mutableStateOf("") }
    var isSetting by remember { mutableStateOf(false) }

    // Picks the role list shown and matched against, so the book's role limits which roles can be
    // assigned.
    fun currentRoles(): List<String> = if (book.bookRole == "\u7ba1\u7406\u5458") FullRoleList else MemberRoleList

    // Turns a display label into the role type sent to the server and stored in info.role. Only
    // the first and last labels of FullRoleList are renamed; the other two pass through unchanged.
    fun mapRoleType(role: String): String = if (role == "\u7ba1\u7406\u5458") "\u7ba1\u7406\u8005" else if (role == "\u666e\u901a\u5458\u5de5") "\u5458\u5de5" else role

    fun emitRolePicked() {
        EventUtil.fireSticky("contact-info.role", info.toEventPayload())
    }

    // Works out the highlighted label by trying, in order: the contact's roleName, the two renamed
    // role types mapped back to their labels, and the raw role. If none of these is in the current
    // list, the result is "" and no row is marked.
    fun syncRoleName(current: ContactInfo) {
        val roles = currentRoles()
        roleName = when {
            roles.contains(current.roleName) -> current.roleName
            current.role == "\u7ba1\u7406\u8005" && roles.contains("\u7ba1\u7406\u5458") -> "\u7ba1\u7406\u5458"
            current.role == "\u5458\u5de5" && roles.contains("\u666e\u901a\u5458\u5de5") -> "\u666e\u901a\u5458\u5de5"
            current.role == "\u5458\u5de5" && roles.contains(current.role) -> current.role
            roles.contains(current.role) -> current.role
            else -> ""
        }
    }

    fun applyParams(source: Map<String, Any?>) {
        // Parameters may arrive wrapped under a "param" entry
        val params = source["param"].asMap() ?: source
        // The book may come under either key; a missing or unparsable value gives BookInfo().
        book = parseBookInfo(params["book"] ?: params["bookset"])
        info = parseContactInfo(params["info"])
        // A missing or blank type falls back to a value other than TYPE_SELECT, so clicks then go
        // through the confirm dialog and the server.
        type = params["type"].asString("\u8bbe\u7f6e").ifBlank { "\u8bbe\u7f6e" }
        syncRoleName(info)
    }

    // Does nothing while a request is running or the label is blank. It shows a toast and stops
    // unless the book id, the target user id and the runtime user id are all positive.
    fun confirmSetting(selectedRole: String) {
        if (isSetting) return
        val userId = userService.getRuntimeUserId()
        val nextRole = selectedRole
        if (nextRole.isBlank()) return
        if (book.bookId <= 0L || info.userId <= 0L || userId <= 0L) {
            Uni.showToast("\u6570\u636e\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5")
            return
        }
        // Set before launching, so every row is disabled and onRoleClick ignores clicks until the
        // request ends.
        isSetting = true
        Uni.showLoading("\u6b63\u5728\u8bbe\u7f6e")
        scope.launch {
            val role = mapRoleType(nextRole)
            // Exceptions thrown by the post are routed to onFailure instead of escaping the
            // coroutine.
            runCatching {
                httpManager.post<Map<String, Any?>>(
                    url = "accountBook/set/contact/role?",
                    data = mapOf(
                        "userId" to userId,
                        "bookId" to book.bookId,
                        "targetId" to info.userId,
                        "roleType" to role
                    )
                )
            }.onSuccess { response ->
                if (response.responseCode() != 200) {
                    // Any code other than 200 counts as failure, including a response with neither
                    // "code" nor "status", which reads as 0.
                    Uni.showToast(response.responseMsg(default = "\u8bbe\u7f6e\u5931\u8d25"))
                } else {
                    // Local state is updated only after the server accepts the change. The sticky
                    // event then carries the new role and type back to whoever opened the page.
                    roleName = nextRole
                    info = info.withRole(role, nextRole)
                    emitRolePicked()
                    EventUtil.fire("contacts.init", mapOf("refresh" to true))
                    EventUtil.fire("bcontacts.init", mapOf("refresh" to true))
                    Uni.showToast("\u8bbe\u7f6e\u6210\u529f")
                    // Waits one second after the toast before calling onBack.
                    delay(1000)
                    onBack()
                }
            }.onFailure { error ->
                if (error is CancellationException) throw error
                logger.error("[BooksetRole] set role error", error.message ?: "")
                Uni.showToast("\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5")
            }
            // Reached after a success, a rejected response or a logged failure, so the flag is
            // always cleared unless the coroutine was cancelled.
            Uni.hideLoading()
            isSetting = false
        }
    }

    fun openConfirmAlert(nextRole: String) {
        // The first FullRoleList label gets a longer warning text; every other label uses a
        // shorter template. Both embed info.name.
        val contentText = if (nextRole == "\u7ba1\u7406\u5458") {
            "\u7ba1\u7406\u5458\u53ef\u4ee5\u8bbe\u7f6e\u5408\u4f19\u4eba\u548c\u5458\u5de5\u7684\u6240\u6709\u6743\u9650\uff0c\u548c\u60a8\u7684\u6743\u9650\u57fa\u672c\u76f8\u540c\uff0c\u60a8\u786e\u5b9a\u8bbe\u7f6e${info.name}\u4e3a\u7ba1\u7406\u5458\u5417\uff1f"
        } else {
            "\u786e\u5b9a\u628a${info.name}\u6539\u4e3a${nextRole}\u8eab\u4efd\u5417\uff1f"
        }
        Uni.showModal(
            title = "\u63d0\u793a",
            content = contentText,
            showCancel = true,
            cancelText = "\u53d6\u6d88",
            confirmText = "\u786e\u5b9a",
            success = { result ->
                if (result.confirm) {
                    // The server call happens only when the user confirms; cancelling leaves all
                    // state unchanged.
                    confirmSetting(nextRole)
                }
            }
        )
    }

    // In select mode the pick is applied and reported at once. Otherwise it waits for
    // confirmation.
    fun onRoleClick(nextRole: String) {
        if (isSetting) return
        val nextRoleType = mapRoleType(nextRole)
        if (type == TYPE_SELECT) {
            // No server call is made here; the caller learns of the choice only through the sticky
            // event.
            info = info.withRole(nextRoleType, nextRole)
            roleName = nextRole
            emitRolePicked()
            onBack()
        } else {
            openConfirmAlert(nextRole)
        }
    }

    // Runs again whenever params changes, overwriting book, info, type and any local pick.
    LaunchedEffect(params) {
        applyParams(params)
    }

    // Ensures a loading indicator started by confirmSetting is hidden if the page leaves
    // composition mid-request.
    DisposableEffect(Unit) {
        onDispose {
            Uni.hideLoading()
        }
    }

    val backgroundColor = colorResource(R.color.color_F0F0F0)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundColor)
    ) {
        NavBar(title = "\u9009\u62e9\u8eab\u4efd", onBackClick = onBack)
        // weight(1f) gives this scrolling column all the height left below the NavBar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(backgroundColor)
                .verticalScroll(scrollState)
        ) {
            // A divider is drawn above each row, including the first.
            currentRoles().forEach { roleItem ->
                DividerLine()
                RoleRow(
                    text = roleItem,
                    selected = roleItem == roleName,
                    enabled = !isSetting,
                    onClick = { onRoleClick(roleItem) }
                )
            }
            RoleSummary()
            Spacer(modifier = Modifier.height(30.dp))
        }
    }
}

/**
 * selected switches the text color and shows a check icon; enabled = false disables the click.
 */
@Composable
private fun RoleRow(text: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(55.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(enabled = enabled) { onClick() },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(start = 25.dp),
            color = colorResource(if (selected) R.color.color_C40000 else R.color.color_333333),
            fontSize = displayService.getFontSize(15f).sp,
            fontWeight = FontWeight.Bold
        )
        if (selected) {
            Image(
                painter = painterResource(R.drawable.check),
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 75.dp)
                    .size(20.dp)
            )
        }
    }
}

@Composable
private fun RoleSummary() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 30.dp, bottom = 15.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "*\u8d26\u672c\u6210\u5458\u8eab\u4efd\u6982\u8ff0*",
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, end = 15.dp),
            color = colorResource(R.color.color_272727),
            fontSize = displayService.getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = displayService.getFontSize(24f).sp
        )
        // Static text blocks only; they do not depend on currentRoles or the book's role.
        RoleSummaryBlock(
            title = "\u7ba1\u7406\u5458",
            content = "\u6982\u8ff0\uff1a\u548c\u8d26\u672c\u521b\u5efa\u4eba\u6743\u9650\u57fa\u672c\u76f8\u540c\uff1b",
            topPadding = 0.dp
        )
        RoleSummaryBlock(
            title = "\u5408\u4f19\u4eba",
            content = "\u6982\u8ff0\uff1a\u9ed8\u8ba4\u53ef\u4ee5\u770b\u5230\u6b64\u8d26\u672c\u5185\u6240\u6709\u4fe1\u606f\uff08\u7ba1\u7406\u5458\u53ea\u80fd\u7ba1\u7406\u5176\u5c11\u91cf\u6743\u9650\uff09\uff1b",
            topPadding = 10.dp
        )
        RoleSummaryBlock(
            title = "\u6838\u5fc3\u5458\u5de5",
            content = "\u6982\u8ff0\uff1a\u9ed8\u8ba4\u53ea\u80fd\u770b\u5230\u5e93\u5b58\u8f66\u8f86\u7684\u57fa\u7840\u4fe1\u606f\uff08\u5176\u4ed6\u6240\u6709\u6743\u9650\u5747\u9700\u8981\u7ba1\u7406\u5458\u7ed9\u4e88\u5f00\u901a\uff0c\u5176\u4e2d\u90e8\u5206\u6743\u9650\u53ef\u4ee5\u53ea\u7ed9\u6838\u5fc3\u5458\u5de5\u5f00\u901a\u800c\u4e0d\u7ed9\u666e\u901a\u5458\u5de5\uff09\uff1b",
            topPadding = 10.dp
        )
        RoleSummaryBlock(
            title = "\u666e\u901a\u5458\u5de5",
            content = "\u6982\u8ff0\uff1a\u9ed8\u8ba4\u53ea\u80fd\u770b\u5230\u5e93\u5b58\u8f66\u8f86\u7684\u57fa\u7840\u4fe1\u606f\uff08\u5176\u4ed6\u6240\u6709\u6743\u9650\u5747\u9700\u8981\u7ba1\u7406\u5458\u7ed9\u4e88\u5f00\u901a\uff09\u3002",
            topPadding = 10.dp
        )
    }
}

/**
 * Both texts take 0.8933 of the width and are then inset 20dp from the start.
 */
@Composable
private fun RoleSummaryBlock(title: String, content: String, topPadding: Dp) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = topPadding),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = title,
            modifier = Modifier
                .fillMaxWidth(0.8933f)
                .padding(start = 20.dp),
            color = colorResource(R.color.color_272727),
            fontSize = displayService.getFontSize(13f).sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = content,
            modifier = Modifier
                .fillMaxWidth(0.8933f)
                .padding(start = 20.dp),
            color = colorResource(R.color.color_272727),
            fontSize = displayService.getFontSize(13f).sp
        )
    }
}

@Composable
private fun DividerLine() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(0.5.dp)
            .background(colorResource(R.color.color_DCDCDC))
    )
}

/**
 * Each key is tried in turn, and a later key is used only when the earlier one is missing or can't
 * be converted. For example, {"bsId": "12"} gives 12. A numeric "bookId" of 0 still wins over
 * "bsId".
 */
private fun parseBookInfo(raw: Any?): BookInfo {
    val map = raw.asMap() ?: return BookInfo()
    return BookInfo(
        bookId = map["bookId"].asLong(map["bsId"].asLong(map["id"].asLong())),
        bookRole = map["bookRole"].asString(map["roleName"].asString(map["role"].asString()))
    )
}

private fun parseContactInfo(raw: Any?): ContactInfo {
    // A missing or unparsable value gives ContactInfo() with no fields set. "uid" is used only
    // when "userId" is absent or not convertible.
    val map = raw.asMap() ?: return ContactInfo()
    return ContactInfo(
        name = map["name"].asString(),
        userId = map["userId"].asLong(map["uid"].asLong()),
        role = map["role"].asString(),
        roleName = map["roleName"].asString()
    )
}

private fun Map<String, Any?>.responseMsg(default: String): String {
    val message = this["msg"].asString(default)
    // A blank "msg" is treated like a missing one.
    return if (message.isBlank()) default else message
}

/**
 * "status" is read only when "code" is missing or null.
 */
private fun Map<String, Any?>.responseCode(): Int = (this["code"] ?: this["status"]).asLong().toInt()

/**
 * Keys are converted with toString, so a null key becomes "null". A string is accepted only if it
 * parses as a JSON object; otherwise the result is null.
 */
private fun Any?.asMap(): Map<String, Any?>? = when (this) {
    is Map<*, *> -> this.entries.associate { it.key.toString() to it.value }
    is JSONObject -> this.toMap()
    is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
    else -> null
}

/**
 * Strings are trimmed before parsing, so " 42 " gives 42, while "4.2" gives the default. Floating
 * numbers are truncated, so 4.9 gives 4, and true gives 1.
 */
private fun Any?.asLong(default: Long = 0L): Long = when (val value = this) {
    null, JSONObject.NULL -> default
    is Number -> value.toLong()
    is Boolean -> if (value) 1L else 0L
    is String -> value.trim().toLongOrNull() ?: default
    else -> default
}

/**
 * Maps, lists and other objects give the default; numbers and booleans are converted with
 * toString, so 12 gives "12".
 */
private fun Any?.asString(default: String = ""): String = when (val value = this) {
    null, JSONObject.NULL -> default
    is String -> value
    is Number, is Boolean -> value.toString()
    else -> default
}

/**
 * Values that are themselves JSONObjects stay as they are; asMap converts them when they are
 * looked up.
 */
private fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith { key ->
    when (val value = opt(key)) {
        // JSONObject.NULL becomes a Kotlin null, so converted maps use one null convention.
        JSONObject.NULL -> null
        else -> value
    }
}
