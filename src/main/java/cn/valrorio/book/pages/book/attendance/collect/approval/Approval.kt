/*
 * Shows the attendance-approval list screen. On first composition it loads the current user and
 * book, posts the statistic request, turns the loosely typed response into rows, and shows either
 * the rows or an empty placeholder. Tapping a row reloads the user and book, posts the detail
 * request for that row's approval id and, on code 200, passes the unwrapped payload to onNavigate.
 * The private helpers at the end turn maps, JSONObject, JSONArray or JSON text into plain Kotlin
 * maps and lists, then read fields with type coercion and key fallbacks.
 */
package cn.valrorio.book.pages.book.attendance.collect.approval

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.Book
import cn.valrorio.common.models.UserInfo
import cn.valrorio.common.models.UserModel
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.BookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * 打卡审批
 *
 * 1. 页面加载：获取当前用户信息、账本信息，并调用 `attendance/get/approvalStatistic`；
 * 2. 列表项点击：调用 `attendance/get/approval` 获取审批详情，加载成功后跳转到
 *    `pages/book/attendance/approval/approval`。
 */
private const val API_APPROVAL_STATISTIC = "attendance/get/approvalStatistic"
/**
 * Posted with approvalId, userId and bookId when a row is tapped.
 */
private const val API_GET_APPROVAL = "attendance/get/approval"
/**
 * Passed to onNavigate with a single "approval" parameter that holds the unwrapped detail payload.
 */
private const val ROUTE_APPROVAL_DETAIL = "pages/book/attendance/approval/approval"

/**
 * Passes every argument unchanged to BookAttendanceCollectApprovalApprovalPage, as the three entry
 * points below also do.
 */
@Composable
fun Approval(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (route: String, params: Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookAttendanceCollectApprovalApprovalPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

@Composable
fun CollectApprovalPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (route: String, params: Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookAttendanceCollectApprovalApprovalPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

@Composable
fun AttendanceCollectApprovalApprovalPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (route: String, params: Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookAttendanceCollectApprovalApprovalPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

@Composable
fun CashbookAttendanceCollectApprovalApprovalPageBuilder(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (route: String, params: Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookAttendanceCollectApprovalApprovalPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

/**
 * All screen state lives in remembered values here, and getData and onItemClick are local
 * functions that read and write that state directly, so they must run inside this composition.
 */
@Composable
fun BookAttendanceCollectApprovalApprovalPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (route: String, params: Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val logger = remember { Logger("CollectApprovalPage") }
    val scope = rememberCoroutineScope()
    // rememberUpdatedState lets the coroutine started in onItemClick call the newest callbacks
    // even if the caller recomposes with new lambdas while a request is in flight.
    val latestOnBack = rememberUpdatedState(onBack)
    val latestOnNavigate = rememberUpdatedState(onNavigate)

    // user keeps the UserModel.createDefault() value until a load returns a positive userId, and
    // currentBook keeps Book() until a load succeeds.
    var user by remember { mutableStateOf<UserInfo>(UserModel.createDefault()) }
    var currentBook by remember { mutableStateOf(Book()) }
    var approvalList by remember { mutableStateOf<List<CollectApprovalStatisticItem>>(emptyList()) }

    // The two loads sit in separate try blocks so that a failing user lookup still lets the book
    // load run; on failure the error is logged and the previous state is kept.
    suspend fun loadUserAndBook() {
        try {
            val loadedUser = userService.getUser()
            if (loadedUser.userId > 0L) {
                user = loadedUser.copy()
            }
        } catch (error: Exception) {
            logger.error("[CollectApprovalPage] load user error", error.message ?: "")
        }
        try {
            // The BookService instance is tried first, and bookManagerService is used only when
            // that returns null.
            currentBook = BookService.getInstance().getBook()?.copy() ?: bookManagerService.getBook().copy()
        } catch (error: Exception) {
            logger.error("[CollectApprovalPage] load book error", error.message ?: "")
        }
    }

    // Each call re-reads user and book first, so the request always uses the latest ids.
    suspend fun getData() {
        loadUserAndBook()
        // Without both ids positive no request is made and the list is cleared, which brings up
        // the empty placeholder.
        if (user.userId <= 0L || currentBook.bookId <= 0L) {
            approvalList = emptyList()
            return
        }

        Uni.showLoading()
        try {
            val result = withContext(Dispatchers.IO) {
                httpManager.post<Map<String, Any?>>(
                    API_APPROVAL_STATISTIC,
                    mapOf(
                        "userId" to user.userId,
                        "bookId" to currentBook.bookId,
                    ),
                )
            }
            // hideLoading runs here on success and again in the catch block, so the loading
            // indicator is closed on both paths.
            Uni.hideLoading()
            // A response code other than 200 leaves the existing list as it is.
            if (result.responseCode() == 200) {
                // For data {"data":[{"id":7}]}, unwrapData yields the inner list, asMapList yields
                // one map, and toApprovalStatisticItem gives a row with approvalId 7; empty maps
                // are dropped here.
                approvalList = result["data"]
                    .unwrapData()
                    .asMapList()
                    .mapNotNull { it.toApprovalStatisticItem() }
            }
        } catch (error: Exception) {
            logger.error("[CollectApprovalPage] $API_APPROVAL_STATISTIC error", error.message ?: "")
            Uni.hideLoading()
        }
    }

    // The request runs in the composition's coroutine scope, so it is cancelled if the screen
    // leaves composition.
    fun onItemClick(item: CollectApprovalStatisticItem) {
        scope.launch {
            loadUserAndBook()
            // The row's own approvalId is checked as well, since rows parsed without an id get 0.
            if (user.userId <= 0L || currentBook.bookId <= 0L || item.approvalId <= 0L) {
                Uni.showToast("参数错误，请稍后再试")
                return@launch
            }
            Uni.showLoading()
            try {
                val result = withContext(Dispatchers.IO) {
                    httpManager.post<Map<String, Any?>>(
                        API_GET_APPROVAL,
                        mapOf(
                            "approvalId" to item.approvalId,
                            "userId" to user.userId,
                            "bookId" to currentBook.bookId,
                        ),
                    )
                }
                Uni.hideLoading()
                // On a non-200 code the server's msg is shown, or the fallback text when msg is
                // blank.
                if (result.responseCode() != 200) {
                    Uni.showToast(result.responseMessage("加载失败"))
                    return@launch
                }
                // The payload is passed as unwrapData returns it, so it may be a map, a list or
                // any other raw value.
                latestOnNavigate.value(
                    ROUTE_APPROVAL_DETAIL,
                    mapOf("approval" to result["data"].unwrapData()),
                )
            } catch (error: Exception) {
                logger.error("[CollectApprovalPage] $API_GET_APPROVAL error", error.message ?: "")
                Uni.hideLoading()
            }
        }
    }

    // The Unit key makes this run once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        getData()
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(color = colorResource(id = R.color.color_F0F0F0)),
    ) {
        NavBar(
            "打卡审批",
            true,
            false,
            onBackClick = latestOnBack.value,
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(color = colorResource(id = R.color.color_F0F0F0)),
            contentAlignment = Alignment.TopStart,
        ) {
            if (approvalList.isEmpty()) {
                EmptyApprovalState(modifier = Modifier.fillMaxSize())
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    horizontalAlignment = Alignment.Start,
                ) {
                    itemsIndexed(
                        items = approvalList,
                        key = { index, data -> "${data.approvalId}_$index" },
                    ) { _, data ->
                        CollectApprovalRow(
                            item = data,
                            onClick = { onItemClick(data) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shown instead of the list whenever approvalList is empty, including after a failed or skipped
 * load.
 */
@Composable
private fun EmptyApprovalState(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.padding(top = 150.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(100.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "暂无审批",
                color = colorResource(id = R.color.color_8B8B8B),
                fontSize = displayService.getFontSize(14f).sp,
            )
        }
    }
}

/**
 * Each row has a circular avatar and a fixed-width name on the left, then a right-aligned column
 * with the request text and date, then an icon. The whole row is clickable.
 */
@Composable
private fun CollectApprovalRow(
    item: CollectApprovalStatisticItem,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp)
            .background(color = colorResource(id = R.color.color_FFFFFF))
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.fillMaxWidth(0.92f),
            contentAlignment = Alignment.Center,
        ) {
            // Nested 0.92 width fractions make the content about 84.6% of the row width, as 0.92 ×
            // 0.92.
            Row(
                modifier = Modifier
                    .fillMaxWidth(0.92f)
                    .padding(top = 10.dp, bottom = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    ImageThumb(
                        src = item.portrait,
                        modifier = Modifier
                            .clip(CircleShape)
                            .border(
                                width = 0.5.dp,
                                color = colorResource(id = R.color.color_DCDCDC),
                                shape = CircleShape,
                            ),
                        imageWidth = 35.dp,
                        imageHeight = 35.dp,
                        imageBorderRadius = 25.dp,
                        objectFit = ContentScale.Crop,
                    )
                    Text(
                        text = item.name,
                        modifier = Modifier
                            .padding(start = 10.dp)
                            .width(85.dp),
                        color = colorResource(id = R.color.color_454545),
                        fontSize = displayService.getFontSize(15f).sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                Column(
                    horizontalAlignment = Alignment.End,
                    verticalArrangement = Arrangement.Center,
                ) {
                    // type and subject are joined with no separator after the 申请 prefix, so blank
                    // fields simply disappear from the text.
                    Text(
                        text = "申请${item.type}${item.subject}",
                        modifier = Modifier.padding(start = 5.dp),
                        color = colorResource(id = R.color.color_A9A9A9),
                        fontSize = displayService.getFontSize(13f).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    Text(
                        text = item.date,
                        modifier = Modifier.padding(start = 5.dp),
                        color = colorResource(id = R.color.color_A9A9A9),
                        fontSize = displayService.getFontSize(13f).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                Image(
                    painter = painterResource(id = R.drawable.approval),
                    contentDescription = null,
                    modifier = Modifier.size(35.dp),
                )
            }
        }
    }
}

/**
 * Returns null for an empty map so mapNotNull drops it. For {"approvalId":"0","id":7}, approvalId
 * reads 0, which is not positive, so "id" gives 7; when neither key converts, the id is 0. A blank
 * portrait falls back to portraitUrl.
 */
private fun Map<String, Any?>.toApprovalStatisticItem(): CollectApprovalStatisticItem? {
    if (isEmpty()) return null
    return CollectApprovalStatisticItem(
        approvalId = firstLong("approvalId").takeIf { it > 0L } ?: firstLong("id"),
        portrait = firstString("portrait").ifBlank { firstString("portraitUrl") },
        name = firstString("name"),
        type = firstString("type"),
        subject = firstString("subject"),
        date = firstString("date"),
    )
}

/**
 * Reads "code" and falls back to "status", then to 0. {"status":"200"} gives 200, while a
 * non-numeric "code" string also falls through to status.
 */
private fun Map<String, Any?>.responseCode(): Int {
    return asInt(this["code"], asInt(this["status"]))
}

private fun Map<String, Any?>.responseMessage(default: String): String {
    return asString(this["msg"]).ifBlank { default }
}

/**
 * When the value parses as a map, including JSON text, with a non-null "data" entry, that entry is
 * returned. Otherwise the original value is returned unchanged and unparsed, so calling it once
 * strips one wrapper layer.
 */
private fun Any?.unwrapData(): Any? {
    val map = this.asMap() ?: return this
    return map["data"] ?: this
}

/**
 * Returns the first key whose value converts to a non-blank string, or an empty string. Nested
 * maps and lists count as missing because asString gives them the default.
 */
private fun Map<String, Any?>.firstString(vararg keys: String): String {
    return keys.firstNotNullOfOrNull { key -> asString(this[key]).takeIf { it.isNotBlank() } }.orEmpty()
}

/**
 * Long.MIN_VALUE serves as the "not convertible" marker so that a real 0 still counts as found and
 * stops the search. A missing or non-numeric value moves on to the next key, and the result ends
 * at 0.
 */
private fun Map<String, Any?>.firstLong(vararg keys: String): Long {
    return keys.firstNotNullOfOrNull { key ->
        val value = asLong(this[key], Long.MIN_VALUE)
        if (value == Long.MIN_VALUE) null else value
    } ?: 0L
}

/**
 * Keys are turned into strings with toString and values are normalised recursively. Blank or
 * unparsable text gives null instead of throwing.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> buildMap {
            for ((key, value) in this@asMap) {
                put(key.toString(), normalizeJsonValue(value))
            }
        }
        is JSONObject -> toMapValue(this)
        is String -> {
            val text = trim()
            if (text.isEmpty()) null else runCatching { toMapValue(JSONObject(text)) }.getOrNull()
        }
        else -> null
    }
}

/**
 * Elements that do not convert to maps are skipped. Text starting with "[" is parsed as an array,
 * and any other text is parsed as an object whose "list" field is read, for example
 * {"list":[{...}]}. Parse errors give an empty list.
 */
private fun Any?.asMapList(): List<Map<String, Any?>> {
    return when (this) {
        is List<*> -> mapNotNull { it.asMap() }
        is JSONArray -> (0 until length()).mapNotNull { index -> opt(index).asMap() }
        is String -> {
            val text = trim()
            if (text.isEmpty()) {
                emptyList()
            } else {
                runCatching {
                    if (text.startsWith("[")) {
                        JSONArray(text).asMapList()
                    } else {
                        JSONObject(text).asMap()?.get("list").asMapList()
                    }
                }.getOrDefault(emptyList())
            }
        }
        else -> emptyList()
    }
}

/**
 * opt returns JSONObject.NULL for JSON null, and normalizeJsonValue turns that into Kotlin null.
 */
private fun toMapValue(obj: JSONObject): Map<String, Any?> {
    return buildMap {
        val keys = obj.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            put(key, normalizeJsonValue(obj.opt(key)))
        }
    }
}

/**
 * Each element is normalised the same way as object values, so nested arrays become nested lists.
 */
private fun toListValue(array: JSONArray): List<Any?> {
    return (0 until array.length()).map { index -> normalizeJsonValue(array.opt(index)) }
}

/**
 * Recursion ensures that no JSONObject, JSONArray or JSONObject.NULL is left anywhere in the
 * converted structure.
 */
private fun normalizeJsonValue(value: Any?): Any? {
    return when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> toMapValue(value)
        is JSONArray -> toListValue(value)
        else -> value
    }
}

/**
 * Numbers use their own toString, so a Double 12.0 becomes "12.0", and maps, lists and null give
 * the default.
 */
private fun asString(value: Any?, default: String = ""): String {
    return when (value) {
        is String -> value
        is Number -> value.toString()
        is Boolean -> value.toString()
        else -> default
    }
}

/**
 * Numbers are truncated, so 3.9 gives 3, but the string "3.9" fails toLongOrNull and gives the
 * default. true becomes 1 and false becomes 0.
 */
private fun asLong(value: Any?, default: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: default
        is Boolean -> if (value) 1L else 0L
        else -> default
    }
}

/**
 * Same rules as asLong. A Long beyond the Int range wraps when toInt narrows it.
 */
private fun asInt(value: Any?, default: Int = 0): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: default
        is Boolean -> if (value) 1 else 0
        else -> default
    }
}
