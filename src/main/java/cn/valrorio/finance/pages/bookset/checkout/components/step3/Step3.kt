/*
 * Builds the third checkout page, which shows the vouchers from the last profit carry-forward and
 * a panel saying whether carry-forward is still needed. `ComponentsStep3` seeds its state from the
 * route params, then a `LaunchedEffect` runs `loadData`. `loadData` posts to the check endpoint
 * and, on success, replaces the check data and chains into `loadVouchers`, which fetches the
 * vouchers listed in `lastVids`. The footer button branches on `lossgain.lastNeed`: it opens the
 * add page with `jours` to create the entry, or moves on to step 4 with the check data. Server
 * JSON is read leniently through the `as*` helpers at the bottom, so missing or mistyped fields
 * fall back to defaults instead of throwing.
 */
package cn.valrorio.finance.pages.bookset.checkout.components.step3

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.customKeyboardSafeAreaBottom
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.R

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

import java.util.Locale

/**
 * Route strings passed to `onNavigate`. The footer uses the add and step-4 routes; a voucher row
 * tap uses the voucher route with the voucher id.
 */
private const val ROUTE_ADD = "pages/bookset/add/add/add"
private const val ROUTE_STEP4 = "pages/bookset/checkout/components/step4/step4"
private const val ROUTE_VOUCHER = "pages/bookset/voucher/voucher"

/**
 * Checkout step 3 page.
 */
@Composable
fun ComponentsStep3(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (url: String, params: Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Remembered so one logger instance serves every recomposition and each load.
    val logger = remember { Logger("CheckoutStep3") }
    val safeAreaBottom = customKeyboardSafeAreaBottom()
    // Read once per composition lifetime; unlike `bsId`, it is not refreshed when `params` change.
    val uid = remember { userService.getRuntimeUserId() }
    var bsId by remember { mutableStateOf(booksetManagerService.getCurrentBsId()) }
    var resolvedDate by remember { mutableStateOf(checkoutDate(params)) }
    // Seeded from `params["check"]` so the panel and footer reflect the previous step's data
    // before the network reply arrives; a successful reply overwrites it.
    var check by remember { mutableStateOf(toStep3CheckData(asMap(params["check"]))) }
    var vouchers by remember { mutableStateOf(emptyList<Step3VoucherData>()) }

    // Keyed on `params`, so a new params map cancels the running load and starts over. That
    // cancellation is why both loaders rethrow `CancellationException`.
    LaunchedEffect(params) {
        resolvedDate = checkoutDate(params)
        bsId = booksetManagerService.getCurrentBsId()
        check = toStep3CheckData(asMap(params["check"]))
        // State is handed over as getter and setter lambdas, so the loaders read the latest
        // `resolvedDate` and `bsId` at the moment of each request rather than values captured at
        // launch.
        loadData(
            uid = uid,
            logger = logger,
            resolvedDate = { resolvedDate },
            bsId = { bsId },
            updateBs = { bsId = it },
            updateCheck = { check = it },
            updateVouchers = { vouchers = it },
        )
    }

    // One read of `check` shared by the content and the footer, so both render from the same value
    // in a composition.
    val current = check

    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        NavBar(title = "结转本年利润", onBackClick = onBack)
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(colorResource(R.color.color_F0F0F0)),
        ) {
            // Fills the whole box while the footer is aligned to its bottom on top of it. The
            // list's trailing spacer keeps its last items from hiding under the footer.
            Step3Content(
                data = current,
                list = vouchers,
                onVoucherClick = { item ->
                    onNavigate(ROUTE_VOUCHER, mapOf("id" to item.id))
                },
            )
            Step3Footer(
                data = current,
                safeAreaBottom = safeAreaBottom,
                onClick = {
                    if (check.lossgain.lastNeed) {
                        // The add page receives `type` "checkout" and the date so the new entry
                        // belongs to this checkout period. `jours` is forwarded exactly as the
                        // server sent it.
                        onNavigate(
                            ROUTE_ADD,
                            mapOf(
                                "mode" to "add",
                                "type" to "checkout",
                                "date" to resolvedDate,
                                "jours" to check.lossgain.jours,
                            ),
                        )
                    } else {
                        onNavigate(
                            ROUTE_STEP4,
                            mapOf(
                                "date" to resolvedDate,
                                "check" to check.toRouteMap(),
                            ),
                        )
                    }
                },
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }
    }
}

/**
 * Fetches the check result for the current book set and date. Only a response whose code resolves
 * to 200 updates the UI; any other code shows the server `msg`, or a default text when `msg` is
 * blank or missing.
 */
private suspend fun loadData(
    uid: Long,
    logger: Logger,
    resolvedDate: () -> String,
    bsId: () -> Long,
    updateBs: (Long) -> Unit,
    updateCheck: (Step3CheckData) -> Unit,
    updateVouchers: (List<Step3VoucherData>) -> Unit,
) {
    val currentDate = resolvedDate().trim()
    // A non-positive stored id falls back to the book-set manager. `updateBs` runs even when the
    // guard below returns, so the state holds the resolved id either way.
    val currentBs = bsId().takeIf { it > 0L } ?: booksetManagerService.getCurrentBsId()
    updateBs(currentBs)
    // Any blank date, non-positive uid or non-positive book-set id skips the request silently,
    // with no toast and no loading indicator.
    if (currentDate.isBlank() || uid <= 0L || currentBs <= 0L) {
        return
    }

    try {
        // Every path after this call reaches `hideLoading`: right after the reply, in the
        // cancellation catch, or in the general catch. Some paths call it twice.
        Uni.showLoading()
        val res = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                url = "finance/checkout/check",
                data = mapOf(
                    "uid" to uid,
                    "bsId" to currentBs,
                    "date" to currentDate,
                ),
            )
        }
        // Hidden before the result is handled, so the chained voucher request below runs without
        // the loading indicator.
        Uni.hideLoading()
        when (responseCode(res)) {
            200 -> {
                val data = toStep3CheckData(asMap(res["data"]))
                updateCheck(data)
                // Passes the freshly parsed `data` rather than reading state, so the voucher ids
                // come from this reply and not from the params-seeded value.
                loadVouchers(logger, updateVouchers, uid, bsId, resolvedDate, data)
            }
            else -> {
                Uni.showToast(asString(res["msg"], "加载失败"))
            }
        }
    } catch (e: CancellationException) {
        Uni.hideLoading()
        // Rethrown so the coroutine actually cancels when `LaunchedEffect` restarts or leaves;
        // swallowing it would treat cancellation as a network error.
        throw e
    } catch (e: Exception) {
        logger.error("[CheckoutStep3] getData failed", e.message ?: "")
        Uni.hideLoading()
        Uni.showToast("网络异常，请稍后再试")
    }
}

/**
 * Loads the vouchers whose ids are in `targetCheck.lossgain.lastVids`, limited to the single
 * resolved date.
 */
private suspend fun loadVouchers(
    logger: Logger,
    updateVouchers: (List<Step3VoucherData>) -> Unit,
    uid: Long,
    bsId: () -> Long,
    resolvedDate: () -> String,
    targetCheck: Step3CheckData,
) {
    // No ids means nothing to show. The list is cleared without a request, so vouchers from an
    // earlier load do not linger.
    if (targetCheck.lossgain.lastVids.isEmpty()) {
        updateVouchers(emptyList())
        return
    }
    try {
        val res = withContext(Dispatchers.IO) {
            // `sdate` and `edate` are both the checkout date. The ids are sent as a JSON array
            // string, and the other filters are passed as neutral values (0, empty string).
            httpManager.post<Map<String, Any?>>(
                url = "finance/stat/voucher/query",
                data = mapOf(
                    "uid" to uid,
                    "bsId" to bsId(),
                    "vids" to JSONArray(targetCheck.lossgain.lastVids).toString(),
                    "dtype" to 0,
                    "sdate" to resolvedDate(),
                    "edate" to resolvedDate(),
                    "vType" to "",
                    "appr" to 0,
                    "maker" to 0,
                    "code" to "",
                    "order" to "num",
                    "asc" to true,
                    "search" to "",
                    "pageNum" to 1,
                    "pageSize" to targetCheck.lossgain.lastVids.size.coerceAtLeast(10),
                ),
            )
        }
        // On a non-200 code the existing list is left unchanged and only a toast is shown.
        if (responseCode(res) == 200) {
            val data = asMap(res["data"])
            updateVouchers(
                asListValue(data?.get("vouchers"))
                    .mapNotNull { item -> asMap(item)?.let { toStep3VoucherData(it) } },
            )
        } else {
            Uni.showToast(asString(res["msg"], "加载失败"))
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        logger.error("[CheckoutStep3] getVouchers failed", e.message ?: "")
        Uni.showToast("网络异常，请稍后再试")
    }
}

/**
 * Voucher rows come first, then the status panel, then a spacer. The panel text depends on whether
 * the list is empty.
 */
@Composable
private fun Step3Content(
    data: Step3CheckData,
    list: List<Step3VoucherData>,
    onVoucherClick: (Step3VoucherData) -> Unit,
) {
    LazyColumn(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        items(list) { item ->
            Step3VoucherRow(item = item, onClick = { onVoucherClick(item) })
        }
        item {
            Step3StatusPanel(lastNeed = data.lossgain.lastNeed, hasVoucher = list.isNotEmpty())
        }
        item {
            // Leaves room for the footer overlaying the list.
            Spacer(modifier = Modifier.height(80.dp))
        }
    }
}

/**
 * Uses its own interaction source with `indication = null`, so pressing only swaps the background
 * to the pressed color, without a ripple.
 */
@Composable
fun Step3VoucherRow(item: Step3VoucherData, onClick: () -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val bg = if (pressed) colorResource(R.color.color_pressed) else colorResource(R.color.color_FFFFFF)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(bg)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick),
    ) {
        // Each row starts with a divider, so consecutive rows are separated by one hairline.
        HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
        Column(modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    modifier = Modifier.weight(1f).padding(start = 15.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Takes the remaining width with `weight(1f)`, so a long summary is cut with
                    // an ellipsis and does not push the link image or the trailing icon off
                    // screen.
                    Text(
                        text = summary(item),
                        modifier = Modifier.weight(1f),
                        color = colorResource(R.color.color_000000),
                        fontSize = displayService.getFontSize(14f).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    // A positive `linkId` marks the voucher as linked; 0, the parser's default for
                    // a missing or unparsable id, hides the image.
                    if (item.linkId > 0L) {
                        Image(
                            painter = painterResource(R.drawable.link),
                            contentDescription = null,
                            modifier = Modifier.padding(start = 10.dp).size(15.dp),
                        )
                    }
                }
                Icon(
                    symbol = "\ueac3",
                    iconSize = 14f,
                    iconColor = colorResource(R.color.color_000000),
                    modifier = Modifier.padding(start = 10.dp, end = 12.5.dp),
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 5.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    modifier = Modifier.weight(1f).padding(start = 15.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Shows the date, then the type and number joined by an underscore. For
                    // example, type "A" and num "7" render as "<date> A_7".
                    Text(
                        text = "${item.date} ${item.type}_${item.num}",
                        color = colorResource(R.color.color_000000),
                        fontSize = displayService.getFontSize(12f).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    VoucherStatusIcons(item)
                }
                // The amount is the sum of the `jie` values across the voucher's journal lines,
                // formatted by `totalMoney`.
                Text(
                    text = "¥${totalMoney(item)}",
                    modifier = Modifier.padding(start = 10.dp, end = 15.dp),
                    color = colorResource(R.color.color_000000),
                    fontSize = displayService.getFontSize(14f).sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Shows zero to three badges in a fixed order: approved, awaiting approval, checked out. Each is
 * independent, so several can appear together.
 */
@Composable
private fun VoucherStatusIcons(item: Step3VoucherData) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        if (item.isAppr) {
            StatusIcon(R.drawable.status_appr)
        }
        if (item.waitAppr) {
            StatusIcon(R.drawable.status_wait)
        }
        if (item.checkout) {
            StatusIcon(R.drawable.status_ck)
        }
    }
}

/**
 * Every badge is a fixed 30 by 15 dp image with 10 dp of space on its left.
 */
@Composable
private fun StatusIcon(icon: Int) {
    Image(
        painter = painterResource(icon),
        contentDescription = null,
        modifier = Modifier.padding(start = 10.dp).size(width = 30.dp, height = 15.dp),
    )
}

@Composable
private fun Step3StatusPanel(lastNeed: Boolean, hasVoucher: Boolean) {
    Box(
        modifier = Modifier.fillMaxWidth().height(150.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Three messages. `lastNeed` with no vouchers loaded, `lastNeed` with vouchers loaded, or
        // no carry-forward needed. Both `lastNeed` cases are drawn in the red color.
        val content = if (lastNeed && !hasVoucher) {
            "本期有本年利润需要结转！"
        } else if (lastNeed) {
            "本期仍有本年利润需要结转！"
        } else {
            "本期没有本年利润需要结转！"
        }
        Text(
            text = content,
            color = colorResource(if (lastNeed) R.color.color_C40000 else R.color.color_000000),
            fontSize = displayService.getFontSize(17f).sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * The label follows `lastNeed`, matching the branch taken in `ComponentsStep3`'s `onClick`.
 */
@Composable
private fun Step3Footer(data: Step3CheckData, safeAreaBottom: Dp, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val content = if (data.lossgain.lastNeed) "结转本年利润" else "下一步"
    // A positive safe area replaces both the fallback padding and the fallback gap. With an inset
    // of 0, the bar is 54 + 20 = 74 dp tall with 10 dp of bottom padding; with a 34 dp inset, it
    // is 88 dp tall with 34 dp of padding.
    val bottomPadding = if (safeAreaBottom > 0.dp) safeAreaBottom else 10.dp
    val bottomGap = if (safeAreaBottom > 0.dp) safeAreaBottom else 20.dp
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val buttonBg = if (pressed) colorResource(R.color.color_pressed) else colorResource(R.color.color_C40000)

    Column(modifier = modifier.fillMaxWidth()) {
        HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp + bottomGap)
                .background(colorResource(R.color.color_FFFFFF))
                .padding(start = 15.dp, top = 6.dp, end = 15.dp, bottom = bottomPadding),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 40 dp corner radius on a 40 dp tall button gives fully round ends. The click
            // area is the clipped pill only, not the whole bar.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(40.dp)
                    .clip(RoundedCornerShape(40.dp))
                    .background(buttonBg)
                    .clickable(interactionSource = interaction, indication = null, onClick = onClick),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = content,
                    color = colorResource(R.color.color_save_text),
                    fontSize = displayService.getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Looks for the date first at top level, then under `payload`, then under `param`, taking the
 * first non-blank value. If none is found it returns an empty string, which makes `loadData` skip
 * loading.
 */
private fun checkoutDate(params: Map<String, Any?>): String {
    return asString(params["date"])
        .ifBlank { asString(asMap(params["payload"])?.get("date")) }
        .ifBlank { asString(asMap(params["param"])?.get("date")) }
}

/**
 * A missing or unparsable map still yields a complete object with `false` flags and empty lists,
 * so callers never handle null.
 */
private fun toStep3CheckData(map: Map<String, Any?>?): Step3CheckData {
    val source = map.orEmpty()
    return Step3CheckData(
        lossgain = toStep3LossGainData(asMap(source["lossgain"])),
    )
}

private fun toStep3LossGainData(map: Map<String, Any?>?): Step3CheckLossGainData {
    val source = map.orEmpty()
    return Step3CheckLossGainData(
        need = asBoolean(source["need"], false),
        lastNeed = asBoolean(source["lastNeed"], false),
        vids = asListValue(source["vids"]),
        lastVids = asListValue(source["lastVids"]),
        jours = asListValue(source["jours"]),
    )
}

/**
 * Journal entries that are not maps are skipped; missing scalars default to 0, an empty string or
 * false.
 */
private fun toStep3VoucherData(map: Map<String, Any?>): Step3VoucherData {
    return Step3VoucherData(
        id = asLong(map["id"], 0),
        date = asString(map["date"]),
        type = asString(map["type"]),
        num = asString(map["num"]),
        linkId = asLong(map["linkId"], 0),
        isAppr = asBoolean(map["isAppr"], false),
        waitAppr = asBoolean(map["waitAppr"], false),
        checkout = asBoolean(map["checkout"], false),
        jours = asListValue(map["jours"]).mapNotNull { item -> asMap(item)?.let { toStep3VoucherJourData(it) } },
    )
}

private fun toStep3VoucherJourData(map: Map<String, Any?>): Step3VoucherJourData {
    return Step3VoucherJourData(
        summary = asString(map["summary"]),
        jie = asString(map["jie"]),
    )
}

/**
 * The first journal line's summary stands for the whole voucher. A voucher without journal lines
 * shows an empty summary.
 */
private fun summary(item: Step3VoucherData): String = item.jours.firstOrNull()?.summary.orEmpty()

/**
 * Each `jie` string is parsed as a double, and unparsable values count as 0. For example, "100.5"
 * and "1200" sum to 1300.5, shown as "1,300.50".
 */
private fun totalMoney(item: Step3VoucherData): String {
    val total = item.jours.sumOf {
        asDouble(it.jie)
    }
    return formatAmount(total)
}

/**
 * The fixed `Locale.US` always gives comma grouping and a dot decimal with two places, whatever
 * the device locale.
 */
private fun formatAmount(value: Double): String = String.format(Locale.US, "%,.2f", value)

/**
 * Reads `code` first, using `status` as the fallback and then 0. So {"status":200} and
 * {"code":"200"} both give 200, while a reply with neither gives 0 and is treated as a failure.
 */
private fun responseCode(map: Map<String, Any?>): Int = asInt(map["code"], asInt(map["status"], 0))

/**
 * Recursively converts nested objects and arrays through `toJsonValue`, so the result holds only
 * Kotlin maps, lists and scalars.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val out = mutableMapOf<String, Any?>()
    keys().forEach { key -> out[key] = opt(key).toJsonValue() }
    return out
}

private fun JSONArray.toListValue(): List<Any?> {
    return List(length()) { index -> opt(index).toJsonValue() }
}

/**
 * Maps `JSONObject.NULL` to a real null so the `as*` helpers fall back to their defaults. Nested
 * JSON containers are converted, and every other value is returned unchanged.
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
 * Accepts a Kotlin map (keys stringified, values normalized), a `JSONObject`, or a JSON object
 * string. A string that fails to parse, or any other type, gives null.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value.entries.associate { it.key.toString() to it.value.toJsonValue() }
        is JSONObject -> value.toMap()
        is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * Like `asMap` but for arrays. Unparsable strings and unsupported types give an empty list, never
 * null.
 */
private fun asListValue(value: Any?): List<Any?> {
    return when (value) {
        is List<*> -> value.map { it.toJsonValue() }
        is Array<*> -> value.map { it.toJsonValue() }
        is JSONArray -> value.toListValue()
        is String -> runCatching { JSONArray(value).toListValue() }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

/**
 * A blank string counts as missing and returns the default. Numbers and booleans are stringified;
 * maps, lists and other types give the default.
 */
private fun asString(value: Any?, defaultValue: String = ""): String {
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is String -> value.ifBlank { defaultValue }
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }
}

/**
 * Strings are tried as whole numbers first, then as decimals truncated toward zero, so "12.9"
 * gives 12. Booleans map to 1 or 0.
 */
private fun asLong(value: Any?, defaultValue: Long = 0): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: value.toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}

/**
 * Same fallback chain as `asLong` but for `Int`. `Number.toInt` truncates, so 7.8 gives 7.
 */
private fun asInt(value: Any?, defaultValue: Int = 0): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: value.toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}

private fun asDouble(value: Any?, defaultValue: Double = 0.0): Double {
    return when (value) {
        is Number -> value.toDouble()
        is String -> value.toDoubleOrNull() ?: defaultValue
        is Boolean -> if (value) 1.0 else 0.0
        else -> defaultValue
    }
}

/**
 * Numbers are truncated before the zero test, so 0.5 gives false. Strings are trimmed and compared
 * case-insensitively against fixed true and false words; any other text gives the default.
 */
private fun asBoolean(value: Any?, defaultValue: Boolean = false): Boolean {
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> when (value.trim().lowercase()) {
            "1", "true", "yes" -> true
            "0", "false", "no" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
}
