/*
 * Builds a contact-info page from loosely typed navigation params. `params` is turned into a map,
 * then converted into a `MessageUinfoData` held in Compose state, and the page renders from that
 * state. A launch effect checks the user id first and leaves the page when it is missing or not
 * positive. `copyPhone` and `callPhone` read the phone from the same state when tapped. A user id
 * of exactly 1 adds a WeChat service row and a service-hours badge.
 */
package cn.valrorio.msg.pages.msg.uinfo

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.msg.R
import coil.compose.AsyncImage
import org.json.JSONObject

@Composable
fun MsgUinfoPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // `params["data"]` may be a Map, a JSONObject or a JSON string. If it is absent or cannot be
    // read as a map, `params` itself is used, so the `uinfo` key may sit at either level.
    val loadMap = remember(params) { params["data"].asMap() ?: params }
    // Keyed on `loadMap`, so the conversion reruns only when the resolved map changes, not on
    // every recomposition.
    val uinfo = remember(loadMap) { loadMap["uinfo"].toMessageUinfoData() }
    // Keyed on the same map, so new params replace the state with freshly parsed data instead of
    // keeping the old contact.
    val state = remember(loadMap) { mutableStateOf(uinfo) }

    val backgroundC = colorResource(R.color.color_F0F0F0)
    val cardBackgroundC = colorResource(R.color.color_FFFFFF)
    val blackC = colorResource(R.color.color_000000)
    val textC = colorResource(R.color.color_333333)
    val pressedBackgroundC = colorResource(R.color.color_pressed)
    val serviceBoxC = colorResource(R.color.color_C4C4C4)

    // Runs once per `loadMap`. The converters default a missing, unparsable or non-numeric
    // `userId` to 0L, so `<= 0` catches all of those. For example, `"abc"` gives 0, which shows
    // the error toast and calls `onBack`.
    LaunchedEffect(loadMap) {
        if (uinfo.userId <= 0) {
            Uni.showFailToast("参数错误")
            onBack()
        } else {
            state.value = uinfo
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(backgroundC)) {
        NavBar("", navBackgroundColor = backgroundC, titleColor = textC, onBackClick = onBack)
        // `weight(1f)` gives this column all the height left below the NavBar.
        Column(modifier = Modifier.fillMaxWidth().weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
            Row(
                modifier = Modifier.fillMaxWidth().background(cardBackgroundC)
                    .padding(start = 50.dp, top = 15.dp, end = 15.dp, bottom = 15.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                ContactAvatar(
                    portraitUrl = state.value.portraitUrl,
                    modifier = Modifier.size(35.dp)
                )
                Column(
                    modifier = Modifier.padding(start = 15.dp).weight(1f),
                    horizontalAlignment = Alignment.Start
                ) {
                    // A blank nickname is shown as a fixed placeholder label rather than an empty
                    // line.
                    Text(
                        text = state.value.nickname.ifBlank { "联系人" },
                        color = blackC,
                        fontSize = getDisplayService().getFontSize(20f).sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // A blank phone is shown as placeholder text. Tapping it still calls
                    // `copyPhone`, which checks the real phone in state and does nothing when it
                    // is blank.
                    PhoneText(
                            phone = state.value.phone.ifBlank { "暂无号码" },
                            textColor = blackC,
                            onClick = { copyPhone(state) }
                        )
                }
            }
            // Only the contact with id 1 gets the WeChat service row; every other id sees only the
            // call row.
            if (state.value.userId == 1L) {
                UinfoActionRow(
                    iconRes = R.drawable.weixin2,
                    iconSize = 22.5.dp,
                    title = "添加微信客服",
                    cardBackgroundC = cardBackgroundC,
                    pressedBackgroundC = pressedBackgroundC,
                    textColor = textC,
                    modifier = Modifier.padding(top = 15.dp),
                    onClick = {
                        onNavigate("pages/msg/service/wx", emptyMap())
                    }
                )
            }
            // The call row is shown for every contact; `callPhone` deals with a missing number.
            UinfoActionRow(
                iconRes = R.drawable.chat_phone2,
                iconSize = 20.dp,
                title = "拨打电话",
                cardBackgroundC = cardBackgroundC,
                pressedBackgroundC = pressedBackgroundC,
                textColor = textC,
                modifier = Modifier.padding(top = 15.dp),
                onClick = { callPhone(state) }
            )
            if (state.value.userId == 1L) {
                // The width is 56% of the column, capped at 200dp. A 300dp column gives 168dp; a
                // 400dp column gives 224dp, which is capped to 200dp.
                Box(
                    modifier = Modifier
                        .padding(top = 15.dp)
                        .fillMaxWidth(0.56f)
                        .widthIn(max = 200.dp)
                        .height(27.5.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(serviceBoxC),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "客服时间 9:30 - 20:30",
                        color = cardBackgroundC,
                        fontSize = getDisplayService().getFontSize(14f).sp,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }

        }
    }
}

/**
 * Reads the phone from state at tap time, not at composition. A blank number returns with no
 * toast. An exception from the clipboard call shows the failure toast instead of propagating.
 */
private fun copyPhone(state: MutableState<MessageUinfoData>) {
    if (state.value.phone.isBlank()) return
    try {
        Uni.setClipboardData(state.value.phone)
        Uni.showSuccessToast("电话号码已复制")
    } catch (_: Exception) {
        Uni.showFailToast("复制失败")
    }
}

/**
 * Unlike `copyPhone`, a blank number shows an informational toast. Otherwise the phone string is
 * passed as-is to `Uni.makePhoneCall`.
 */
private fun callPhone(state: MutableState<MessageUinfoData>) {
    if (state.value.phone.isBlank()) {
        Uni.showToast("暂无电话号码")
        return
    }
    Uni.makePhoneCall(state.value.phone)
}

/**
 * Draws a frame image filling the caller's size (35dp here) with a 33dp circular portrait centred
 * on it. A blank URL uses the bundled portrait directly; a non-blank URL loads remotely and shows
 * that same portrait while loading and on error.
 */
@Composable
private fun ContactAvatar(portraitUrl: String, modifier: Modifier = Modifier) {
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Image(
            painter = painterResource(R.drawable.portrait_bg2),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit
        )
        if (portraitUrl.isNotBlank()) {
            AsyncImage(
                model = portraitUrl,
                contentDescription = null,
                modifier = Modifier.size(33.dp).clip(CircleShape),
                placeholder = painterResource(R.drawable.portrait),
                error = painterResource(R.drawable.portrait),
                contentScale = ContentScale.Crop
            )
        } else {
            Image(
                painter = painterResource(R.drawable.portrait),
                contentDescription = null,
                modifier = Modifier.size(33.dp).clip(CircleShape),
                contentScale = ContentScale.Crop
            )
        }
    }
}

@Composable
private fun PhoneText(
    phone: String,
    textColor: androidx.compose.ui.graphics.Color,
    onClick: () -> Unit
) {
    // The interaction source is shared with `clickable` so the pressed state can be observed. With
    // `indication = null` there is no ripple, so the 0.72 alpha dimming is the only press
    // feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    Text(
        text = phone,
        modifier = Modifier
            .padding(top = 5.dp)
            .alpha(if (pressed) 0.72f else 1f)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        color = textColor,
        fontSize = getDisplayService().getFontSize(16f).sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

/**
 * A full-width 55dp tappable row. Pressing it swaps the background to `pressedBackgroundC` through
 * the same interaction-source pattern as `PhoneText`. The inner Row centres the icon and title
 * together horizontally.
 */
@Composable
private fun UinfoActionRow(
    iconRes: Int,
    iconSize: androidx.compose.ui.unit.Dp,
    title: String,
    cardBackgroundC: androidx.compose.ui.graphics.Color,
    pressedBackgroundC: androidx.compose.ui.graphics.Color,
    textColor: androidx.compose.ui.graphics.Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(55.dp)
            .background(if (pressed) pressedBackgroundC else cardBackgroundC)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier.padding(end = 10.dp).size(iconSize),
                contentScale = ContentScale.Fit
            )
            Text(
                text = title,
                color = textColor,
                fontSize = getDisplayService().getFontSize(16f).sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * An existing `MessageUinfoData` is returned unchanged. Anything not convertible to a map yields a
 * default instance. Keys missing from the map fall back to an empty string or 0L through the
 * helpers below.
 */
private fun Any?.toMessageUinfoData(): MessageUinfoData {
    if (this is MessageUinfoData) return this
    val map = asMap() ?: return MessageUinfoData()
    return MessageUinfoData(
        userId = map["userId"].asLongValue(),
        phone = map["phone"].asText(),
        nickname = map["nickname"].asText(),
        portraitUrl = map["portraitUrl"].asText()
    )
}

// Accepts a Map, a JSONObject or a JSON string; anything else yields null.
private fun Any?.asMap(): Map<String, Any?>? {
    // Keys are stringified, so an Int key 1 becomes "1". If two keys stringify the same,
    // `associate` keeps the later entry.
    if (this is Map<*, *>) {
        return entries.associate { (key, value) -> key.toString() to value }
    }
    if (this is JSONObject) {
        // Values come from `opt` unchanged, so nested JSONObjects stay JSONObjects and JSON null
        // stays `JSONObject.NULL`. A nested value becomes a map only when `asMap` is called on it
        // again, as happens for `"data"` and `"uinfo"`.
        return keys().asSequence().associateWith { opt(it) }
    }
    if (this is String) {
        return try {
            // Any parse failure, such as a string that is not a JSON object, is caught and turned
            // into null, so callers fall back instead of crashing.
            JSONObject(this).asMap()
        } catch (_: Throwable) {
            null
        }
    }
    return null
}

/**
 * Both Kotlin null and `JSONObject.NULL` become an empty string. Numbers use `toString`, so a Long
 * phone 13800000000 gives "13800000000", while a Double 1.38E10 gives "1.38E10". Other types such
 * as nested objects become an empty string.
 */
private fun Any?.asText(): String = when (this) {
    null, JSONObject.NULL -> ""
    is String -> this
    is Number, is Boolean -> toString()
    else -> ""
}

/**
 * `Number.toLong` truncates, so 3.9 gives 3. Strings are trimmed before parsing, so " 42 " gives
 * 42. A decimal string such as "4.2", a blank string or `JSONObject.NULL` all give 0L.
 */
private fun Any?.asLongValue(): Long = when (this) {
    is Number -> toLong()
    is String -> {
        toString().trim().toLongOrNull() ?: 0L
    }
    else -> 0L
}
