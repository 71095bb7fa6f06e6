/*
 * Renders one price-adjustment record as a clickable card: a column of one-line labels, a thin
 * divider, and a right-aligned line with the adjuster and time, with a count and icon drawn over
 * the card's top end corner. The Map overload turns loosely typed data into AdjustPriceRecordItem
 * and hands it to the typed overload. That data may be plain maps and lists, org.json objects and
 * arrays, or JSON strings. The private converters fall back to empty strings and empty lists
 * instead of throwing. contentItems decides which label lines appear, and formatPriceText turns
 * each price and its paired type code into text.
 */
package cn.valrorio.book.pages.book.adjust_price.records.records

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService
import org.json.JSONArray
import org.json.JSONObject

/**
 * Missing or unconvertible keys become "" or empty lists, so the card still renders with partial
 * data.
 */
@Composable
fun Item(item: Map<String, Any?>, modifier: Modifier = Modifier, onClick: () -> Unit = {}) {
    Item(
        item = item.toAdjustPriceRecordItem(), modifier = modifier, onClick = onClick
    )
}

@Composable
fun Item(
    item: AdjustPriceRecordItem = AdjustPriceRecordItem(),
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {},
) {
    // TopEnd alignment places the count Row over the top-right corner of the Column rather than
    // beside it.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 5.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.TopEnd
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_FFFFFF))
                .padding(top = 10.dp, bottom = 5.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // An item with every price blank and both lists empty produces no lines here, leaving
            // only the divider and the person row.
            item.contentItems().forEach { text ->
                Text(
                    text = text,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 15.dp, top = 3.dp, end = 15.dp, bottom = 3.dp),
                    color = colorResource(R.color.color_000000),
                    fontSize = displayService.getFontSize(14.0f).sp,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1
                )
            }
            // Padding is applied before height and background, so only the 0.5dp strip is painted,
            // with 5dp of empty space above and below it.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 15.dp, top = 5.dp, end = 15.dp, bottom = 5.dp)
                    .height(0.5f.dp)
                    .background(colorResource(R.color.color_DCDCDC))
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(end = 15.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = item.personText(),
                    modifier = Modifier.padding(top = 2.5f.dp, bottom = 2.5f.dp),
                    color = colorResource(R.color.color_606060),
                    fontSize = displayService.getFontSize(11.0f).sp,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1
                )
            }
        }
        Row(
            modifier = Modifier.padding(top = 12.5f.dp, end = 12.5f.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = item.countText(),
                modifier = Modifier
                    .padding(end = 5.dp),
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(14.0f).sp,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
            Icon(
                symbol = "\ueac3",
                iconSize = 13.0f,
                iconColor = colorResource(R.color.color_A9A9A9)
            )
        }
    }
}

/**
 * The order of the checks fixes the display order of the lines. For example, bidPrice "2" with
 * bpType "1" gives the first label followed by " 原价 + 2万元". Only the first entry of costList and
 * of saleList is shown, and further entries are ignored.
 */
private fun AdjustPriceRecordItem.contentItems(): List<String> {
    val list = arrayListOf<String>()
    if (bidPrice.hasText()) {
        list.add("线上店铺标价${formatPriceText(bpType, bidPrice)}")
    }
    if (hallPrice.hasText()) {
        list.add("线下店铺标价${formatPriceText(hpType, hallPrice)}")
    }
    if (shopPrice.hasText()) {
        list.add("店铺独立标价${formatPriceText(shpType, shopPrice)}")
    }
    if (shopStaffPrice.hasText()) {
        list.add("店铺内成员销售底价${formatPriceText(sspType, shopStaffPrice)}")
    }
    if (staffPrice.hasText()) {
        list.add("账本内成员销售底价${formatPriceText(stpType, staffPrice)}")
    }
    if (marketPrice.hasText()) {
        list.add("同行合作销售底价${formatPriceText(mpType, marketPrice)}")
    }
    if (wholesalePrice.hasText()) {
        list.add("全国批发一口价${formatPriceText(wpType, wholesalePrice)}")
    }
    costList.firstOrNull()?.let { item ->
        list.add("新增成本项 ${item.name} ${item.allMoney.name}元")
    }
    saleList.firstOrNull()?.let { item ->
        list.add("新增收入项 ${item.name} ${item.allMoney.name}元")
    }
    return list
}

private fun AdjustPriceRecordItem.personText(): String {
    // Blank parts are dropped before joining. Nickname "A" with an empty createTime gives "调价人 A",
    // and if both are blank the trailing space is trimmed, leaving only the label.
    return "调价人 ${listOf(user.nickname.trim(), createTime.trim()).filter { it.isNotEmpty() }.joinToString(" ")}".trim()
}

private fun AdjustPriceRecordItem.countText(): String {
    // A blank count still yields the unit suffix on its own.
    return "${count.trim()}辆"
}

/**
 * Codes "0" and "1" subtract or add an amount with the 万元 unit, and codes "2" and "3" do the same
 * with a percentage. Any other code, including a blank one, shows the base-price word with no
 * amount. The leading space separates the result from the label it follows.
 */
private fun formatPriceText(typeValue: String, priceValue: String): String {
    return when (typeValue.trim()) {
        "0" -> " 原价 - ${priceValue.trim()}万元"
        "1" -> " 原价 + ${priceValue.trim()}万元"
        "2" -> " 原价 - ${priceValue.trim()}%"
        "3" -> " 原价 + ${priceValue.trim()}%"
        else -> " 原价"
    }
}

/**
 * Whitespace-only values count as empty, so they hide their line.
 */
private fun String.hasText(): Boolean {
    return trim().isNotEmpty()
}

/**
 * "user" may be a nested map, a JSONObject or a JSON object string, and only its nickname is read.
 */
private fun Map<String, Any?>.toAdjustPriceRecordItem(): AdjustPriceRecordItem {
    return AdjustPriceRecordItem(
        ids = get("ids").toLongList(),
        user = AdjustPriceRecordUser(
            nickname = get("user").toMapValue()["nickname"].toText()
        ),
        createTime = get("createTime").toText(),
        count = get("count").toText(),
        bpType = get("bpType").toText(),
        bidPrice = get("bidPrice").toText(),
        hpType = get("hpType").toText(),
        hallPrice = get("hallPrice").toText(),
        shpType = get("shpType").toText(),
        shopPrice = get("shopPrice").toText(),
        sspType = get("sspType").toText(),
        shopStaffPrice = get("shopStaffPrice").toText(),
        stpType = get("stpType").toText(),
        staffPrice = get("staffPrice").toText(),
        mpType = get("mpType").toText(),
        marketPrice = get("marketPrice").toText(),
        wpType = get("wpType").toText(),
        wholesalePrice = get("wholesalePrice").toText(),
        costList = get("costList").toMoneyItems(),
        saleList = get("saleList").toMoneyItems()
    )
}

/**
 * Elements that are not maps are dropped. The displayed amount is the "name" field inside each
 * entry's "allMoney" object.
 */
private fun Any?.toMoneyItems(): List<AdjustPriceRecordMoneyItem> {
    return toMapList().map { item ->
        AdjustPriceRecordMoneyItem(
            name = item["name"].toText(),
            allMoney = AdjustPriceRecordMoneyName(
                name = item["allMoney"].toMapValue()["name"].toText()
            )
        )
    }
}

/**
 * A string is parsed as a JSON array, and a parse failure yields an empty list instead of an
 * exception.
 */
private fun Any?.toMapList(): List<Map<String, Any?>> {
    return when (this) {
        is List<*> -> this.mapNotNull { it.toNullableMapValue() }
        is JSONArray -> (0 until length()).mapNotNull { index ->
            opt(index).toNullableMapValue()
        }

        is String -> runCatching {
            // This reuses the JSONArray branch, so elements that are not objects are skipped there
            // as well.
            JSONArray(this).toMapList()
        }.getOrDefault(emptyList())

        else -> emptyList()
    }
}

private fun Any?.toMapValue(): Map<String, Any?> {
    return toNullableMapValue().orEmpty()
}

/**
 * Map keys are stringified with toString, and if two keys give the same text, the later entry
 * wins. An explicit JSON null comes back from opt as JSONObject.NULL, which toText later turns
 * into "".
 */
private fun Any?.toNullableMapValue(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> this.entries.associate { (key, value) -> key.toString() to value }
        is JSONObject -> keys().asSequence().associateWith { opt(it) }
        is String -> runCatching {
            JSONObject(this).toMapValue()
        }.getOrNull()

        else -> null
    }
}

/**
 * List and array elements are kept only if positive, and duplicates are removed in first-seen
 * order. A single Number is truncated by toLong, so 2.9 gives [2], and it is kept only if above
 * zero.
 */
private fun Any?.toLongList(): List<Long> {
    return when (this) {
        is List<*> -> this.mapNotNull { it.toLongValueOrNull() }.distinct()
        is JSONArray -> (0 until length()).mapNotNull { index ->
            opt(index).toLongValueOrNull()
        }.distinct()

        is Number -> listOf(toLong()).filter { it > 0 }
        is String -> parseLongList(this)
        else -> emptyList()
    }
}

/**
 * Bracketed text goes through JSON, so "[3,1,3]" gives [3, 1], and malformed bracketed text gives
 * an empty list. Otherwise the text is split on commas, so "3, x, 0, 3" gives [3].
 */
private fun parseLongList(value: String): List<Long> {
    val text = value.trim()
    if (text.isEmpty()) {
        return emptyList()
    }
    if (text.startsWith("[") && text.endsWith("]")) {
        return runCatching {
            JSONArray(text).toLongList()
        }.getOrDefault(emptyList())
    }
    return text.split(",")
        .mapNotNull { it.trim().toLongOrNull() }
        .filter { it > 0 }
        .distinct()
}

/**
 * Decimal strings such as "2.5" fail toLongOrNull and are dropped, and zero or negative values
 * become null as well.
 */
private fun Any?.toLongValueOrNull(): Long? {
    return when (this) {
        is Number -> toLong()
        is String -> trim().toLongOrNull()
        else -> null
    }?.takeIf { it > 0 }
}

/**
 * Numbers keep their toString form, so a type code sent as 1.0 becomes "1.0" and falls to the
 * base-price-only branch of formatPriceText. JSONObject.NULL and any other object map to "".
 */
private fun Any?.toText(): String {
    return when (this) {
        null -> ""
        is String -> this
        is Number, is Boolean -> this.toString()
        else -> ""
    }
}
