/*
 * Sell-car entry points that adapt incoming navigation params for the car-create page. All four
 * composables end in one page, which flattens the nested "data" entry into the top-level params.
 * That entry can be a map, a JSONObject or a JSON string. The page then sets two sell-car flags,
 * drops null values and passes the result on.
 */
package cn.valrorio.book.pages.book.customer.sell_car

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import cn.valrorio.book.pages.book.car.create.BookCarCreateCreatePage
import org.json.JSONObject

/**
 * This wrapper and the next two take no modifier, so they always pass the default Modifier.
 */
@Composable
fun SellCar(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookCustomerSellCarSellCarPage(params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun CustomerSellCarSellCarPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookCustomerSellCarSellCarPage(params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun CashbookCustomerSellCarSellCarPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookCustomerSellCarSellCarPage(params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun BookCustomerSellCarSellCarPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Keyed on params, the conversion reruns only when a params map that is not equal to the last
    // one arrives.
    val carCreateParams = remember(params) {
        // The create page takes non-null values only; a null entry means the key is absent.
        @Suppress("UNCHECKED_CAST")
        (params.toSellCarPageParams().filterValues { it != null } as Map<String, Any>)
    }
    BookCarCreateCreatePage(
        params = carCreateParams,
        modifier = modifier,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

// Flattens the nested "data" entry into the params and marks the create page as a sell-car flow.
private fun Map<String, Any?>.toSellCarPageParams(): Map<String, Any?> {
    val flatParams = toMutableMap()
    // Keys from "data" overwrite top-level keys of the same name, and the "data" entry itself
    // stays. For example, {"a":1,"data":{"a":2}} yields a=2.
    this["data"].asMapValue()?.let { componentData ->
        flatParams.putAll(componentData)
    }
    // The flags are written last, so a same-named key inside "data" cannot turn them off.
    return flatParams.apply {
        this["isSellCar"] = true
        this["fromSellCar"] = true
    }
}

/**
 * A string that is not valid JSON gives null, so "data" is ignored. Only the top level is
 * converted, and nested values pass through unchanged.
 */
private fun Any?.asMapValue(): Map<String, Any?>? = when (this) {
    is Map<*, *> -> entries.associate { (key, value) -> key.toString() to value }
    is JSONObject -> keys().asSequence().associateWith { key -> opt(key) }
    is String -> runCatching { JSONObject(this) }.getOrNull()?.asMapValue()
    else -> null
}
