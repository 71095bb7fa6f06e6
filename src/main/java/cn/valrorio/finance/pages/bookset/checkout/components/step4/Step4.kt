/*
 * Shows the last checkout step for an account set and month: a list of checks, with buttons that
 * approve all vouchers or close gaps in voucher numbers when those checks fail. On entry, and
 * whenever params change, the date and the check flags are read from params and then refreshed
 * from the server through loadData. The approve and sort actions each post a request, wait one
 * second after success and call loadData again, so the flags on screen follow the server. The
 * checkout button runs only when both flags are false; after a confirmed checkout the screen pops
 * three or four pages through onBackDelta.
 */
package cn.valrorio.finance.pages.bookset.checkout.components.step4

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Target route for both "view" buttons; the checkout date is passed along under the "date" key.
 */
private const val ROUTE_VOUCHERS = "pages/bookset/stat/vouchers/vouchers"

@Composable
fun ComponentsStep4(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onBackDelta: (Int) -> Unit = { onBack() },
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Remembered so the same logger is kept across recompositions.
    val logger = remember { Logger("CheckoutStep4") }
    val scope = rememberCoroutineScope()
    val keyboardSafeBottom = customKeyboardSafeAreaBottom()
    // Read once when the screen enters composition and not read again, so a later change of user
    // is not picked up here.
    val uid = remember { userService.getRuntimeUserId() }
    // Screen state that each network helper writes back through its setBsId lambda, which may
    // replace a non-positive id with the service's current one.
    var bsId by remember { mutableStateOf(booksetManagerService.currentBsId) }
    // The initial values below show on the first frame; the effect then resets them and refreshes
    // from the server.
    var date by remember { mutableStateOf(checkoutDate(params)) }
    var check by remember { mutableStateOf(toStep4CheckData(asMap(params["check"]))) }

    // Keyed on params, so new params cancel any running load, reset date, bsId and check from
    // them, and fetch again.
    LaunchedEffect(params) {
        date = checkoutDate(params)
        bsId = booksetManagerService.currentBsId
        check = toStep4CheckData(asMap(params["check"]))
        loadData(uid, logger, date, bsId, { bsId = it }, { check = it })
    }

    Column(Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        NavBar(
            title = "结账",
            onBackClick = onBack
        )

        // The weighted Box stacks the scrolling content and the footer, which is aligned to its
        // bottom edge and drawn over the content.
        Box(Modifier.weight(1f).fillMaxWidth().background(colorResource(R.color.color_F0F0F0))) {
            Step4Content(
                check = check,
                onLook = { onNavigate(ROUTE_VOUCHERS, mapOf("date" to date)) },
                onApprove = { scope.launch { approveAll(uid, logger, date, bsId, { bsId = it }, { check = it }) } },
                onSort = { scope.launch { sortVoucherNumber(uid, logger, date, bsId, { bsId = it }, { check = it }) } }
            )
            Step4Footer(
                safeAreaBottom = keyboardSafeBottom,
                onClick = {
                    if (check.appr) {
                        Uni.showToast("存在未审批凭证")
                    } else if (check.num) {
                        Uni.showToast("存在断号凭证")
                    } else {
                        Uni.showModal(
                            title = "提示",
                            content = "确定结账吗?",
                            showCancel = true,
                            cancelText = "取消",
                            confirmText = "确定",
                            success = { if (it.confirm) scope.launch { checkout(uid, onBackDelta, logger, date, bsId, { bsId = it }) } }
                        )
                    }
                },
                modifier = Modifier.align(Alignment.BottomCenter)
            )
        }
    }
}

/**
 * Fetches the current check flags and hands them to setCheck; on a non-200 code it shows the
 * server's msg, or a fallback text when msg is missing or blank.
 */
private suspend fun loadData(
    uid: Long,
    logger: Logger,
    date: String,
    bsId: Long,
    setBsId: (Long) -> Unit,
    setCheck: (Step4CheckData) -> Unit
) {
    val cleanDate = date.trim()
    // A non-positive id falls back to the service's current id, which is written back to screen
    // state even when the guard below returns.
    val resolvedBsId = bsId.takeIf { it > 0 } ?: booksetManagerService.currentBsId
    setBsId(resolvedBsId)
    // A blank date, a non-positive uid or an unresolved set id makes this a silent no-op: no
    // request and no toast.
    if (cleanDate.isBlank() || uid <= 0 || resolvedBsId <= 0) return
    try {
        Uni.showLoading()
        // The post runs on the IO dispatcher; the UI calls before and after it run in the caller's
        // context.
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "finance/checkout/check",
                mapOf("uid" to uid, "bsId" to resolvedBsId, "date" to cleanDate)
            )
        }
        Uni.hideLoading()
        if (responseCode(response) == 200) {
            setCheck(toStep4CheckData(asMap(response["data"])))
        } else {
            Uni.showToast(asString(response["msg"], "加载失败"))
        }
    } catch (e: CancellationException) {
        Uni.hideLoading()
        throw e
    } catch (e: Exception) {
        logger.error("[CheckoutStep4] getData failed", e.message.orEmpty())
        Uni.hideLoading()
        Uni.showToast("网络异常，请稍后再试")
    }
}

/**
 * Asks the server to close gaps in voucher numbers for the date, then reloads the flags so the gap
 * row and its buttons go away.
 */
private suspend fun sortVoucherNumber(
    uid: Long,
    logger: Logger,
    date: String,
    bsId: Long,
    setBsId: (Long) -> Unit,
    setCheck: (Step4CheckData) -> Unit
) {
    val cleanDate = date.trim()
    val resolvedBsId = bsId.takeIf { it > 0 } ?: booksetManagerService.currentBsId
    setBsId(resolvedBsId)
    if (cleanDate.isBlank() || uid <= 0 || resolvedBsId <= 0) return
    try {
        Uni.showLoading()
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "finance/voucher/num/sort",
                mapOf("uid" to uid, "bsId" to resolvedBsId, "date" to cleanDate)
            )
        }
        Uni.hideLoading()
        if (responseCode(response) != 200) {
            Uni.showToast(asString(response["msg"], "整理失败"))
            return
        }
        Uni.showToast("整理成功")
        // The one-second pause lets the success toast be seen before loadData shows its own
        // loading indicator.
        delay(1000)
        // Passes the untrimmed date on; loadData trims it again, and the already resolved id keeps
        // the lookup from running twice.
        loadData(uid, logger, date, resolvedBsId, setBsId, setCheck)
    } catch (e: CancellationException) {
        Uni.hideLoading()
        throw e
    } catch (e: Exception) {
        logger.error("[CheckoutStep4] onNum failed", e.message.orEmpty())
        Uni.hideLoading()
        Uni.showToast("网络异常，请稍后再试")
    }
}

/**
 * Same flow as sortVoucherNumber, but posts appr = true to approve every voucher for the date
 * before reloading the flags.
 */
private suspend fun approveAll(
    uid: Long,
    logger: Logger,
    date: String,
    bsId: Long,
    setBsId: (Long) -> Unit,
    setCheck: (Step4CheckData) -> Unit
) {
    val cleanDate = date.trim()
    val resolvedBsId = bsId.takeIf { it > 0 } ?: booksetManagerService.currentBsId
    setBsId(resolvedBsId)
    if (cleanDate.isBlank() || uid <= 0 || resolvedBsId <= 0) return
    try {
        Uni.showLoading()
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "finance/voucher/appr/all",
                mapOf("uid" to uid, "bsId" to resolvedBsId, "date" to cleanDate, "appr" to true)
            )
        }
        Uni.hideLoading()
        if (responseCode(response) != 200) {
            Uni.showToast(asString(response["msg"], "审批失败"))
            return
        }
        Uni.showToast("审批成功")
        delay(1000)
        loadData(uid, logger, date, resolvedBsId, setBsId, setCheck)
    } catch (e: CancellationException) {
        Uni.hideLoading()
        throw e
    } catch (e: Exception) {
        logger.error("[CheckoutStep4] onAppr failed", e.message.orEmpty())
        Uni.hideLoading()
        Uni.showToast("网络异常，请稍后再试")
    }
}

/**
 * Posts the checkout and on success leaves the flow instead of reloading; it takes no setCheck
 * because the flags are not shown again.
 */
private suspend fun checkout(
    uid: Long,
    onBackDelta: (Int) -> Unit,
    logger: Logger,
    date: String,
    bsId: Long,
    setBsId: (Long) -> Unit
) {
    val cleanDate = date.trim()
    val resolvedBsId = bsId.takeIf { it > 0 } ?: booksetManagerService.currentBsId
    setBsId(resolvedBsId)
    if (cleanDate.isBlank() || uid <= 0 || resolvedBsId <= 0) return
    try {
        Uni.showLoading()
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "finance/checkout",
                mapOf("uid" to uid, "bsId" to resolvedBsId, "date" to cleanDate)
            )
        }
        Uni.hideLoading()
        if (responseCode(response) != 200) {
            Uni.showToast(asString(response["msg"], "结账失败"))
            return
        }
        Uni.showToast("结账成功")
        delay(1000)
        // A December date pops four pages and any other date pops three, so onBackDelta receives
        // the count, not a route.
        onBackDelta(if (isDecemberDate(date)) 4 else 3)
    } catch (e: CancellationException) {
        Uni.hideLoading()
        throw e
    } catch (e: Exception) {
        logger.error("[CheckoutStep4] doEnding failed", e.message.orEmpty())
        Uni.hideLoading()
        Uni.showToast("网络异常，请稍后再试")
    }
}

// The date is taken from the params directly, then from "payload", then from "param".
private fun checkoutDate(params: Map<String, Any?>): String {
    // asString already maps blank strings and missing values to "", so each isNotBlank test moves
    // on to the next source.
    val direct = asString(params["date"])
    if (direct.isNotBlank()) return direct
    val payload = asMap(params["payload"])
    val payloadDate = asString(payload?.get("date"))
    if (payloadDate.isNotBlank()) return payloadDate
    val param = asMap(params["param"])
    // When no source has a date this returns "", and every network helper then returns without a
    // request.
    return asString(param?.get("date"))
}

/**
 * Splits on "-" and checks that the second part is exactly "12": "x-12-y" is true, while "12"
 * alone (one part) or "x-012" is false.
 */
private fun isDecemberDate(value: String): Boolean {
    val parts = value.trim().split("-")
    return parts.size > 1 && parts[1] == "12"
}

@Composable
private fun Step4Content(
    check: Step4CheckData,
    onLook: () -> Unit,
    onApprove: () -> Unit,
    onSort: () -> Unit
) {
    // Scrollable column holding one white card of checks; the spacer at the end keeps the last row
    // clear of the footer.
    Column(
        Modifier.fillMaxSize()
            .verticalScroll(rememberScrollState())
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        Column(Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF))) {
            SectionTitle("影响结账检查")
            // These two rows are always passed success = true; only the approval and numbering
            // rows depend on check.
            CheckRow("期末检查：", "已完成", true)
            CheckRow("结转损益：", "已完成", true)
            CheckRow(
                label = "凭证审核：",
                value = if (check.appr) "存在未审批凭证" else "已完成",
                success = !check.appr
            )
            // A flag set to true means a problem exists, so its action row appears only then, and
            // its view button shares onLook with the other row.
            if (check.appr) ActionRow("查看", "一键审批", onLook, onApprove)
            CheckRow(
                label = "断号检查：",
                value = if (check.num) "存在断号凭证" else "已完成",
                success = !check.num
            )
            if (check.num) ActionRow("查看", "一键整理断号", onLook, onSort)
        }
        Spacer(Modifier.height(90.dp))
    }
}

/**
 * "code" wins over "status", and 0 is returned when neither can be read: {"code":"200"} gives 200,
 * {"status":200.0} gives 200, and {} gives 0, which every caller treats as failure.
 */
private fun responseCode(map: Map<String, Any?>) =
    asInt(map["code"], asInt(map["status"], 0))

@Composable
private fun SectionTitle(text: String) {
    // Fixed 45dp row with 15dp side insets, the same measures as CheckRow and ActionRow, so the
    // card lines up.
    Row(
        Modifier.fillMaxWidth()
            .height(45.dp)
            .padding(
                start = 15.dp,
                end = 15.dp
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            fontSize = displayService.getFontSize(14f).sp,
            color = colorResource(R.color.color_454545),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
    HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
}

@Composable
private fun CheckRow(
    label: String,
    value: String,
    success: Boolean
) {
    // The label keeps a fixed 70dp width, and the weighted inner row pushes the icon and value to
    // the right edge.
    Row(
        Modifier.fillMaxWidth()
            .height(45.dp)
            .padding(
                start = 15.dp,
                end = 15.dp
            ),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            modifier = Modifier.width(70.dp),
            fontSize = displayService.getFontSize(14f).sp,
            color = colorResource(R.color.color_454545),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon is shown only on success; a failed row shows text alone.
            if (success) {
                Image(
                    painter = painterResource(R.drawable.success),
                    contentDescription = null,
                    modifier = Modifier.padding(end = 5.dp).size(14.dp)
                )
            }
            Text(
                text = value,
                textAlign = TextAlign.End,
                fontSize = displayService.getFontSize(14f).sp,
                color = colorResource(R.color.color_454545),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
    HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
}

@Composable
private fun ActionRow(
    firstText: String,
    secondText: String,
    onFirstClick: () -> Unit,
    onSecondClick: () -> Unit
) {
    Row(
        Modifier.fillMaxWidth()
            .height(45.dp)
            .padding(
                start = 15.dp,
                end = 15.dp
            ),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // This 70dp spacer matches CheckRow's label width, so the buttons sit in the value column.
        Spacer(Modifier.width(70.dp))
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The first button gets 12.5dp of end padding as the gap; both buttons keep a fixed
            // 125dp width, so long texts are ellipsized.
            SmallActionButton(firstText, R.color.color_F68B00, onFirstClick, Modifier.padding(end = 12.5.dp))
            SmallActionButton(secondText, R.color.color_C40000, onSecondClick)
        }
    }
    HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
}

@Composable
private fun SmallActionButton(text: String, colorRes: Int, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // A shared interaction source lets the press state swap the background color, because the
    // default indication is turned off below.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    Box(
        modifier = modifier
            .width(125.dp)
            .height(30.dp)
            .clip(RoundedCornerShape(42.dp))
            .background(
                if (isPressed) colorResource(R.color.color_pressed)
                else colorResource(colorRes)
            )
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 2.5.dp),
            fontSize = displayService.getFontSize(12f).sp,
            color = colorResource(R.color.color_save_text),
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
private fun Step4Footer(
    safeAreaBottom: Dp,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // With no inset the bar is 74dp high with a 10dp bottom gap, leaving 58dp for the 40dp button;
    // with a 30dp inset it is 84dp with a 30dp gap, leaving 48dp.
    val containerHeight = 54.dp + if (safeAreaBottom > 0.dp) safeAreaBottom else 20.dp
    val contentBottomGap = if (safeAreaBottom > 0.dp) safeAreaBottom else 10.dp
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    Column(modifier = modifier.fillMaxWidth()) {
        HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
        Row(
            Modifier.fillMaxWidth()
                .height(containerHeight)
                .background(colorResource(R.color.color_FFFFFF))
                .padding(top = 6.dp, bottom = contentBottomGap),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                Modifier.fillMaxWidth(0.92f)
                    .height(40.dp)
                    .clip(RoundedCornerShape(40.dp))
                    .background(
                        if (isPressed) colorResource(R.color.color_pressed)
                        else colorResource(R.color.color_C40000)
                    )
                    .clickable(interactionSource = interactionSource, indication = null, onClick = onClick),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "结账",
                    fontSize = displayService.getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold,
                    color = colorResource(R.color.color_save_text)
                )
            }
        }
    }
}

/**
 * A null map, missing keys or values asBoolean cannot read all give false, which counts as "no
 * problem".
 */
private fun toStep4CheckData(map: Map<String, Any?>?): Step4CheckData {
    val data = map ?: emptyMap()
    return Step4CheckData(
        appr = asBoolean(data["appr"], false),
        num = asBoolean(data["num"], false)
    )
}

/**
 * Converts every value recursively, so nested objects become maps and nested arrays become lists.
 */
private fun toMap(obj: JSONObject): Map<String, Any?> =
    obj.keys().asSequence().associateWith { toJsonValue(obj.opt(it)) }

private fun toListValue(array: JSONArray): List<Any?> =
    (0 until array.length()).map { toJsonValue(array.opt(it)) }

private fun toJsonValue(value: Any?): Any? {
    // JSONObject.NULL marks JSON null in org.json; mapping it to null lets the as* helpers treat
    // it like a missing key.
    if (value == null || value == JSONObject.NULL) return null
    return when (value) {
        is JSONObject -> toMap(value)
        is JSONArray -> toListValue(value)
        else -> value
    }
}

/**
 * Map keys are turned into strings with toString; a String is parsed as JSON, and text that does
 * not parse gives null instead of throwing.
 */
private fun asMap(value: Any?): Map<String, Any?>? = when (value) {
    is Map<*, *> -> value.entries.associate { it.key.toString() to toJsonValue(it.value) }
    is JSONObject -> toMap(value)
    is String -> runCatching { toMap(JSONObject(value)) }.getOrNull()
    else -> null
}

private fun asString(value: Any?, defaultValue: String = ""): String =
    when (value) {
        // A blank string also falls back to the default, while numbers use toString, so 200.0
        // becomes "200.0"; maps and lists give the default.
        null, JSONObject.NULL -> defaultValue
        is String -> value.ifBlank { defaultValue }
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }

/**
 * Fractions are cut toward zero: "12.7" fails toIntOrNull, parses as a double and gives 12, and
 * 12.7 as a Number also gives 12.
 */
private fun asInt(value: Any?, defaultValue: Int = 0): Int =
    when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: value.toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }

/**
 * Strings are trimmed and lower-cased, so " TRUE " is true; a number counts as true when its
 * integer part is non-zero, so 2 is true and 0.5 is false.
 */
private fun asBoolean(value: Any?, defaultValue: Boolean = false): Boolean =
    when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> when (value.trim().lowercase()) {
            "1", "true", "yes" -> true
            "0", "false", "no" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
