/*
 * Shows a scrollable history of notepad records, either common or personal, fetched for the page's
 * parameters and drawn as one card per record. Each public entry composable hands its arguments to
 * NotepadRecordsScreen. The screen parses the navigation map into NotepadRecordsPageParams, and a
 * LaunchedEffect keyed on those params runs loadRecords. loadRecords fetches on the IO dispatcher
 * and writes the parsed items into the screen's recordList state, which a nav-bar button can flip
 * in place together with isReversed. The as* helpers accept plain Kotlin maps and lists, org.json
 * objects or raw JSON strings, so server data and page parameters can arrive in any of these
 * forms.
 */
package cn.valrorio.book.pages.book.car.notepad.records

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger

import coil.compose.AsyncImage

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Only these two values reach noteType. Any incoming type other than "my" or "personal" falls back
 * to common.
 */
private const val NOTE_TYPE_COMMON = "common"
private const val NOTE_TYPE_MY = "my"
/**
 * Query parameter that thumbUrl appends to each image URL for the 50dp card thumbnails; the
 * preview page receives the URLs without it.
 */
private const val THUMB_PROCESS = "x-oss-process=style/suoluetu"
/**
 * Route handed to onNavigate by previewImage when a thumbnail is tapped.
 */
private const val ROUTE_IMAGE_PREVIEW =
    "pages/common/image_preview/image_preview"
private val logger = Logger("BookCarNotepadRecords")

/**
 * Records, RecordsPage, NotepadRecordsPage and CashbookCarNotepadRecordsPage all forward the same
 * three arguments unchanged, so callers can use any of these names for the same screen.
 */
@Composable
fun Records(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    CashbookCarNotepadRecordsPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun RecordsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    CashbookCarNotepadRecordsPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun NotepadRecordsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    CashbookCarNotepadRecordsPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun CashbookCarNotepadRecordsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    NotepadRecordsScreen(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
private fun NotepadRecordsScreen(
    params: Map<String, Any?>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    val scope = rememberCoroutineScope()
    // Parsing is keyed on params, so a new params value yields new pageParams, and that restarts
    // the LaunchedEffect below and reloads the list.
    val pageParams = remember(params) { toNotepadRecordsPageParams(params) }
    val pageBackground = colorResource(cn.valrorio.book.R.color.color_F0F0F0)
    val cardBackground = colorResource(cn.valrorio.book.R.color.color_FFFFFF)
    val primaryText = colorResource(cn.valrorio.book.R.color.color_272727)
    val hintText = colorResource(cn.valrorio.book.R.color.color_606060)
    val navTextColor = colorResource(cn.valrorio.book.R.color.color_333333)
    val addColor = colorResource(cn.valrorio.book.R.color.color_279F45)
    val editColor = colorResource(cn.valrorio.book.R.color.color_C40000)

    // Holds the list in the order currently shown; it stays empty until the first successful load.
    val recordList = remember { mutableStateOf<List<NotepadRecordItem>>(emptyList()) }
    val isReversed = remember { mutableStateOf(false) }

    // Runs on first composition and again whenever pageParams changes. Invalid parameters show a
    // fail toast and leave the page instead of loading.
    LaunchedEffect(pageParams) {
        if (!pageParams.valid) {
            Uni.showFailToast("页面参数错误")
            onBack()
            return@LaunchedEffect
        }
        // The list is flipped back before the request is sent, because loadRecords replaces it
        // only on success; on a failed reload the label and the list still agree.
        if (isReversed.value) {
            isReversed.value = false
            recordList.value = recordList.value.asReversed()
        }
        // The effect's own scope is passed in, so the request is cancelled when pageParams change
        // or the screen leaves composition.
        loadRecords(pageParams, this, recordList)
    }

    DisposableEffect(Unit) {
        onDispose {
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(pageBackground)
        ) {
            // The title and the empty-state text both switch on noteType, so only the two values
            // set by toNotepadRecordsPageParams matter here.
            NavBar(
                title = if (pageParams.noteType == NOTE_TYPE_MY) "个人便签存根" else "公共便签存根",
                navBackgroundColor = cardBackground,
                titleColor = navTextColor,
                backIconColor = navTextColor,
                onBackClick = onBack,
                rightButton = {
                    Text(
                        text = if (isReversed.value) "倒叙" else "正序",
                        modifier = Modifier
                            .padding(end = 15.dp)
                            .clickable {
                                isReversed.value = !isReversed.value
                                // asReversed returns a reversed view over the current list rather
                                // than a copy, and the new reference is what triggers
                                // recomposition. Toggling twice restores the original order. A
                                // reload first restores server order and clears isReversed, so
                                // the label keeps matching the shown order.
                                recordList.value = recordList.value.asReversed()
                            },
                        color = navTextColor,
                        fontSize = displayService.getFontSize(16f).sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            )

            // weight(1f) gives this column the height left below the nav bar. verticalScroll is
            // not lazy, so every card is composed at once.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(pageBackground)
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The same hint shows while the first load is still running and when the server
                // returns no records.
                if (recordList.value.isEmpty()) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 200.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = if (pageParams.noteType == NOTE_TYPE_MY) {
                                "此车辆暂无个人便签存根"
                            } else {
                                "此车辆暂无公共便签存根"
                            },
                            color = hintText,
                            fontSize = displayService.getFontSize(15f).sp
                        )
                    }
                } else {
                    recordList.value.forEach { item ->
                        NotepadRecordCard(
                            item = item,
                            pageBackground = pageBackground,
                            cardBackground = cardBackground,
                            primaryText = primaryText,
                            addColor = addColor,
                            editColor = editColor,
                            onPreview = { index, urls -> previewImage(onNavigate, index, urls) }
                        )
                    }
                    // Leaves space below the last card so it can be scrolled clear of the screen
                    // edge.
                    Spacer(modifier = Modifier.height(50.dp))
                }
            }
        }
    }
}

/**
 * Returns without a request when no user id can be read (0 or less) or the params are invalid. On
 * a response it reads the status from "code", falling back to "status", and only 200 counts as
 * success. Otherwise it shows the server's "msg" text or a default message.
 */
private fun loadRecords(
    pageParams: NotepadRecordsPageParams,
    scope: CoroutineScope,
    recordList: MutableState<List<NotepadRecordItem>>
) {
    val userId = currentUserId()
    if (userId <= 0L || !pageParams.valid) return

    scope.launch {
        try {
            Uni.showLoading("加载中...")
            val response = withContext(Dispatchers.IO) {
                loadNotepadRecordsResponse(userId, pageParams)
            }
            // The loading dialog is hidden before the status check, so it closes on error
            // responses as well as on success.
            Uni.hideLoading()

            if (responseCode(response) != 200) {
                Uni.showFailToast(asString(response["msg"], "获取失败"))
                return@launch
            }
            recordList.value = toNotepadRecordList(response["data"])
        } catch (e: Exception) {
            // The dialog is hidden even on cancellation. The CancellationException is then
            // rethrown so coroutine cancellation goes on normally and no network-error toast
            // appears.
            Uni.hideLoading()
            if (e is CancellationException) throw e
            logger.error("[NotepadRecords] load failed", e.message ?: "")
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

/**
 * Receives the original URLs rather than the thumbnail forms, plus the tapped position. An empty
 * list or an index out of range does nothing. The preview opens with deletion turned off.
 */
private fun previewImage(
    onNavigate: (String, Map<String, Any?>) -> Unit,
    index: Int,
    urls: List<String>
) {
    if (urls.isEmpty() || index !in urls.indices) return
    onNavigate(
        ROUTE_IMAGE_PREVIEW,
        mapOf(
            "urls" to urls,
            "index" to index,
            "callbackId" to "",
            "delAuth" to false,
            "showDelete" to false
        )
    )
}

/**
 * Each card starts with a 5dp strip in the page colour, which serves as the gap between cards.
 * Below it come one line of content, an optional row of thumbnails that scrolls sideways, a thin
 * divider, and a footer with the record type and the recorder's name and date.
 */
@Composable
private fun NotepadRecordCard(
    item: NotepadRecordItem,
    pageBackground: Color,
    cardBackground: Color,
    primaryText: Color,
    addColor: Color,
    editColor: Color,
    onPreview: (Int, List<String>) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(cardBackground)
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(5.dp)
                .background(pageBackground)
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp, bottom = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(modifier = Modifier.fillMaxWidth(0.92f).padding(bottom = 5.dp)) {
                Text(
                    text = item.content,
                    color = primaryText,
                    fontSize = displayService.getFontSize(14f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            if (item.imgList.isNotEmpty()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth(0.92f)
                        .horizontalScroll(rememberScrollState())
                        .padding(top = 3.dp, bottom = 3.dp)
                ) {
                    item.imgList.forEachIndexed { index, imageUrl ->
                        AsyncImage(
                            model = thumbUrl(imageUrl),
                            contentDescription = null,
                            modifier = Modifier
                                .padding(end = 5.dp)
                                .size(50.dp)
                                .clickable { onPreview(index, item.imgList) },
                            contentScale = ContentScale.Crop
                        )
                    }
                }
            }
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.96f)
                    .padding(top = 5.dp)
                    .height(0.5.dp)
                    .background(pageBackground)
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 15.dp, top = 10.dp, end = 15.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = item.recordType,
                    color = when (item.recordType) {
                        "新增" -> addColor
                        "修改" -> editColor
                        else -> primaryText
                    },
                    fontSize = displayService.getFontSize(11f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Text(
                    text = "记录人 ${item.person.name} ${item.date}",
                    modifier = Modifier.padding(start = 8.dp),
                    color = primaryText,
                    fontSize = displayService.getFontSize(11f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
    }
}

private fun currentUserId(): Long {
    // Going through toString accepts a numeric or string id alike. A non-numeric value becomes 0,
    // which loadRecords treats as having no user.
    return userService.getUser().userId.toString().toLongOrNull() ?: 0L
}

// 页面参数可能嵌套在 data / params / param 中
private fun toNotepadRecordsPageParams(params: Map<String, Any?>): NotepadRecordsPageParams {
    // The first of data, params or param that converts to a map is used, and a JSON string counts.
    // Example: {"params": "{\"type\":\" Personal \",\"billId\":\"12\"}"} gives type "personal", so
    // noteType is my, billId is 12 and bookId is 0.
    val source = asMap(params["data"])
        ?: asMap(params["params"])
        ?: asMap(params["param"])
        ?: params
    val type = asString(source["type"], NOTE_TYPE_COMMON).trim().lowercase()
    val billId = asLong(source["billId"])
    val bookId = asLong(source["bookId"])
    val noteType = if (type == NOTE_TYPE_MY || type == "personal") NOTE_TYPE_MY else NOTE_TYPE_COMMON
    return NotepadRecordsPageParams(billId, bookId, noteType)
}

/**
 * Accepts the records as a list, as a JSON array or array string, or wrapped in a map under "data"
 * or else "list". Example: {"list":[{...},{...}]} gives two items. Anything else gives an empty
 * list.
 */
private fun toNotepadRecordList(value: Any?): List<NotepadRecordItem> {
    var rawList = asRawList(value)
    if (rawList.isEmpty()) {
        val map = asMap(value)
        rawList = asRawList(map?.get("data"))
        if (rawList.isEmpty()) {
            rawList = asRawList(map?.get("list"))
        }
    }
    return rawList.map { raw -> toNotepadRecordItem(raw) }
}

private fun toNotepadRecordItem(value: Any?): NotepadRecordItem {
    // An entry that cannot be read as a map, such as a bare string or number, becomes an item
    // holding only that value as its content.
    val map = asMap(value) ?: return NotepadRecordItem(content = asString(value))
    val person = asMap(map["person"])
    return NotepadRecordItem(
        content = asString(map["content"]),
        imgList = asStringList(map["imgList"]),
        recordType = asString(map["recordType"]),
        person = NotepadRecordPerson(
            name = asString(person?.get("name")),
            userId = asLong(person?.get("userId"))
        ),
        date = asString(map["date"])
    )
}

/**
 * When "code" is missing or unreadable, "status" is used. When both are missing the result is 0,
 * which the caller treats as a failure.
 */
private fun responseCode(map: Map<String, Any?>): Int {
    return asInt(map["code"], asInt(map["status"]))
}

/**
 * A Map is cast without checking its key types, so string keys are assumed. A JSONObject, or a
 * string that parses as one, is converted recursively. Text that does not parse gives null rather
 * than throwing.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> {
            value as Map<String, Any?>
        }

        is JSONObject -> toMap(value)
        is String -> runCatching { toMap(JSONObject(value)) }.getOrNull()
        else -> null
    }
}

/**
 * Elements of a JSONArray are normalized, so nested objects come back as maps and JSON nulls as
 * null. A string is parsed only when it starts with "[" after trimming.
 */
private fun asRawList(value: Any?): List<Any?> {
    return when (value) {
        is List<*> -> value
        is JSONArray -> buildList {
            for (i in 0 until value.length()) {
                add(normalizeJsonValue(value.opt(i)))
            }
        }
        is String -> {
            val trimmed = value.trim()
            if (trimmed.startsWith("[")) {
                runCatching { asRawList(JSONArray(trimmed)) }.getOrDefault(emptyList())
            } else {
                emptyList()
            }
        }
        else -> emptyList()
    }
}

/**
 * Trims each entry and drops blank ones; numbers become text. Example: "[\"a.jpg\",\" \",3]" gives
 * ["a.jpg","3"], and a plain " a.jpg " gives ["a.jpg"].
 */
private fun asStringList(value: Any?): List<String> {
    return when (value) {
        is List<*> -> value.map { asString(it).trim() }.filter { it.isNotBlank() }
        is JSONArray -> asRawList(value).map { asString(it).trim() }.filter { it.isNotBlank() }
        is String -> {
            val trimmed = value.trim()
            if (trimmed.startsWith("[")) {
                runCatching { asStringList(JSONArray(trimmed)) }.getOrDefault(emptyList())
            } else {
                listOf(trimmed).filter { it.isNotBlank() }
            }
        }
        else -> emptyList()
    }
}

private fun asString(value: Any?, defaultValue: String = ""): String {
    // JSONObject.NULL is checked along with null, so a JSON null never turns into the text "null".
    // Maps and lists also give the default rather than their toString.
    if (value == null || value == JSONObject.NULL) return defaultValue
    return when (value) {
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }
}

/**
 * Numbers are truncated, so 12.9 gives 12. The string "12.5" fails toLongOrNull and gives the
 * default, and true gives 1.
 */
private fun asLong(value: Any?, defaultValue: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Same conversion rules as asLong, used here for status codes; for example "200" with spaces
 * around it gives 200.
 */
private fun asInt(value: Any?, defaultValue: Int = 0): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.trim().toIntOrNull() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}

/**
 * Values are normalized as they are copied, so the result holds no org.json types at any depth.
 */
private fun toMap(json: JSONObject): Map<String, Any?> {
    val map = mutableMapOf<String, Any?>()
    val keys = json.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        map[key] = normalizeJsonValue(json.opt(key))
    }
    return map
}

/**
 * Recurses through toMap and asRawList. A JSON null becomes a Kotlin null, so later null checks
 * treat it as a missing value.
 */
private fun normalizeJsonValue(value: Any?): Any? {
    return when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> toMap(value)
        is JSONArray -> asRawList(value)
        else -> value
    }
}

/**
 * Returns the trimmed URL unchanged when it is blank or already carries the parameter, so calling
 * it twice adds nothing. Example: "a.jpg" gives "a.jpg?" followed by the parameter, and
 * "a.jpg?v=1" gives "a.jpg?v=1&" followed by the parameter.
 */
private fun thumbUrl(value: String): String {
    val url = value.trim()
    if (url.isBlank() || url.contains(THUMB_PROCESS)) return url
    return if (url.contains("?")) "$url&$THUMB_PROCESS" else "$url?$THUMB_PROCESS"
}
