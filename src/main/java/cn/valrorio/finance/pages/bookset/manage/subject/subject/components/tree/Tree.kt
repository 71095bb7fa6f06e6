/*
 * Shows an indented, tappable tree of subjects and, on a tap, asks the server for that subject's
 * usage status before navigating to the edit route. The map-based SubjectTree decodes route
 * params, which may be maps, JSONObject/JSONArray values or JSON strings, into SubjectTreeNode
 * lists through the as* helpers, then hands them to the typed overload. That overload tracks the
 * current book-set id and re-reads it whenever refreshKey changes. Its tap handler posts the node
 * code and builds the edit payload (parent, depth, deletability) from the flat list.
 * SubjectTreeContent recurses through children, adding one level per depth, and SubjectTreeRow
 * indents each row by treeIndent(level).
 */
package cn.valrorio.finance.pages.bookset.manage.subject.subject.components.tree

import cn.valrorio.core.services.httpManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The caller runs this on the IO dispatcher and reads "used" and "acUsed" from the response's
 * "data" map.
 */
private suspend fun fetchSubjectStatus(
    userId: Long,
    targetBsId: Long,
    node: SubjectTreeNode
): Map<String, Any?> {
    return httpManager.post(
        "finance/subject/status/get",
        mapOf(
            "uid" to userId,
            "bsId" to targetBsId,
            "code" to node.code
        )
    )
}

/**
 * Produces a depth-first pre-order list where each node is followed by all its descendants. For
 * example, [A(children B(children C)), D] at level 1 gives A1, B2, C3, D1. A starting level below
 * 1 is clamped to 1.
 */
internal fun flattenSubjectTreeRows(
    menuList: List<SubjectTreeNode>,
    level: Int = 1
): List<SubjectTreeDisplayRow> {
    if (menuList.isEmpty()) return emptyList()
    return buildList {
        appendSubjectTreeRows(this, menuList, level.coerceAtLeast(1))
    }
}

/**
 * Appends into the single shared rows list, so order follows the recursion; recursion depth equals
 * tree depth.
 */
private fun appendSubjectTreeRows(
    rows: MutableList<SubjectTreeDisplayRow>,
    menuList: List<SubjectTreeNode>,
    level: Int
) {
    menuList.forEach { node ->
        rows += SubjectTreeDisplayRow(node = node, level = level)
        if (node.children.isNotEmpty()) {
            appendSubjectTreeRows(rows, node.children, level + 1)
        }
    }
}

/**
 * Decoding is remembered per params value, so it reruns only when a different params map arrives.
 * Entries that cannot be read as maps are dropped by mapNotNull.
 */
@Composable
fun SubjectTree(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val menuList = remember(params) {
        asList(params["menuList"]).mapNotNull { asMap(it)?.toSubjectTreeNode() }
    }
    val list = remember(params) {
        asList(params["list"]).mapNotNull { asMap(it)?.toSubjectTreeNode() }
    }
    // A missing or non-numeric level becomes 1, and zero or negative values are raised to 1.
    val level = remember(params) { asInt(params["level"], 1).coerceAtLeast(1) }
    val refreshKey = remember(params) { asLong(params["refreshKey"]) }
    SubjectTree(
        menuList = menuList,
        list = list,
        level = level,
        refreshKey = refreshKey,
        onNavigate = onNavigate
    )
}

@Composable
fun SubjectTree(
    menuList: List<SubjectTreeNode>,
    list: List<SubjectTreeNode>,
    modifier: Modifier = Modifier,
    level: Int = 1,
    refreshKey: Long = 0L,
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("BooksetSubjectTree") }
    val scope = rememberCoroutineScope()
    // The user id is read once when this composable enters composition. The book-set id is state,
    // so the tap handler can update it.
    val userId = remember { userService.getRuntimeUserId() }
    var bsId by remember { mutableStateOf(booksetManagerService.getCurrentBsId()) }

    // This also runs on first composition, re-reading the id that was just used as the initial
    // state.
    LaunchedEffect(refreshKey) {
        bsId = booksetManagerService.getCurrentBsId()
    }

    val goItem: (SubjectTreeNode) -> Unit = { node ->
        scope.launch {
            // If the stored id is not positive, the service is asked again. The result is written
            // back so later taps reuse it.
            val currentBsId = bsId.takeIf { it > 0L } ?: booksetManagerService.getCurrentBsId()
            bsId = currentBsId
            // This returns before the try block, so no loading indicator has been shown and none
            // needs hiding.
            if (userId <= 0L || currentBsId <= 0L) {
                Uni.showToast("网络异常，请稍后再试")
                return@launch
            }
            try {
                Uni.showLoading()
                // Only the request runs on IO. Parsing, navigation and toasts resume on the
                // launching scope's context.
                val response = withContext(Dispatchers.IO) {
                    fetchSubjectStatus(userId, currentBsId, node)
                }
                if (response.responseCode() == 200) {
                    val data = asMap(response["data"])
                    // The parent is the first entry in the flat list whose code equals
                    // node.parent. When none matches, an empty string is sent as "parent".
                    val parentNode = list.firstOrNull { origin -> origin.code == node.parent }
                    onNavigate(
                        ROUTE_SUBJECT_EDIT,
                        mapOf(
                            "event" to "subject.type",
                            "list" to list.map { it.toRouteMap() },
                            "item" to mapOf(
                                "isAdd" to false,
                                "isDel" to canDelete(node, list),
                                "parent" to (parentNode?.toRouteMap() ?: ""),
                                "subject" to node.toRouteMap(),
                                "level" to levelIn(node, list, isAdd = false),
                                "used" to asBoolean(data?.get("used"), false),
                                "acUsed" to asBoolean(data?.get("acUsed"), false)
                            )
                        )
                    )
                    // Returning here skips the failure toast below, while finally still hides the
                    // loading indicator.
                    return@launch
                }
                Uni.showToast(asString(response["msg"], "加载失败"))
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                logger.error("[BooksetSubjectTree] goItem failed", error.message.orEmpty())
                Uni.showToast("网络异常，请稍后再试")
            } finally {
                Uni.hideLoading()
            }
        }
    }

    SubjectTreeContent(
        menuList = menuList,
        list = list,
        level = level.coerceAtLeast(1),
        modifier = modifier,
        onItemTap = goItem
    )
}

/**
 * Each node gets its own Column with its row on top and its whole subtree beneath it. The white
 * background repeats on every nested level.
 */
@Composable
private fun SubjectTreeContent(
    menuList: List<SubjectTreeNode>,
    list: List<SubjectTreeNode>,
    level: Int,
    modifier: Modifier = Modifier,
    onItemTap: (SubjectTreeNode) -> Unit
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        menuList.forEach { node ->
            Column(modifier = Modifier.fillMaxWidth()) {
                SubjectTreeRow(node = node, level = level, onClick = { onItemTap(node) })
                if (node.children.isNotEmpty()) {
                    // The caller's modifier is not forwarded, so nested levels only fill width on
                    // top of the default modifier.
                    SubjectTreeContent(
                        menuList = node.children,
                        list = list,
                        level = level + 1,
                        onItemTap = onItemTap
                    )
                }
            }
        }
    }
}

/**
 * Every row draws a thin divider above itself and has a fixed 37.5dp height.
 */
@Composable
fun SubjectTreeRow(
    node: SubjectTreeNode,
    level: Int,
    onClick: () -> Unit
) {
    PressableBox(
        modifier = Modifier.fillMaxWidth(),
        normalBackground = colorResource(R.color.color_FFFFFF),
        onClick = onClick
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(37.5.dp)
                    .padding(start = 15.dp, top = 7.5.dp, end = 15.dp, bottom = 7.5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = treeIndent(level).dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = node.code,
                        modifier = Modifier.padding(end = 7.5.dp),
                        color = colorResource(R.color.color_8B8B8B),
                        fontSize = displayService.getFontSize(12f).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    // The name takes the remaining width, and both texts are cut to one ellipsized
                    // line.
                    Text(
                        text = node.name,
                        modifier = Modifier.weight(1f),
                        color = colorResource(R.color.color_333333),
                        fontSize = displayService.getFontSize(12f).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
                Spacer(modifier = Modifier.width(10.dp))
                Icon(symbol = "\ueac3", iconSize = 14f, iconColor = colorResource(R.color.color_000000))
            }
        }
    }
}

/**
 * Wraps content in a Box that paints the given background and reacts to clicks with the full-row
 * press effect.
 */
@Composable
private fun PressableBox(
    modifier: Modifier = Modifier,
    normalBackground: Color = Color.Transparent,
    onClick: () -> Unit,
    content: @Composable BoxScope.() -> Unit
) {
    Box(
        modifier = modifier
            .background(normalBackground)
            .pressEffectClickable(
                position = PressPosition.FullRow,
                onClick = onClick
            ),
        contentAlignment = Alignment.TopStart
    ) {
        content()
    }
}

/**
 * Level 1 gives 0, level 2 gives 22.5 and level 3 gives 45. Levels below 1 are treated as 1.
 */
private fun treeIndent(level: Int): Float = ((level.coerceAtLeast(1) - 1) * 45f) / 2f

/**
 * Any node with a non-blank parent is deletable. A top-level node is deletable only if isCst is
 * set and no list entry names its code as parent. For example, custom top-level "1001" with a
 * child whose parent is "1001" gives false.
 */
private fun canDelete(node: SubjectTreeNode, list: List<SubjectTreeNode>): Boolean {
    if (!node.parent.isNullOrBlank()) return true
    if (node.isCst != true) return false
    if (list.isEmpty()) return true
    return list.none { it.parent == node.code }
}

/**
 * Counts the ancestors reachable in list by following parent codes, where a top-level node gives
 * 0. Adding a node places it one level deeper. For example, C whose parent is B, where B's parent
 * is A and A's parent matches no code, gives 2.
 */
private fun levelIn(node: SubjectTreeNode, list: List<SubjectTreeNode>, isAdd: Boolean): Int {
    var level = if (!node.parent.isNullOrBlank()) levelInWalk(list, node) else 0
    if (isAdd) level += 1
    return level
}

/**
 * Each parent found adds one, and the walk stops at the first parent code not present in list.
 * Parent chains must therefore end rather than loop back.
 */
private fun levelInWalk(list: List<SubjectTreeNode>, node: SubjectTreeNode): Int {
    val parentNode = list.firstOrNull { origin -> origin.code == node.parent }
    val currentParent = parentNode ?: return 0
    return 1 + levelInWalk(list, currentParent)
}

/**
 * Uses the same keys that toSubjectTreeNode reads, so a node survives a round trip through route
 * params. Children are converted recursively.
 */
private fun SubjectTreeNode.toRouteMap(): Map<String, Any?> = mapOf(
    "id" to id,
    "bsId" to bsId,
    "code" to code,
    "key" to key,
    "name" to name,
    "orien" to orien,
    "parent" to parent,
    "status" to status,
    "type" to type,
    "isAc" to isAc,
    "isCst" to isCst,
    "acIds" to acIds,
    "acIgnore" to acIgnore,
    "children" to children.map { it.toRouteMap() }
)

/**
 * Missing or unconvertible fields fall back to the helpers' defaults. Status defaults to true,
 * matching the data class default.
 */
private fun Map<String, Any?>.toSubjectTreeNode(): SubjectTreeNode = SubjectTreeNode(
    id = asLong(this["id"]),
    bsId = asLong(this["bsId"]),
    code = asString(this["code"]),
    key = asString(this["key"]),
    name = asString(this["name"]),
    orien = asInt(this["orien"]),
    parent = asString(this["parent"]),
    status = asBoolean(this["status"], default = true),
    type = asInt(this["type"]),
    isAc = asBoolean(this["isAc"]),
    isCst = asBoolean(this["isCst"]),
    acIds = asLongList(this["acIds"]),
    acIgnore = asLongList(this["acIgnore"]),
    children = asList(this["children"]).mapNotNull { asMap(it)?.toSubjectTreeNode() }
)

/**
 * "code" wins when it can be read as a number; otherwise "status" is used, and 0 if neither can.
 * For example, {"status":"200"} gives 200.
 */
private fun Map<String, Any?>.responseCode(): Int {
    return asInt(this["code"], asInt(this["status"]))
}

/**
 * Nested objects and arrays are converted recursively through toJsonValue.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    return keys().asSequence().associateWith { key -> opt(key).toJsonValue() }
}

/**
 * Keys are stringified, and nested JSON values are normalised. A string that is not a JSON object
 * yields null instead of throwing.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value.entries.associate { (key, item) -> key.toString() to item.toJsonValue() }
        is JSONObject -> value.toMap()
        is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * A string that does not parse as a JSON array, and any other unsupported type, yields an empty
 * list.
 */
private fun asList(value: Any?): List<Any?> {
    return when (value) {
        is Collection<*> -> value.map { it.toJsonValue() }
        is Array<*> -> value.map { it.toJsonValue() }
        is JSONArray -> value.toListValue()
        is String -> runCatching { JSONArray(value).toListValue() }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

private fun JSONArray.toListValue(): List<Any?> = (0 until length()).map { index -> opt(index).toJsonValue() }

/**
 * JSONObject.NULL becomes Kotlin null, so the as* helpers fall back to their defaults for it.
 */
private fun Any?.toJsonValue(): Any? = when (this) {
    null, JSONObject.NULL -> null
    is JSONObject -> toMap()
    is JSONArray -> toListValue()
    else -> this
}

/**
 * Blank strings fall back to the default. Numbers use toString, so 1001 gives "1001" but 1001.0
 * gives "1001.0".
 */
private fun asString(value: Any?, default: String = ""): String = when (value) {
    is String -> value.ifBlank { default }
    is Number, is Boolean -> value.toString()
    else -> default
}

/**
 * Strings try an integer parse first, then a decimal parse truncated toward zero, so "12.9" gives
 * 12.
 */
private fun asLong(value: Any?, default: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: value.toDoubleOrNull()?.toLong() ?: default
        is Boolean -> if (value) 1L else 0L
        else -> default
    }
}

private fun asInt(value: Any?, default: Int = 0): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: value.toDoubleOrNull()?.toInt() ?: default
        is Boolean -> if (value) 1 else 0
        else -> default
    }
}

/**
 * Only "true" in any case or "1" counts as true for strings, and every other string is false
 * rather than the default. Numbers are truncated first, so 0.5 gives false.
 */
private fun asBoolean(value: Any?, default: Boolean = false): Boolean {
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> value.equals("true", ignoreCase = true) || value == "1"
        else -> default
    }
}

/**
 * Long.MIN_VALUE marks items that could not be converted so they are dropped, which also drops a
 * genuine Long.MIN_VALUE entry.
 */
private fun asLongList(value: Any?): List<Long> = asList(value).mapNotNull { item -> asLong(item, Long.MIN_VALUE).takeIf { it != Long.MIN_VALUE } }

private const val ROUTE_SUBJECT_EDIT = "pages/bookset/manage/subject/edit/edit"
