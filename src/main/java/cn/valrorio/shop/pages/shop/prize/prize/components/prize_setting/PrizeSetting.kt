/*
 * Renders a shop's prize settings screen as a scrolling column of white cards, and supplies loose
 * JSON coercion helpers. PrizeSetting keeps one PrizeSettingState per composition and loads it
 * once on entry. It also gives the controller a reload hook bound to its own coroutine scope, so
 * outside code can refresh the screen only while it is shown. Taps are passed to the state's
 * handlers together with onNavigate, and the card composables only lay out values the state
 * exposes. The helpers accept maps, JSON text or org.json objects and fall back to defaults
 * instead of throwing.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.prize_setting

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.R

import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

private const val IDCARD_RESULT_ROUTE = "pages/payment/idcard/result/result"

private const val IDCARD_ROUTE = "pages/payment/idcard/idcard"

private const val PERMISSION_ROUTE = "pages/book/common/permission/permission"

private const val SMS_OMIT_ROUTE = "pages/payment/sms/omit"

private const val SMS_LOG_ROUTE = "pages/shop/prize/sms_log/sms_log"

private const val SMS_ROUTE = "pages/payment/sms/sms"

@Composable
fun ShopPrizeComponentsPrizeSettingPage(params: Map<String, Any?> = emptyMap(), onBack: () -> Unit = {}, onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }) {
    // The controller is read from params only on the first composition, since remember has no key,
    // so a later params change is ignored. A missing or wrongly typed entry yields a fresh
    // controller that nothing outside holds.
    val controller = remember { params["controller"] as? PrizeSettingController ?: PrizeSettingController() }
    PrizeSetting(controller = controller, onNavigate = onNavigate)
}

@Composable
fun PrizeSetting(controller: PrizeSettingController = remember { PrizeSettingController() }, onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }) {
    // The state lives as long as this composition, with no key on controller, so swapping
    // controllers keeps the loaded data.
    val state = remember { PrizeSettingState() }
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    // Keyed on controller so a new controller gets the hook and the old one is reset. Resetting
    // getData to a no-op on dispose stops callers from launching work in a scope that has been
    // cancelled.
    DisposableEffect(controller) {
    controller.getData = { scope.launch { state.getData() } }
    onDispose { controller.getData = {} } }
    // Runs once when the screen enters composition; every later reload must go through
    // controller.getData.
    LaunchedEffect(Unit) { state.getData() }
    Box(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0)), contentAlignment = Alignment.TopStart) {
        Column(modifier = Modifier.fillMaxSize().verticalScroll(scrollState).background(colorResource(R.color.color_F0F0F0)).padding(horizontal = 10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // Only the SMS count, send log and permission rows depend on canManageRole; the auth
            // card below is always shown.
            if (state.canManageRole) {
                SmsCountCard(count = state.count, omitted = state.isOmitShop) { state.onCount(onNavigate) }
                PrizeSettingActionCard(title = "短信发送记录") { state.onSendLog(onNavigate) }
                PrizeSettingActionCard(title = "设置店铺成员新建抽奖活动权限") { state.onPermission(onNavigate) }
            }
            AuthCard(verified = state.isRealNamed) {
                // Unlike the other handlers, onAuth runs inside a coroutine from this screen's
                // scope, so it may suspend and is cancelled if the screen leaves.
                scope.launch {
                    state.onAuth(onNavigate)
                }
            }
            // Leaves empty space under the last card so it can scroll clear of the bottom edge.
            Spacer(modifier = Modifier.fillMaxWidth().height(50.dp))
        }
    }
}

@Composable
private fun SmsCountCard(count: Int, omitted: Boolean, onClick: () -> Unit) {
    PrizeSettingCard {
        PrizeSettingGroupTitle("充值")
        Row(modifier = Modifier.fillMaxWidth().height(55.dp).clickable { onClick() }.padding(start = 15.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text(text = "短信余量", color = colorResource(R.color.color_000000), fontSize = getDisplayService().getFontSize(15f).sp, maxLines = 1)
            Spacer(modifier = Modifier.weight(1f))
            // When omitted, two notice lines replace the count. The fill = false weight lets them
            // take at most their share of the free row space beside the spacer, so they ellipsize
            // instead of pushing the arrow out.
            if (omitted) {
                Column(modifier = Modifier.weight(1f, fill = false), horizontalAlignment = Alignment.End) {
                    PrizeSettingSecondaryText("该店铺暂无使用短信权限")
                    PrizeSettingSecondaryText("如有疑问请联系该店铺创建人开通")
                }
                Spacer(modifier = Modifier.width(5.dp))
            } else {
                Text(text = "剩余 ", color = colorResource(R.color.color_A9A9A9), fontSize = getDisplayService().getFontSize(15f).sp, maxLines = 1)
                // For count 120 the row reads "剩余 120 条", with only the number part bold.
                Text(text = "$count 条", modifier = Modifier.padding(end = 10.dp), color = colorResource(R.color.color_000000), fontSize = getDisplayService().getFontSize(15f).sp, fontWeight = FontWeight.Bold, maxLines = 1)
            }
            PrizeSettingArrow()
        }
    }
}

@Composable
private fun PrizeSettingActionCard(title: String, onClick: () -> Unit) {
    PrizeSettingCard {
        // clickable sits before padding, so the touch area includes the 15 dp start inset.
        Row(modifier = Modifier.fillMaxWidth().height(55.dp).clickable { onClick() }.padding(start = 15.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // Weighting the title lets a long title ellipsize while the arrow keeps its place.
            Text(text = title, modifier = Modifier.weight(1f), color = colorResource(R.color.color_000000), fontSize = getDisplayService().getFontSize(15f).sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
            PrizeSettingArrow()
        }
    }
}

@Composable
private fun AuthCard(verified: Boolean, onClick: () -> Unit) {
    PrizeSettingCard {
        PrizeSettingGroupTitle("实名认证")
        Row(modifier = Modifier.fillMaxWidth().height(55.dp).clickable { onClick() }.padding(start = 15.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text(text = "个人实名认证", color = colorResource(R.color.color_000000), fontSize = getDisplayService().getFontSize(15f).sp, maxLines = 1)
            Spacer(modifier = Modifier.weight(1f))
            // Both the label and its color resource are chosen from verified.
            Text(text = if (verified) "已认证" else "未认证", modifier = Modifier.padding(end = 10.dp), color = colorResource(if (verified) R.color.color_31B830 else R.color.color_C40000), fontSize = getDisplayService().getFontSize(15f).sp, textAlign = TextAlign.End, maxLines = 1)
            PrizeSettingArrow()
        }
    }
}

@Composable
private fun PrizeSettingCard(content: @Composable ColumnScope.() -> Unit) {
    // Top padding comes before clip and background, so the 15 dp gap between cards stays outside
    // the rounded white area.
    Column(modifier = Modifier.fillMaxWidth().padding(top = 15.dp).clip(RoundedCornerShape(5.dp)).background(colorResource(R.color.color_FFFFFF)), horizontalAlignment = Alignment.Start) { content() }
}

@Composable
private fun PrizeSettingGroupTitle(title: String) {
    Text(text = title, modifier = Modifier.padding(start = 15.dp, top = 15.dp, bottom = 2.5.dp), color = colorResource(R.color.color_A9A9A9), fontSize = getDisplayService().getFontSize(12f).sp, maxLines = 1)
}

@Composable
private fun PrizeSettingSecondaryText(text: String) {
    Text(text = text, color = colorResource(R.color.color_A9A9A9), fontSize = getDisplayService().getFontSize(13f).sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
}

@Composable
private fun PrizeSettingArrow() {
    // A trailing icon glyph, inset 12.5 dp from the card's end edge.
    Icon(symbol = "\ueac3", modifier = Modifier.padding(end = 12.5.dp), iconSize = 14f, iconColor = colorResource(R.color.color_000000))
}

/**
 * Prefers "code" and falls back to "status", then 0. The fallback is computed first, so
 * {"code":"abc","status":5} gives 5 and {"status":"200"} gives 200.
 */
internal fun Map<String, Any?>.responseCode(): Int = this["code"].asInt(this["status"].asInt(0))

// Unwraps nested "data" envelopes, at most four levels deep.
internal fun Any?.extractDataNode(): Any? {
    var value = this
    repeat(4) {
        val map = value.parseJsonValue().asMap()
        // A level with no "data" key ends the unwrap and returns that level as received, which may
        // still be JSON text. For {"data":{"data":[1]}} the result is the inner array.
        if (map == null || !map.containsKey("data")) return value
        value = map["data"]
    }
    return value
}

private fun Any?.parseJsonValue(): Any? {
    // Only strings are trimmed and examined; any other value, including null, passes through
    // unchanged.
    val text = (this as? String)?.trim() ?: return this
    if (text.isEmpty() || !(text.startsWith("{") || text.startsWith("["))) return this
    // Text that starts with a bracket but fails to parse is returned as the original untrimmed
    // string.
    return try { if (text.startsWith("{")) JSONObject(text) else JSONArray(text) } catch (e: Exception) { this }
}

/**
 * Map input is cast without checking its key types. A JSONObject is copied shallowly, so nested
 * objects stay org.json values and explicit nulls stay JSONObject.NULL.
 */
internal fun Any?.asMap(): Map<String, Any?>? = when (val value = parseJsonValue()) {
    is Map<*, *> -> @Suppress("UNCHECKED_CAST") (value as Map<String, Any?>)
    is JSONObject -> linkedMapOf<String, Any?>().apply { value.keys().forEach { put(it, value.opt(it)) } }
    else -> null
}

/**
 * Null, scalars and unparseable text all give an empty list; elements are not converted.
 */
internal fun Any?.asValueList(): List<Any?> = when (val value = parseJsonValue()) {
    is List<*> -> value
    is Array<*> -> value.toList()
    is JSONArray -> (0 until value.length()).map { value.opt(it) }
    else -> emptyList()
}

/**
 * Strings go through Double, so "12.9" becomes 12, while "abc" or JSONObject.NULL give
 * defaultValue.
 */
internal fun Any?.asInt(defaultValue: Int = 0): Int = when (this) {
    is Number -> toInt()
    is String -> toDoubleOrNull()?.toInt() ?: defaultValue
    else -> defaultValue
}

/**
 * Same rules as asInt; "3e3" becomes 3000.
 */
internal fun Any?.asLong(defaultValue: Long = 0L): Long = when (this) {
    is Number -> toLong()
    is String -> toDoubleOrNull()?.toLong() ?: defaultValue
    else -> defaultValue
}

internal fun Any?.asBoolean(defaultValue: Boolean = false): Boolean = when (this) {
    // Null is checked first so it never reaches the other branches. A Number is truncated before
    // the zero test, so 0.5 counts as false.
    null -> defaultValue
    is Boolean -> this
    is Number -> toInt() != 0
    is String -> when (trim().lowercase()) {
        "1", "true", "yes", "y", "是" -> true
        "0", "false", "no", "n", "否" -> false
        else -> defaultValue
    }
    else -> defaultValue
}
