/*
 * Shows a book's export records and lets the user copy a download link for each one. Route
 * parameters are parsed by toExportRecordRouteState and checked in a LaunchedEffect. loadData then
 * fetches records on the IO dispatcher and converts the loosely typed response with the as*
 * helpers into ExportRecordItem values. It stores them in the shared recordList state, which
 * chooses between the empty view and a LazyColumn of ExportRecordCard rows. A card's button calls
 * downloadRecord, which acts according to the record's status, the same status that downloadText
 * uses for the button label.
 */
package cn.valrorio.book.pages.book.manage.export.record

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.DividerLine
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * 导出记录列表。
 *
 * @param params 页面路由参数，包含 bookId 与导出类型。
 * @param onBack 返回回调。
 * @param onNavigate 页面跳转回调。
 */
@Composable
fun BookManageExportRecordPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    // The logger is remembered so one instance lasts across recompositions; the coroutine scope
    // belongs to the composition, so its coroutines are cancelled when the page leaves.
    val logger = remember { Logger("BookManageExportRecordPage") }
    val scope = rememberCoroutineScope()
    // Keyed on params, so a new route map rebuilds this state; the LaunchedEffect below also
    // overwrites it for the same params.
    val routeState = remember(params) { mutableStateOf(toExportRecordRouteState(params)) }
    // bookId and recordType take their first values from the initial route state, and a blank type
    // falls back to the literal default; the effect replaces both once the parameters pass
    // validation.
    val bookId = remember { mutableLongStateOf(routeState.value.bookId) }
    val recordType = remember {
        mutableStateOf(routeState.value.type.ifBlank { "车源" })
    }
    // Starts empty, so the empty view shows until a load succeeds with data.
    val recordList = remember { mutableStateOf<List<ExportRecordItem>>(emptyList()) }
    val pageBg = colorResource(R.color.color_F0F0F0)
    val white = colorResource(R.color.color_FFFFFF)
    val black = colorResource(R.color.color_000000)
    val grayText = colorResource(R.color.color_606060)
    val red = colorResource(R.color.color_C40000)
    val buttonColor = colorResource(R.color.color_A9A9A9)
    val dividerColor = colorResource(R.color.color_DCDCDC)
    val footerColor = colorResource(R.color.color_C4C4C4)

    // Runs on first composition and again whenever params changes. It passes its own scope (this)
    // to loadData, so a pending request is cancelled if params change or the page leaves. Invalid
    // parameters show a failure toast and leave through onBack without any request.
    LaunchedEffect(params) {
        routeState.value = toExportRecordRouteState(params)
        val resolvedBookId = routeState.value.bookId
        val resolvedType = routeState.value.type
        if (routeState.value.valid && resolvedBookId > 0L && resolvedType.isNotBlank()) {
            bookId.longValue = resolvedBookId
            recordType.value = resolvedType
            loadData(this, recordType, bookId, recordList, logger, resolvedType)
        } else {
            Uni.showFailToast("页面参数错误")
            onBack()
        }
    }

    DisposableEffect(Unit) {
        onDispose { Unit }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBg)
    ) {
        NavBar(title = "导出记录", onBackClick = onBack)
        // loadData writes an empty list on a guard failure, a non-200 code or an exception, so all
        // of those cases end here as well as a truly empty result.
        if (recordList.value.isEmpty()) {
            EmptyRecord(
                pageBg = pageBg,
                textColor = grayText,
                modifier = Modifier.weight(1f)
            )
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(pageBg)
            ) {
                // Each key joins id, type and createTime, e.g. id 12 and type 3 give "12_3_"
                // followed by the time text. The combination must be unique within the list,
                // because LazyColumn needs distinct keys.
                items(recordList.value, key = { "${it.id}_${it.type}_${it.createTime}" }) { item ->
                    ExportRecordCard(
                        item = item,
                        cardBg = white,
                        titleColor = black,
                        redColor = red,
                        buttonColor = buttonColor,
                        buttonTextColor = white,
                        dividerColor = dividerColor,
                        onDownload = { downloadRecord(scope, logger, item) }
                    )
                }
                // The footer is added only after the cards, so it never appears on the empty view.
                item {
                    FooterMore(textColor = footerColor)
                }
            }
        }
    }
}

/**
 * Centered placeholder. The caller's modifier carries weight(1f) so it fills the space below the
 * NavBar, and the 80dp bottom padding lifts the text above the true center.
 */
@Composable
private fun EmptyRecord(
    modifier: Modifier = Modifier,
    pageBg: Color,
    textColor: Color
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(pageBg),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "暂无导出记录",
                color = textColor,
                fontSize = displayService.getFontSize(15f).sp,
                modifier = Modifier.padding(bottom = 80.dp)
            )
        }
    }
}

/**
 * Card made of a title row with the action label, a date row, a divider, then a row with the
 * person's name and the export time.
 */
@Composable
internal fun ExportRecordCard(
    item: ExportRecordItem,
    cardBg: Color,
    titleColor: Color,
    redColor: Color,
    buttonColor: Color,
    buttonTextColor: Color,
    dividerColor: Color,
    onDownload: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 5.dp)
            .background(cardBg)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, end = 15.dp, top = 15.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the title all width the action label does not need, so a long title
            // is cut with an ellipsis instead of pushing the label out.
            Text(
                text = typeName(item),
                color = titleColor,
                fontSize = displayService.getFontSize(17f).sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 10.dp)
            )
            // Clipping comes before background so the fill has rounded corners. clickable sits
            // outside padding, so the padded area is also tappable. The label is always clickable;
            // downloadRecord decides what a tap does.
            Text(
                text = downloadText(item),
                color = buttonTextColor,
                fontSize = displayService.getFontSize(14f).sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .background(buttonColor)
                    .clickable(onClick = onDownload)
                    .padding(start = 10.dp, end = 10.dp, top = 4.dp, bottom = 4.dp)
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Types 1 and 2 hide dateType, and the range below takes the 15dp start inset instead.
            // For example, type 3 shows dateType with 15dp inset followed by the range with 0dp.
            if (item.type != 1 && item.type != 2) {
                Text(
                    text = item.dateType,
                    color = redColor,
                    fontSize = displayService.getFontSize(14f).sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(start = 15.dp, end = 10.dp)
                )
            }
            Text(
                text = "${item.startDate} -- ${item.endDate}",
                color = redColor,
                fontSize = displayService.getFontSize(14f).sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(start = if (item.type == 1 || item.type == 2) 15.dp else 0.dp)
            )
        }
        DividerLine(paddingLeft = 15.dp, paddingRight = 15.dp, dividerColor = dividerColor)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, end = 15.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The name takes the remaining width and is cut first, so the export time on the right
            // keeps its full text.
            Text(
                text = item.personName,
                color = titleColor,
                fontSize = displayService.getFontSize(11f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .padding(top = 7.5.dp, bottom = 7.5.dp)
                    .weight(1f)
            )
            Text(
                text = "导出时间 ${item.createTime}",
                color = titleColor,
                fontSize = displayService.getFontSize(11f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.End,
                modifier = Modifier.padding(top = 7.5.dp, bottom = 7.5.dp)
            )
        }
    }
}

@Composable
private fun FooterMore(textColor: Color) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(100.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = "-- 没有更多了 --", color = textColor, fontSize = displayService.getFontSize(13f).sp)
    }
}

/**
 * Clears the list without a request when the user id or bookId is not positive or the type is
 * blank. recordType is read only to supply the default for type.
 */
private fun loadData(
    scope: CoroutineScope,
    recordType: MutableState<String>,
    bookId: MutableLongState,
    recordList: MutableState<List<ExportRecordItem>>,
    logger: Logger,
    type: String = recordType.value
) {
    val userId = userService.getUser().userId
    if (userId <= 0L || bookId.longValue <= 0L || type.isBlank()) {
        recordList.value = emptyList()
        return
    }

    // Loading is shown before the request and hidden on both the success path and the exception
    // path.
    scope.launch {
        Uni.showLoading()
        try {
            // The request runs on the IO dispatcher, then resumes on the scope's dispatcher before
            // recordList is written.
            val response = withContext(Dispatchers.IO) {
                requestExportRecords(userId, type, bookId)
            }
            Uni.hideLoading()
            // responseCode checks "code" before "status". Any other code leaves the list empty
            // without a toast.
            recordList.value = if (responseCode(response) == 200) {
                toExportRecordItems(response["data"])
            } else {
                emptyList()
            }
        } catch (e: Throwable) {
            logger.error("[BookManageExportRecord] load data failed", e.message ?: "")
            Uni.hideLoading()
            recordList.value = emptyList()
        }
    }
}

/**
 * Status -1 only shows a still-generating toast, and status 1 does nothing. Every other status
 * requests a link, which matches the three labels chosen by downloadText.
 */
internal fun downloadRecord(scope: CoroutineScope, logger: Logger, item: ExportRecordItem) {
    if (item.status == -1) {
        Uni.showToast("正在生成中...")
        return
    }
    if (item.status == 1) {
        return
    }

    scope.launch {
        try {
            val response = withContext(Dispatchers.IO) { requestExportToken(item) }
            // asString turns non-string, non-number data into "", so such a response counts as a
            // failure even when the code is 200.
            val link = asString(response["data"]).trim()
            // The link goes to the clipboard only when the code is 200 and the trimmed link is not
            // blank. Otherwise the server's msg is shown, or the default text when msg is missing
            // or blank.
            if (responseCode(response) == 200 && link.isNotBlank()) {
                Uni.setClipboardData(link)
                Uni.showSuccessToast("已复制账单下载地址")
            } else {
                Uni.showFailToast(responseMsg(response, "网络异常，请稍后再试"))
            }
        } catch (e: Throwable) {
            // Logs the error and shows the default network failure text, the same fallback used
            // for a bad response.
            logger.error("[BookManageExportRecord] download failed", e.message ?: "")
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

/**
 * valid is true only when bookId is positive and the trimmed type is not blank. For example,
 * {"param": {"bookId": "42", "type": " A "}} gives bookId 42, type "A" and valid true.
 */
private fun toExportRecordRouteState(params: Map<String, Any?>): ExportRecordRouteState {
    val source = routeSource(params)
    val bookId = asLong(source["bookId"])
    val type = asString(source["type"]).trim()
    return ExportRecordRouteState(bookId, type, bookId > 0L && type.isNotBlank())
}

// Route arguments may be nested under "param" or "data"; fall back to the map itself.
private fun routeSource(params: Map<String, Any?>): Map<String, Any?> =
    asMap(params["param"]) ?: asMap(params["data"]) ?: params

/**
 * Appends a suffix to eType: type 2 adds the approval-bill suffix, type 4 adds nothing, and every
 * other type adds the plain bill suffix. So eType "X" with type 1 gives "X账单".
 */
private fun typeName(item: ExportRecordItem): String {
    val suffix = when (item.type) {
        2 -> "报销审批账单"
        4 -> ""
        else -> "账单"
    }
    return "${item.eType}$suffix"
}

/**
 * These labels map to the same statuses that downloadRecord handles.
 */
private fun downloadText(item: ExportRecordItem): String = when (item.status) {
    -1 -> "正在生成中"
    1 -> "已下载"
    else -> "复制下载链接"
}

/**
 * Only list-like values produce records. A single object, a map, a string or any other value gives
 * an empty list, and elements that are not objects are dropped.
 */
private fun toExportRecordItems(value: Any?): List<ExportRecordItem> {
    if (value == null || value == JSONObject.NULL) return emptyList()
    return when (value) {
        is List<*> -> value.mapNotNull { toExportRecordItemOrNull(it) }
        is Array<*> -> value.mapNotNull { toExportRecordItemOrNull(it) }
        is JSONArray -> toList(value).mapNotNull { toExportRecordItemOrNull(it) }
        is JSONObject, is Map<*, *> -> emptyList()
        else -> emptyList()
    }
}

/**
 * Keys are copied as strings, and missing fields default to 0 or "". The person name uses "name",
 * then "realname", then "". A "name" holding an empty string is kept as-is, because the fallback
 * applies only when the value is null or not a string, number or boolean.
 */
private fun toExportRecordItemOrNull(value: Any?): ExportRecordItem? {
    val map: Map<String, Any?> = when (value) {
        is JSONObject -> toMap(value)
        is Map<*, *> -> value.entries.associate { it.key.toString() to it.value }
        else -> return null
    }
    val person = asMap(map["person"])
    return ExportRecordItem(
        asLong(map["id"]),
        asInt(map["type"]),
        asInt(map["status"]),
        asString(map["eType"]),
        asString(map["dateType"]),
        asString(map["startDate"]),
        asString(map["endDate"]),
        asString(map["createTime"]),
        asString(person?.get("name"), asString(person?.get("realname")))
    )
}

/**
 * opt does not throw on any index in range, and JSONObject.NULL entries become Kotlin null, so
 * later checks see one kind of null.
 */
private fun toList(array: JSONArray): List<Any?> {
    val list = ArrayList<Any?>()
    for (i in 0 until array.length()) {
        val value = array.opt(i)
        list.add(if (value == JSONObject.NULL) null else value)
    }
    return list
}

/**
 * Falls back to "status" when "code" is missing or cannot be parsed, and finally to 0. So
 * {"status": "200"} yields 200.
 */
private fun responseCode(response: Map<String, Any?>): Int =
    asInt(response["code"], asInt(response["status"]))

/**
 * A missing msg and a blank msg both give defaultValue.
 */
private fun responseMsg(response: Map<String, Any?>, defaultValue: String): String =
    asString(response["msg"], defaultValue).ifBlank { defaultValue }

/**
 * Accepts a map, a JSONObject or a JSON object string. A string that is not valid JSON gives null
 * through runCatching instead of throwing.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    if (value == null || value == JSONObject.NULL) return null
    return when (value) {
        is Map<*, *> -> value.entries.associate { it.key.toString() to it.value }
        is JSONObject -> toMap(value)
        is String -> runCatching { toMap(JSONObject(value)) }.getOrNull()
        else -> null
    }
}

/**
 * Shallow copy: nested objects stay as JSONObject values for asMap to convert later. LinkedHashMap
 * keeps the key order returned by keys().
 */
private fun toMap(json: JSONObject): Map<String, Any?> {
    val map = LinkedHashMap<String, Any?>()
    val keys = json.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        val value = json.opt(key)
        map[key] = if (value == JSONObject.NULL) null else value
    }
    return map
}

/**
 * Fractional numbers are truncated toward zero (3.9 becomes 3). Strings are trimmed, but "12.5"
 * falls back to defaultValue because toLongOrNull rejects decimals. A Boolean true gives 1.
 */
private fun asLong(value: Any?, defaultValue: Long = 0L): Long {
    if (value == null || value == JSONObject.NULL) return defaultValue
    return when (value) {
        is Long -> value
        is Int -> value.toLong()
        is Double -> value.toLong()
        is Float -> value.toLong()
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

/**
 * A Long outside the Int range keeps only its low 32 bits through toInt. Strings are trimmed
 * before parsing, as in asLong.
 */
private fun asInt(value: Any?, defaultValue: Int = 0): Int {
    if (value == null || value == JSONObject.NULL) return defaultValue
    return when (value) {
        is Int -> value
        is Number -> value.toInt()
        is String -> value.trim().toIntOrNull() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}

/**
 * Numbers and booleans use toString, so the Double 5.0 becomes "5.0". Objects and arrays give
 * defaultValue, not their JSON text.
 */
private fun asString(value: Any?, defaultValue: String = ""): String {
    if (value == null || value == JSONObject.NULL) return defaultValue
    return when (value) {
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }
}

/**
 * Relative endpoint paths, one for bill exports and one for daily exports, kept private to this
 * file.
 */
private const val BILL_TOKEN_API = "bill/generate/excel/token"
private const val DAILY_TOKEN_API = "daily/generate/excel/token"
