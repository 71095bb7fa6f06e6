/*
 * Shows the investment records of one account in a book as a scrolling list of cards, and keeps
 * that list in step with the server and with app events. Route parameters are unpacked into
 * remembered state, and that state shapes the POST body for the list endpoint. The response's data
 * array is converted into record items and sorted newest first. Two event listeners, registered
 * for the page's lifetime, either merge pushed records into the list or trigger a reload. Tapping
 * a card or the header action navigates onward with the current book, account and record turned
 * back into route maps, and lenient converters turn raw maps, JSON and scalars into typed values
 * with defaults.
 */
package cn.valrorio.book.pages.book.statistics.investment.record

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.GifResourceImage
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

import java.text.SimpleDateFormat
import java.util.Locale

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * 投资款记录页
 */
private const val INVEST_LIST_API = "v3/stat/account/invest/list"
/**
 * Both routes are passed to onNavigate unchanged; the create route receives a record to edit, and
 * the stub route receives the current filter (type, user and name).
 */
private const val INVEST_CREATE_ROUTE = "pages/book/statistics/investment/create/create"
private const val INVEST_STUB_ROUTE = "pages/book/statistics/investment/stub/stub"

/**
 * All three public entry points forward their arguments unchanged to the same content, so any
 * route bound to them behaves identically.
 */
@Composable
fun BookStatisticsInvestmentRecordRecordPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    InvestmentRecordPageContent(params, onBack, onNavigate)
}
@Composable
fun CashbookStatisticsInvestmentRecordRecordPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    InvestmentRecordPageContent(params, onBack, onNavigate)
}
@Composable
fun CashbookStatisticsInvestmentRecordPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    InvestmentRecordPageContent(params, onBack, onNavigate)
}

/**
 * Holds all page state and the functions that read and change it. The state lives in remembered
 * MutableState objects, so functions and listeners created in an earlier composition still read
 * the current values when they run.
 */
@Composable
private fun InvestmentRecordPageContent(
    params: Map<String, Any?>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    val logger = remember { Logger("InvestmentRecord") }
    val scope = rememberCoroutineScope()
    // Listeners and callbacks that are captured once still call the newest onNavigate the caller
    // passed in.
    val latestOnNavigate = rememberUpdatedState(onNavigate)
    // "个人" selects personal mode, where the request is filtered by userId and name and the title
    // can include the name. Any other non-blank type sends userId 0 and an empty name.
    var type by remember { mutableStateOf("个人") }
    var userId by remember { mutableStateOf(0L) }
    var name by remember { mutableStateOf("") }
    var book by remember { mutableStateOf(RecordInvestmentBook()) }
    var account by remember { mutableStateOf(RecordInvestmentAccount()) }
    var list by remember { mutableStateOf(listOf<InvestmentRecordItem>()) }
    var title by remember { mutableStateOf("投资款记录") }
    var loading by remember { mutableStateOf(false) }

    // Example: personal type with name " A " gives "A投资款", built from the trimmed name. Another
    // type, or a blank name, gives the plain title.
    fun updateTitle() {
        title = if (type == "个人" && name.trim().isNotBlank()) "${name.trim()}投资款" else "投资款"
    }

    fun requestBody(): Map<String, Any?> {
        val personal = type == "个人"
        return mapOf(
            "bookId" to book.bookId,
            "account" to account.id,
            "userId" to if (personal) userId else 0L,
            "name" to if (personal) name else ""
        )
    }

    // Loads the full list for the current book and account. A bookId of zero or below clears the
    // list without sending a request. On success the list is replaced and sorted newest first. On
    // a non-200 code or an exception the old list stays and a toast is shown.
    suspend fun getList() {
        if (book.bookId <= 0L) {
            list = emptyList()
            return
        }
        // loading is reset in finally, so the empty block stops showing its spinner in every
        // outcome.
        loading = true
        try {
            // 请求体在 IO 线程上按当前状态组装
            val res = withContext(Dispatchers.IO) { httpManager.post<Map<String, Any?>>(INVEST_LIST_API, requestBody()) }
            // The success check reads status, or code when status is missing or not numeric; see
            // responseCode.
            if (responseCode(res) == 200) {
                list = asRecordList(res["data"])
                    .map { it.toInvestmentRecordItem() }
                    .sortedByDescending { it.dateMillis() }
            } else {
                Uni.showFailToast(responseMsg(res, "获取记录失败"))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.error("[InvestmentRecord] getList failed", e.message ?: e)
            Uni.showFailToast("网络异常，请稍后再试")
        } finally {
            loading = false
        }
    }

    // Merges route data into state. Blank strings, non-positive user ids and missing or
    // unparseable book or account maps leave the current values, so partial params keep earlier or
    // default state. The title is recomputed last because it depends on both type and name.
    fun applyRouteData(data: Map<String, Any?>) {
        val nextType = asString(data["type"]).trim()
        if (nextType.isNotBlank()) {
            type = nextType
        }
        val nextUserId = asLong(data["userId"], 0L)
        if (nextUserId > 0L) {
            userId = nextUserId
        }
        val nextName = asString(data["name"]).trim()
        if (nextName.isNotBlank()) {
            name = nextName
        }
        asMap(data["book"])?.let { book = it.toRecordInvestmentBook() }
        asMap(data["account"])?.let { account = it.toRecordInvestmentAccount() }
        updateTitle()
    }

    // Applies records pushed by the details-record.update event. An empty or unparseable payload
    // is ignored, so it cannot wipe the list. In personal mode the payload replaces the list.
    fun handleUpdateEvent(data: Any?) {
        val nextList = asRecordList(data).map { it.toInvestmentRecordItem() }
        if (nextList.isEmpty()) {
            return
        }
        // Example for the non-personal merge: list billIds [1, 2] and payload [2, 3] give 2
        // replaced in place and 3 appended, then everything is re-sorted by date.
        if (type == "个人") {
            list = nextList.sortedByDescending { it.dateMillis() }
        } else {
            // 按 billId 合并：已有则替换，否则追加
            val merged = list.toMutableList()
            nextList.forEach { item ->
                val i = merged.indexOfFirst { it.billId == item.billId }
                if (i >= 0) {
                    merged[i] = item
                } else {
                    merged.add(item)
                }
            }
            list = merged.sortedByDescending { it.dateMillis() }
        }
    }

    // Opens the create page in edit mode, passing the tapped record plus the current book and
    // account as route maps.
    fun openModifyDetail(item: InvestmentRecordItem) {
        latestOnNavigate.value(
            INVEST_CREATE_ROUTE,
            mapOf(
                "title" to "修改投资款",
                "book" to book.toRouteMap(),
                "bill" to item.toRouteMap(),
                "account" to account.toRouteMap()
            )
        )
    }

    // Passes the current filter state, so the operation page sees the same type, user, name, book
    // and account.
    fun openOperationRecord() {
        latestOnNavigate.value(
            INVEST_STUB_ROUTE,
            mapOf(
                "type" to type,
                "book" to book.toRouteMap(),
                "userId" to userId,
                "name" to name,
                "account" to account.toRouteMap()
            )
        )
    }

    // Keyed on params: a new params map reruns parsing and loading and cancels a load still in
    // progress. Data comes from a nested param map, else a nested data map, else the params map
    // itself. Nested values may also be JSON strings, which asMap parses.
    LaunchedEffect(params) {
        val data = asMap(params["param"]) ?: asMap(params["data"]) ?: params
        applyRouteData(data)
        getList()
    }
    // Registered once for the page's lifetime, and both listeners are removed on dispose. The
    // reload runs in the composition scope, so it is cancelled when the page leaves.
    DisposableEffect(Unit) {
        val id1 = EventUtil.on("details-record.update") { data: Any? ->
            handleUpdateEvent(data)
        }
        val id2 = EventUtil.on("investment-reload") {
            scope.launch { getList() }
        }
        onDispose { EventUtil.off(id1, id2) }
    }

    // openOperationRecord and openModifyDetail read state when they are invoked, not when they are
    // passed here.
    InvestmentRecordContent(
        title = title,
        loading = loading,
        list = list,
        onBack = onBack,
        onOperationClick = ::openOperationRecord,
        onItemClick = ::openModifyDetail
    )
}

/**
 * Stateless layout: a nav bar with an operation-record action sits above a lazy list that fills
 * the remaining height through weight(1f).
 */
@Composable
private fun InvestmentRecordContent(
    title: String,
    loading: Boolean,
    list: List<InvestmentRecordItem>,
    onBack: () -> Unit,
    onOperationClick: () -> Unit,
    onItemClick: (InvestmentRecordItem) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0))
    ) {

        NavBar(
            title = title,
            true,
            onBackClick = onBack,
            rightButton = {
                Text(
                    text = "操作记录",
                    modifier = Modifier
                        .padding(end = 10.dp)
                        .clickable(onClick = onOperationClick),
                    color = colorResource(R.color.color_333333),
                    fontSize = displayService.getFontSize(16f).sp,
                    fontWeight = FontWeight.Bold
                )
            }

        )
        // 内容区：标题 + 金额 + 备注 + 人名/时间
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorResource(R.color.color_F0F0F0)),
            horizontalAlignment = Alignment.Start
        ) {
            // The empty block only appears while the list is empty. A reload over existing records
            // therefore shows no spinner, and after a failed first load it shows the empty
            // message.
            if (list.isEmpty()) {
                item(key = "empty") {
                    InvestmentRecordEmptyBlock(loading)
                }
            } else {
                // Keys combine billId and index so they stay unique even when records share a
                // billId, for example 0 from a missing field. The separator is skipped after the
                // last row.
                itemsIndexed(list, key = { index, item -> "${item.billId}_${index}" }) { index, item ->
                    InvestmentRecordRow(
                        item = item,
                        showBottomSeparator = index < list.size - 1,
                        onTap = { onItemClick(item) }
                    )
                }
            }
            // Always appended, after either the records or the empty block.
            item(key = "bottom") {
                occupational_protection_license(
                    isF0Bg = true,
                    height = 10,
                    dy = 0,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    }
}





/**
 * One record card, top to bottom: date, then bookkeeper name and item with an image marker and the
 * amount, then up to two lines of remarks, a divider, and finally the recorder and time aligned
 * right.
 */
@Composable
private fun InvestmentRecordRow(
    item: InvestmentRecordItem,
    showBottomSeparator: Boolean,
    onTap: () -> Unit
) {
    // Records with saleStatus "投入" use one colour and every other status uses the other. The
    // choice also colours the bookkeeper name and the item name, not only the amount.
    val amountColor = colorResource(
        if (item.saleStatus == "投入") R.color.color_C40000 else R.color.color_279F45
    )
    val blackColor = colorResource(R.color.color_000000)
    val subTextColor = colorResource(R.color.color_606060)
    val whiteColor = colorResource(R.color.color_FFFFFF)
    val dividerColor = colorResource(R.color.color_F0F0F0)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(whiteColor)
            .clickable(onClick = onTap)
            .padding(top = 12.dp, bottom = 2.dp)
    ) {
            Text(
                text = item.dateOnly(),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 2.dp, end = 16.dp),
                color = blackColor,
                fontSize = displayService.getFontSize(16f).sp,
                fontWeight = FontWeight.Bold
            )

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 8.dp, end = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Takes weight(1f), so long names are cut with an ellipsis while the amount on the
                // right keeps its width.
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = item.bookkeeper.name,
                        modifier = Modifier.padding(end = 8.dp),
                        color = amountColor,
                    fontSize = displayService.getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                    )
                    Text(
                        text = item.itemName,
                        modifier = Modifier.weight(1f),
                        color = amountColor,
                    fontSize = displayService.getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                    )
                    // Only marks that images exist; the entries in imgList are not loaded here.
                    if (item.imgList.isNotEmpty()) {
                        Image(
                            painter = painterResource(R.drawable.pic),
                            contentDescription = null,
                            modifier = Modifier
                                .padding(start = 12.dp)
                                .size(18.dp)
                        )
                    }
                }

                Text(
                    text = item.amountText(),
                    modifier = Modifier.padding(start = 8.dp),
                    color = amountColor,
                fontSize = displayService.getFontSize(16f).sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
                )
            }

            Text(
                text = item.remarksText(),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 8.dp),
                color = subTextColor,
                fontSize = displayService.getFontSize(14f).sp,
                lineHeight = displayService.getFontSize(20f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )

            HorizontalDivider(
                modifier = Modifier.padding(start = 16.dp),
                thickness = 0.5.dp,
                color = dividerColor
            )

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(30.dp)
                    .padding(end = 16.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = item.personText(),
                    color = subTextColor,
                    fontSize = displayService.getFontSize(11f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }

        // Gap between cards; it is left out under the last card.
        if (showBottomSeparator) {
            Spacer(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(7.dp)
                    .background(dividerColor)
            )
        }
    }

}

/**
 * Fixed 300dp box that shows a GIF while loading and otherwise the no-records message further
 * down.
 */
@Composable
private fun InvestmentRecordEmptyBlock(loading: Boolean) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(300.dp)
            .background(colorResource(R.color.color_F0F0F0)),
        contentAlignment = Alignment.TopCenter
    ) {
        if (loading) {
            GifResourceImage(
                resId = R.drawable.loading2,
                modifier = Modifier
                    .padding(top = 100.dp)
                    .size(90.dp, 60.dp)
            )
        } else {
            Text(
                text = "暂无投资款记录",
                modifier = Modifier.padding(top = 200.dp),
                color = colorResource(R.color.color_606060),
                fontSize = displayService.getFontSize(15f).sp,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * Missing fields fall back to the asLong and asString defaults. A book without bookId therefore
 * ends up with 0, and getList then skips the request.
 */
private fun Map<String, Any?>.toRecordInvestmentBook(): RecordInvestmentBook =
    RecordInvestmentBook(
        bookId = asLong(this["bookId"]),
        bookName = asString(this["bookName"]),
        bookRole = asString(this["bookRole"])
    )

/**
 * balanceStr is taken from the map when it holds a string, number or boolean; otherwise it is
 * built from balance. Example: 1200.50 gives "1200.5".
 */
private fun Map<String, Any?>.toRecordInvestmentAccount(): RecordInvestmentAccount {
    val balance = asDouble(this["balance"])
    return RecordInvestmentAccount(
        id = asLong(this["id"]),
        name = asString(this["name"]),
        itemName = asString(this["itemName"]),
        balance = balance,
        balanceStr = asString(this["balanceStr"], formatAmount(balance)),
        bank = asString(this["bank"]),
        cardNum = asString(this["cardNum"]),
        remarks = asString(this["remarks"])
    )
}

/**
 * A missing or unparseable bookkeeper falls back to a default-constructed bookkeeper. imgList
 * accepts a list, an array, a JSON array, a JSON array string or a single plain string.
 */
private fun Map<String, Any?>.toInvestmentRecordItem(): InvestmentRecordItem =
    InvestmentRecordItem(
        billId = asLong(this["billId"]),
        ownerId = asLong(this["ownerId"]),
        saleStatus = asString(this["saleStatus"]),
        itemName = asString(this["itemName"]),
        money = asString(this["money"]),
        moneyStr = asString(this["moneyStr"]),
        bookkeeper = asMap(this["bookkeeper"])?.toRecordInvestmentBookkeeper() ?: RecordInvestmentBookkeeper(),
        date = asString(this["date"]),
        remarks = asString(this["remarks"]),
        imgList = asStringList(this["imgList"]),
        person = asString(this["person"]),
        time = asString(this["time"])
    )

private fun Map<String, Any?>.toRecordInvestmentBookkeeper(): RecordInvestmentBookkeeper =
    RecordInvestmentBookkeeper(
        userId = asLong(this["userId"]),
        name = asString(this["name"]),
        portrait = asString(this["portrait"])
    )

/**
 * Keeps the text before the first space, dropping any time part. If that part is blank, because
 * the date starts with a space or is empty, the whole date is returned.
 */
private fun InvestmentRecordItem.dateOnly(): String =
    date.split(" ").firstOrNull().orEmpty().ifBlank { date }

/**
 * Uses moneyStr, then money, then "0", each trimmed. Example: a blank moneyStr and a money of " 50
 * " give "50元".
 */
private fun InvestmentRecordItem.amountText(): String =
    moneyStr.trim().ifBlank { money.trim() }.ifBlank { "0" } + "元"

/**
 * Blank remarks show a fixed "none" label instead of an empty line.
 */
private fun InvestmentRecordItem.remarksText(): String =
    remarks.trim().let { if (it.isBlank()) "备注：无" else "备注：$it" }

/**
 * Not trimmed, so an empty person or time leaves extra spaces in the footer.
 */
private fun InvestmentRecordItem.personText(): String =
    "记账人 $person $time"

/**
 * Converts the date to epoch millis for sorting. Each pattern parses in the default time zone, and
 * blank or unparseable dates give 0, which puts them at the end of the newest-first lists.
 */
private fun InvestmentRecordItem.dateMillis(): Long {
    val text = date.trim()
    if (text.isBlank()) return 0L
    val patterns = listOf(
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd HH:mm",
        "yyyy/MM/dd HH:mm:ss",
        "yyyy/MM/dd HH:mm",
        "yyyy-MM-dd",
        "yyyy/MM/dd"
    )
    // Patterns go from most to least precise because parse accepts a matching prefix. Listed
    // first, a date-only pattern would also accept a full timestamp and silently drop its time.
    for (pattern in patterns) {
        val parsed = runCatching { SimpleDateFormat(pattern, Locale.US).parse(text)?.time }.getOrNull()
        if (parsed != null) return parsed
    }
    return 0L
}

/**
 * Uses status first. A status that is missing or not numeric falls back to code, then 0. Example:
 * {"code": "200"} has no status, so asLong(code) gives 200.
 */
private fun responseCode(map: Map<String, Any?>): Int =
    asLong(map["status"], asLong(map["code"])).toInt()

/**
 * A blank msg also falls back, so an empty server message never produces an empty toast.
 */
private fun responseMsg(map: Map<String, Any?>, defaultValue: String): String =
    asString(map["msg"], defaultValue).ifBlank { defaultValue }

/**
 * Normalises map-like values. Kotlin maps get string keys, while JSON objects and JSON object
 * strings become plain maps with nested JSON converted. Anything else, including malformed JSON,
 * gives null.
 */
private fun asMap(value: Any?): Map<String, Any?>? = when (value) {
    null, JSONObject.NULL -> null
    is Map<*, *> -> value.mapKeys { it.key.toString() }
    is JSONObject -> value.toMap()
    is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
    else -> null
}

/**
 * Accepts a list, an array, a JSON array or a JSON array string, and drops elements that are not
 * map-like. Any other input, or malformed JSON, yields an empty list.
 */
private fun asRecordList(value: Any?): List<Map<String, Any?>> {
    if (value == null || value == JSONObject.NULL) return emptyList()
    val rawList = when (value) {
        is List<*> -> value
        is Array<*> -> value.toList()
        is JSONArray -> value.toListValue()
        is String -> return runCatching { JSONArray(value).toListValue().mapNotNull(::asMap) }.getOrDefault(emptyList())
        else -> return emptyList()
    }
    return rawList.mapNotNull(::asMap)
}

/**
 * Strings starting with "[" are read as JSON arrays; any other non-blank string becomes a
 * one-element list. Elements that are not strings, numbers or booleans become empty strings
 * through asString.
 */
private fun asStringList(value: Any?): List<String> = when (value) {
    null, JSONObject.NULL -> emptyList()
    is List<*> -> value.map(::asString)
    is Array<*> -> value.map(::asString)
    is JSONArray -> value.toListValue().map(::asString)
    is String -> {
        val text = value.trim()
        if (text.startsWith("[")) {
            runCatching { JSONArray(text).toListValue().map(::asString) }.getOrDefault(emptyList())
        } else {
            if (text.isBlank()) emptyList() else listOf(text)
        }
    }
    else -> emptyList()
}

/**
 * Numbers and booleans are stringified. Null, maps, lists and other objects get the default.
 */
private fun asString(value: Any?, default: String = ""): String = when (value) {
    null, JSONObject.NULL -> default
    is String -> value
    is Number, is Boolean -> value.toString()
    else -> default
}

/**
 * Strips ASCII and full-width commas, tries a whole-number parse, then a decimal parse truncated
 * toward zero. Example: "1,234.9" gives 1234, true gives 1, and unparseable text gives the
 * default.
 */
private fun asLong(value: Any?, default: Long = 0L): Long = when (value) {
    null, JSONObject.NULL -> default
    is Number -> value.toLong()
    is String -> value.trim().replace(",", "").replace("，", "")
        .toLongOrNull() ?: value.trim().replace(",", "").replace("，", "").toDoubleOrNull()?.toLong() ?: default
    is Boolean -> if (value) 1L else 0L
    else -> default
}

/**
 * Also strips the 元 suffix. Example: "1,234.50元" gives 1234.5.
 */
private fun asDouble(value: Any?, default: Double = 0.0): Double = when (value) {
    null, JSONObject.NULL -> default
    is Number -> value.toDouble()
    is String -> value.trim().replace(",", "").replace("，", "").replace("元", "").toDoubleOrNull() ?: default
    is Boolean -> if (value) 1.0 else 0.0
    else -> default
}

/**
 * Formats to two decimals with a dot, then trims trailing zeros and a bare dot. Examples: 12.50
 * gives "12.5", 3.0 gives "3", and 0.0 gives "0".
 */
private fun formatAmount(value: Double): String =
    String.format(Locale.US, "%.2f", value).replace(Regex("\\.?0+$"), "").ifBlank { "0" }

/**
 * Insertion-ordered copy that keeps the JSON key order and converts nested values through
 * toJsonValue.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val out = linkedMapOf<String, Any?>()
    keys().forEach { key -> out[key] = opt(key).toJsonValue() }
    return out
}

/**
 * Copies index by index; opt returns each raw element, and toJsonValue then converts it.
 */
private fun JSONArray.toListValue(): List<Any?> =
    (0 until length()).map { index -> opt(index).toJsonValue() }

/**
 * Recursively turns JSONObject.NULL into null and nested JSON containers into maps and lists, so
 * the as* helpers only see Kotlin values.
 */
private fun Any?.toJsonValue(): Any? =
    when (this) {
        null, JSONObject.NULL -> null
        is JSONObject -> toMap()
        is JSONArray -> toListValue()
        else -> this
    }
