/*
 * Shows a read-only page with a person's identity-verification result for one book, and links to a
 * re-verification flow and a contact-phone page. Route parameters are unwrapped into a level and a
 * bookId. The bookId drives a background POST whose response is turned into a PersonalAuthInfo,
 * which fills the card rows and the phone row. Any missing field, non-200 code, non-positive id or
 * thrown error leaves an empty PersonalAuthInfo, so the page still renders with blank values. The
 * remaining private helpers loosely convert untyped Map and JSONObject values into maps, strings
 * and numbers.
 */
package cn.valrorio.book.pages.book.contract.setting.info.personal_result

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Uni

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import cn.valrorio.core.services.httpManager

import org.json.JSONObject

/**
 * Entry point under the book route name; it passes every argument unchanged to the Cashbook-named
 * page below.
 */
@Composable
fun BookContractSettingInfoPersonalResultPersonalResultPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    CashbookContractSettingInfoPersonalResultPersonalResultPage(params, onBack, onNavigate)
}

/**
 * Holds the page state (level, bookId, authInfo) and wires the two click handlers to onNavigate
 * with that state.
 */
@Composable
fun CashbookContractSettingInfoPersonalResultPersonalResultPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    // rememberUpdatedState lets the click lambdas call the latest onBack and onNavigate without
    // recomposing NavBar or restarting effects when the caller passes new lambdas.
    val currentOnBack by rememberUpdatedState(onBack)
    val currentOnNavigate by rememberUpdatedState(onNavigate)
    // Recomputed only when the params map instance changes; the authInfo state below is keyed on
    // this result.
    val navParams = remember(params) { params.unwrapPersonalResultRouteParams() }

    // A level that is missing, unparsable or not positive falls back to 2; for example, a level of
    // "0" gives 2 and "3" gives 3.
    var level by remember(params) {
        mutableIntStateOf(navParams["level"].asPersonalResultInt().takeIf { it > 0 } ?: 2)
    }
    // Unparsable or missing bookId yields 0, which makes loadAuthInfo skip the request.
    var bookId by remember(params) {
        mutableLongStateOf(navParams["bookId"].asPersonalResultLong())
    }
    // Keyed on navParams, so new route params reset the card to empty values until the next load
    // finishes.
    var authInfo by remember(navParams) { mutableStateOf(PersonalAuthInfo()) }

    // Only positive values overwrite the current state, so a params change that lacks level or
    // bookId keeps the previous values.
    LaunchedEffect(params) {
        val currentParams = params.unwrapPersonalResultRouteParams()
        currentParams["level"].asPersonalResultInt().takeIf { it > 0 }?.let { level = it }
        currentParams["bookId"].asPersonalResultLong().takeIf { it > 0L }?.let { bookId = it }
    }

    // Restarts whenever bookId changes, including the initial 0, and each run starts a fresh load.
    LaunchedEffect(bookId) {
        // Loaded in the page scope so a key change does not cancel a running request.
        scope.launch {
            authInfo = loadAuthInfo(bookId = bookId)
        }
    }

    Column(modifier = Modifier
        .fillMaxSize()
        .background(colorResource(id = R.color.color_F0F0F0))) {
        NavBar(
            title = "个人实名认证",
            onBackClick = currentOnBack,
            rightButton = {
                Text(
                    text = "重新认证",
                    modifier = Modifier
                        .clickable { reAuth(currentOnNavigate, level, bookId) }
                        .padding(horizontal = 15.dp),
                    color = colorResource(id = R.color.color_333333),
                    fontWeight = FontWeight.Bold,
                    fontSize = getDisplayService().getFontSize(16f).sp,
                    maxLines = 1
                )
            }
        )
        // weight(1f) gives this column the height left under NavBar, so only the content scrolls
        // and the bar stays fixed.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(scrollState),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // White rounded card about 87% of the screen width, holding the status header and
            // three info rows.
            Column(
                modifier = Modifier
                    .fillMaxWidth(0.8667f)
                    .padding(top = 20.dp)
                    .background(colorResource(id = R.color.color_FFFFFF), RoundedCornerShape(10.dp))
                    .padding(bottom = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painter = painterResource(id = R.drawable.identity),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(top = 35.dp, bottom = 10.dp)
                        .size(65.dp),
                    contentScale = ContentScale.Fit
                )
                Text(
                    text = "已认证",
                    modifier = Modifier.padding(bottom = 25.dp),
                    color = colorResource(id = R.color.color_333333),
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold
                )
                // The validity row turns off limitValueWidth, so a long end time keeps its natural
                // width and is left-aligned, and it is drawn in a fixed green.
                PersonalResultInfoRow(
                    label = "个人电子合同认证有效期",
                    value = authInfo.endTime,
                    valueColor = Color(0xFF008000),
                    limitValueWidth = false
                )
                PersonalResultInfoRow(label = "姓名", value = authInfo.name)
                // The ID number is masked before display; the last row hides its divider because
                // the card ends there.
                PersonalResultInfoRow(
                    label = "身份证号",
                    value = authInfo.idcard.maskPersonalResultIdCard(),
                    showDivider = false
                )
            }
            // Tapping anywhere in this row opens the phone page with the current contractPhone.
            Row(
                modifier = Modifier
                    .fillMaxWidth(0.8667f)
                    .padding(top = 15.dp)
                    .height(45.dp)
                    .background(colorResource(id = R.color.color_FFFFFF), RoundedCornerShape(10.dp))
                    .clickable { openPhone(currentOnNavigate, authInfo) }
                    .padding(horizontal = 15.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "填写在合同中的个人联系电话:",
                        color = colorResource(id = R.color.color_333333),
                        fontSize = getDisplayService().getFontSize(14f).sp,
                        lineHeight = getDisplayService().getFontSize(16f).sp,
                        maxLines = 1
                    )
                    // The weight takes the space left after the label; step-based auto-size
                    // shrinks the number from the scaled 14 sp toward the scaled 8 sp in 0.5 sp
                    // steps until it fits one line, and clips it if it still does not fit.
                    BasicText(
                        text = authInfo.contractPhone,
                        modifier = Modifier
                            .padding(start = 5.dp)
                            .weight(1f),
                        style = TextStyle(
                            color = colorResource(id = R.color.color_8B8B8B),
                            fontSize = getDisplayService().getFontSize(14f).sp,
                            textAlign = TextAlign.End,
                            lineHeight = getDisplayService().getFontSize(16f).sp
                        ),
                        overflow = TextOverflow.Clip,
                        maxLines = 1,
                        autoSize = TextAutoSize.StepBased(
                            minFontSize = getDisplayService().getFontSize(8f).sp,
                            maxFontSize = getDisplayService().getFontSize(14f).sp,
                            stepSize = 0.5.sp
                        )
                    )
                }
                // Trailing icon glyph drawn by the shared Icon component.
                Icon(
                    symbol = "\ueac3",
                    iconSize = 14f,
                    iconColor = colorResource(id = R.color.color_000000)
                )
            }
            // Bottom gap so the last row is not flush with the screen edge when scrolled.
            Spacer(modifier = Modifier.height(50.dp))
        }
    }
}

/**
 * One label/value line, 90% of the parent's width, with an optional bottom divider.
 */
@Composable
private fun PersonalResultInfoRow(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    valueColor: Color? = null,
    limitValueWidth: Boolean = true,
    showDivider: Boolean = true
) {
    Column(modifier = modifier.fillMaxWidth(0.9f)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = label,
                color = colorResource(id = R.color.color_333333),
                fontSize = getDisplayService().getFontSize(13f).sp
            )
            Text(
                text = value,
                modifier = if (limitValueWidth) Modifier.fillMaxWidth(0.4667f) else Modifier,
                color = valueColor ?: colorResource(id = R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(12f).sp,
                textAlign = if (limitValueWidth) TextAlign.End else TextAlign.Start
            )
        }
        if (showDivider) {
            HorizontalDivider(
                thickness = 0.5.dp,
                color = colorResource(id = R.color.color_DCDCDC)
            )
        }
    }
}

/**
 * Sends the current level and bookId to the id-card route so the re-verification flow starts with
 * the same context; if onNavigate throws, a failure toast is shown.
 */
private fun reAuth(
    onNavigate: (String, Map<String, Any?>) -> Unit,
    level: Int,
    bookId: Long
) {
    runCatching {
        onNavigate(IDCARD_ROUTE, mapOf("level" to level, "bookId" to bookId))
    }.onFailure {
        Uni.showFailToast("打开失败")
    }
}

/**
 * Passes the contract phone plus a page title; an empty phone is still sent as an empty string.
 */
private fun openPhone(
    onNavigate: (String, Map<String, Any?>) -> Unit,
    authInfo: PersonalAuthInfo
) {
    runCatching {
        onNavigate(
            PHONE_ROUTE,
            mapOf("phone" to authInfo.contractPhone, "title" to "合同中个人联系电话")
        )
    }.onFailure {
        Uni.showFailToast("打开失败")
    }
}

/**
 * Returns an empty PersonalAuthInfo without a request when the signed-in user id or bookId is not
 * positive.
 */
private suspend fun loadAuthInfo(bookId: Long): PersonalAuthInfo {
    val accountId = getUserService().getUser().userId
    if (accountId <= 0L || bookId <= 0L) return PersonalAuthInfo()

    return runCatching {
        // The HTTP call runs on the IO dispatcher; the result is then read on the caller's
        // context.
        val res = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                PERSONAL_AUTH_INFO_API,
                mapOf("accountId" to accountId, "bookId" to bookId)
            )
        }
        // A code other than 200 (including 0 when neither code nor status is present) gives an
        // empty result instead of partial data.
        if (res.responseCode() != 200) return@runCatching PersonalAuthInfo()
        val personalData = res["data"].asPersonalResultMap().orEmpty()
        return@runCatching personalData.toPersonalAuthInfo()
    }.getOrDefault(PersonalAuthInfo())
}

/**
 * Accepts the fields at top level or nested under "data" or "params". A non-empty "data" wins,
 * then a non-empty "params", otherwise the map itself is used; for example,
 * {"data":"{\"bookId\":7}"} unwraps to {bookId=7}.
 */
private fun Map<String, Any?>.unwrapPersonalResultRouteParams(): Map<String, Any?> {
    return this["data"].asPersonalResultMap()?.takeIf { it.isNotEmpty() }
        ?: this["params"].asPersonalResultMap()?.takeIf { it.isNotEmpty() }
        ?: this
}

/**
 * Each field becomes text through asPersonalResultText, so absent or non-scalar values become
 * empty strings.
 */
private fun Map<String, Any?>.toPersonalAuthInfo(): PersonalAuthInfo {
    return PersonalAuthInfo(
        accountId = this["accountId"].asPersonalResultText(),
        name = this["name"].asPersonalResultText(),
        phone = this["phone"].asPersonalResultText(),
        idcard = this["idcard"].asPersonalResultText(),
        contractPhone = this["contractPhone"].asPersonalResultText(),
        endTime = this["endTime"].asPersonalResultText()
    )
}

// Keeps the first and last three characters visible and masks the rest.
private fun String.maskPersonalResultIdCard(): String {
    // Example: "ABCDEFGHIJ" (10 chars) becomes "ABC****HIJ"; a value of six characters or fewer is
    // shown unmasked.
    val card = trim()
    if (card.isBlank()) return ""
    if (card.length <= 6) return card
    return card.take(3) + "*".repeat(card.length - 6) + card.takeLast(3)
}

private fun Map<String, Any?>.responseCode(): Int {
    // "code" is preferred whenever the key holds anything non-null; only a missing or null code
    // falls back to "status". For example, {"status":"200"} gives 200 through string parsing.
    return this["code"].takeIf { it != null }?.asPersonalResultInt()
        ?: this["status"].asPersonalResultInt()
}

/**
 * Maps get their keys stringified and strings are parsed as a JSON object; unparsable text, JSON
 * null and any other type yield null.
 */
private fun Any?.asPersonalResultMap(): Map<String, Any?>? {
    return when (this) {
        null, JSONObject.NULL -> null
        is Map<*, *> -> entries.associate { entry ->
            entry.key.toString() to entry.value
        }
        is JSONObject -> toPersonalResultMap()
        is String -> runCatching { JSONObject(trim()).toPersonalResultMap() }.getOrNull()
        else -> null
    }
}

/**
 * A linked map keeps the JSONObject's key order; nested values stay as the raw objects opt
 * returns.
 */
private fun JSONObject.toPersonalResultMap(): Map<String, Any?> {
    val out = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        out[key] = opt(key)
    }
    return out
}

/**
 * Numbers and booleans become their toString form, for example 1.5 becomes "1.5"; maps, lists and
 * JSON null fall back to the default.
 */
private fun Any?.asPersonalResultText(default: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> default
        is String -> this
        is Number -> toString()
        is Boolean -> toString()
        else -> default
    }
}

/**
 * Strings are parsed as decimals and truncated toward zero, for example " 12.9 " gives 12, and a
 * string that is not a number gives the default. true maps to 1 and false to 0.
 */
private fun Any?.asPersonalResultLong(default: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> trim().toDoubleOrNull()?.toLong() ?: default
        is Boolean -> if (this) 1L else 0L
        else -> default
    }
}

/**
 * Delegates to the Long conversion and narrows the result to Int.
 */
private fun Any?.asPersonalResultInt(default: Int = 0): Int {
    return asPersonalResultLong(default.toLong()).toInt()
}

/**
 * Route strings handed to onNavigate, plus the endpoint path posted to by httpManager.
 */
private const val IDCARD_ROUTE = "pages/payment/idcard/idcard"
private const val PHONE_ROUTE = "pages/book/contract/setting/info/phone/phone"
private const val PERSONAL_AUTH_INFO_API = "contract/get/personalAuthInfo"
