package cn.valrorio.finance.pages.bookset.manage.balance.balance.components.tree

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.R

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

import java.util.Locale

private const val ROUTE_BALANCE_DETAIL = "pages/bookset/manage/balance/detail/detail"

/**
 * Route entry point: parses "menuList" into nodes, dropping entries that are not map-like, and
 * reads "level", defaulting to 1 and clamping lower values to 1. Both are remembered against
 * params, so they are re-parsed only when the params object changes.
 */
@Composable
fun BalanceTree(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val menuList = remember(params) {
        params["menuList"].asList().mapNotNull { item ->
            item.asMap()?.toBalanceTreeNode()
        }
    }
    val level = remember(params) { params["level"].asInt(1).coerceAtLeast(1) }
    BalanceTree(
        menuList = menuList,
        level = level,
        onNavigate = onNavigate,
    )
}

@Composable
fun BalanceTree(
    menuList: List<BalanceTreeNode>,
    modifier: Modifier = Modifier,
    level: Int = 1,
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // All four values are remembered, so they survive recomposition; bsId is held as state so the
    // tap handler and getItemUptAuth can refresh and share it.
    val logger = remember { Logger("BalanceTree") }
    val scope = rememberCoroutineScope()
    val userId = remember { userService.getRuntimeUserId() }
    val bsId = remember { mutableStateOf(booksetManagerService.getCurrentBsId()) }

    // Keyed on Unit, so it runs once per entry into composition and re-reads the current book set
    // id after the first frame.
    LaunchedEffect(Unit) {
        val currentBsId = booksetManagerService.getCurrentBsId()
        bsId.value = currentBsId
    }

    // The handler is not keyed on userId or bsId; it still sees the latest book set id because it
    // reads through the same MutableState object.
    val onItemTap = remember<(BalanceTreeNode) -> Unit>(scope, logger, onNavigate) {
        { item: BalanceTreeNode ->
            scope.launch {
                val uptAuth = getItemUptAuth(
                    userId = userId,
                    bsId = bsId,
                    logger = logger,
                )

                // Navigation happens for both true and false, passing the flag on as "uptAuth";
                // only a failed lookup (null) stops it.
                if (uptAuth != null) {
                    onNavigate(
                        ROUTE_BALANCE_DETAIL,
                        mapOf(
                            "event" to "balance.compute",
                            "item" to item.toRouteMap(),
                            "uptAuth" to uptAuth,
                        ),
                    )
                }
            }
        }
    }

    BalanceTreeContent(
        menuList = menuList,
        level = level.coerceAtLeast(1),
        modifier = modifier,
        onItemTap = onItemTap,
    )
}

// Editing is allowed only while the book set has no month checkouts; null means the request failed.
private suspend fun getItemUptAuth(
    userId: Long,
    bsId: MutableState<Long>,
    logger: Logger,
): Boolean? {
    // A non-positive cached id is replaced by a fresh read from the service and written back, so
    // later taps reuse it.
    val currentBsId = bsId.value.takeIf { it > 0 } ?: booksetManagerService.getCurrentBsId()
    bsId.value = currentBsId

    if (userId <= 0 || currentBsId <= 0) {
        Uni.showToast("网络异常，请稍后再试")
        return null
    }

    return try {
        // The loading indicator is hidden on every exit path: after the request returns, or in
        // each catch branch when the call throws.
        Uni.showLoading()
        val res = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                url = "finance/checkout/month/get",
                data = mapOf(
                    "uid" to userId,
                    "bsId" to currentBsId,
                ),
            )
        }
        Uni.hideLoading()

        // Uses "code" and falls back to "status" when "code" is missing or not numeric, so either
        // response shape works.
        val code = res.responseCode()
        if (code == 200) {
            val data = res["data"].asMap()
            // When "data" or "checkouts" is missing, asList returns an empty list, so the result
            // is true rather than null.
            data?.get("checkouts").asList().isEmpty()
        } else {
            Uni.showToast(res["msg"].asString("加载失败"))
            null
        }
    } catch (error: CancellationException) {
        Uni.hideLoading()
        throw error
    } catch (error: Exception) {
        logger.error("[BalanceTree] goItem failed", error.message ?: error)
        Uni.hideLoading()
        Uni.showToast("网络异常，请稍后再试")
        null
    }
}

/**
 * Recursive: each child list is drawn by a nested call at level + 1, which increases indentation.
 * Only the outermost call receives the caller's modifier.
 */
@Composable
private fun BalanceTreeContent(
    menuList: List<BalanceTreeNode>,
    level: Int,
    modifier: Modifier = Modifier,
    onItemTap: (BalanceTreeNode) -> Unit,
) {
    Column(modifier = modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF))) {
        menuList.forEach { item ->
            Column(
                modifier = Modifier.fillMaxWidth(),
            ) {
                BalanceTreeRow(
                    item = item,
                    level = level,
                    onClick = { onItemTap(item) },
                )

                if (item.children.isNotEmpty()) {
                    BalanceTreeContent(
                        menuList = item.children,
                        level = level + 1,
                        onItemTap = onItemTap,
                    )
                }
            }
        }
    }
}

@Composable
private fun BalanceTreeRow(
    item: BalanceTreeNode,
    level: Int,
    onClick: () -> Unit,
) {
    PressableBox(
        modifier = Modifier.fillMaxWidth(),
        normalBackground = Color.Transparent,
        onClick = onClick,
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // A 3dp grey strip above every row acts as the separator between consecutive nodes,
            // including between a parent and its first child.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(3.dp)
                    .background(colorResource(R.color.color_F0F0F0)),
            )

            BalanceTreeHeader(
                item = item,
                level = level,
            )

            HorizontalDivider(
                thickness = 0.5.dp,
                color = colorResource(R.color.color_DCDCDC),
            )

            BalanceTreeAmounts(item = item)
        }
    }
}

@Composable
private fun BalanceTreeHeader(
    item: BalanceTreeNode,
    level: Int,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(32.5.dp)
            .padding(start = 15.dp, top = 7.5.dp, end = 15.dp, bottom = 7.5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier
                .weight(1f)
                .padding(start = treeIndent(level).dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // trim drops the leading space when code is empty. fill = false lets the text shrink
            // and ellipsize so the direction image stays right after it.
            Text(
                text = "${item.code} ${item.name}".trim(),
                modifier = Modifier.weight(1f, fill = false),
                color = colorResource(R.color.color_333333),
                fontSize = displayService.getFontSize(12f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )

            // orien 0 picks one image and every other value, not just 1, picks the other.
            Image(
                painter = painterResource(
                    id = if (item.orien == 0) R.drawable.jie else R.drawable.dai,
                ),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 5.dp)
                    .size(15.dp),
            )
        }

        Icon(
            symbol = "\ueac3",
            iconSize = 14f,
            iconColor = colorResource(R.color.color_000000),
        )
    }
}

@Composable
private fun BalanceTreeAmounts(item: BalanceTreeNode) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 7.5.dp, bottom = 7.5.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, end = 15.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Parent rows show the sum of their direct children's balances; grandchildren are
            // counted only through each child's own balance value, not added again.
            AmountText(
                text = if (item.children.isNotEmpty()) {
                    allBalance(item)
                } else {
                    item.balance.asDisplayText()
                },
                fontSize = 12f,
            )

            // The debit and credit columns always show the node's own values, even for parents,
            // unlike the first and last columns.
            AmountText(
                text = item.jie.asDisplayText(),
                fontSize = 12f,
            )

            AmountText(
                text = item.dai.asDisplayText(),
                fontSize = 12f,
            )

            AmountText(
                text = if (item.children.isNotEmpty()) {
                    aggregateBalance(item)
                } else {
                    currentBalance(item)
                },
                fontSize = 12f,
            )
        }

        // The label row uses the same four equal-weight AmountText cells, so each label lines up
        // under its amount.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, end = 15.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AmountText(
                text = "期初余额",
                fontSize = 11f,
            )

            AmountText(
                text = "借方累计",
                fontSize = 11f,
            )

            AmountText(
                text = "贷方累计",
                fontSize = 11f,
            )

            AmountText(
                text = "年初余额",
                fontSize = 11f,
            )
        }
    }
}

/**
 * As a RowScope extension, weight(1f) splits the row into equal columns; text is end-aligned and
 * ellipsized to one line.
 */
@Composable
private fun RowScope.AmountText(
    text: String,
    fontSize: Float,
) {
    Text(
        text = text,
        modifier = Modifier.weight(1f),
        color = colorResource(R.color.color_333333),
        fontSize = displayService.getFontSize(fontSize).sp,
        textAlign = TextAlign.End,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
private fun PressableBox(
    modifier: Modifier = Modifier,
    normalBackground: Color = Color.Transparent,
    onClick: () -> Unit,
    content: @Composable BoxScope.() -> Unit,
) {
    // The background is applied before the clickable, so the press effect from
    // pressEffectClickable draws on top of it.
    Box(
        modifier = modifier
            .background(normalBackground)
            .pressEffectClickable(
                position = PressPosition.FullRow,
                onClick = onClick,
            ),
        content = content,
    )
}

/**
 * Indent is 22.5 per level beyond the first: level 1 gives 0, level 3 gives 45.
 */
private fun treeIndent(level: Int): Float {
    return (level.coerceAtLeast(1) - 1) * 45f / 2f
}

/**
 * These sums use empty text for zero, so a parent whose children all total 0 shows a blank cell.
 */
private fun allBalance(item: BalanceTreeNode): String {
    return item.children.sumOf { it.balance.asNumber() }.formatAmount(emptyText = true)
}

private fun allJie(item: BalanceTreeNode): String {
    return item.children.sumOf { it.jie.asNumber() }.formatAmount(emptyText = true)
}

private fun allDai(item: BalanceTreeNode): String {
    return item.children.sumOf { it.dai.asNumber() }.formatAmount(emptyText = true)
}

/**
 * orien 0: balance + dai − jie; orien 1: balance + jie − dai. With balance 100, jie 30, dai 50
 * this gives 120.00 and 80.00; any other orien gives "0".
 */
private fun currentBalance(item: BalanceTreeNode): String {
    val total = when (item.orien) {
        0 -> item.balance.asNumber() + item.dai.asNumber() - item.jie.asNumber()
        1 -> item.balance.asNumber() + item.jie.asNumber() - item.dai.asNumber()
        else -> 0.0
    }
    return total.formatAmount(emptyText = false)
}

/**
 * Re-parses the formatted child sums; an empty string from a zero sum becomes 0.0 through
 * asNumber, so the arithmetic still holds.
 */
private fun aggregateBalance(item: BalanceTreeNode): String {
    val total = when (item.orien) {
        0 -> allBalance(item).asNumber() + allDai(item).asNumber() - allJie(item).asNumber()
        1 -> allBalance(item).asNumber() + allJie(item).asNumber() - allDai(item).asNumber()
        else -> 0.0
    }
    return total.formatAmount(emptyText = true)
}

/**
 * A zero value becomes "" or "0" depending on emptyText. Locale.US keeps a dot as the decimal
 * separator, so 1234.5 becomes "1234.50".
 */
private fun Double.formatAmount(emptyText: Boolean): String {
    return if (this == 0.0) {
        if (emptyText) "" else "0"
    } else {
        String.format(Locale.US, "%.2f", this)
    }
}

/**
 * Recursively flattens a node and its children into plain maps. Amounts become display strings, so
 * route receivers get text, not the raw numbers.
 */
private fun BalanceTreeNode.toRouteMap(): Map<String, Any?> {
    return mapOf(
        "id" to id,
        "code" to code,
        "name" to name,
        "orien" to orien,
        "balance" to balance.asDisplayText(),
        "jie" to jie.asDisplayText(),
        "dai" to dai.asDisplayText(),
        "children" to children.map { it.toRouteMap() },
    )
}

/**
 * Inverse of the route parsing: missing fields fall back to "", 0 or an empty list, and non-map
 * children are dropped.
 */
private fun Map<String, Any?>.toBalanceTreeNode(): BalanceTreeNode {
    return BalanceTreeNode(
        id = this["id"].asLong(),
        code = this["code"].asString(),
        name = this["name"].asString(),
        orien = this["orien"].asInt(),
        balance = this["balance"].asBalanceValue(),
        jie = this["jie"].asBalanceValue(),
        dai = this["dai"].asBalanceValue(),
        children = this["children"].asList().mapNotNull { child ->
            child.asMap()?.toBalanceTreeNode()
        },
    )
}

private fun Map<String, Any?>.responseCode(): Int = this["code"].asInt(this["status"].asInt())

private fun JSONObject.toMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        result[key] = opt(key).toJsonValue()
    }
    return result
}

private fun JSONArray.toListValue(): List<Any?> {
    val result = mutableListOf<Any?>()
    for (index in 0 until length()) {
        result.add(opt(index).toJsonValue())
    }
    return result
}

/**
 * Normalises org.json values: JSONObject.NULL becomes null and nested objects or arrays become
 * Kotlin maps and lists, recursively.
 */
private fun Any?.toJsonValue(): Any? {
    return when (val value = this) {
        null, JSONObject.NULL -> null
        is JSONObject -> value.toMap()
        is JSONArray -> value.toListValue()
        else -> value
    }
}

/**
 * Keys are converted with toString; a string that is not a valid JSON object yields null instead
 * of throwing.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (val value = this) {
        is Map<*, *> -> value.entries.associateTo(linkedMapOf()) { (key, entryValue) ->
            key.toString() to entryValue.toJsonValue()
        }
        is JSONObject -> value.toMap()
        is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * Unparseable strings and unsupported types yield an empty list, so callers can iterate without
 * null checks.
 */
private fun Any?.asList(): List<Any?> {
    return when (val value = this) {
        is Collection<*> -> value.map { it.toJsonValue() }
        is JSONArray -> value.toListValue()
        is String -> runCatching { JSONArray(value).toListValue() }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

/**
 * Blank strings count as missing, so a blank server message falls back to the supplied default.
 */
private fun Any?.asString(defaultValue: String = ""): String {
    return when (val value = this) {
        null, JSONObject.NULL -> defaultValue
        is String -> value.ifBlank { defaultValue }
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }
}

/**
 * Decimal strings are truncated: "12.7" fails toLongOrNull, parses as a double and becomes 12.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (val value = this) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: value.toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

private fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (val value = this) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: value.toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}

/**
 * Keeps the raw scalar so formatting is deferred to asDisplayText and asNumber; objects, lists and
 * null become "".
 */
private fun Any?.asBalanceValue(): Any {
    return when (val value = this) {
        null, JSONObject.NULL -> ""
        is Number, is String, is Boolean -> value
        else -> ""
    }
}

private fun Any?.asDisplayText(): String {
    return when (val value = this) {
        null, JSONObject.NULL -> ""
        is String -> value
        is Float -> value.toDouble().numberDisplayText()
        is Double -> value.numberDisplayText()
        is Number, is Boolean -> value.toString()
        else -> ""
    }
}

/**
 * Non-numeric or blank input counts as 0.0, so bad amounts add nothing to sums.
 */
private fun Any?.asNumber(): Double {
    return when (val value = this) {
        is Number -> value.toDouble()
        is String -> value.trim().toDoubleOrNull() ?: 0.0
        is Boolean -> if (value) 1.0 else 0.0
        else -> 0.0
    }
}

/**
 * Whole numbers drop the fraction (12.0 → "12"), others keep Kotlin's default text (12.5 →
 * "12.5"), and NaN or infinity show "".
 */
private fun Double.numberDisplayText(): String {
    if (isFinite()) {
        val longValue = toLong()
        return if (this == longValue.toDouble()) longValue.toString() else toString()
    }
    return ""
}
