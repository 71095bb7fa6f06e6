/*
 * Renders one message as a rounded card from loosely typed navigation params. MsgMessageItemPage
 * unwraps the params and turns the message part into MessageDetailData with toMessageDetailData.
 * It then hands that data and the page type to MessageDetailItem, whose title, body and portrait
 * come from titleText, contentText and showPortraitText, each branching on the page type string.
 * The asMap, asString and asLong helpers and JSONObject.toMap turn Maps, JSONObjects and JSON text
 * into plain Kotlin values, so key lookups behave the same for each source.
 */
package cn.valrorio.msg.pages.msg.message.item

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.services.displayService
import cn.valrorio.msg.R

import coil.compose.AsyncImage

import org.json.JSONArray
import org.json.JSONObject

@Composable
fun MsgMessageItemPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // If "data" holds a map, JSONObject or valid JSON text, that becomes the payload; otherwise
    // the params themselves are read, so both wrapped and flat params work.
    val payload = remember(params) { asMap(params["data"]) ?: params }
    // The message is looked up under "item", then "message", else the whole payload is used;
    // toMessageDetailData unwraps one more level under the same keys.
    val item = remember(payload) { toMessageDetailData(payload["item"] ?: payload["message"] ?: payload) }
    val pageType = remember(payload) { firstText(payload, "type") }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(color = colorResource(id = R.color.color_F0F0F0))
            .padding(horizontal = 10.dp, vertical = 10.dp),
        contentAlignment = Alignment.TopCenter
    ) {
        // Tapping the card invokes onBack.
        MessageDetailItem(
            item = item,
            type = pageType,
            onItemClick = onBack
        )
    }
}

@Composable
fun MessageDetailItem(
    item: MessageDetailData,
    type: String = "",
    modifier: Modifier = Modifier,
    onItemClick: () -> Unit = {},
    navigationPressed: Boolean = false
) {
    // This source is passed to clickable below, so collectIsPressedAsState reports presses on this
    // card only.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val titleFontSize = displayService.getFontSize(14f)
    val bodyFontSize = displayService.getFontSize(13f)
    // Line height equals font size and font padding is off, so text lines sit tight; the body
    // style gets one extra sp of line height.
    val titleTextStyle = TextStyle(
        fontSize = titleFontSize.sp,
        lineHeight = titleFontSize.sp,
        platformStyle = PlatformTextStyle(includeFontPadding = false)
    )
    val bodyTextStyle = TextStyle(
        fontSize = bodyFontSize.sp,
        lineHeight = (bodyFontSize + 1f).sp,
        platformStyle = PlatformTextStyle(includeFontPadding = false)
    )
    // navigationPressed lets the caller show the pressed color even when this card is not being
    // touched.
    val backgroundColor = if (isPressed || navigationPressed) {
        colorResource(id = R.color.color_pressed)
    } else {
        colorResource(id = R.color.color_FFFFFF)
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(color = backgroundColor)
            // Press feedback comes from the background color, so no indication is drawn
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onItemClick
            )
            .padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the title all width the date does not need, and end alignment
            // places it right beside the date.
            Text(
                text = titleText(item, type),
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 6.dp),
                color = colorResource(id = R.color.color_333333),
                fontSize = displayService.getFontSize(13f).sp,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Text(
                text = item.date,
                color = colorResource(id = R.color.color_8B8B8B),
                fontSize = displayService.getFontSize(11f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Passing "" when showPortraitText returns a letter makes MessagePortrait fall back to
            // the default avatar instead of loading item.portrait.
            MessagePortrait(portrait = if (showPortraitText(item, type).isEmpty()) item.portrait else "")
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // When target is blank the line is dropped and the body moves up.
                if (item.target.isNotBlank()) {
                    Text(
                        text = item.target,
                        modifier = Modifier.fillMaxWidth(),
                        color = colorResource(id = R.color.color_272727),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = titleTextStyle
                    )
                }
                // The ">>" suffix is part of the text, so with two lines and ellipsis it can be
                // cut off on long content.
                Text(
                    text = contentText(item, type) + ">>",
                    modifier = Modifier.fillMaxWidth(),
                    color = colorResource(id = R.color.color_A9A9A9),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = bodyTextStyle
                )
            }
        }
    }
}

@Composable
private fun MessagePortrait(portrait: String) {
    val portraitModifier = Modifier
        .size(34.dp)
        .clip(RoundedCornerShape(17.dp))
        .background(color = colorResource(id = R.color.color_F0F0F0))

    // A blank URL skips loading entirely; placeholder and error use the same avatar, so a failed
    // load looks the same as no portrait.
    if (portrait.isNotBlank()) {
        AsyncImage(
            model = portrait,
            contentDescription = null,
            modifier = portraitModifier,
            placeholder = painterResource(id = R.drawable.empty_avatar),
            error = painterResource(id = R.drawable.empty_avatar),
            contentScale = ContentScale.Crop
        )
    } else {
        Image(
            painter = painterResource(id = R.drawable.empty_avatar),
            contentDescription = null,
            modifier = portraitModifier,
            contentScale = ContentScale.Crop
        )
    }
}

/**
 * On the "微店" page the three price notices lose their "店铺" prefix, e.g. "店铺降价通知" becomes "【降价通知】".
 * Any type not listed is wrapped in 【】 as it stands, so an empty type gives "【】".
 */
private fun titleText(item: MessageDetailData, pageType: String): String {
    val messageType = item.messageType
    return if (pageType == "微店") {
        when(messageType){
            "店铺涨价通知", "店铺调价通知",  "店铺降价通知" -> "【" + messageType.replace("店铺","") + "】"
            "删除车辆" ->  "【店铺下架车辆】"
            else -> "【" + messageType + "】"
        }
    } else {
        when(messageType){
            "审批通知-日常记账","审批通知-车辆明细" -> "【报销审批】"
            "报销已拒绝-日常记账","报销已拒绝-车辆明细" -> "【报销被拒绝】"
            "撤销审批通知-日常记账", "撤销审批通知-车辆明细" -> "【报销已撤销】"
            "修改账单" -> "【修改】"
            "删除账单" -> "【删除车辆】"
            "新记车源" -> "【新上架车辆】"
            "还原账单" -> "【还原车辆】"
            "报销已同意-日常记账", "报销已同意-车辆明细" -> "【报销已同意】"
            else -> "【" + messageType + "】"
        }
    }
}

/**
 * On the "批发" page every occurrence of the bracketed type is removed from content, e.g. type
 * "修改账单" with content "【修改账单】x" gives "x", and status is ignored. Otherwise a status of "同意" or
 * "拒绝" is prefixed in square brackets.
 */
private fun contentText(item: MessageDetailData, pageType: String): String {
    if (pageType == "批发") {
        return item.content.replace("【${item.messageType}】", "")
    }
    if (item.status == "同意" || item.status == "拒绝") {
        return "[" + item.status + "]" + item.content
    }
    return item.content
}

/**
 * Only the "客户" page yields text: the first UTF-16 unit of target, uppercased, e.g. "bob" gives
 * "B".
 */
private fun showPortraitText(item: MessageDetailData, pageType: String): String {
    if (pageType != "客户") return ""
    val target = item.target
    return if (target.isBlank()) "" else target.substring(0, 1).uppercase()
}

/**
 * A value that is already typed passes through unchanged; anything that asMap cannot read yields a
 * default MessageDetailData().
 */
private fun toMessageDetailData(value: Any?): MessageDetailData {
    if (value is MessageDetailData) return value
    val map = asMap(value)?.let { rawMap ->
        asMap(rawMap["item"]) ?: asMap(rawMap["message"]) ?: rawMap
    } ?: return MessageDetailData()
    // messageId falls back to the "id" value when "messageId" is absent or not numeric, and to 0
    // when neither parses; raw keeps a nested "raw" map or else the whole map.
    return MessageDetailData(
        messageId = asLong(map["messageId"], asLong(map["id"])),
        messageType = firstText(map, "messageType", "type"),
        content = firstText(map, "content"),
        date = firstText(map, "date", "time", "createdAt", "createTime"),
        status = firstText(map, "status"),
        target = firstText(map, "target", "name", "title"),
        portrait = firstText(map, "portrait", "portraitUrl", "avatar", "icon"),
        raw = asMap(map["raw"]) ?: map
    )
}

/**
 * Returns the first key whose value is non-blank after trimming; numbers and booleans count, e.g.
 * {"date": "", "time": 5} with keys "date", "time" gives "5".
 */
private fun firstText(map: Map<String, Any?>, vararg keys: String): String {
    keys.forEach { key ->
        val value = asString(map[key]).trim()
        if (value.isNotEmpty()) return value
    }
    return ""
}

/**
 * Keys are stringified, so a null key becomes "null", and keys that stringify alike keep the last
 * value; invalid JSON text gives null through runCatching.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value.entries.associate { (key, mapValue) -> key.toString() to mapValue }
        is JSONObject -> value.toMap()
        is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * linkedMapOf keeps the order in which keys() yields the keys, and nested values are normalized
 * recursively.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        result[key] = normalizeJsonValue(opt(key))
    }
    return result
}

private fun normalizeJsonValue(value: Any?): Any? {
    return when (value) {
        // The JSONObject.NULL sentinel becomes Kotlin null, so the helpers treat it as a missing
        // value; arrays become Lists.
        JSONObject.NULL -> null
        is JSONObject -> value.toMap()
        is JSONArray -> buildList {
            for (i in 0 until value.length()) {
                add(normalizeJsonValue(value.opt(i)))
            }
        }
        else -> value
    }
}

/**
 * Nested maps, lists and any other types give "", so firstText skips them.
 */
private fun asString(value: Any?): String {
    return when (value) {
        null, JSONObject.NULL -> ""
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> ""
    }
}

/**
 * Text such as "12.9" fails toLongOrNull, parses as a double and truncates to 12; "abc" gives
 * defaultValue, and true gives 1.
 */
private fun asLong(value: Any?, defaultValue: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: value.toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}
