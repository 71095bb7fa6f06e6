package cn.valrorio.book.pages.book.adjust_price.adjust_price

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.adjust_price.adjust_price.components.cost.AmountName
import cn.valrorio.book.pages.book.adjust_price.adjust_price.components.cost.CostRow
import cn.valrorio.book.pages.book.adjust_price.adjust_price.components.sale.SaleAmountName
import cn.valrorio.book.pages.book.adjust_price.adjust_price.components.sale.SaleRow
import cn.valrorio.common.models.Book
import cn.valrorio.common.models.Shop
import org.json.JSONArray
import org.json.JSONObject

private fun JSONObject.toMapValue(): Map<String, Any?> {
    // A linked map keeps the keys in the order keys() returns them.
    val map = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        map[key] = get(key).toJsonValue()
    }
    return map
}

private fun JSONArray.toListValue(): List<Any?> {
    return List(length()) { index -> get(index).toJsonValue() }
}

/**
 * Returns null when the text is not a JSON object or fails to parse.
 */
private fun String.toRouteMap(): Map<String, Any?>? = trim().takeIf { it.startsWith("{") }?.let { json ->
    runCatching { JSONObject(json).toMapValue() }.getOrNull()
}

/**
 * Returns an empty list, never null, when the text is not a JSON array or fails to parse.
 */
private fun String.toRouteArray(): List<Any?> = trim().takeIf { it.startsWith("[") }?.let { json ->
    runCatching { JSONArray(json).toListValue() }.getOrNull()
}.orEmpty()

/**
 * Rows that are already built pass through unchanged, and items that are neither rows nor maps are
 * dropped.
 */
private fun List<Any?>.toCostRows(): List<CostRow> = mapNotNull { item ->
    when (item) {
        is CostRow -> item
        else -> item.asMap()?.toCostRow()
    }
}

private fun Map<String, Any?>.toCostRow(): CostRow {
    // The cost amount takes the first non-null of allMoney.name, allMoney.value, money and amount.
    val allMoney = get("allMoney").asMap()
    return CostRow(
        typeName = get("name").asString(),
        amountName = AmountName(
            name = (allMoney?.get("name")
                ?: allMoney?.get("value")
                ?: get("money")
                ?: get("amount")).asString(),
        ),
    )
}

private fun List<Any?>.toSaleRows(): List<SaleRow> = mapNotNull { item ->
    when (item) {
        is SaleRow -> item
        else -> item.asMap()?.toSaleRow()
    }
}

private fun Map<String, Any?>.toSaleRow(): SaleRow {
    val allMoney = get("allMoney").asMap()
    return SaleRow(
        typeName = get("name").asString(),
        amountName = SaleAmountName(
            oldName = (allMoney?.get("name") ?: get("money") ?: get("amount")).asString(),
            name = allMoney?.get("value").asString(),
        ),
    )
}

/**
 * Takes the first non-null of code, status and responseCode.
 */
private fun Map<String, Any?>.responseCode(): Int =
    (get("code") ?: get("status") ?: get("responseCode")).asInt()

private fun Map<String, Any?>.responseMessage(fallback: String): String? =
    (get("msg") ?: get("message") ?: get("errMsg")).asString(fallback)

private fun getPriceSuffix(adjustType: Int): Int =
    if (adjustType == 2) 4 else 2

private fun isYuanType(adjustType: Int): Boolean =
    adjustType == 0 || adjustType == 1

// Swaps paired types: 0 <-> 1 and 2 <-> 3.
private fun switchType(adjustType: Int): Int = when (adjustType) {
    // Any value outside 0..3 maps to 0.
    0 -> 1
    1 -> 0
    2 -> 3
    3 -> 2
    else -> 0
}

// Moves a type to its counterpart in the other unit group: 0 <-> 2 and 1 <-> 3.
private fun switchUnit(adjustType: Int): Int = when (adjustType) {
    0 -> 2
    1 -> 3
    2 -> 0
    3 -> 1
    else -> 0
}

private fun State<() -> Unit>.currentBackAction(): () -> Unit {
    return value
}

private fun State<(String, Map<String, Any?>?) -> Unit>.currentNavigateAction(): (String, Map<String, Any?>?) -> Unit {
    return value
}

private fun MutableState<Book?>.updateBook(book: Book?) {
    value = book
}

private fun MutableState<Shop?>.updateShop(shop: Shop?) {
    value = shop
}

private fun MutableState<AdjustPriceFormState>.updateForm(form: AdjustPriceFormState) {
    value = form
}

private fun MutableState<String>.updateRemarks(remarks: String) {
    value = remarks
}

private fun MutableLongState.updateTimes(times: Long) {
    longValue = times
}
