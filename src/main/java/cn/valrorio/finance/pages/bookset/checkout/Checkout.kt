/*
 * Builds the bookset checkout screen. On entry, and whenever params changes, it posts the user and
 * bookset ids to the month endpoint and turns the loosely typed reply into month items and
 * checked-out dates held in Compose state. Two tabs then show either the months grouped by year or
 * the checked-out periods. Tapping an open month navigates to the first checkout step. Tapping a
 * checked-out period asks for confirmation, posts a cancel request and reloads. Grouping and
 * labels come from splitting year-period strings on '-', and the Any? helpers at the end turn
 * maps, lists and org.json containers into plain values, falling back to defaults instead of
 * throwing.
 */
package cn.valrorio.finance.pages.bookset.checkout

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.services.getBooksetManagerService
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.R

import java.util.Locale

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Route of the first checkout step, opened by selectMonth with a single "date" parameter.
 */
private const val ROUTE_STEP1 = "pages/bookset/checkout/components/step1/step1"

@Composable
fun BooksetCheckoutPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (route: String, params: Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val logger = remember { Logger("Checkout") }
    val scope = rememberCoroutineScope()
    // Read once for the lifetime of this composition; later changes in the user service are not
    // picked up by this page.
    val uid = remember { getUserService().getRuntimeUserId() }
    // Held as state so loadData and cancelCheckout can store a freshly fetched id when the current
    // one is not positive.
    var bsId by remember { mutableStateOf(getBooksetManagerService().getCurrentBsId()) }
    // 0 shows the checkout months and any other value shows the cancel list; the tabs only ever
    // set 0 or 1.
    var activeTabIndex by remember { mutableIntStateOf(0) }
    // Both lists are written only by loadData and stay empty until the first successful response.
    var monthYears by remember { mutableStateOf<List<CheckoutMonthItem>>(emptyList()) }
    var cancelDates by remember { mutableStateOf<List<String>>(emptyList()) }

    suspend fun loadData() {
        // Asks the service only when the stored id is 0 or negative, and writes the result back so
        // later calls reuse it.
        val id = bsId.takeIf { it > 0L } ?: getBooksetManagerService().getCurrentBsId().also { bsId = it }
        // No request and no loading indicator when either id is missing; the lists keep their
        // previous contents.
        if (uid <= 0L || id <= 0L) return

        try {
            Uni.showLoading()
            // The post runs on the IO dispatcher and the call resumes on the caller's context, so
            // the state writes below happen back in the calling scope.
            val resp = withContext(Dispatchers.IO) {
                getHttpManager().post<Map<String, Any?>>(
                    "finance/checkout/month/get",
                    mapOf("uid" to uid, "bsId" to id),
                )
            }
            // Hidden before the status check, so both the error toast and the success path run
            // without the loading indicator.
            Uni.hideLoading()

            // Example: a reply of code 0 with msg "x" fails and toasts "x"; a blank or missing msg
            // toasts the default text instead.
            if (resp.responseCode() != 200) {
                Uni.showToast(resp["msg"].asString("加载失败"))
                return
            }

            // A missing or unparsable data object gives null, so both lists below become empty
            // rather than throwing.
            val data = resp["data"].asMap()
            // Entries that are not maps are dropped, and items whose month string is blank are
            // removed after conversion.
            monthYears = data?.get("months").asListValue()
                .mapNotNull { it.asMap()?.toCheckoutMonthItem() }
                .filter { it.month.isNotBlank() }
            // Each entry is stringified and trimmed; numbers become their text, while maps or
            // lists become blank and are filtered out.
            cancelDates = data?.get("checkouts").asListValue()
                .map { it.asString().trim() }
                .filter { it.isNotBlank() }
        } catch (e: CancellationException) {
            // This catch must stay above the generic Exception catch because CancellationException
            // is an Exception, and swallowing it would keep the coroutine from being cancelled.
            // The loader is still hidden before rethrowing.
            Uni.hideLoading()
            throw e
        } catch (e: Exception) {
            // Any other failure, such as a network or parse error thrown by the post, is logged
            // with its message only and reported with a generic toast.
            logger.error("[Checkout] get month data failed", e.message.orEmpty())
            Uni.hideLoading()
            Uni.showToast("网络异常，请稍后再试")
        }
    }

    suspend fun cancelCheckout(date: String) {
        val targetDate = date.trim()
        val id = bsId.takeIf { it > 0L } ?: getBooksetManagerService().getCurrentBsId().also { bsId = it }
        // A date that is blank after trimming aborts silently, as do missing user or bookset ids.
        if (targetDate.isBlank() || uid <= 0L || id <= 0L) return

        try {
            Uni.showLoading()
            val resp = withContext(Dispatchers.IO) {
                getHttpManager().post<Map<String, Any?>>(
                    "finance/checkout/cancel",
                    mapOf("uid" to uid, "bsId" to id, "date" to targetDate),
                )
            }
            Uni.hideLoading()

            if (resp.responseCode() != 200) {
                Uni.showToast(resp["msg"].asString("取消失败"))
                return
            }

            Uni.showToast("取消结账成功")
            // The success toast stays up for a second before loadData shows its own loading
            // indicator and refreshes both lists.
            delay(1000)
            loadData()
        } catch (e: CancellationException) {
            Uni.hideLoading()
            throw e
        } catch (e: Exception) {
            logger.error("[Checkout] cancel failed", e.message.orEmpty())
            Uni.hideLoading()
            Uni.showToast("网络异常，请稍后再试")
        }
    }

    // Only asks for confirmation; the request runs in the page's remembered scope, so it is
    // cancelled if the page leaves composition. Example: "2024-03" builds the prompt from year
    // 2024 and period 3, while a date without '-' shows period 0.
    fun requestCancel(date: String) {
        val text = date.trim()
        val yearText = text.yearText()
        val periodText = text.periodNumber()
        Uni.showModal(
            title = "提示",
            content = "确定取消${yearText}年${periodText}期结账吗?",
            showCancel = true,
            cancelText = "取消",
            confirmText = "确定",
        ) { result ->
            if (result.confirm) {
                // The untrimmed date is passed on; cancelCheckout trims it itself.
                scope.launch { cancelCheckout(date) }
            }
        }
    }

    fun selectMonth(item: CheckoutMonthItem) {
        // Only status 2 counts as checked out. Because the disabled check runs first, an item that
        // is both disabled and status 2 shows the disabled message. Any other status with disabled
        // false navigates.
        val isCheckedOut = item.status == 2
        if (item.disabled) {
            Uni.showToast("上期未结转损益、未结账，本期无法结账")
            return
        }
        if (isCheckedOut) {
            Uni.showToast("本期已结账")
            return
        }
        // The raw month string, for example "2024-03", becomes the step's date parameter.
        onNavigate(ROUTE_STEP1, mapOf("date" to item.month))
    }

    // Re-runs whenever params changes. The bookset id is always re-read from the service first, so
    // a switched bookset does not reuse the value already in state.
    LaunchedEffect(params) {
        bsId = getBooksetManagerService().getCurrentBsId()
        loadData()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
    ) {
        NavBar(title = "结账", onBackClick = onBack)
        CheckoutTabs(
            activeTabIndex = activeTabIndex,
            onTabClick = { activeTabIndex = it },
        )
        // Groups are rebuilt from state on each recomposition of this branch. weight(1f) gives the
        // scrolling content the height left below the nav bar and tabs.
        if (activeTabIndex == 0) {
            CheckoutMonthContent(
                years = monthYears.toMonthGroups(),
                onMonthClick = ::selectMonth,
                modifier = Modifier.weight(1f),
            )
        } else {
            CheckoutCancelContent(
                years = cancelDates.toCheckoutGroups(),
                onCancelClick = ::requestCancel,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * Two fixed-width tabs aligned to the start. Clicks only report an index; the caller owns the
 * selected state.
 */
@Composable
private fun CheckoutTabs(
    activeTabIndex: Int,
    onTabClick: (Int) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Only this tab passes PressPosition.Left, which makes CheckoutTab use a 15dp edge inset
        // and a tight right side for the press effect.
        CheckoutTab(
            text = "结账",
            selected = activeTabIndex == 0,
            width = 65,
            onClick = { onTabClick(0) },
            position = PressPosition.Left,
        )
        CheckoutTab(
            text = "反结账",
            selected = activeTabIndex == 1,
            width = 70,
            onClick = { onTabClick(1) },
        )
    }
}

@Composable
private fun CheckoutTab(
    text: String,
    selected: Boolean,
    width: Int,
    onClick: () -> Unit,
    position: PressPosition = PressPosition.Normal,
    modifier: Modifier = Modifier,
) {
    // The underline bar is always laid out and is transparent when unselected, so selecting a tab
    // changes only text weight and bar colour, never the size.
    Box(
        modifier = modifier
            .width(width.dp)
            .height(50.dp)
            .pressEffectClickable(
                position = position,
                tightSides = if (position == PressPosition.Left) setOf(PressSide.Right) else setOf(PressSide.Left, PressSide.Right),
                edgeContentInset = if (position == PressPosition.Left) 15.dp else 0.dp,
                onClick = onClick,
            ),
    ) {
        Text(
            text = text,
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth(),
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(16f).sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 3.dp)
                .width(32.5.dp)
                .height(4.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(
                    colorResource(
                        if (selected) R.color.color_C40000 else android.R.color.transparent,
                    ),
                ),
        )
    }
}

/**
 * The legend and every year card scroll together. Groups arrive already sorted by toMonthGroups.
 */
@Composable
private fun CheckoutMonthContent(
    years: List<CheckoutYearMonthsGroup>,
    onMonthClick: (CheckoutMonthItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .background(colorResource(R.color.color_F0F0F0)),
    ) {
        // Each legend item takes 46% of the row's width, so this FlowRow fits two per line and
        // wraps the third.
        FlowRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalArrangement = Arrangement.Center,
        ) {
            LegendItem(R.color.color_5BBD26, "本期已结转损益、结账")
            LegendItem(R.color.color_5496ED, "本期未结转损益、结账")
            LegendItem(R.color.color_C4C4C4, "未来不开放")
        }
        years.forEach { group ->
            YearMonthCard(
                year = group.year,
                months = group.children,
                onMonthClick = onMonthClick,
            )
        }
    }
}

@Composable
private fun CheckoutCancelContent(
    years: List<CheckoutYearCheckoutsGroup>,
    onCancelClick: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .background(colorResource(R.color.color_F0F0F0)),
    ) {
        FlowRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalArrangement = Arrangement.Center,
        ) {
            LegendItem(R.color.color_C40000, "由系统自动完成结账")
            LegendItem(R.color.color_C4C4C4, "上一期未完成损益、结账，不能进入下一期")
            LegendItem(R.color.color_5BBD26, "已手动结账")
        }
        years.forEach { group ->
            YearCheckoutCard(
                year = group.year,
                children = group.children,
                onCancelClick = onCancelClick,
            )
        }
        // Also shown when dates exist but all of them have a blank year part, since those are
        // dropped during grouping.
        if (years.isEmpty()) {
            Text(
                text = "暂无已结账期间",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 100.dp),
                color = colorResource(R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(14f).sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * A round dot in the given colour resource, followed by a one-line label that ellipsizes.
 */
@Composable
internal fun LegendItem(
    colorRes: Int,
    text: String,
) {
    // The 0.46 fraction applies to the width offered by the parent, not to the screen.
    Row(
        modifier = Modifier
            .fillMaxWidth(0.46f)
            .padding(top = 7.5.dp, bottom = 7.5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .padding(end = 7.5.dp)
                .size(12.5.dp)
                .clip(RoundedCornerShape(12.5.dp))
                .background(colorResource(colorRes)),
        )
        Text(
            text = text,
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(12f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun YearMonthCard(
    year: String,
    months: List<CheckoutMonthItem>,
    onMonthClick: (CheckoutMonthItem) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, end = 15.dp, bottom = 15.dp)
            .clip(RoundedCornerShape(7.5.dp))
            .background(colorResource(R.color.color_FFFFFF)),
    ) {
        YearTitle(year)
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalArrangement = Arrangement.Center,
        ) {
            // Tiles keep the given order and show only the period, so "2024-03" reads "3期"; the
            // colour comes from the item's status.
            months.forEach { item ->
                MonthTile(
                    text = item.month.periodText(),
                    colorRes = item.statusColorRes(),
                    disabled = item.disabled,
                    onClick = { onMonthClick(item) },
                )
            }
        }
    }
}

/**
 * Every tile is grey and never shows the disabled overlay. Clicks pass the date as grouped, which
 * toCheckoutGroups has already trimmed.
 */
@Composable
private fun YearCheckoutCard(
    year: String,
    children: List<String>,
    onCancelClick: (String) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, end = 15.dp, bottom = 15.dp)
            .clip(RoundedCornerShape(7.5.dp))
            .background(colorResource(R.color.color_FFFFFF)),
    ) {
        YearTitle(year)
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalArrangement = Arrangement.Center,
        ) {
            children.forEach { date ->
                MonthTile(
                    text = date.periodText(),
                    colorRes = R.color.color_C4C4C4,
                    disabled = false,
                    onClick = { onCancelClick(date) },
                )
            }
        }
    }
}

@Composable
private fun YearTitle(year: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 20.dp, bottom = 20.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "${year}年",
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(20f).sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
private fun MonthTile(
    text: String,
    colorRes: Int,
    disabled: Boolean,
    onClick: () -> Unit,
) {
    // Paired with indication = null below, so taps give no ripple.
    val interactionSource = remember { MutableInteractionSource() }
    // Padding comes before size, so each tile takes 78dp with an 18dp gap at the start and bottom.
    // Clip, background and the click area cover only the inner 60dp square. Disabled tiles stay
    // clickable, and selectMonth answers them with a toast.
    Box(
        modifier = Modifier
            .padding(start = 18.dp, bottom = 18.dp)
            .size(60.dp)
            .clip(RoundedCornerShape(15.dp))
            .background(colorResource(colorRes))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The overlay is drawn before the text, so it tints the background while the label stays
        // on top.
        if (disabled) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colorResource(R.color.color_checkout_disabled_overlay)),
            )
        }
        Text(
            text = text,
            color = colorResource(R.color.color_save_text),
            fontSize = getDisplayService().getFontSize(25f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

private fun List<CheckoutMonthItem>.toMonthGroups(): List<CheckoutYearMonthsGroup> {
    // Years sort descending by numeric value, and non-numeric years count as 0, placing them after
    // positive years. Periods sort descending within a year. Example: 2023-12, 2024-01 and 2024-02
    // give 2024 with periods 2 and 1, then 2023 with period 12.
    return groupBy { it.month.yearText() }
        .filterKeys { it.isNotBlank() }
        .toSortedMap(compareByDescending { it.toIntOrNull() ?: 0 })
        .map { (year, children) ->
            CheckoutYearMonthsGroup(
                year = year,
                children = children.sortedByDescending { it.month.periodNumber() },
            )
        }
}

private fun List<String>.toCheckoutGroups(): List<CheckoutYearCheckoutsGroup> {
    // Unlike the month version, this trims and drops blank strings first, so " 2024-03 " groups
    // under 2024.
    return map { it.trim() }
        .filter { it.isNotBlank() }
        .groupBy { it.yearText() }
        .filterKeys { it.isNotBlank() }
        .toSortedMap(compareByDescending { it.toIntOrNull() ?: 0 })
        .map { (year, children) ->
            CheckoutYearCheckoutsGroup(
                year = year,
                children = children.sortedByDescending { it.periodNumber() },
            )
        }
}

/**
 * Status 0 is red, 1 is blue and 2 is green. Any other value is grey.
 */
private fun CheckoutMonthItem.statusColorRes(): Int = when (status) {
    0 -> R.color.color_C40000
    1 -> R.color.color_5496ED
    2 -> R.color.color_5BBD26
    else -> R.color.color_C4C4C4
}

/**
 * Returns the text before the first '-' after trimming, so "2024-03" gives "2024". Without a '-',
 * the whole trimmed string is the year.
 */
private fun String.yearText(): String = trim().split("-").firstOrNull().orEmpty()

/**
 * Parses the second '-' part as an int: "2024-03" gives 3, as does "2024-03-15". A missing or
 * non-numeric part gives 0, which periodText shows as "0期".
 */
private fun String.periodNumber(): Int = trim().split("-").getOrNull(1)?.toIntOrNull() ?: 0

private fun String.periodText(): String = "${periodNumber()}期"

private fun Map<String, Any?>.toCheckoutMonthItem(): CheckoutMonthItem {
    // Missing or mistyped fields fall back to "", 0 and false; loadData then drops the items with
    // a blank month.
    return CheckoutMonthItem(
        month = get("month").asString(),
        status = get("status").asInt(),
        disabled = get("disabled").asBoolean(),
    )
}

// Falls back to "status" when the response has no usable "code".
private fun Map<String, Any?>.responseCode(): Int = get("code").asInt(get("status").asInt())

private fun JSONObject.toMap(): Map<String, Any?> {
    // LinkedHashMap keeps the order the JSONObject iterator yields; nested values are converted
    // recursively through toJsonValue.
    val map = LinkedHashMap<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        map[key] = opt(key).toJsonValue()
    }
    return map
}

private fun JSONArray.toListValue(): List<Any?> = buildList {
    // opt(i) returns each element within range, and JSONObject.NULL entries become null through
    // toJsonValue.
    for (i in 0 until length()) {
        add(opt(i).toJsonValue())
    }
}

// Turns org.json containers into plain maps and lists; JSONObject.NULL becomes null.
private fun Any?.toJsonValue(): Any? {
    // Strings, numbers and booleans are returned unchanged.
    if (this == null || this == JSONObject.NULL) return null
    return when (this) {
        is JSONObject -> toMap()
        is JSONArray -> toListValue()
        else -> this
    }
}

/**
 * Map keys are stringified, so a null key becomes "null", and values are converted too. A string
 * is parsed as a JSON object; an invalid string or any other type gives null.
 */
private fun Any?.asMap(): Map<String, Any?>? = when (this) {
    is Map<*, *> -> entries.associate { it.key.toString() to it.value.toJsonValue() }
    is JSONObject -> toMap()
    is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
    else -> null
}

/**
 * Lists and arrays are converted element by element. An unparsable string or any other type gives
 * an empty list, so a missing field reads as no entries.
 */
private fun Any?.asListValue(): List<Any?> = when (this) {
    is List<*> -> map { it.toJsonValue() }
    is Array<*> -> map { it.toJsonValue() }
    is JSONArray -> toListValue()
    is String -> runCatching { JSONArray(this).toListValue() }.getOrDefault(emptyList())
    else -> emptyList()
}

/**
 * Null, JSONObject.NULL, a blank string or a container give defaultValue. Non-blank strings come
 * back untrimmed, and numbers or booleans use toString, so 2 becomes "2".
 */
private fun Any?.asString(defaultValue: String = ""): String {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is String -> ifBlank { defaultValue }
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

/**
 * Numbers truncate toward zero. A string tries int and then double, so "200" gives 200 and "3.7"
 * gives 3. true gives 1 and false gives 0; null and other types give defaultValue.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int = when (this) {
    is Number -> toInt()
    is String -> toIntOrNull() ?: toDoubleOrNull()?.toInt() ?: defaultValue
    is Boolean -> if (this) 1 else 0
    else -> defaultValue
}

/**
 * A number is true when its truncated int is non-zero, so 0.5 is false. Strings are trimmed and
 * lowercased with Locale.ROOT so "TRUE" matches under any device locale. Unrecognised text, null
 * and other types give defaultValue.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean = when (this) {
    is Boolean -> this
    is Number -> toInt() != 0
    is String -> when (trim().lowercase(Locale.ROOT)) {
        "1", "true", "yes" -> true
        "0", "false", "no" -> false
        else -> defaultValue
    }
    else -> defaultValue
}
