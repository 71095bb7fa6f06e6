/*
 * Renders a page for picking book contacts to add to an attendance group, and hands the picks back
 * through EventUtil under a caller-given event key. On launch the route params are unwrapped and
 * coerced, the book's contacts are loaded, anyone in the caller's curList is dropped, and contacts
 * the server reports as already added are flagged and moved to the end. Tapping a row asks the
 * server about that user and toggles the selection only on a 200 code. Both confirm buttons post
 * the selected members as name/userId/portrait maps and then go back. Page state lives in
 * remembered MutableStates that are passed by reference to the top-level helpers, and a family of
 * as* helpers converts loosely typed Map, JSONObject, JSONArray, array and JSON-string values.
 */
package cn.valrorio.book.pages.book.common.attendance_member

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.BookServiceBookContact
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns the user IDs the server counts as already in the group; read once per load by
 * requestAddedMemberIds.
 */
private const val API_MEMBER_ADDED = "attendance/group/member/added"
/**
 * Posted once per tapped contact; only a 200 reply lets onItemClick toggle that contact's
 * selection.
 */
private const val API_MEMBER_IF_ADD = "attendance/group/member/ifAdd"
/**
 * Passed as tightSides to the nav-bar confirm button's press effect; as a top-level val it is
 * built once, not on every recomposition.
 */
private val attendanceMemberConfirmTightSides = setOf(PressSide.Left)

// Route entry points that all render the same page.
@Composable
fun AttendanceMember(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
) {
    BookCommonAttendanceMemberAttendanceMemberPage(params = params, modifier = modifier, onBack = onBack)
}

@Composable
fun AttendanceMemberPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
) {
    BookCommonAttendanceMemberAttendanceMemberPage(params = params, modifier = modifier, onBack = onBack)
}

@Composable
fun CommonAttendanceMemberPageBuilder(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
) {
    BookCommonAttendanceMemberAttendanceMemberPage(params = params, modifier = modifier, onBack = onBack)
}

@Composable
fun CommonAttendanceMemberAttendanceMemberPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
) {
    BookCommonAttendanceMemberAttendanceMemberPage(params = params, modifier = modifier, onBack = onBack)
}

/**
 * Holds all page state in remembered MutableStates; the helpers below receive the State objects
 * themselves, so their writes trigger recomposition here.
 */
@Composable
fun BookCommonAttendanceMemberAttendanceMemberPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
) {
    val logger = remember { Logger("AttendanceMember") }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // The effect and the click lambdas can outlive a recomposition, so they read this holder to
    // call the newest onBack rather than the one captured first.
    val latestOnBack = rememberUpdatedState(onBack)
    val title = remember { mutableStateOf("添加考勤组成员") }
    val event = remember { mutableStateOf("") }
    val searchText = remember { mutableStateOf("") }
    // 0 means unset; the effect treats any value of 0 or below as invalid and leaves the page.
    val bookId = remember { mutableStateOf(0L) }
    val groupId = remember { mutableStateOf(0L) }
    // Members the caller already has; used only to exclude them from the candidates.
    val curList = remember { mutableStateOf<List<AttendanceRouteMemberItem>>(emptyList()) }
    val contacts = remember { mutableStateOf<List<AttendanceContactItem>>(emptyList()) }
    // Recomputed only when the search text or the contact list changes; e.g. the input "Ab C"
    // becomes "abc" and matches a name "ABC".
    val filtered = remember(searchText.value, contacts.value) {
        filterByKeyword(contacts.value, searchText.value)
    }

    // Keyed on params, so an unequal params map cancels this coroutine and starts a fresh load.
    LaunchedEffect(params) {
        val nextParams = unwrapRouteParams(params)
        title.value = asString(nextParams["title"], "添加考勤组成员").ifBlank { "添加考勤组成员" }
        // A blank or missing event falls back to callbackId; if both are blank, onSure later
        // refuses to confirm.
        event.value = asString(nextParams["event"]).ifBlank { asString(nextParams["callbackId"]) }
        bookId.value = asLong(nextParams["bookId"])
        groupId.value = asLong(nextParams["groupId"])
        // The elvis falls back to "list" only when "curList" is absent or null; an empty curList
        // does not fall back.
        curList.value = toRouteMemberItems(nextParams["curList"] ?: nextParams["list"])
        // Missing or non-numeric IDs coerce to 0 and land here, and the return ends the effect
        // before any network call.
        if (bookId.value <= 0L || groupId.value <= 0L) {
            Uni.showFailToast("参数错误")
            latestOnBack.value()
            return@LaunchedEffect
        }
        Uni.showLoading("加载中...")
        try {
            // Both requests run one after the other on IO; a throw from either skips the rest and
            // lands in the catch, which leaves an empty list.
            val book = withContext(Dispatchers.IO) { loadContacts(bookId) }
            val candidates = toAttendanceCandidates(book, curList.value)
            // A non-200 reply gives an empty set, so applyAddedIds marks nobody and keeps the
            // candidates' order.
            val addedIds = withContext(Dispatchers.IO) { requestAddedMemberIds(bookId.value, groupId.value) }
            contacts.value = applyAddedIds(candidates, addedIds)
        } catch (error: Exception) {
            logger.error("[AttendanceMember] loadContacts failed", error.message.orEmpty())
            contacts.value = emptyList()
            Uni.showFailToast("网络异常，请稍候再试")
        } finally {
            // Runs on success and failure alike, so the loading shown above is always paired with
            // a hide.
            Uni.hideLoading()
        }
    }

    // With a bottom inset, both paddings use it; without one the bar gets 20dp extra height and
    // the button 10dp bottom padding. E.g. inset 0 gives a bar 74dp high; inset 24dp gives 78dp
    // with 24dp bottom padding.
    val systemBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    val fixedBottomPadding = if (systemBottom > 0.dp) systemBottom else 20.dp
    val buttonBottomPadding = if (systemBottom > 0.dp) systemBottom else 10.dp
    // Read here because the drawBehind lambda is not composable and cannot call colorResource.
    val dividerColor = colorResource(R.color.color_DCDCDC)
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.color_F0F0F0)),
        ) {
            // The right button calls the same onSure as the bottom bar, so both paths share the
            // same checks.
            NavBar(
                title = title.value,
                onBackClick = latestOnBack.value,
                rightButton = {
                    Box(
                        contentAlignment = Alignment.CenterEnd,
                        modifier = Modifier
                            .height(44.dp)
                            .pressEffectClickable(
                                position = PressPosition.Right,
                                tightSides = attendanceMemberConfirmTightSides,
                                onClick = { onSure(contacts, event, latestOnBack) },
                            ),
                    ) {
                        Text(
                            text = "确定",
                            fontSize = displayService.getFontSize(16f).sp,
                            color = colorResource(R.color.color_333333),
                        )
                    }
                },
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colorResource(R.color.color_FFFFFF))
                    .padding(start = 15.dp, top = 5.dp, end = 15.dp, bottom = 5.dp),
            ) {
                SearchInputBar(
                    modifier = Modifier.fillMaxWidth(),
                    text = searchText.value,
                    onTextChange = { searchText.value = normalizeSearchText(it) },
                    placeholder = "快速搜索",
                )
            }
            // The confirm bar is laid over this list from the enclosing Box, not placed after it
            // in the Column.
            LazyColumn(
                state = listState,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .background(colorResource(R.color.color_F0F0F0)),
            ) {
                if (filtered.isEmpty()) {
                    item(key = "empty") { Unit }
                } else {
                    // The index keeps keys unique even when two contacts share a userId and name;
                    // since selected is part of the key, a toggle gives that row a new key.
                    itemsIndexed(
                        filtered,
                        key = { index, item ->
                            "$index-${item.userId}-${item.name}-${item.selected}"
                        },
                    ) { _, item ->
                        AttendanceMemberContactRow(
                            item = item,
                            onClick = {
                                onItemClick(
                                    scope = scope,
                                    logger = logger,
                                    bookId = bookId,
                                    groupId = groupId,
                                    contacts = contacts,
                                    item = item,
                                )
                            },
                        )
                    }
                }
                // Appended after the contacts or the empty item alike.
                item(key = "bottom-space") { Spacer(modifier = Modifier.height(10.dp)) }
            }
        }
        Row(
            verticalAlignment = Alignment.Bottom,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(colorResource(R.color.color_FFFFFF))
                .height(54.dp + fixedBottomPadding)
                .drawBehind {
                    // Draws a 0.5dp hairline along the bar's top edge; padding is applied after
                    // drawBehind, so the line spans the full width.
                    drawLine(
                        color = dividerColor,
                        start = Offset(0f, 0f),
                        end = Offset(size.width, 0f),
                        strokeWidth = 0.5.dp.toPx(),
                    )
                }
                .padding(start = 15.dp, top = 6.dp, end = 15.dp, bottom = buttonBottomPadding),
        ) {
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(42.dp)
                    .clip(RoundedCornerShape(21.dp))
                    .background(colorResource(R.color.color_C40000))
                    .clickable { onSure(contacts, event, latestOnBack) },
            ) {
                // The count is recomputed from contacts on every recomposition, so it follows each
                // toggle.
                Text(
                    text = "确定(已选${selectedCount(contacts.value)}人)",
                    color = colorResource(R.color.color_save_text),
                    fontSize = displayService.getFontSize(16f).sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Renders one contact. Added members get a grey background and the unselect icon whatever their
 * selected flag is; the name turns red only when selected and not added. The row stays clickable
 * when added, but toggleSelected then leaves it unchanged.
 */
@Composable
internal fun AttendanceMemberContactRow(
    item: AttendanceContactItem,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                colorResource(if (item.added) R.color.color_F0F0F0 else R.color.color_FFFFFF),
            )
            .clickable { onClick() },
    ) {
        Row(
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 20.dp, end = 10.dp),
            ) {
                // Avatar first, then the name, which ellipsizes to one line inside the weighted
                // space.
                AttendanceAvatar(portrait = item.portrait)
                Text(
                    text = item.name,
                    color = if (item.selected && !item.added) {
                        colorResource(R.color.color_C40000)
                    } else {
                        colorResource(R.color.color_454545)
                    },
                    fontSize = displayService.getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(start = 10.dp),
                )
            }
            // The when checks added before selected, so an added member never shows the check
            // icon.
            Image(
                painter = painterResource(
                    id = when {
                        item.added -> R.drawable.toggle_unselect
                        item.selected -> R.drawable.toggle_check
                        else -> R.drawable.toggle_bg
                    },
                ),
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 60.dp)
                    .size(20.dp),
            )
        }
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC),
        )
    }
}

/**
 * Stacks a 31dp frame image under a 28dp circular photo. A blank or whitespace portrait becomes a
 * null model, for which Coil shows the fallback painter; the same portrait also covers loading and
 * failure.
 */
@Composable
private fun AttendanceAvatar(portrait: String) {
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier.size(31.dp),
    ) {
        Image(
            painter = painterResource(id = R.drawable.portrait_bg),
            contentDescription = null,
            modifier = Modifier.size(31.dp),
            contentScale = ContentScale.Fit,
        )
        AsyncImage(
            model = portrait.trim().takeIf { it.isNotBlank() },
            contentDescription = null,
            modifier = Modifier
                .size(28.dp)
                .clip(CircleShape),
            placeholder = painterResource(id = R.drawable.portrait),
            error = painterResource(id = R.drawable.portrait),
            fallback = painterResource(id = R.drawable.portrait),
            contentScale = ContentScale.Crop,
        )
    }
}

/**
 * Sends the current user's ID with the book and group. Network exceptions propagate to the caller,
 * while a non-200 code yields an empty set; the data field is parsed permissively by
 * parseAddedIds.
 */
internal suspend fun requestAddedMemberIds(bookId: Long, groupId: Long): Set<Long> {
    val response = httpManager.post<Map<String, Any?>>(
        API_MEMBER_ADDED,
        mapOf(
            "userId" to userService.user.userId,
            "bookId" to bookId,
            "groupId" to groupId,
        ),
    )
    // responseCode reads "code" first and then "status", so either field can signal success.
    if (responseCode(response) != 200) return emptySet()
    return parseAddedIds(response["data"])
}

/**
 * Returns the raw reply map; onItemClick reads its code and message.
 */
private suspend fun requestItemResponse(
    item: AttendanceContactItem,
    bookId: Long,
    groupId: Long,
): Map<String, Any?> = httpManager.post(
    API_MEMBER_IF_ADD,
    mapOf(
        "bookId" to bookId,
        "groupId" to groupId,
        "userId" to item.userId,
    ),
)

/**
 * Drops contacts whose userId is 0 or below and those already in curList, and uses the nickname
 * when the name is blank. E.g. curList IDs {5} and source IDs [5, 7, 0] leave only 7, unselected
 * and not added.
 */
private fun toAttendanceCandidates(
    source: List<BookServiceBookContact>,
    curList: List<AttendanceRouteMemberItem>,
): List<AttendanceContactItem> {
    val curIds = curList.map { it.userId }.filter { it > 0L }.toSet()
    return source.mapNotNull { item ->
        if (item.userId <= 0L || item.userId in curIds) return@mapNotNull null
        AttendanceContactItem(
            userId = item.userId,
            name = item.name.ifBlank { item.nickname },
            phone = item.phone,
            portrait = item.portrait,
            selected = false,
            added = false,
        )
    }
}

/**
 * Flags each contact whose ID is in addedIds and moves it to the end, keeping relative order in
 * both groups. E.g. [A(1), B(2), C(3)] with {2} gives [A, C, B(added)]. An empty set returns the
 * list as given.
 */
private fun applyAddedIds(
    list: List<AttendanceContactItem>,
    addedIds: Set<Long>,
): List<AttendanceContactItem> {
    if (addedIds.isEmpty()) return list
    val top = mutableListOf<AttendanceContactItem>()
    val bottom = mutableListOf<AttendanceContactItem>()
    list.forEach {
        val next = it.copy(added = it.userId in addedIds)
        if (next.added) bottom += next else top += next
    }
    return top + bottom
}

/**
 * Normalizes both the keyword and the fields, so matching ignores case and spaces; a blank keyword
 * returns the whole source. A contact matches on its name or its phone.
 */
private fun filterByKeyword(
    source: List<AttendanceContactItem>,
    keyword: String,
): List<AttendanceContactItem> {
    val text = normalizeSearchText(keyword)
    if (text.isBlank()) return source
    return source.filter { item ->
        normalizeSearchText(item.name).contains(text) ||
            normalizeSearchText(item.phone).contains(text)
    }
}

/**
 * Removes only the plain space character; Kotlin's lowercase() does not depend on the locale, so
 * repeated calls give the same text.
 */
private fun normalizeSearchText(value: String): String = value.lowercase().replace(" ", "")

/**
 * Entries that are not maps, or whose userId is not positive, are dropped.
 */
private fun toRouteMemberItems(value: Any?): List<AttendanceRouteMemberItem> = asRecordList(value)
    .mapNotNull { item ->
        val userId = asLong(item["userId"])
        if (userId <= 0L) null else {
            AttendanceRouteMemberItem(
                userId = userId,
                name = asString(item["name"]),
                portrait = asString(item["portrait"]),
            )
        }
    }

/**
 * Accepts lists, arrays or JSONArrays of IDs or records, a JSON-array string, a single numeric
 * string, or a map. A map yields its own userId or id, or else the first non-empty result among
 * data, list, ids and userIds, searched recursively. E.g. {"data":{"list":[{"userId":3},"4",0]}}
 * gives {3, 4}. A JSON-object string gives an empty set.
 */
private fun parseAddedIds(value: Any?): Set<Long> = when (value) {
    is List<*> -> value.mapNotNull { extractUserId(it).takeIf { id -> id > 0L } }.toSet()
    is Array<*> -> value.mapNotNull { extractUserId(it).takeIf { id -> id > 0L } }.toSet()
    is JSONArray -> buildSet {
        for (index in 0 until value.length()) {
            extractUserId(value.opt(index)).takeIf { it > 0L }?.also(::add)
        }
    }
    is String -> value.trim().takeIf { it.isNotBlank() }?.let { text ->
        runCatching { parseAddedIds(JSONArray(text)) }.getOrElse {
            // Reached when the text is not a JSON array; e.g. "7" gives {7}, while "0" or "abc"
            // give an empty set.
            text.toLongOrNull()?.let { id -> if (id > 0L) setOf(id) else emptySet() } ?: emptySet()
        }
    } ?: emptySet()
    else -> asMap(value)?.let { record ->
        extractUserId(record).takeIf { it > 0L }?.let { setOf(it) }
            ?: listOf("data", "list", "ids", "userIds")
                .firstNotNullOfOrNull { key -> parseAddedIds(record[key]).takeIf { it.isNotEmpty() } }
    } ?: emptySet()
}

/**
 * A number or numeric string is taken directly; otherwise a map's userId is used, then its id, and
 * 0 when neither is positive. E.g. {"userId":0,"id":9} gives 9.
 */
private fun extractUserId(value: Any?): Long {
    val userId = asLong(value)
    if (userId > 0L) return userId
    val record = asMap(value) ?: return 0L
    return asLong(record["userId"]).takeIf { it > 0L }
        ?: asLong(record["id"]).takeIf { it > 0L }
        ?: 0L
}

/**
 * If "code" is missing or not an integer string, "status" is used; if both are missing the result
 * is 0, which never counts as success.
 */
private fun responseCode(response: Map<String, Any?>): Int = asInt(response["code"], asInt(response["status"]))

/**
 * Tries msg, then message, then errMsg, and uses the fallback when all are blank.
 */
private fun responseMsg(response: Map<String, Any?>, fallback: String = "操作失败"): String = asString(response["msg"]).ifBlank { asString(response["message"]) }
    .ifBlank { asString(response["errMsg"]) }
    .ifBlank { fallback }

/**
 * Prefers the top-level map, then "param", then "data", choosing the first that holds any route
 * key; if none does, params comes back as given.
 */
private fun unwrapRouteParams(params: Map<String, Any?>): Map<String, Any?> {
    val nested = asMap(params["param"])
    val data = asMap(params["data"])
    return when {
        hasAttendanceRouteKeys(params) -> params
        nested != null && hasAttendanceRouteKeys(nested) -> nested
        data != null && hasAttendanceRouteKeys(data) -> data
        else -> params
    }
}

/**
 * Checks presence only, so a key mapped to null still counts.
 */
private fun hasAttendanceRouteKeys(params: Map<String, Any?>): Boolean = params.containsKey("title") ||
    params.containsKey("event") ||
    params.containsKey("callbackId") ||
    params.containsKey("bookId") ||
    params.containsKey("groupId") ||
    params.containsKey("curList") ||
    params.containsKey("list")

/**
 * Non-map elements are skipped; a string is parsed as a JSON array, and invalid JSON gives an
 * empty list.
 */
private fun asRecordList(value: Any?): List<Map<String, Any?>> = when (value) {
    is List<*> -> value.mapNotNull(::asMap)
    is Array<*> -> value.mapNotNull(::asMap)
    is JSONArray -> buildList {
        for (index in 0 until value.length()) {
            asMap(value.opt(index))?.also(::add)
        }
    }
    is String -> runCatching { asRecordList(JSONArray(value)) }.getOrElse { emptyList() }
    else -> emptyList()
}

/**
 * Keys are converted to strings. JSONObject values are read with opt, which keeps JSONObject.NULL,
 * and asString treats that as missing. An unparsable string gives null.
 */
private fun asMap(value: Any?): Map<String, Any?>? = when (value) {
    is Map<*, *> -> buildMap {
        value.forEach { (key, item) -> put(key.toString(), item) }
    }
    is JSONObject -> buildMap {
        value.keys().forEach { key -> put(key, value.opt(key)) }
    }
    is String -> runCatching { asMap(JSONObject(value)) }.getOrNull()
    else -> null
}

/**
 * Only strings, numbers and booleans convert; maps and lists give the fallback. E.g. 12.0 gives
 * "12.0".
 */
private fun asString(value: Any?, fallback: String = ""): String = when {
    value == null || value == JSONObject.NULL -> fallback
    value is String -> value
    value is Number || value is Boolean -> value.toString()
    else -> fallback
}

/**
 * Decimals truncate toward zero, e.g. 3.9 gives 3. A string must be a plain integer, so "3.0"
 * gives the fallback; true gives 1.
 */
private fun asInt(value: Any?, fallback: Int = 0): Int = when (value) {
    is Number -> value.toInt()
    is String -> value.toIntOrNull() ?: fallback
    is Boolean -> if (value) 1 else 0
    else -> fallback
}

/**
 * Uses the same rules as asInt, but for Long; e.g. "42" gives 42, and null or a map gives the
 * fallback.
 */
private fun asLong(value: Any?, fallback: Long = 0L): Long = when (value) {
    is Number -> value.toLong()
    is String -> value.toLongOrNull() ?: fallback
    is Boolean -> if (value) 1L else 0L
    else -> fallback
}

private fun selectedCount(list: List<AttendanceContactItem>): Int = list.count { it.selected }

/**
 * Keeps only the selected contacts, in list order, and maps each to the name/userId/portrait map
 * that the event carries.
 */
private fun buildResultList(list: List<AttendanceContactItem>): List<Map<String, Any?>> = list
    .filter { it.selected }
    .map { item ->
        mapOf(
            "name" to item.name,
            "userId" to item.userId,
            "portrait" to item.portrait,
        )
    }

/**
 * Checks that something is selected before checking the event key; either failure shows a toast
 * and keeps the page open. The event is posted before navigating back.
 */
private fun onSure(
    contacts: MutableState<List<AttendanceContactItem>>,
    event: MutableState<String>,
    onBack: State<() -> Unit>,
) {
    val result = buildResultList(contacts.value)
    if (result.isEmpty()) {
        Uni.showToast("请选择成员")
        return
    }
    if (event.value.isBlank()) {
        Uni.showFailToast("参数错误")
        return
    }
    EventUtil.fireSticky(event.value, result)
    onBack.value()
}

/**
 * Replaces the list instead of mutating it, so Compose sees the new value. IDs of 0 or below are
 * ignored, and added members never flip.
 */
private fun toggleSelected(
    contacts: MutableState<List<AttendanceContactItem>>,
    userId: Long,
) {
    if (userId <= 0L) return
    contacts.value = contacts.value.map {
        if (it.userId == userId && !it.added) it.copy(selected = !it.selected) else it
    }
}

/**
 * Shows a single-button dialog; a blank message becomes the fallback text.
 */
private fun showInfoAlert(message: String) {
    Uni.showModal(
        title = "提示",
        content = message.ifBlank { "操作失败" },
        confirmText = "确定",
        showCancel = false,
    )
}

/**
 * Each tap launches its own coroutine in the page scope with its own loading indicator. The server
 * check runs on deselecting too, because a 200 reply simply flips the flag.
 */
internal fun onItemClick(
    scope: CoroutineScope,
    logger: Logger,
    bookId: MutableState<Long>,
    groupId: MutableState<Long>,
    contacts: MutableState<List<AttendanceContactItem>>,
    item: AttendanceContactItem,
) {
    scope.launch {
        Uni.showLoading("加载中...")
        try {
            val response = withContext(Dispatchers.IO) {
                requestItemResponse(
                    item = item,
                    bookId = bookId.value,
                    groupId = groupId.value,
                )
            }
            // Toggles by userId on the current list, not on the captured item, so changes made
            // during the request are kept.
            if (responseCode(response) == 200) {
                toggleSelected(contacts, item.userId)
            } else {
                showInfoAlert(responseMsg(response))
            }
        } catch (error: Exception) {
            // Any exception, including a failed request, shows the network toast and leaves the
            // selection unchanged.
            logger.error("[AttendanceMember] onItem failed", error.message.orEmpty())
            Uni.showFailToast("网络异常，请稍候再试")
        } finally {
            Uni.hideLoading()
        }
    }
}
