/*
 * Shows a full-screen list of invoicing companies for a book and hands the tapped entry back
 * through sticky events before closing. Route params become a route state once per params map. Its
 * book id keys the effect that posts the user id and book id to the company endpoint, and its cur
 * value decides which card shows the check mark. The loader accepts several response shapes: the
 * status code may sit at top level or under data, and the list may be nested under data or list,
 * or given as a JSON array, a JSON object or JSON text. Any failure yields an empty list, so the
 * screen then shows only the nav bar and the trailing spacer.
 */
package cn.valrorio.book.pages.book.fapiao.company.select

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

private const val GET_COMPANY_API = "book/fapiao/getCompany"
private val companySelectLogger = Logger("FapiaoCompanySelect")

/**
 * Passes all three arguments unchanged to CashbookFapiaoCompanySelectSelectPage.
 */
@Composable
fun BookFapiaoCompanySelectSelectPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    CashbookFapiaoCompanySelectSelectPage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

@Composable
fun CashbookFapiaoCompanySelectSelectPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    // Route params are parsed once per params map; callbackId already falls back to the event
    // name, so with only "event" set both events carry the same name and it fires once.
    val routeState = remember(params) { params.toCompanySelectRouteState() }
    // The selection coroutine runs in this scope, which is cancelled when the page leaves
    // composition.
    val scope = rememberCoroutineScope()
    val companyList = remember { mutableStateOf<List<CompanySelectItem>>(emptyList()) }

    // Re-runs whenever the book id changes. The list stays empty until the request finishes, and
    // any failure inside loadCompanyList keeps it empty.
    LaunchedEffect(routeState.bookId) {
        companyList.value = loadCompanyList(routeState.bookId)
    }

    CompanySelectContent(
        companyList = companyList.value,
        currentCompanyId = routeState.cur,
        onBack = onBack,
        onSelect = { item ->
            val event = routeState.callbackId.trim()
            val legacyEvent = routeState.eventName.trim()
            scope.launch {
                val payload = item.payload()
                if (event.isNotBlank()) {
                    EventUtil.fireSticky(event, payload)
                }
                // The legacy event fires only when it differs from the callback id. A route with
                // callbackId "a" and event "b" fires both; a route with only event "b" fires "b"
                // once.
                if (legacyEvent.isNotBlank() && legacyEvent != event) {
                    EventUtil.fireSticky(legacyEvent, payload)
                }
                // The 80 ms pause comes after both events are fired and before onBack.
                delay(80)
                onBack()
            }
        },
    )
}

@Composable
private fun CompanySelectContent(
    companyList: List<CompanySelectItem>,
    currentCompanyId: Long,
    onBack: () -> Unit,
    onSelect: (CompanySelectItem) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
    ) {
        NavBar(
            title = "选择开票信息",
            onBackClick = onBack,
        )
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorResource(R.color.color_F0F0F0)),
        ) {
            // Keys combine id and index, so duplicate ids, or missing ids that read as 0, still
            // give unique keys.
            itemsIndexed(items = companyList, key = { index, item -> "${item.id}_$index" }) { _, item ->
                CompanyCard(
                    item = item,
                    selected = currentCompanyId > 0L && item.id == currentCompanyId,
                    onClick = { onSelect(item) },
                )
            }
            // Trailing spacer adds 5 dp below the last card, matching the 5 dp top gap above each
            // card.
            item {
                Spacer(modifier = Modifier.height(5.dp))
            }
        }
    }
}

@Composable
private fun CompanyCard(
    item: CompanySelectItem,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The grey background and 5 dp top padding form the gap between cards. Because clickable comes
    // after padding, that top gap does not respond to taps.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_F0F0F0))
            .padding(top = 5.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_FFFFFF))
                .padding(
                    start = 0.dp,
                    top = 10.dp,
                    end = if (selected) 62.dp else 0.dp,
                    bottom = 10.dp,
                ),
        ) {
            CompanyInfoRow(name = "卖方单位：", value = item.sName)
            CompanyInfoRow(name = "统一信用代码：", value = item.sCode)
            CompanyInfoRow(name = "纳税人识别号：", value = item.sTaxno)
            CompanyInfoRow(name = "卖方住址：", value = item.sAddress)
            CompanyInfoRow(name = "开户银行、账号：", value = item.sAccount)
            CompanyInfoRow(name = "卖方电话：", value = item.sPhone)
        }

        // Only the card whose id equals cur gets the check mark; a cur of 0 selects no card, so
        // rows whose ids read as 0 when missing are not shown as selected.
        if (selected) {
            Image(
                painter = painterResource(R.drawable.check),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 35.dp)
                    .size(22.5.dp),
                colorFilter = ColorFilter.tint(colorResource(R.color.color_C40000)),
            )
        }
    }
}

@Composable
private fun CompanyInfoRow(name: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, top = 0.dp, end = 15.dp, bottom = 2.5.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The label stays on one line and is ellipsized. The value takes the remaining width
        // through weight and may wrap.
        Text(
            text = name,
            color = colorResource(R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(13f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(13f).sp,
        )
    }
}

/**
 * Returns empty without any request when the user id or book id is not positive. A route without
 * bookId parses to 0, so no call is made.
 */
private suspend fun loadCompanyList(bookId: Long): List<CompanySelectItem> {
    val userId = getUserService().getUser().userId
    if (userId <= 0L || bookId <= 0L) {
        return emptyList()
    }

    val response = try {
        val requestPayload = GetCompanyRequest(userId = userId, bookId = bookId)
        // The post runs on the IO dispatcher. A thrown exception is logged and turns into an empty
        // list.
        withContext(Dispatchers.IO) {
            getHttpManager().post(url = GET_COMPANY_API, data = requestPayload.toMap())
        }
    } catch (error: Exception) {
        companySelectLogger.error("[FapiaoCompanySelect] getCompany failed", error.message ?: "unknown")
        return emptyList()
    }

    try {
        // Requires a code of 200, read from the top level or from nested data. A response with no
        // code or status anywhere reads 0 and is dropped.
        if (response.responseCode() != 200) return emptyList()
        return response.responseDataValue()
            .asRecordList()
            .mapNotNull { row -> row.toCompanySelectItem().takeIf { it.raw.isNotEmpty() } }
    } catch (error: Exception) {
        companySelectLogger.error("[FapiaoCompanySelect] getCompany failed", error.message ?: "unknown")
        return emptyList()
    }
}

private fun Map<String, Any?>.toCompanySelectRouteState(): CompanySelectRouteState {
    // Looks under param first, then data, then the map itself. Each can be a map, a JSONObject or
    // JSON text.
    val source = this["param"].asRecord()
        ?: this["data"].asRecord()
        ?: this

    val event = source["event"].asText().trim()
    val callbackId = source["callbackId"].asText().trim()
    return CompanySelectRouteState(
        bookId = source["bookId"].asLong(),
        eventName = event,
        callbackId = callbackId.ifBlank { event },
        cur = source["cur"].asLong(),
    )
}

private fun Map<String, Any?>.toCompanySelectItem(): CompanySelectItem {
    return CompanySelectItem(
        id = readField("id").asLong(),
        sName = readField("sName").asText(),
        sCode = readField("sCode").asText(),
        sTaxno = readField("sTaxno").asText(),
        sAddress = readField("sAddress").asText(),
        sAccount = readField("sAccount").asText(),
        sPhone = readField("sPhone").asText(),
        raw = this,
    )
}

// Falls back to the "__" and "__ob_" prefixed variants of the field name.
private fun Map<String, Any?>.readField(name: String): Any? {
    return this[name] ?: this["__$name"] ?: this["__ob_$name"]
}

private fun Map<String, Any?>.responseCode(): Int {
    // Status is only the fallback when code is missing or unparsable. For example, {code:0,
    // status:200} yields 0 at top level and then falls through to the nested data; {status:200}
    // yields 200.
    val status = this["code"].asLong(this["status"].asLong()).toInt()
    if (status > 0) return status
    return this["data"].asRecord()?.let { data ->
        data["code"].asLong(data["status"].asLong()).toInt()
    } ?: 0
}

private fun Map<String, Any?>.responseDataValue(): Any? {
    val data = this["data"]
    val dataRecord = data.asRecord()
    // Unwraps one extra level: {data:{data:[...]}} returns the inner array, while {data:[...]}
    // returns that array.
    return if (dataRecord != null && dataRecord.containsKey("data")) dataRecord["data"] else data
}

/**
 * Drops list elements that are not records. For a map, data takes precedence over list and is
 * followed recursively, so {data:{list:[...]}} still resolves to the rows.
 */
private fun Any?.asRecordList(): List<Map<String, Any?>> {
    if (this == null || this == JSONObject.NULL) return emptyList()
    return when (this) {
        is List<*> -> mapNotNull { it.asRecord() }
        is JSONArray -> toListValue(this).mapNotNull { it.asRecord() }
        is String -> parseJsonTextAsList(this)
        else -> {
            val record = asRecord() ?: return emptyList()
            when {
                record.containsKey("data") -> record["data"].asRecordList()
                record.containsKey("list") -> record["list"].asRecordList()
                else -> emptyList()
            }
        }
    }
}

/**
 * Tries the text as an array first, then as an object whose data or list key is followed.
 * Malformed or blank text gives an empty list.
 */
private fun parseJsonTextAsList(text: String): List<Map<String, Any?>> {
    val trimmed = text.trim()
    if (trimmed.isBlank()) return emptyList()
    return runCatching {
        toListValue(JSONArray(trimmed)).mapNotNull { it.asRecord() }
    }.getOrElse {
        runCatching { toMapValue(JSONObject(trimmed)).asRecordList() }.getOrElse { emptyList() }
    }
}

/**
 * Copies any map into a new insertion-ordered map with stringified keys. JSONObjects are converted
 * deeply, and a string is parsed as a JSON object, returning null if parsing fails.
 */
private fun Any?.asRecord(): Map<String, Any?>? {
    if (this == null || this == JSONObject.NULL) return null
    return when (this) {
        is Map<*, *> -> linkedMapOf<String, Any?>().also { target ->
            entries.forEach { (key, value) -> target[key.toString()] = value }
        }
        is JSONObject -> toMapValue(this)
        is String -> runCatching { toMapValue(JSONObject(this)) }.getOrNull()
        else -> null
    }
}

/**
 * Numbers and booleans are stringified, so a numeric code such as 12345 displays as "12345". Maps,
 * lists and other types give the default.
 */
private fun Any?.asText(defaultValue: String = ""): String {
    return when (this) {
        null -> defaultValue
        JSONObject.NULL -> defaultValue
        is String -> this
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

/**
 * Strings are trimmed before parsing, so " 42 " gives 42, while "4.2" gives the default. Other
 * numbers are truncated (4.9 gives 4), and true gives 1.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (val value = this) {
        null -> defaultValue
        JSONObject.NULL -> defaultValue
        is Long -> value
        is Int -> value.toLong()
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Recursively turns nested JSON objects and arrays into maps and lists, and JSONObject.NULL into
 * null, so callers only handle plain Kotlin values.
 */
private fun toMapValue(obj: JSONObject): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val keys = obj.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        result[key] = obj.opt(key).toJsonValue()
    }
    return result
}

/**
 * Keeps the array's order. Each element goes through the same conversion as object values.
 */
private fun toListValue(list: JSONArray): List<Any?> {
    return buildList(list.length()) {
        for (index in 0 until list.length()) {
            add(list.opt(index).toJsonValue())
        }
    }
}

/**
 * Leaves strings, numbers and booleans untouched.
 */
private fun Any?.toJsonValue(): Any? {
    return when (this) {
        null -> null
        JSONObject.NULL -> null
        is JSONObject -> toMapValue(this)
        is JSONArray -> toListValue(this)
        else -> this
    }
}
