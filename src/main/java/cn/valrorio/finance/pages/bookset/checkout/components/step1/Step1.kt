/*
 * Renders the first checkout step for the current bookset. On entry, and again whenever the route
 * params change, it posts the user id, bookset id and a date to the checkout check endpoint and
 * shows the items that come back. ComponentsStep1 owns the screen state (date, bookset id, check
 * result, tip), and loadData fills it; Step1Content and Step1Footer only read that state and
 * report clicks back up. Responses pass through a set of lenient converters that accept plain
 * maps, org.json objects or JSON text. When the result's balance flag is true, the check rows and
 * a next-step button appear; otherwise a placeholder image appears and the button leads to the
 * balance page.
 */
package cn.valrorio.finance.pages.bookset.checkout.components.step1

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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.R as SharedR
import cn.valrorio.common.components.customKeyboardSafeAreaBottom
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getBooksetManagerService
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Route strings handed to onNavigate; the caller resolves them, so each must match a registered
 * page path exactly.
 */
private const val ROUTE_STEP2 = "pages/bookset/checkout/components/step2/step2"
private const val ROUTE_VOUCHER = "pages/bookset/voucher/voucher"
private const val ROUTE_ADD = "pages/bookset/add/add/add"
private const val ROUTE_BALANCE = "pages/bookset/manage/balance/balance/balance"
/**
 * Shown above the rows only after a successful load and only while balance is true; see
 * Step1Content.
 */
private const val CHECK_TIP = "*\u8bf7\u68c0\u67e5\u662f\u5426\u6709\u9700\u8981\u751f\u6210\u51ed\u8bc1\uff0c\u5982\u65e0\u9700\u8981\uff0c\u70b9\u51fb\u4e0b\u4e00\u6b65\u5373\u53ef\uff01"

@Composable
fun ComponentsStep1(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Remembered so recompositions reuse one logger and, below, one user id and one set of state
    // holders for the screen's lifetime.
    val logger = remember { Logger("CheckoutStep1") }
    val safeAreaBottom = customKeyboardSafeAreaBottom()
    // Read once per composition lifetime; unlike the bookset id and date, it is not refreshed when
    // params change.
    val userId = remember { getUserService().getRuntimeUserId() }
    val bsId = remember { mutableStateOf(getBooksetManagerService().getCurrentBsId()) }
    val date = remember { mutableStateOf(checkoutDate(params)) }
    val check = remember {
        mutableStateOf(
            Step1CheckData()
        )
    }
    val tip = remember { mutableStateOf("") }

    // Keyed on params, so a new params map cancels any running load and starts a fresh one. Date
    // and bookset id are re-read before loading so the request never uses values from the previous
    // params.
    LaunchedEffect(params) {
        date.value = checkoutDate(params)
        bsId.value = getBooksetManagerService().getCurrentBsId()
        loadData(
            userId = userId,
            logger = logger,
            dateState = date,
            bsIdState = bsId,
            checkState = check,
            tipState = tip
        )
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = cn.valrorio.finance.R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        NavBar(title = "\u671f\u672b\u68c0\u67e5", onBackClick = onBack)
        // The footer is aligned to the bottom of this same Box, so it overlays the scrolling
        // content rather than sitting below it.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(colorResource(id = cn.valrorio.finance.R.color.color_F0F0F0)),
            contentAlignment = Alignment.TopStart
        ) {
            Step1Content(
                data = check.value,
                tip = tip.value,
                onTipClick = { item ->
                    showLevelTip(item)
                },
                onVoucherClick = { item ->
                    if (item.vids.isNotEmpty()) {
                        // Only the first voucher id is passed, even when the row lists several.
                        onNavigate(ROUTE_VOUCHER, mapOf("id" to item.vids.first()))
                    } else {
                        // With no voucher yet, the add page gets the checkout date and the row's
                        // journal list so the new voucher is tied to this item.
                        onNavigate(
                            ROUTE_ADD,
                            mapOf(
                                "mode" to "add",
                                "date" to date.value,
                                "jours" to item.jours
                            )
                        )
                    }
                }
            )
            Step1Footer(
                data = check.value,
                safeAreaBottom = safeAreaBottom,
                onClick = {
                    if (check.value.balance) {
                        onNavigate(
                            ROUTE_STEP2,
                            mapOf(
                                "date" to date.value,
                                "check" to check.value.toRouteMap()
                            )
                        )
                    } else {
                        onNavigate(ROUTE_BALANCE, emptyMap())
                    }
                },
                modifier = Modifier.align(Alignment.BottomCenter)
            )
        }
    }
}

/**
 * Fills the state holders passed in from ComponentsStep1. It runs inside the LaunchedEffect
 * coroutine, and the network call itself is moved to the IO dispatcher.
 */
private suspend fun loadData(
    userId: Long,
    logger: Logger,
    dateState: MutableState<String>,
    bsIdState: MutableState<Long>,
    checkState: MutableState<Step1CheckData>,
    tipState: MutableState<String>
) {
    val requestDate = dateState.value.trim()
    // Falls back to the service's current bookset when the remembered id is not set
    val resolvedBsId = bsIdState.value.takeIf { it > 0L } ?: getBooksetManagerService().getCurrentBsId()
    // Written back before the guard below, so the resolved id is kept even when no request is
    // made.
    bsIdState.value = resolvedBsId
    // Skips the request entirely, showing no loading indicator and leaving the check and tip state
    // unchanged, when the date is blank or either id is zero or negative.
    if (requestDate.isBlank() || userId <= 0L || resolvedBsId <= 0L) return
    try {
        Uni.showLoading()
        val res = withContext(Dispatchers.IO) {
            getHttpManager().post<Map<String, Any?>>(
                "finance/checkout/check",
                mapOf(
                    "uid" to userId,
                    "bsId" to resolvedBsId,
                    "date" to requestDate
                )
            )
        }
        // The loading indicator is hidden on every path: here after a completed request, and in
        // both catch blocks.
        Uni.hideLoading()
        // Any code other than 200, including 0 when neither "code" nor "status" is present, counts
        // as a failure and leaves the previous check data in place.
        if (responseCode(res) == 200) {
            checkState.value = toStep1CheckData(asMap(res["data"]))
            tipState.value = CHECK_TIP
        } else {
            // Uses the server's "msg" when it is a non-blank string, number or boolean; otherwise
            // the built-in fallback text.
            Uni.showToast(asString(res["msg"], "\u52a0\u8f7d\u5931\u8d25"))
        }
    } catch (e: CancellationException) {
        Uni.hideLoading()
        throw e
    } catch (e: Exception) {
        logger.error("[CheckoutStep1] getData failed", e.message ?: "")
        Uni.hideLoading()
        Uni.showToast("\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5")
    }
}

/**
 * Builds the scrolling body from the check result. Rows appear only when balance is true;
 * otherwise a single tinted placeholder image is shown.
 */
@Composable
private fun Step1Content(
    data: Step1CheckData,
    tip: String,
    onTipClick: (Step1CheckItemData) -> Unit,
    onVoucherClick: (Step1CheckItemData) -> Unit
) {
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = cn.valrorio.finance.R.color.color_F0F0F0))
    ) {
        // The tip needs both a non-blank value and balance true, so it never appears over the
        // placeholder image.
        if (data.balance && tip.isNotBlank()) {
            item {
                Text(
                    text = tip,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(10.dp),
                    color = colorResource(id = cn.valrorio.finance.R.color.color_C40000),
                    fontSize = getDisplayService().getFontSize(12f).sp
                )
            }
        }
        if (data.balance) {
            // Rows carry no stable keys, so the list positions are what tie each composed row to
            // its data.
            items(data.items) { item ->
                Step1CheckRow(
                    data = item,
                    onTipClick = { onTipClick(item) },
                    onVoucherClick = { onVoucherClick(item) }
                )
            }
        } else {
            item {
                Image(
                    painter = painterResource(id = cn.valrorio.finance.R.drawable.cross),
                    contentDescription = "cross",
                    colorFilter = ColorFilter.tint(
                        colorResource(id = cn.valrorio.finance.R.color.color_e8c204)
                    ),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(355.dp)
                )
            }
        }
        // Trailing space keeps the last row from being hidden under the overlaid footer. With no
        // safe area, the footer is 54 + 20 = 74dp plus a 0.5dp divider, which fits inside 100dp; a
        // safe area above about 25dp makes the footer taller than this spacer.
        item { Spacer(modifier = Modifier.height(100.dp)) }
    }
}

/**
 * One check item as a 45dp row: tappable name with a tip icon on the left, then a fixed-width
 * total and a voucher button on the right, with a thin divider below.
 */
@Composable
fun Step1CheckRow(
    data: Step1CheckItemData,
    onTipClick: () -> Unit,
    onVoucherClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = cn.valrorio.finance.R.color.color_FFFFFF))
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(45.dp)
                .padding(start = 15.dp, top = 7.5.dp, end = 15.dp, bottom = 7.5.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight gives the name whatever width is left after the fixed 110dp total, 15dp
            // gap and 80dp button, 205dp in all.
            TipNameCell(
                name = data.name,
                onClick = onTipClick,
                modifier = Modifier.weight(1f)
            )
            Row(
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = data.total,
                    modifier = Modifier.width(110.dp),
                    color = colorResource(id = cn.valrorio.finance.R.color.color_454545),
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    textAlign = TextAlign.End,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                VoucherButton(
                    hasVoucher = data.vids.isNotEmpty(),
                    onClick = onVoucherClick,
                    modifier = Modifier
                        .padding(start = 15.dp)
                        .width(80.dp)
                )
            }
        }
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(id = cn.valrorio.finance.R.color.color_DCDCDC)
        )
    }
}

/**
 * Name label with a tip icon. Pressing tints the background through the shared interaction source,
 * replacing the default ripple, which is turned off with a null indication.
 */
@Composable
private fun TipNameCell(
    name: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed = interactionSource.collectIsPressedAsState().value
    Row(
        modifier = modifier
            .height(30.dp)
            .background(
                if (pressed) {
                    colorResource(id = cn.valrorio.finance.R.color.color_pressed)
                } else {
                    Color.Transparent
                }
            )
            .clickable(
                indication = null,
                interactionSource = interactionSource
            ) {
                // The keyboard is hidden before the callback, so any dialog the callback opens is
                // not shown with the keyboard still up.
                Uni.hideKeyboard()
                onClick()
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A weight with fill = false lets a long name shrink and end in an ellipsis so the icon
        // stays visible, while a short name takes only its own width.
        Text(
            text = name,
            modifier = Modifier.weight(1f, false),
            color = colorResource(id = cn.valrorio.finance.R.color.color_454545),
            fontSize = getDisplayService().getFontSize(14f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Image(
            painter = painterResource(id = cn.valrorio.finance.R.drawable.tip_btn),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 5.dp)
                .size(15.dp)
        )
    }
}

/**
 * Pill-shaped button whose colour and label depend on whether the row already has vouchers. The
 * caller's onClick decides between viewing and creating.
 */
@Composable
private fun VoucherButton(
    hasVoucher: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.CenterEnd
    ) {
        val color = if (hasVoucher) {
            colorResource(id = cn.valrorio.finance.R.color.color_F68B00)
        } else {
            colorResource(id = cn.valrorio.finance.R.color.color_C40000)
        }
        // The clickable modifier comes before the padding, so the whole 75dp pill, padding
        // included, is the tap area; the Box's CenterEnd alignment right-aligns the pill inside
        // the 80dp slot.
        Text(
            text = if (hasVoucher) "\u67e5\u770b\u51ed\u8bc1" else "\u751f\u6210\u51ed\u8bc1",
            modifier = Modifier
                .width(75.dp)
                .heightIn(min = 22.dp)
                .clip(RoundedCornerShape(42.dp))
                .background(color)
                .clickable(
                    indication = null,
                    interactionSource = remember { MutableInteractionSource() },
                    onClick = onClick
                )
                .padding(vertical = 2.5.dp),
            color = colorResource(id = cn.valrorio.finance.R.color.color_save_text),
            fontSize = getDisplayService().getFontSize(12f).sp,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Bottom bar with a 92%-width pill button. Its height grows with the bottom safe area so the
 * button stays above system insets.
 */
@Composable
private fun Step1Footer(
    data: Step1CheckData,
    safeAreaBottom: Dp,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Worked example: safeAreaBottom 0 gives a 74dp row with 6dp top and 10dp bottom padding,
    // leaving 58dp for the 40dp button. A 34dp safe area gives an 88dp row with a 34dp bottom
    // padding, leaving 48dp.
    val bottomSpace = if (safeAreaBottom > 0.dp) safeAreaBottom else 10.dp
    val totalHeight = 54.dp + (if (safeAreaBottom > 0.dp) safeAreaBottom else 20.dp)
    Column(
        modifier = modifier.fillMaxWidth()
    ) {
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(id = cn.valrorio.finance.R.color.color_DCDCDC)
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(totalHeight)
                .background(colorResource(id = cn.valrorio.finance.R.color.color_FFFFFF))
                .padding(top = 6.dp, bottom = bottomSpace),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            val interactionSource = remember { MutableInteractionSource() }
            val pressed = interactionSource.collectIsPressedAsState().value
            Row(
                modifier = Modifier
                    .fillMaxWidth(0.92f)
                    .height(40.dp)
                    .clip(RoundedCornerShape(40.dp))
                    .background(
                        if (pressed) {
                            colorResource(id = cn.valrorio.finance.R.color.color_pressed)
                        } else {
                            colorResource(id = cn.valrorio.finance.R.color.color_C40000)
                        }
                    )
                    .clickable(
                        indication = null,
                        interactionSource = interactionSource,
                        onClick = onClick
                    ),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The label follows the same balance flag that the click handler in
                // ComponentsStep1 uses to choose its route.
                Text(
                    text = if (data.balance) "\u4e0b\u4e00\u6b65" else "\u70b9\u51fb\u5904\u7406",
                    color = colorResource(id = cn.valrorio.finance.R.color.color_save_text),
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * Maps a fixed set of item names to a multi-line explanation built from that item's own fields,
 * adding a percent sign after the rate-like values. Fields that are missing in the response appear
 * as empty text, because the converters default them to "".
 */
private fun showLevelTip(item: Step1CheckItemData) {
    val content = when (item.name) {
        "\u644a\u9500\u5f85\u644a\u8d39\u7528" -> "1. \u957f\u671f\u5f85\u644a\u8d39\u7528\u4f59\u989d\uff1a${item.cqdtfy}\n2. \u4e0a\u671f\u644a\u9500\u8d39\u7528\uff1a${item.sqtxfy}"
        "\u7ed3\u8f6c\u9500\u552e\u6210\u672c" -> "1. \u672c\u671f\u4e3b\u8425\u4e1a\u52a1\u6536\u5165\uff1a${item.zyywsr}\n2. \u7ed3\u8f6c\u767e\u5206\u6bd4\uff1a${item.zjbfb}%\n3. \u5e93\u5b58\u5546\u54c1\u4f59\u989d\uff1a${item.kcspye}"
        "\u8ba1\u63d0\u6240\u5f97\u7a0e" -> "1. \u672c\u5e74\u7d2f\u8ba1\u5229\u6da6\u603b\u989d\uff1a${item.ljlrze}\n2. \u7a0e\u7387\uff1a${item.sl}%\n3. \u5e94\u4ea4\u6240\u5f97\u7a0e\u8d37\u65b9\u7d2f\u8ba1\uff1a${item.yjsdsdflj}"
        "\u8ba1\u63d0\u804c\u5de5\u85aa\u916c" -> "\u672c\u671f\u5e94\u4ed8\u804c\u5de5\u85aa\u916c\u4f59\u989d\uff1a${item.yfzgxc}"
        "\u8ba1\u63d0\u6298\u65e7" -> "\u672c\u671f\u7d2f\u8ba1\u6298\u65e7\uff1a${item.ljzj}"
        "\u8ba1\u63d0\u7a0e\u91d1" -> "1. \u672c\u671f\u5e94\u4ea4\u589e\u503c\u7a0e+\u672c\u671f\u5e94\u4ea4\u6d88\n    \u8d39\u7a0e+\u672c\u671f\u5e94\u4ea4\u8425\u4e1a\u7a0e\uff1a${item.yjzzsxfsyys}\n2. \u5e94\u4ea4\u57ce\u5e02\u7ef4\u62a4\u5efa\u8bbe\u7a0e\u7a0e\u7387\uff1a${item.yjcswhjsssl}%\n3. \u6559\u80b2\u8d39\u9644\u52a0\u7a0e\u7387\uff1a${item.jyffjsl}%\n4. \u5730\u65b9\u6559\u80b2\u8d39\u9644\u52a0\u7a0e\u7387\uff1a${item.dfjyffjsl}%"
        "\u7ed3\u8f6c\u672a\u4ea4\u589e\u503c\u7a0e" -> "\u672c\u671f\u5e94\u4ea4\u589e\u503c\u7a0e\u8d37\u65b9\u4f59\u989d\uff1a${item.yjzzsdfye}"
        else -> ""
    }
    // Names outside the known set reach the else branch and produce "", so tapping them does
    // nothing.
    if (content.isBlank()) return
    Uni.showModal(title = "\u63d0\u793a", content = content, showCancel = false, confirmText = "\u786e\u5b9a")
}

/**
 * Looks for the date at the top level first, then under "payload", then under "param". For
 * example, {"payload": {"date": "x"}} yields "x", while a blank top-level "date" still falls
 * through to the nested lookups.
 */
private fun checkoutDate(params: Map<String, Any?>): String {
    return asString(params["date"])
        .ifBlank { asString(asMap(params["payload"])?.get("date")) }
        .ifBlank { asString(asMap(params["param"])?.get("date")) }
}

/**
 * A null or non-map response data yields empty items, false for appr and num, and true for
 * balance. A missing balance flag therefore shows the rows and the next-step button, not the
 * placeholder.
 */
private fun toStep1CheckData(map: Map<String, Any?>?): Step1CheckData {
    val data = map.orEmpty()
    // Rows that are not maps, JSON objects or parseable JSON object text are dropped rather than
    // failing the whole load.
    val items = asListValue(data["items"]).mapNotNull { row -> asMap(row)?.let { toStep1CheckItemData(it) } }
    return Step1CheckData(
        items = items,
        lossgain = toStep1LossGainData(asMap(data["lossgain"])),
        appr = asBoolean(data["appr"], false),
        num = asBoolean(data["num"], false),
        balance = asBoolean(data["balance"], true)
    )
}

private fun toStep1LossGainData(map: Map<String, Any?>?): Step1CheckLossGainData {
    val data = map.orEmpty()
    return Step1CheckLossGainData(
        need = asBoolean(data["need"], false),
        lastNeed = asBoolean(data["lastNeed"], false),
        vids = asListValue(data["vids"]),
        lastVids = asListValue(data["lastVids"]),
        jours = asListValue(data["jours"])
    )
}

/**
 * Every field is read as a string; absent, null, blank or non-scalar values all become "".
 */
private fun toStep1CheckItemData(map: Map<String, Any?>): Step1CheckItemData {
    return Step1CheckItemData(
        name = asString(map["name"]),
        total = asString(map["total"]),
        vids = asListValue(map["vids"]),
        jours = asListValue(map["jours"]),
        zyywsr = asString(map["zyywsr"]),
        zjbfb = asString(map["zjbfb"]),
        kcspye = asString(map["kcspye"]),
        yfzgxc = asString(map["yfzgxc"]),
        ljzj = asString(map["ljzj"]),
        cqdtfy = asString(map["cqdtfy"]),
        sqtxfy = asString(map["sqtxfy"]),
        yjzzsxfsyys = asString(map["yjzzsxfsyys"]),
        yjcswhjsssl = asString(map["yjcswhjsssl"]),
        jyffjsl = asString(map["jyffjsl"]),
        dfjyffjsl = asString(map["dfjyffjsl"]),
        yjzzsdfye = asString(map["yjzzsdfye"]),
        ljlrze = asString(map["ljlrze"]),
        sl = asString(map["sl"]),
        yjsdsdflj = asString(map["yjsdsdflj"])
    )
}

// Prefers "code", falling back to "status"
private fun responseCode(map: Map<String, Any?>): Int {
    // A non-numeric "code" string falls back to "status"; for example, code "ok" with status 200
    // yields 200, and code "200.0" yields 200 through the double parse in asInt.
    return asInt(map["code"], asInt(map["status"]))
}

private fun toMap(json: JSONObject): Map<String, Any?> {
    // LinkedHashMap keeps keys in the order JSONObject.keys() returns them.
    val map = LinkedHashMap<String, Any?>()
    val keys = json.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        // opt returns null for a missing key, and JSONObject.NULL is turned into null by
        // toJsonValue, so explicit JSON nulls become Kotlin nulls in the map.
        map[key] = toJsonValue(json.opt(key))
    }
    return map
}

private fun toListValue(array: JSONArray): List<Any?> {
    return buildList {
        for (i in 0 until array.length()) {
            add(toJsonValue(array.opt(i)))
        }
    }
}

// Converts nested JSON containers into plain maps and lists; JSONObject.NULL becomes null
private fun toJsonValue(value: Any?): Any? {
    // Plain Kotlin maps and lists nested inside are returned unchanged here; asMap and asListValue
    // convert them when they are read.
    if (value == null || value == JSONObject.NULL) return null
    return when (value) {
        is JSONObject -> toMap(value)
        is JSONArray -> toListValue(value)
        else -> value
    }
}

/**
 * Accepts a Kotlin map, an org.json object or JSON object text, and returns null for anything
 * else, including text that fails to parse.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value.entries.associate { entry -> entry.key.toString() to toJsonValue(entry.value) }
        is JSONObject -> toMap(value)
        is String -> runCatching { toMap(JSONObject(value)) }.getOrNull()
        else -> null
    }
}

/**
 * Never returns null: unsupported types and unparseable text yield an empty list, so callers can
 * map over the result directly.
 */
private fun asListValue(value: Any?): List<Any?> {
    return when (value) {
        is List<*> -> value.map { toJsonValue(it) }
        is Array<*> -> value.map { toJsonValue(it) }
        is JSONArray -> toListValue(value)
        is String -> runCatching { toListValue(JSONArray(value)) }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

/**
 * Only strings, numbers and booleans produce text; maps, lists and other objects fall back to
 * defaultValue, as do blank strings. For example, 12.5 gives "12.5" and true gives "true".
 */
private fun asString(value: Any?, defaultValue: String = ""): String {
    if (value != null && value != JSONObject.NULL) {
        if (value is String) {
            return if (value.isNotBlank()) value else defaultValue
        }
        if (value is Number || value is Boolean) {
            return value.toString()
        }
    }
    return defaultValue
}

private fun asInt(value: Any?, defaultValue: Int = 0): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: value.toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}

/**
 * Numbers go through toInt before the zero test, so 0.5 reads as false. Strings are trimmed and
 * matched case-insensitively against 1/true/yes and 0/false/no; anything else returns
 * defaultValue.
 */
private fun asBoolean(value: Any?, defaultValue: Boolean = false): Boolean {
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> when (value.trim().lowercase(Locale.ROOT)) {
            "1", "true", "yes" -> true
            "0", "false", "no" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
}
