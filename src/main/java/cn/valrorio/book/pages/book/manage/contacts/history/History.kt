/*
 * Shows the members that a book's history contacts list returns, grouped by role and filtered by a
 * search keyword. On first composition, or when params change, the book id is read from the route
 * params and stored, then loadMembers fetches the book record and the contact list on the IO
 * dispatcher. The raw contact maps are converted into member state, which recomputes the grouped
 * partner, core staff and staff lists that the lazy list renders. Tapping a row navigates to the
 * detail route with the member, its role and the book as maps. Private helpers loosely coerce map,
 * JSON and string values into the types these steps need.
 */
package cn.valrorio.book.pages.book.manage.contacts.history

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.database.entities.BookEntity
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Route handed to onNavigate when a member row is tapped.
 */
private const val HISTORY_INFO_ROUTE = "pages/book/manage/contacts/history-info/history-info"
/**
 * These role texts are matched exactly against member.role during grouping, and a member with any
 * other role appears in no section.
 */
private const val ROLE_STAFF = "员工"
private const val ROLE_PARTNER = "合伙人"
private const val ROLE_CORE_STAFF = "核心员工"

@Composable
fun BookManageContactsHistoryPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Remembered, so one logger instance lives for the whole composition.
    val logger = remember { Logger("BookManageContactsHistoryPage") }
    val pageColor = colorResource(R.color.color_F0F0F0)
    val cardColor = colorResource(R.color.color_FFFFFF)
    val borderColor = colorResource(R.color.color_DCDCDC)
    val textColor = colorResource(R.color.color_000000)
    val assistColor = colorResource(R.color.color_A9A9A9)
    val emptyTextColor = colorResource(R.color.color_8B8B8B)

    // Zero means no book is known yet, and loadMembers returns at once while this is zero or less.
    val bookId = remember { mutableLongStateOf(0L) }
    val book = remember { mutableStateOf(HistoryBookState()) }
    val memberList = remember { mutableStateOf<List<HistoryMemberState>>(emptyList()) }
    val keyword = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    // Recomputed only when memberList or keyword changes, and each copy call builds new lists
    // rather than mutating old ones. Example: a partner, a staff member, a member whose role is
    // "x" and a member with userId 0 give one partner, one staff member and nothing else.
    val groups = remember(memberList.value, keyword.value) {
        var next = HistoryGroupedMembers()
        memberList.value.filter { member ->
            member.userId > 0L && member.matches(keyword.value)
        }.forEach { member ->
            next = when (member.role) {
                ROLE_STAFF -> next.copy(staffList = next.staffList + member)
                ROLE_PARTNER -> next.copy(partnerList = next.partnerList + member)
                ROLE_CORE_STAFF -> next.copy(coreStaffList = next.coreStaffList + member)
                else -> next
            }
        }
        next
    }

    // Reads the id once, so both fetches use the same book. A null book result keeps the previous
    // book state. If either fetch throws, the error is logged, a toast is shown and memberList
    // keeps its old value.
    suspend fun loadMembers(showLoading: Boolean) {
        val currentBookId = bookId.longValue
        if (currentBookId <= 0L) return
        if (showLoading) Uni.showLoading("加载中")
        loading.value = true
        try {
            val nextBook = withContext(Dispatchers.IO) {
                bookService.getBookById(currentBookId)?.toHistoryBookState()
            }
            nextBook?.let { book.value = it }
            memberList.value = withContext(Dispatchers.IO) {
                bookService.getHistoryContacts(currentBookId).map { it.toHistoryMemberState() }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.error("[BookManageContactsHistoryPage] load members error", e.message ?: "")
            Uni.showFailToast("网络异常，请稍后再试")
        } finally {
            // The loading dialog opened above is dismissed here in every case.
            if (showLoading) Uni.hideLoading()
            // Cleared even on failure, so the empty state can appear afterwards.
            loading.value = false
        }
    }

    // Every caller passes the member's own role as type.
    fun openMember(member: HistoryMemberState, type: String) {
        onNavigate(
            HISTORY_INFO_ROUTE,
            mapOf(
                "info" to member.toRouteMap(),
                "type" to type,
                "book" to book.value.toRouteMap()
            )
        )
    }

    // Keyed on params, so new params cancel the running load and start again. An id of zero or
    // less shows an error toast and goes back without loading anything.
    LaunchedEffect(params) {
        val id = routeBookId(params)
        if (id <= 0L) {
            Uni.showFailToast("页面参数错误")
            onBack()
            return@LaunchedEffect
        }
        // Must be stored before loadMembers, which reads the id from this state, not from a
        // parameter.
        bookId.longValue = id
        loadMembers(showLoading = true)
    }

    DisposableEffect(Unit) {
        onDispose {}
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageColor)
    ) {
        NavBar(title = "历史成员", onBackClick = onBack)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .background(cardColor)
                .padding(horizontal = 15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            SearchInputBar(
                text = keyword.value,
                placeholder = "快速搜索姓名/手机号",
                onTextChange = { keyword.value = it }
            )
        }
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .background(pageColor),
            contentPadding = PaddingValues(bottom = 150.dp)
        ) {
            // Suppressed while loading, so the empty message does not flash before the first
            // result arrives.
            if (!loading.value && groups.noData) {
                item {
                    EmptyHistoryState(emptyTextColor = emptyTextColor)
                }
            }
            // Partners come first with no divider. The later sections each add a divider only when
            // they have rows, so if partners are empty, the list starts with a divider.
            if (groups.partnerList.isNotEmpty()) {
                // Keys join a section prefix, the userId and the index. Duplicate userIds within
                // one section stay distinct, and the same user in two sections never collides.
                itemsIndexed(
                    items = groups.partnerList,
                    key = { index, item -> "partner_${item.userId}_$index" }
                ) { index, item ->
                    HistoryMemberItem(
                        member = item,
                        index = index,
                        listLength = groups.partnerList.size,
                        isRoot = book.value.isRoot,
                        textColor = textColor,
                        subTextColor = assistColor,
                        cardBg = cardColor,
                        borderColor = borderColor,
                        onClick = { openMember(item, item.role) }
                    )
                }
            }
            if (groups.coreStaffList.isNotEmpty()) {
                item { HistorySectionDivider(isRoot = book.value.isRoot, dividerColor = borderColor) }
                itemsIndexed(
                    items = groups.coreStaffList,
                    key = { index, item -> "core_${item.userId}_$index" }
                ) { index, item ->
                    HistoryMemberItem(
                        member = item,
                        index = index,
                        listLength = groups.coreStaffList.size,
                        isRoot = book.value.isRoot,
                        textColor = textColor,
                        subTextColor = assistColor,
                        cardBg = cardColor,
                        borderColor = borderColor,
                        onClick = { openMember(item, item.role) }
                    )
                }
            }
            if (groups.staffList.isNotEmpty()) {
                item { HistorySectionDivider(isRoot = book.value.isRoot, dividerColor = borderColor) }
                itemsIndexed(
                    items = groups.staffList,
                    key = { index, item -> "staff_${item.userId}_$index" }
                ) { index, item ->
                    HistoryMemberItem(
                        member = item,
                        index = index,
                        listLength = groups.staffList.size,
                        isRoot = book.value.isRoot,
                        textColor = textColor,
                        subTextColor = assistColor,
                        cardBg = cardColor,
                        borderColor = borderColor,
                        onClick = { openMember(item, item.role) }
                    )
                }
            }
        }
    }
}

@Composable
private fun EmptyHistoryState(emptyTextColor: Color) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 150.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "无搜索成员",
            color = emptyTextColor,
            fontSize = displayService.getFontSize(14f).sp
        )
    }
}

@Composable
private fun HistorySectionDivider(isRoot: Boolean, dividerColor: Color) {
    // Thick band when the book is root, a hairline otherwise.
    Spacer(
        modifier = Modifier
            .fillMaxWidth()
            .height(if (isRoot) 5.dp else 0.5.dp)
            .background(dividerColor)
    )
}

@Composable
private fun HistoryMemberItem(
    member: HistoryMemberState,
    index: Int,
    listLength: Int,
    isRoot: Boolean,
    textColor: Color,
    subTextColor: Color,
    cardBg: Color,
    borderColor: Color,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(57.dp)
            .background(cardBg)
            .clickable(onClick = onClick)
            .padding(start = 15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        HistoryAvatar(portraitUrl = member.portrait, modifier = Modifier.size(40.dp))
        Row(
            modifier = Modifier
                .weight(1f)
                .height(57.dp)
                .padding(start = 10.dp)
                .drawBehind {
                    // Draws a bottom rule under every row except the last in its section. With
                    // listLength 3, indices 0 and 1 get a line and index 2 does not.
                    if (index < listLength - 1) {
                        drawLine(
                            color = borderColor,
                            start = Offset(0f, size.height),
                            end = Offset(size.width, size.height),
                            strokeWidth = 0.5.dp.toPx()
                        )
                    }
                },
            verticalAlignment = Alignment.CenterVertically
        ) {
            val nameSp = displayService.getFontSize(16f).sp
            val roleSp = displayService.getFontSize(12f).sp
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(1.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = member.name,
                    color = textColor,
                    fontSize = nameSp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = nameSp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
                )
                // The role name line appears only for root books, and the name stays alone
                // otherwise.
                if (isRoot) {
                    Text(
                        text = member.roleName,
                        color = subTextColor,
                        fontSize = roleSp,
                        lineHeight = roleSp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
                    )
                }
            }
            Row(
                modifier = Modifier.padding(start = 8.dp, end = 15.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.End
            ) {
                val dateSp = displayService.getFontSize(11f).sp
                Column(
                    horizontalAlignment = Alignment.End,
                    verticalArrangement = Arrangement.spacedBy(1.dp)
                ) {
                    Text(
                        "删除日期",
                        color = subTextColor,
                        fontSize = dateSp,
                        lineHeight = dateSp,
                        maxLines = 1,
                        style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
                    )
                    Text(
                        text = member.delTime,
                        color = subTextColor,
                        fontSize = dateSp,
                        lineHeight = dateSp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
                    )
                }
                Spacer(Modifier.width(5.dp))
                Icon("\ueac3", iconSize = 16f, iconColor = subTextColor)
            }
        }
    }
}

@Composable
private fun HistoryAvatar(portraitUrl: String, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .clip(CircleShape)
            .background(colorResource(R.color.color_F0F0F0))
            .border(0.5.dp, colorResource(R.color.color_DCDCDC), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // The placeholder background is drawn first, and the thumbnail covers it only when a
        // non-blank address exists.
        Image(
            painter = painterResource(R.drawable.portrait_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize()
        )
        if (portraitUrl.isNotBlank()) {
            ImageThumb(
                src = portraitUrl,
                modifier = Modifier.fillMaxSize(),
                imageWidth = 40.dp,
                imageHeight = 40.dp,
                objectFit = ContentScale.Crop
            )
        }
    }
}

/**
 * The entity's own string fields win unless they are null or blank, and then the value comes from
 * jsonData. Example: bookRole "" with jsonData {"bookRole":"a"} gives "a". managerRole is true
 * when the entity value is above zero, otherwise it comes from the JSON value via asBoolean.
 */
private fun BookEntity.toHistoryBookState(): HistoryBookState {
    val json = jsonData.asMap() ?: emptyMap()
    return HistoryBookState(
        bookId = bookId,
        bookRole = bookRole?.takeIf { it.isNotBlank() } ?: json.text("bookRole"),
        managerRole = if (managerRole > 0) true else json["managerRole"].asBoolean(),
        bookType = bookType?.takeIf { it.isNotBlank() } ?: json.text("bookType")
    )
}

/**
 * Display name priority is name or na, then userAlias, then realname or rl, then nickname or nk.
 * The first non-blank one wins, so blank name with alias "b" gives "b". delTime falls back to
 * deleteTime, and raw keeps the whole original map.
 */
private fun Map<String, Any?>.toHistoryMemberState(): HistoryMemberState {
    val realName = this.text("realname", "rl")
    val nickName = this.text("nickname", "nk")
    val alias = this.text("userAlias")
    val explicitName = this.text("name", "na")
    val displayName = explicitName.ifBlank { alias.ifBlank { realName.ifBlank { nickName } } }
    return HistoryMemberState(
        userId = value("userId").asLong(),
        name = displayName,
        phone = this.text("phone", "ph"),
        portrait = normalizePortrait(this.text("portrait", "pt")),
        role = this.text("role"),
        roleName = this.text("roleName", "rN"),
        delTime = this.text("delTime").ifBlank { this.text("deleteTime") },
        raw = this
    )
}

/**
 * Params may carry the data nested under "data" as a map, a JSONObject or a JSON string. Otherwise
 * the top-level params are used. bookId is preferred when positive, else id, which may still be 0
 * and makes the caller go back.
 */
private fun routeBookId(params: Map<String, Any?>): Long {
    val dataMap = params["data"].asMap() ?: params
    val primary = dataMap["bookId"].asLong()
    val fallback = dataMap["id"].asLong()
    return primary.takeIf { it > 0L } ?: fallback
}

/**
 * The alias key wins whenever it is present, even if its value is null. With {"na": null, "name":
 * "A"}, value("name", "na") returns null, so text gives "".
 */
private fun Map<String, Any?>.value(primary: String, alias: String? = null): Any? {
    if (alias != null && this.containsKey(alias)) return this[alias]
    return this[primary]
}

private fun Map<String, Any?>.text(primary: String, alias: String? = null): String {
    return value(primary, alias).asString()
}

private fun normalizePortrait(value: String): String {
    val raw = value.trim()
    if (raw == "46aeda5af72f44ba818423c6cb54799a.png") {
        return "https://www.ledger.example/common/bg/46aeda5af72f44ba818423c6cb54799a.png"
    }
    if (raw.isBlank()) return ""
    // Bare file names are served from the image host.
    return if (raw.startsWith("http://") || raw.startsWith("https://")) {
        raw
    } else {
        "https://download.ledger.example/img/$raw"
    }
}

/**
 * Map keys are stringified, and JSONObjects are converted recursively. A string is parsed as a
 * JSON object, and invalid JSON yields null rather than throwing.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        null, JSONObject.NULL -> null
        is Map<*, *> -> entries.associate { it.key.toString() to it.value }
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * Numbers truncate, so 4.9 gives 4. Booleans give 1 or 0, and " 42 " gives 42. A string like "4.5"
 * fails toLongOrNull and returns default.
 */
private fun Any?.asLong(default: Long = 0L): Long {
    return when (this) {
        null, JSONObject.NULL -> default
        is Number -> toLong()
        is Boolean -> if (this) 1L else 0L
        is String -> trim().toLongOrNull() ?: default
        else -> default
    }
}

/**
 * Any non-string value uses toString, so 12 becomes "12". Only null and JSONObject.NULL give the
 * default.
 */
private fun Any?.asString(default: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> default
        is String -> this
        else -> this.toString()
    }
}

/**
 * Numbers go through toInt first, so 0.5 becomes 0 and reads as false. A blank string gives
 * default, and "0", "false" in any case, "否" or "关闭" give false. Any other non-blank string, such
 * as "no", gives true. Maps and JSONObjects are true when non-empty.
 */
private fun Any?.asBoolean(default: Boolean = false): Boolean {
    return when (this) {
        null, JSONObject.NULL -> default
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> {
            val value = trim()
            if (value.isBlank()) default else value != "0" && !value.equals("false", true) && value != "否" && value != "关闭"
        }
        is Map<*, *> -> isNotEmpty()
        is JSONObject -> length() > 0
        else -> default
    }
}

/**
 * A linked map keeps the keys in the order the iterator yields them. Nested values are normalized,
 * so JSONObject.NULL becomes null and nested objects and arrays become maps and lists.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        result[key] = opt(key).normalizeJsonValue()
    }
    return result
}

/**
 * Each element is normalized the same way, so arrays nested at any depth become plain lists.
 */
private fun JSONArray.toListValue(): List<Any?> {
    return buildList {
        for (index in 0 until length()) {
            add(opt(index).normalizeJsonValue())
        }
    }
}

/**
 * Strings, numbers and booleans pass through unchanged, and only the JSON wrapper types are
 * converted.
 */
private fun Any?.normalizeJsonValue(): Any? {
    return when (this) {
        JSONObject.NULL -> null
        is JSONObject -> toMap()
        is JSONArray -> toListValue()
        else -> this
    }
}
