/*
 * Shows the template list for the current bookset and lets the user pick, reorder or delete
 * voucher templates through HTTP posts. BooksetTemplatePage keeps the user id, the bookset id and
 * the list in remembered state. It passes that state to the suspend helpers, which fill it in, and
 * the Compose rows call back into the page for each action. On launch, loadUserAndBookset must
 * finish before getTemplates runs, because getTemplates reads the bookset id it writes. The
 * helpers at the end of the file turn loosely typed maps, JSONObjects, JSONArrays and JSON strings
 * into strings, numbers and lists, and they fall back to defaults instead of throwing.
 */
package cn.valrorio.finance.pages.bookset.template

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.R

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * 模版管理
 */
@Composable
fun BooksetTemplatePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {}
) {
    // Remembered so that one logger instance lives across recompositions.
    val logger = remember { Logger("BooksetTemplate") }
    val scope = rememberCoroutineScope()
    // Read only once, at first composition, so a later change to the runtime user is not picked up
    // by this page.
    val uid = remember { userService.runtimeUserId }
    // Only a seed value; loadUserAndBookset overwrites it before the list is first requested.
    val bsId = remember { mutableStateOf(booksetManagerService.currentBsId) }
    val list = remember { mutableStateOf(emptyList<TemplateItem>()) }

    // Keyed on params, so it runs at first composition and again whenever params changes, and it
    // is cancelled when the page leaves composition; the two calls run in sequence.
    LaunchedEffect(params) {
        loadUserAndBookset(uid, bsId)
        getTemplates(uid, logger, bsId, list)
    }

    BooksetTemplateScreen(
        list = list.value,
        onBack = onBack,
        onItemClick = { item ->
            Uni.showModal(
                "提示",
                "确定使用此模版吗?",
                showCancel = true,
                cancelText = "取消",
                confirmText = "确定"
            ) { result ->
                if (result.confirm) {
                    // The template string is parsed here; blank or malformed JSON gives an empty
                    // TemplateVoucher, and the event still fires with that empty voucher.
                    val voucher = withDirection(toTemplateVoucher(item.template))
                    // The voucher is sent as plain maps and lists built by toRouteMap, together
                    // with the template id and name.
                    EventUtil.fireSticky(
                        "use-template",
                        mapOf(
                            "id" to item.id,
                            "name" to item.name,
                            "voucher" to toRouteMap(voucher)
                        )
                    )
                    // The page is closed 200 ms after the event is fired, inside the page's
                    // composition scope.
                    scope.launch {
                        delay(200)
                        onBack()
                    }
                }
            }
        },
        onSort = { item, index ->
            if (list.value.isEmpty()) {
                // With no rows loaded there is nothing to reorder, so no request is sent.
                return@BooksetTemplateScreen
            }
            if (index == 1 && item.id == list.value.first().id) {
                return@BooksetTemplateScreen
            }
            if (index == -1 && item.id == list.value.last().id) {
                return@BooksetTemplateScreen
            }
            scope.launch {
                try {
                    val res = withContext(Dispatchers.IO) {
                        httpManager.post<Map<String, Any?>>(
                            "finance/voucher/template/sort",
                            mapOf(
                                "uid" to uid,
                                "bsId" to bsId.value,
                                "id" to item.id,
                                "index" to index
                            )
                        )
                    }
                    // responseCode takes "code", or "status" when "code" is missing, so either
                    // field equal to 200 counts as success.
                    if (responseCode(res) != 200) {
                        Uni.showToast(asString(res["msg"], "排序失败"))
                    } else {
                        Uni.showToast(if (index == 1) "上移成功" else "下移成功")
                        // The order is not changed locally; after a 400 ms pause the whole list is
                        // fetched again from the server.
                        delay(400)
                        getTemplates(uid, logger, bsId, list)
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so the coroutine stops normally instead of being
                    // reported as a network error.
                    throw e
                } catch (e: Exception) {
                    logger.error("[Template] 排序失败", e.message ?: "")
                    Uni.showToast("网络异常，请稍后再试")
                }
            }
        },
        onDelete = { item ->
            Uni.showModal(
                "提示",
                "确定删除此模版吗?",
                showCancel = true,
                cancelText = "取消",
                confirmText = "确定"
            ) { result ->
                if (result.confirm) {
                    scope.launch {
                        try {
                            // The loading indicator is hidden on every path: after the response,
                            // on cancellation and on any other exception.
                            Uni.showLoading()
                            val res = withContext(Dispatchers.IO) {
                                httpManager.post<Map<String, Any?>>(
                                    "finance/voucher/template/del",
                                    mapOf(
                                        "uid" to uid,
                                        "bsId" to bsId.value,
                                        "id" to item.id
                                    )
                                )
                            }
                            Uni.hideLoading()
                            // On failure the server's "msg" is shown, or the default text when
                            // "msg" is missing or blank.
                            if (responseCode(res) != 200) {
                                Uni.showToast(asString(res["msg"], "删除失败"))
                            } else {
                                Uni.showToast("删除成功")
                                delay(400)
                                getTemplates(uid, logger, bsId, list)
                            }
                        } catch (e: CancellationException) {
                            Uni.hideLoading()
                            throw e
                        } catch (e: Exception) {
                            Uni.hideLoading()
                            logger.error("[Template] 删除模版失败", e.message ?: "")
                            Uni.showToast("网络异常，请稍后再试")
                        }
                    }
                }
            }
        }
    )
}

/**
 * 加载当前用户和套账 ID。
 *
 * @param uid   用户 UID
 * @param bsId  套账 ID 输出状态
 *
 * @return 无返回值
 */
private suspend fun loadUserAndBookset(uid: Long, bsId: MutableState<Long>) {
    // A bookset id above zero from the manager service wins, and the local database is not
    // consulted.
    val currentBsId = booksetManagerService.currentBsId
    if (currentBsId > 0) {
        bsId.value = currentBsId
        return
    }
    // With no valid user the id becomes 0, which makes getTemplates clear the list without a
    // request.
    if (uid <= 0) {
        bsId.value = 0
        return
    }
    // Takes the first stored bookset whose userId matches, in the order listBooksetEntities
    // returns them; with no match the id is 0.
    val id = withContext(Dispatchers.IO) {
        dbManager.listBooksetEntities()
            .firstOrNull { item -> item.userId == uid }
            ?.bsId
            ?: 0
    }
    bsId.value = id
}

/**
 * 获取模版列表。
 *
 * @param uid   用户 UID
 * @param logger 日志工具
 * @param bsId  套账 ID 输入状态
 * @param list  模版列表输出状态
 *
 * @return 无返回值
 */
private suspend fun getTemplates(
    uid: Long,
    logger: Logger,
    bsId: MutableState<Long>,
    list: MutableState<List<TemplateItem>>
) {
    // A non-positive user or bookset id empties the list and skips the network call.
    if (uid <= 0 || bsId.value <= 0) {
        list.value = emptyList()
        return
    }
    try {
        Uni.showLoading()
        val res = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "finance/voucher/template/list",
                mapOf(
                    "uid" to uid,
                    "bsId" to bsId.value
                )
            )
        }
        // The indicator is hidden before the response code is checked, so the failure toast below
        // appears with no loading overlay.
        Uni.hideLoading()
        if (responseCode(res) != 200) {
            Uni.showToast(asString(res["msg"], "获取模版失败"))
            // On a non-200 response the list keeps whatever it held before.
            return
        }
        val data = mapValue(res, "data")
        // "data" may be a map, a JSONObject or a JSON string, and entries of "list" that do not
        // convert to maps are dropped; for example, a "list" of [{"id":3}, 5] yields one item with
        // id 3.
        list.value = asMapList(data?.get("list")).map { item -> toTemplateItem(item) }
    } catch (e: CancellationException) {
        Uni.hideLoading()
        throw e
    } catch (e: Exception) {
        Uni.hideLoading()
        logger.error("[Template] 获取模版失败", e.message ?: "")
        Uni.showToast("网络异常，请稍后再试")
    }
}

@Composable
private fun BooksetTemplateScreen(
    list: List<TemplateItem>,
    onBack: () -> Unit,
    onItemClick: (TemplateItem) -> Unit,
    onSort: (TemplateItem, Int) -> Unit,
    onDelete: (TemplateItem) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        NavBar(
            title = "选择模版",
            onBackClick = onBack
        )

        // The inner column scrolls so that long lists stay reachable under the fixed NavBar.
        Column(
            modifier = Modifier.fillMaxWidth().fillMaxHeight().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The flags come from list position; with a single row both are true, so move up and
            // move down are both greyed out.
            list.forEachIndexed { index, item ->
                TemplateRow(
                    item = item,
                    isFirst = index == 0,
                    isLast = index == list.lastIndex,
                    onItemClick = { onItemClick(item) },
                    onMoveUp = { onSort(item, 1) },
                    onMoveDown = { onSort(item, -1) },
                    onDelete = { onDelete(item) }
                )
            }
        }
    }
}

@Composable
private fun TemplateRow(
    item: TemplateItem,
    isFirst: Boolean,
    isLast: Boolean,
    onItemClick: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    onDelete: () -> Unit
) {
    val pressedColor = colorResource(R.color.color_pressed)
    val dividerColor = colorResource(R.color.color_DCDCDC)
    val defaultColor = colorResource(R.color.color_FFFFFF)
    // Each row has its own interaction source, so the pressed background follows only this row;
    // indication is null, so that background swap is the only press feedback.
    val source = remember { MutableInteractionSource() }
    val pressed = source.collectIsPressedAsState().value

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth()
                .then(
                    if (pressed) Modifier.background(pressedColor) else Modifier.background(defaultColor)
                )
                .clickable(
                    interactionSource = source,
                    indication = null,
                    onClick = onItemClick
                ).padding(top = 5.dp, bottom = 5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The name takes all width left over by the action column and is cut to one line with
            // an ellipsis.
            Text(
                text = item.name,
                modifier = Modifier.weight(1f).padding(start = 15.dp, end = 10.dp),
                color = colorResource(R.color.color_000000),
                fontSize = 15.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // The minimum width keeps the three actions from being squeezed when a name is long.
            Row(
                modifier = Modifier.widthIn(min = 156.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                TemplateActionText("上移", isFirst, onMoveUp)
                TemplateActionText("下移", isLast, onMoveDown)
                // Delete is never disabled, even on a single-row list.
                TemplateActionText("删除", false, onDelete)
            }
        }
        // A 0.5 dp divider is drawn under every row, the last one included.
        Box(modifier = Modifier.fillMaxWidth().height(0.5.dp).background(dividerColor))
    }
}

@Composable
private fun TemplateActionText(
    text: String,
    disabled: Boolean,
    onClick: () -> Unit
) {
    val source = remember { MutableInteractionSource() }
    val pressed = source.collectIsPressedAsState().value
    val pressedColor = colorResource(R.color.color_pressed)
    val textColor = colorResource(
        if (disabled) R.color.color_8B8B8B else R.color.color_C40000
    )

    // A disabled action still takes clicks and shows the pressed background, but its callback is
    // skipped; only the text colour marks it as disabled.
    Box(
        modifier = Modifier.height(40.dp)
            .padding(end = 15.dp)
            .then(
                if (pressed) Modifier.background(pressedColor) else Modifier
            )
            .clickable(
                interactionSource = source,
                indication = null,
                onClick = {
                    if (!disabled) {
                        onClick()
                    }
                }
            ),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = textColor,
            fontSize = 14.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * Missing or non-scalar fields become id 0 and empty strings.
 */
private fun toTemplateItem(input: Map<String, Any?>): TemplateItem {
    return TemplateItem(
        id = asLong(input["id"]),
        name = asString(input["name"]),
        template = asString(input["template"])
    )
}

/**
 * Whitespace-only text, invalid JSON, or JSON that is not an object (such as an array) all give a
 * default TemplateVoucher.
 */
private fun toTemplateVoucher(value: String): TemplateVoucher {
    if (value.trim().isEmpty()) {
        return TemplateVoucher()
    }
    return runCatching {
        toTemplateVoucher(JSONObject(value).toMap())
    }.getOrElse {
        TemplateVoucher()
    }
}

/**
 * A missing or blank count becomes "0", and the other text fields become ""; numeric values are
 * turned into text, so 12.5 becomes "12.5".
 */
private fun toTemplateVoucher(input: Map<String, Any?>): TemplateVoucher {
    return TemplateVoucher(
        type = asString(input["type"]),
        files = asTemplateFiles(input["files"]),
        count = asString(input["count"], "0"),
        summary = asString(input["summary"]),
        jours = asMapList(input["jours"]).map { item -> toTemplateVoucherJour(item) },
        total = asString(input["total"]),
        jie = asString(input["jie"]),
        dai = asString(input["dai"])
    )
}

private fun toTemplateVoucherJour(input: Map<String, Any?>): TemplateVoucherJour {
    return TemplateVoucherJour(
        summary = asString(input["summary"]),
        code = asString(input["code"]),
        subject = asString(input["subject"]),
        jie = asString(input["jie"]),
        dai = asString(input["dai"]),
        ac = asMapList(input["ac"]),
        ignore = asStringList(input["ignore"])
    )
}

/**
 * An entry is marked as debit when jie equals dai or jie parses to a non-zero number. For example,
 * jie "100" with dai "" gives true; jie "" with dai "50" gives false; jie "0" with dai "0" gives
 * true because the two are equal; jie "abc" with dai "" gives false.
 */
private fun withDirection(voucher: TemplateVoucher): TemplateVoucher {
    return voucher.copy(
        jours = voucher.jours.map { item ->
            item.copy(
                isJie = item.jie == item.dai ||
                    (item.jie.trim().isNotEmpty() && asDouble(item.jie) != 0.0)
            )
        }
    )
}

/**
 * The field names match those read by toTemplateVoucher, and the computed isJie of each entry is
 * added through the entry overload.
 */
private fun toRouteMap(voucher: TemplateVoucher): Map<String, Any?> {
    return mapOf(
        "type" to voucher.type,
        "files" to voucher.files,
        "count" to voucher.count,
        "summary" to voucher.summary,
        "jours" to voucher.jours.map { item -> toRouteMap(item) },
        "total" to voucher.total,
        "jie" to voucher.jie,
        "dai" to voucher.dai
    )
}

private fun toRouteMap(jour: TemplateVoucherJour): Map<String, Any?> {
    return mapOf(
        "summary" to jour.summary,
        "code" to jour.code,
        "subject" to jour.subject,
        "jie" to jour.jie,
        "dai" to jour.dai,
        "ac" to jour.ac,
        "ignore" to jour.ignore,
        "isJie" to jour.isJie
    )
}

/**
 * 获取接口响应状态码。
 *
 * @param input 接口响应
 *
 * @return 状态码
 */
private fun responseCode(input: Map<String, Any?>?): Int = asLong(
    input?.get("code"),
    asLong(input?.get("status"))
).toInt()

/**
 * 获取接口响应对象字段。
 *
 * @param input 接口响应
 * @param key   字段名
 *
 * @return 字段对象
 */
private fun mapValue(input: Map<String, Any?>, key: String): Map<String, Any?>? =
    asMap(input[key])

/**
 * 将 Any 转成 Map。
 *
 * @param value 待转换对象
 *
 * @return Map 或 null
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    // Map keys are turned into strings; a string is parsed as a JSON object, and an unparsable
    // string or any other type gives null.
    return when (value) {
        is Map<*, *> -> value.entries.associate { it.key.toString() to it.value }
        is JSONObject -> value.toMap()
        is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * 将 Any 转成对象数组。
 *
 * @param value 待转换对象
 *
 * @return Map 列表
 */
private fun asMapList(value: Any?): List<Map<String, Any?>> {
    // A string is parsed as a JSON array, and invalid text gives an empty list; elements that are
    // not map-like are dropped.
    return when (value) {
        is List<*> -> value.mapNotNull { asMap(it) }
        is JSONArray -> (0 until value.length()).mapNotNull { index -> asMap(value.opt(index)) }
        is String -> runCatching { JSONArray(value).let { array -> asMapList(array) } }
            .getOrDefault(emptyList())
        else -> emptyList()
    }
}

/**
 * 将附件元素转成对象。
 *
 * @param value 待转换对象
 *
 * @return 附件对象或 null
 */
private fun asTemplateFile(value: Any?): Map<String, Any?>? {
    // A map-shaped element is kept as it is; otherwise a non-blank string, number or boolean is
    // wrapped as a single url entry.
    asMap(value)?.let { return it }
    val url = asString(value)
    return url.takeIf { item -> item.isNotBlank() }?.let { item -> mapOf("url" to item) }
}

/**
 * 将附件对象数组转成对象数组。
 *
 * @param value 待转换对象
 *
 * @return 附件对象列表
 */
private fun asTemplateFiles(value: Any?): List<Map<String, Any?>> {
    return when (value) {
        is List<*> -> value.mapNotNull { item -> asTemplateFile(item) }
        is JSONArray -> (0 until value.length()).mapNotNull { index ->
            asTemplateFile(value.opt(index))
        }
        is String -> {
            val text = value.trim()
            if (text.isBlank()) {
                emptyList()
            } else {
                // Text that is not a JSON array is treated as one url, so "a.png" becomes [{"url":
                // "a.png"}].
                runCatching { JSONArray(text) }
                    .map { array -> asTemplateFiles(array) }
                    .getOrElse { listOf(mapOf("url" to text)) }
            }
        }
        else -> emptyList()
    }
}

/**
 * 将 Any 转成字符串数组。
 *
 * @param value 待转换对象
 *
 * @return 字符串列表
 */
private fun asStringList(value: Any?): List<String> {
    return when (value) {
        is List<*> -> value.map { item -> asString(item) }.filter { it.isNotBlank() }
        is JSONArray -> {
            (0 until value.length())
                .map { index -> asString(value.opt(index)) }
                .filter { it.isNotBlank() }
        }
        is String -> {
            val text = value.trim()
            if (text.isBlank()) {
                emptyList()
            } else {
                // Array elements are turned into text, and objects, arrays and nulls become "" and
                // are removed by the final filter.
                runCatching { JSONArray(text).toListValue() }
                    .map { items -> items.map { item -> asString(item) } }
                    .getOrElse {
                        // The fallback splits on commas, so "a, b,,c" becomes [a, b, c].
                        text.split(",")
                            .map { item -> item.trim() }
                            .filter { item -> item.isNotBlank() }
                    }.filter { it.isNotBlank() }
            }
        }
        else -> emptyList()
    }
}

/**
 * 将 JSONObject 转成 Map。
 *
 * @return Map 对象
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    // A linked map keeps the keys in the order the JSONObject iterator returns them.
    val result = linkedMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        // Nested objects and arrays are converted recursively, so the result holds only maps,
        // lists and plain values.
        result[key] = opt(key).toJsonValue()
    }
    return result
}

/**
 * 将 JSONArray 转成 List。
 *
 * @return List 对象
 */
private fun JSONArray.toListValue(): List<Any?> {
    return (0 until length()).map { index -> opt(index).toJsonValue() }
}

/**
 * 将 JSON 值转成普通对象。
 *
 * @return 普通对象
 */
private fun Any?.toJsonValue(): Any? {
    return when (this) {
        is JSONObject -> toMap()
        is JSONArray -> toListValue()
        // JSONObject.NULL becomes a real null, which the as* helpers then treat as missing.
        JSONObject.NULL -> null
        else -> this
    }
}

/**
 * 将任意对象转成字符串。
 *
 * @param value    待转换对象
 * @param ifBlank  空值替代文案
 *
 * @return 字符串
 */
private fun asString(value: Any?, ifBlank: String = ""): String {
    // Maps, lists and other objects give "" rather than their toString text.
    val text = when (value) {
        null -> ""
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> ""
    }
    // Whitespace-only text is also replaced, so "  " returns ifBlank.
    return text.ifBlank { ifBlank }
}

/**
 * 将任意对象转成 Double。
 *
 * @return Double 值
 */
private fun asDouble(value: Any?, defaultValue: Double = 0.0): Double {
    // A string that does not parse gives defaultValue, and a boolean gives 1.0 or 0.0.
    return when (value) {
        is Number -> value.toDouble()
        is String -> value.toDoubleOrNull() ?: defaultValue
        is Boolean -> if (value) 1.0 else 0.0
        else -> defaultValue
    }
}

/**
 * 将任意对象转成 Long。
 *
 * @param value        待转换对象
 * @param defaultValue 默认值
 *
 * @return Long 值
 */
private fun asLong(value: Any?, defaultValue: Long = 0): Long {
    // A string is parsed as a Double and then truncated, so "12.9" gives 12 and "abc" gives
    // defaultValue.
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}
