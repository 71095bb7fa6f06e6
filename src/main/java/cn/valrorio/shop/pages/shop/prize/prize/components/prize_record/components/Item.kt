/*
 * Renders one prize-record card in Compose from loosely typed data, given either as a ready record
 * or as a parameter map. The page entry converts the map with toPrizeRecordData, whose helpers
 * accept Kotlin maps and lists, org.json objects and arrays, or strings holding JSON, and fall
 * back to defaults on anything else. PrizeRecordItem picks one of three layouts by prizeType, each
 * built from a header row, single-line text rows and, for two of them, a result row. Summary text
 * for people and prizes comes from the record and like lists, with the first phone masked.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.prize_record.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService
import cn.valrorio.shop.R
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun ShopPrizeComponentsPrizeRecordComponentsItemPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Keyed on params, so the map is parsed again only when a different (non-equal) map arrives,
    // not on every recomposition.
    val data = remember(params) { params.toPrizeRecordData() }
    PrizeRecordItem(item = data)
}

@Composable
fun PrizeRecordItem(
    item: PrizeRecordData = PrizeRecordData(),
    index: Int = 0,
    onItemClick: () -> Unit = {},
) {
    // Modifier order sets the layout. The first padding sits outside the clip and background, so
    // it acts as a margin between stacked cards (top only, no bottom). The clip comes before
    // background and clickable, so both the fill and the click ripple keep the rounded corners.
    // The last padding is inside, as content padding.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, top = 10.dp, end = 15.dp)
            .clip(RoundedCornerShape(5.dp))
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onItemClick)
            .padding(start = 15.dp, top = 10.dp, end = 15.dp, bottom = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // A prizeType outside 1..3 matches no branch and leaves an empty but still clickable
        // padded card. A missing prizeType never reaches here as 0, because parsing defaults it to
        // 1.
        when (item.prizeType) {
            // Type 1 shows no like rows and renders its result value in the black colour resource,
            // without an arrow.
            1 -> DirectPrizeRecordContent(item)
            // Type 2 is the only layout whose result row can show the trailing arrow, and only
            // when a result string exists.
            2 -> LikePrizeRecordContent(item)
            // Type 3 has people and like-target rows but no result row.
            3 -> LikeActivityRecordContent(item)
        }
    }
}

@Composable
private fun DirectPrizeRecordContent(item: PrizeRecordData) {
    PrizeRecordHeader("直接抽奖", item.status, item.num)
    PrizeRecordTextLine("抽奖人: ${getPersonText(item).ifEmpty { "暂无" }}")
    PrizeRecordResultLine(getResultText(item).ifEmpty { "暂无" }, R.color.color_000000)
}

@Composable
private fun LikePrizeRecordContent(item: PrizeRecordData) {
    PrizeRecordHeader("先点赞后抽奖", item.status, item.num)
    // likeCount is shown as parsed, so a missing or non-numeric value shows 0.
    PrizeRecordTextLine("点赞达标数: ${item.likeCount}点赞")
    PrizeRecordTextLine("点赞人: ${getLikePersonText(item).ifEmpty { "暂无" }}")
    PrizeRecordTextLine("抽奖人: ${getPersonText(item).ifEmpty { "暂无" }}")
    PrizeRecordResultLine(getResultText(item).ifEmpty { "暂无" }, R.color.color_C40000, getHasResult(item))
}

@Composable
private fun LikeActivityRecordContent(item: PrizeRecordData) {
    PrizeRecordHeader("点赞活动", item.status, item.num)
    PrizeRecordTextLine("点赞达标数: ${item.likeCount}点赞")
    PrizeRecordTextLine("点赞人: ${getLikePersonText(item).ifEmpty { "暂无" }}")
}

@Composable
private fun PrizeRecordHeader(title: String, status: Int, num: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weighted inner row takes only what is left after num is measured, so a long title
        // ellipsizes instead of pushing num off the right edge.
        Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = title,
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(15f).sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false
            )
            // statusText returns an empty string for any status other than 1 or 2, and takeIf
            // drops it, so no parenthesised label is drawn. Status 1 uses the green colour
            // resource; 2 uses grey.
            statusText(status)
                .takeIf { it.isNotEmpty() }
                ?.let {
                    Text(
                        text = "($it)",
                        color = colorResource(if (status == 1) R.color.color_31B830 else R.color.color_8B8B8B),
                        fontSize = displayService.getFontSize(14f).sp,
                        modifier = Modifier.padding(start = 5.dp),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false
                    )
                }
        }
        Text(
            text = num,
            color = colorResource(R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(12f).sp,
            modifier = Modifier.padding(start = 8.dp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false
        )
    }
}

@Composable
private fun PrizeRecordTextLine(text: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            text = text,
            color = colorResource(R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(14f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false
        )
    }
}

@Composable
private fun PrizeRecordResultLine(value: String, valueColor: Int, showArrow: Boolean = false) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = if (showArrow) Arrangement.SpaceBetween else Arrangement.Start
    ) {
        // With the arrow, the label and value row gets weight 1 so the icon is pinned to the far
        // end. Without it, the row wraps its content and stays at the start.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start, modifier = if (showArrow) Modifier.weight(1f) else Modifier) {
            Text(
                text = "中奖结果:",
                color = colorResource(R.color.color_8B8B8B),
                fontSize = displayService.getFontSize(14f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false
            )
            Text(
                text = value,
                color = colorResource(valueColor),
                fontSize = displayService.getFontSize(14f).sp,
                modifier = Modifier.padding(start = 5.dp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false
            )
        }
        if (showArrow) {
            // The symbol string is passed as is to the shared Icon component.
            Icon(symbol = "\uEAC3", iconSize = 11f, iconColor = colorResource(R.color.color_000000), modifier = Modifier.padding(start = 10.dp))
        }
    }
}

/**
 * Deduplicates by exact phone string, keeping first-seen order. Example: phones "13800001111",
 * "13800001111", "13900002222" give two unique entries, so the result is "138****1111 等2人".
 */
private fun getPersonText(data: PrizeRecordData): String {
    if (data.recordList.isEmpty()) return ""
    val filterAccountList = mutableListOf<String>()
    data.recordList.forEach { record ->
        if (!filterAccountList.contains(record.phone)) {
            filterAccountList.add(record.phone)
        }
    }
    // Empty phones still count as entries, so the list is non-empty whenever recordList is. This
    // check only guards first().
    if (filterAccountList.isEmpty()) return ""
    val extra = if (filterAccountList.size > 1) "等${filterAccountList.size}人" else ""
    // With one person, extra is empty and trim removes the trailing space left by joinToString.
    return listOf(filterAccountList.first().parsePrizeRecordPhone(), extra).joinToString(" ").trim()
}

private fun getLikePersonText(data: PrizeRecordData): String {
    if (data.likeList.isEmpty()) return ""
    // Unlike getPersonText, this flattens every like across all groups without deduplicating, so
    // one phone that liked twice is counted twice. The group's own phone is not used.
    val filterAccountList = data.likeList.flatMap { it.likes.map { like -> like.phone } }
    if (filterAccountList.isEmpty()) return ""
    val extra = if (filterAccountList.size > 1) "等${filterAccountList.size}人" else ""
    return listOf(filterAccountList.first().parsePrizeRecordPhone(), extra).joinToString(" ").trim()
}

private fun getResultText(data: PrizeRecordData): String {
    if (data.recordList.isEmpty()) return ""
    // Counts records, not distinct prize names. Three records give the first record's pname plus
    // "等3个奖品".
    val extra = if (data.recordList.size > 1) "等${data.recordList.size}个奖品" else ""
    return listOf(data.recordList.first().pname, extra).joinToString(" ").trim()
}

/**
 * True whenever recordList has more than one record. With a single record, it is true only if that
 * record's pname is non-empty. Example: one record with pname "" gives "" and false, while two
 * such records give "等2个奖品" and true.
 */
private fun getHasResult(data: PrizeRecordData): Boolean = getResultText(data).isNotEmpty()

private fun statusText(status: Int): String {
    return when (status) {
        1 -> "进行中"
        2 -> "已结束"
        else -> ""
    }
}

// Masks the middle of values of 11 characters or more, keeping the first 3 and last 4.
private fun String.parsePrizeRecordPhone(): String {
    // Values shorter than 11 characters come back unmasked; a 13-character value "1234567890123"
    // becomes "123****0123".
    if (length < 11) return this
    // Shows the first three characters, four asterisks and the last four characters, so the masked
    // text always has 11 characters whatever the input length.
    return if (isNotEmpty()) "${take(3)}****${takeLast(4)}" else ""
}

private fun Map<String, Any?>.toPrizeRecordData(): PrizeRecordData {
    // Reads the record from the "item" entry, else the "data" entry, else the map itself. If
    // "item" is present but is not a map or JSON object, "data" is not tried and the top-level map
    // is used.
    val source = asMap(this["item"] ?: this["data"]) ?: this
    return PrizeRecordData(
        id = asLong(source["id"]),
        prizeType = asInt(source["prizeType"], 1),
        status = asInt(source["status"]),
        num = asString(source["num"]),
        likeCount = asInt(source["likeCount"]),
        recordList = asMapList(source["recordList"]).map {
            // Missing or non-scalar fields become empty strings through asString, so a record
            // never carries null text.
            PrizeRecordResultItem(
                phone = asString(it["phone"]),
                pname = asString(it["pname"]),
                time = asString(it["time"])
            )
        },
        likeList = asMapList(source["likeList"]).map {
            // Like groups whose "likes" is absent or not a list get an empty likes list and add
            // nothing to the like-person count.
            PrizeRecordLikeGroupItem(
                phone = asString(it["phone"]),
                likes = asMapList(it["likes"]).map { like ->
                    PrizeRecordLikeItem(
                        phone = asString(like["phone"]),
                        time = asString(like["time"])
                    )
                }
            )
        }
    )
}

// Turns strings holding a JSON object or array into JSONObject/JSONArray; anything else is returned as is.
private fun parseJsonValue(value: Any?): Any? {
    return when (value) {
        is String -> {
            val text = value.trim()
            // A blank or whitespace-only string is returned untouched, not parsed.
            if (text.isEmpty()) value
            else if (text.startsWith("{") || text.startsWith("[")) {
                try {
                    // Only the first non-blank character decides the type. Malformed JSON throws
                    // and is caught, so the caller gets the original string and treats it as
                    // neither map nor list.
                    if (text.startsWith("{")) JSONObject(text) else JSONArray(text)
                } catch (e: Exception) {
                    value
                }
            } else value
        }
        else -> value
    }
}

/**
 * A Kotlin Map is cast unchecked, so non-String keys are not rejected here. A JSONObject is copied
 * into a map with opt, leaving nested objects and arrays as org.json values that asMap and
 * asMapList can read again.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    return when (val parsed = parseJsonValue(value)) {
        is Map<*, *> -> parsed as Map<String, Any?>
        is JSONObject -> parsed.keys().asSequence().associateWith { key -> parsed.opt(key) }
        else -> null
    }
}

/**
 * mapNotNull drops elements that are not maps or JSON objects, such as numbers, nulls or malformed
 * strings, without failing the whole list.
 */
private fun asMapList(value: Any?): List<Map<String, Any?>> {
    return when (val parsed = parseJsonValue(value)) {
        is List<*> -> parsed.mapNotNull { asMap(it) }
        is JSONArray -> (0 until parsed.length()).mapNotNull { index -> asMap(parsed.opt(index)) }
        else -> emptyList()
    }
}

private fun asString(value: Any?, defaultValue: String = ""): String {
    return when (value) {
        // JSONObject.NULL is the value opt returns for JSON null, so it gets the default just like
        // Kotlin null. Nested objects and arrays also get the default.
        null, JSONObject.NULL -> defaultValue
        is String -> value
        is Number -> value.toString()
        is Boolean -> value.toString()
        else -> defaultValue
    }
}

/**
 * Strings go through Double before truncating, so "3.9" becomes 3 and "abc" gives the default.
 * JSONObject.NULL and booleans also give the default.
 */
private fun asInt(value: Any?, defaultValue: Int = 0): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.toDoubleOrNull()?.toInt() ?: defaultValue
        else -> defaultValue
    }
}

/**
 * Parses like asInt but to Long. A string beyond Double precision loses low digits before
 * conversion.
 */
private fun asLong(value: Any?, defaultValue: Long = 0): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toDoubleOrNull()?.toLong() ?: defaultValue
        else -> defaultValue
    }
}
