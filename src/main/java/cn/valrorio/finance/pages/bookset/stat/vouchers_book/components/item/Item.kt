/*
 * Renders one row of the voucher book list. The map-based entry normalizes loose input into
 * VoucherBookItemData, and the typed Item lays it out as a cover, a name/date/number column and an
 * amount column. A click marks the row selected, calls both callbacks and locks further clicks for
 * 200 ms. A later "show-selected-voucher" event makes only that selected row shake. The private
 * helpers at the bottom convert Number, String, Boolean, JSONObject and JSONObject.NULL values
 * into the text and numbers the row needs.
 */
package cn.valrorio.finance.pages.bookset.stat.vouchers_book.components.item

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.DividerLine
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.components.ReturnShakeBox
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.finance.R

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * 账本卡片组件（Compose）。
 */
@Composable
fun Item(
    map: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onClickItem: (VoucherBookItemData) -> Unit = {},
    onItemClick: (VoucherBookItemData) -> Unit = {},
) {
    // Keyed on map, so conversion reruns only when a new map arrives. "item" may hold a
    // VoucherBookItemData, a Map, a JSONObject or a JSON string. If that yields null (absent or
    // unparseable), the outer map itself is read as the flat field set.
    val data = remember(map) {
        asVoucherBookItemData(map["item"]) ?: toVoucherBookItemData(map)
    }
    // A missing or non-numeric screenWidthVp falls back to 375.
    Item(
        item = data,
        screenWidthVp = asFloat(map["screenWidthVp"], 375f),
        onClickItem = onClickItem,
        onItemClick = onItemClick,
    )
}

@Composable
fun Item(
    item: VoucherBookItemData,
    screenWidthVp: Float = 375f,
    modifier: Modifier = Modifier,
    onClickItem: (VoucherBookItemData) -> Unit = {},
    onItemClick: (VoucherBookItemData) -> Unit = {},
) {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // The same interactionSource is passed to clickable, whose indication is null, so this colour
    // swap is the only press feedback.
    val backgroundColor = colorResource(if (pressed) R.color.color_pressed else R.color.color_FFFFFF)
    val coroutine = rememberCoroutineScope()
    // 是否是当前选择的账本记录
    var selected by remember { mutableStateOf(false) }
    // Holds the System.nanoTime() of the last return event. 0 means no shake is pending, and each
    // new value acts as a fresh trigger for ReturnShakeBox.
    var backAt by remember { mutableLongStateOf(0L) }
    // 点击后短暂锁定，防止重复触发
    var navigateLocked by remember { mutableStateOf(false) }
    // The listener is registered once and the click lambda is long-lived, so both read these
    // wrappers to see the current selection and item rather than values captured at first
    // composition.
    val isSelected by rememberUpdatedState(selected)
    val vb by rememberUpdatedState(item)

    // Keyed on Unit, the listener lives as long as this row is composed. It is removed by its id
    // on dispose, so rows that leave the list stop reacting.
    DisposableEffect(Unit) {
        // 返回列表时，对刚才点击的记录触发抖动反馈
        val id = EventUtil.on("show-selected-voucher") {
            // Every row receives the broadcast; only the row marked by its own click reacts.
            // Clearing selected means a second event does not shake it again.
            if (!isSelected) return@on
            backAt = System.nanoTime()
            selected = false
        }
        onDispose {
            EventUtil.off("show-selected-voucher", id)
        }
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        // The shake runs only while backAt is non-zero. Resetting it in onShakeEnd re-arms the box
        // for the next event.
        ReturnShakeBox(
            trigger = backAt,
            active = backAt > 0L,
            onShakeEnd = {
                backAt = 0L
            },
        ) {
            // The whole row is one click target. The lock is set before the callbacks run, so a
            // second tap in the same frame returns early. onClickItem is called before
            // onItemClick, both with the latest item.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(backgroundColor)
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        onClick = {
                            if (navigateLocked) return@clickable
                            navigateLocked = true
                            selected = true
                            onClickItem(vb)
                            onItemClick(vb)
                            coroutine.launch {
                                // Launched in the composition scope, so the unlock is cancelled
                                // together with the row if it leaves composition.
                                delay(200)
                                navigateLocked = false
                            }
                        },
                    )
                    .padding(start = 15.dp, top = 12.5.dp, end = 15.dp, bottom = 12.5.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives this group all width left after the right column, so long names
                // ellipsize instead of pushing the amount off-screen.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .padding(end = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    VoucherBookCover(data = item)
                    VoucherBookInfo(
                        data = item,
                        modifier = Modifier
                            .weight(1f)
                            .padding(start = 12.5.dp),
                    )
                }
                VoucherBookRight(data = item)
            }
        }
        DividerLine()
    }
}


@Composable
private fun VoucherBookCover(
    data: VoucherBookItemData,
) {
    // Only btype 1 or 2 shows an image cover; any other value, including a missing one (0), shows
    // the text placeholder.
    if (useImageCard(data)) {
        val img = firstImgUrl(data)
        if (img.isNotBlank()) {
            ImageThumb(
                src = img,
                imageWidth = 60.dp,
                imageHeight = 45.dp,
                imageBorderRadius = 7.5.dp,
                objectFit = ContentScale.Crop,
                imageBackgroundColor = colorResource(R.color.color_F0F0F0),
            )
            return
        }
        // A blank image URL still gets a 60×45 rounded cover, keeping rows aligned with image
        // rows.
        Image(
            painter = painterResource(R.drawable.empty),
            contentDescription = null,
            modifier = Modifier
                .size(width = 60.dp, height = 45.dp)
                .clip(RoundedCornerShape(7.5.dp))
                .background(colorResource(R.color.color_F0F0F0)),
            contentScale = ContentScale.Crop,
        )
        return
    }

    Box(
        modifier = Modifier
            .width(60.dp)
            .height(45.dp)
            .clip(RoundedCornerShape(7.5.dp))
            .background(colorResource(R.color.color_F0F0F0)),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "日常记账",
            color = colorResource(R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(11f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun VoucherBookInfo(
    data: VoucherBookItemData,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        // The name colour depends on btype via nameColorRes.
        Text(
            text = data.name,
            color = colorResource(nameColorRes(data)),
            fontSize = displayService.getFontSize(17f).sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = data.date,
                color = colorResource(R.color.color_8B8B8B),
                fontSize = displayService.getFontSize(14f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The type-number text appears only when num is non-blank and not numerically zero.
            if (showNum(data)) {
                Text(
                    text = typeNumText(data),
                    modifier = Modifier.padding(start = 10.dp),
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = displayService.getFontSize(14f).sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

@Composable
private fun VoucherBookRight(
    data: VoucherBookItemData,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.End,
    ) {
        Icon(
            symbol = "\uEAC3",
            iconSize = 14f,
            iconColor = colorResource(R.color.color_000000),
        )
        Text(
            text = "¥${moneyText(data)}",
            modifier = Modifier.padding(top = 6.dp),
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Returns "" for blank input so VoucherBookCover falls back to the empty drawable. Otherwise it
 * appends a fixed x-oss-process style query to the trimmed URL.
 */
private fun firstImgUrl(data: VoucherBookItemData): String {
    val text = data.img.trim()
    if (text.isBlank()) return ""
    return "${text}?x-oss-process=style/suoluetu"
}

/**
 * Comparing through asDouble makes 1, 1L, "1", " 1.0 " and true all count as 1.0. Unparseable
 * values become 0.0 and select the placeholder.
 */
private fun useImageCard(data: VoucherBookItemData): Boolean = when (asDouble(data.btype)) {
    1.0, 2.0 -> true
    else -> false
}

/**
 * btype 1 or 3 uses color_279F45. Everything else, including missing or unparseable values (0.0),
 * uses color_C40000.
 */
private fun nameColorRes(data: VoucherBookItemData): Int = when (asDouble(data.btype)) {
    1.0, 3.0 -> R.color.color_279F45
    else -> R.color.color_C40000
}

/**
 * Only whole amounts lose their zero decimals. "1,234.00" matches the grouped pattern and becomes
 * "1,234". "-5.0" becomes "-5". "12.50" matches neither pattern and stays as is. A Double 12.0
 * becomes "12.0" via asBookText and then "12". Blank or missing input shows "0".
 */
private fun moneyText(data: VoucherBookItemData): String {
    val raw = asBookText(data.money).trim()
    if (raw.isBlank()) return "0"
    val pureIntDecimalRegex = Regex("^-?\\d+(\\.0+)?$")
    val seperatedIntDecimalRegex = Regex("^-?\\d{1,3}(,\\d{3})+(\\.0+)?$")
    if (!pureIntDecimalRegex.matches(raw) && !seperatedIntDecimalRegex.matches(raw)) return raw
    return raw.replace(Regex("\\.0+$"), "")
}

/**
 * Non-numeric text such as "A3" is shown as is; "0" and "0.0" are hidden.
 */
private fun showNum(data: VoucherBookItemData): Boolean {
    val numText = asBookText(data.num).trim()
    if (numText.isBlank()) return false
    val value = numText.toDoubleOrNull() ?: return true
    return value != 0.0
}

/**
 * With type "X" and num 5 this gives "X-5"; with a blank type it gives just "5".
 */
private fun typeNumText(data: VoucherBookItemData): String {
    val numText = asBookText(data.num).trim()
    val typeText = data.type.trim()
    if (typeText.isBlank()) return numText
    return "$typeText-$numText"
}

/**
 * Only this converter maps Boolean, so true counts as btype 1.0. Other types, such as maps, give
 * the default.
 */
private fun asDouble(value: Any?, default: Double = 0.0): Double = when (value) {
    is Number -> value.toDouble()
    is String -> value.trim().toDoubleOrNull() ?: default
    is Boolean -> if (value) 1.0 else 0.0
    else -> default
}

/**
 * Strings are trimmed before parsing. Anything unparseable, including Boolean, gives the default.
 */
private fun asFloat(value: Any?, default: Float = 0f): Float = when (value) {
    is Number -> value.toFloat()
    is String -> value.trim().toFloatOrNull() ?: default
    else -> default
}

/**
 * A Number is truncated (12.7 becomes 12), but the string "12.7" fails toLongOrNull and gives the
 * default 0.
 */
private fun asLong(value: Any?, default: Long = 0L): Long = when (value) {
    is Number -> value.toLong()
    is String -> value.trim().toLongOrNull() ?: default
    else -> default
}

/**
 * JSONObject.NULL and null both become the default. Nested objects or arrays also fall to the
 * default rather than their toString.
 */
private fun asBookText(value: Any?, default: String = ""): String = when (value) {
    JSONObject.NULL, null -> default
    is String -> value
    is Number, is Boolean -> value.toString()
    else -> default
}

/**
 * Keeps the scalar's own type so btype, num and money can later be parsed numerically or printed.
 * JSONObject.NULL, null and non-scalar values become "".
 */
private fun asBookValue(value: Any?): Any = when (value) {
    JSONObject.NULL, null -> ""
    is Number, is String, is Boolean -> value
    else -> ""
}

/**
 * The Map cast does not check that keys are Strings. A String is parsed as JSON, and any parse
 * error yields null through runCatching.
 */
@Suppress("UNCHECKED_CAST")
private fun asBookMap(value: Any?): Map<String, Any?>? = when (value) {
    is Map<*, *> -> value as Map<String, Any?>
    is JSONObject -> toBookMap(value)
    is String -> runCatching { toBookMap(JSONObject(value)) }.getOrNull()
    else -> null
}

/**
 * JSONObject.NULL is turned into Kotlin null so the as* helpers see a single absent value. Nested
 * JSONObject or JSONArray values are kept as they are.
 */
private fun toBookMap(json: JSONObject): Map<String, Any?> = json.keys().asSequence().associateWith {
    when (val value = json.opt(it)) {
        JSONObject.NULL -> null
        else -> value
    }
}

/**
 * An existing VoucherBookItemData is returned unchanged. Anything not convertible to a map gives
 * null, which makes the caller read the outer map instead.
 */
private fun asVoucherBookItemData(value: Any?): VoucherBookItemData? = when (value) {
    is VoucherBookItemData -> value
    else -> asBookMap(value)?.let(::toVoucherBookItemData)
}

/**
 * A null map yields an item with ids 0, text fields "" and btype, num and money "".
 */
private fun toVoucherBookItemData(map: Map<String, Any?>?): VoucherBookItemData {
    val src = map ?: emptyMap()
    return VoucherBookItemData(
        id = asLong(src["id"]),
        vid = asLong(src["vid"]),
        btype = asBookValue(src["btype"]),
        img = asBookText(src["img"]),
        name = asBookText(src["name"]),
        date = asBookText(src["date"]),
        type = asBookText(src["type"]),
        num = asBookValue(src["num"]),
        money = asBookValue(src["money"]),
        combines = asBookText(src["combines"])
    )
}
