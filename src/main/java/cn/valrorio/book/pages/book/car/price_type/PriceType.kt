/*
 * Shows a full-screen list of price template types taken from BillData.priceType, highlights the
 * one matching the incoming priceType, and reports the user's pick back through a sticky event
 * before closing. Route parameters arrive as a loose map, possibly with a nested "data" entry held
 * as a Map, JSONObject or JSON string; they are flattened and coerced into PriceTypeRouteParams
 * once per params instance. A tap either fires the event at once or, when modifyAll is set, first
 * asks through a modal whether to change only this entry or all of them. The four public
 * composables at the top only forward their arguments to BookCarPriceTypePage.
 */
package cn.valrorio.book.pages.book.car.price_type

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import cn.valrorio.common.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.constants.BillData
import cn.valrorio.common.constants.BillDataItem
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import org.json.JSONObject

/**
 * Typed route values after flattening and coercion; event is the sticky-event key the result goes
 * to, and an empty event makes the page close itself.
 */
private data class PriceTypeRouteParams(
    val event: String,
    val priceType: Int,
    val modifyAll: Boolean,
    val isShop: Boolean,
)

/**
 * Forwards its arguments unchanged to BookCarPriceTypePage, as do the next three composables.
 */
@Composable
fun PriceType(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookCarPriceTypePage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

@Composable
fun PriceTypePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookCarPriceTypePage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

@Composable
fun PagesTemplateCashbookCarPriceTypePriceTypePageBuilder(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookCarPriceTypePage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

@Composable
fun CarPriceTypePriceTypePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookCarPriceTypePage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

@Composable
fun BookCarPriceTypePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    @Suppress("UNUSED_PARAMETER") onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Keyed on params, so the map is flattened and parsed again only when a different params
    // instance arrives, not on every recomposition.
    val routeParams = remember(params) { params.toPriceTypeRouteParams() }
    val pageBackground = colorResource(R.color.color_F0F0F0)
    val selectedColor = colorResource(id = cn.valrorio.book.R.color.color_C40000)

    // Keyed on the event name, so the check runs on first composition and again if the event
    // changes; a blank event leaves no key to deliver a result to, so the page shows a failure
    // toast and goes back.
    LaunchedEffect(routeParams.event) {
        if (routeParams.event.isBlank()) {
            Uni.showFailToast("页面参数错误")
            onBack()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        NavBar(
            title = "选择标价模版",
            onBackClick = onBack,
        )

        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(pageBackground),
        ) {
            val typeList = BillData.priceType

            // Lazy list keys must be unique, so every entry in BillData.priceType needs a distinct
            // value.
            items(
                count = typeList.size,
                key = { index -> typeList[index].value },
            ) { index ->
                val item = typeList[index]
                // A missing or unparseable priceType becomes 0, so in that case an entry whose
                // value is 0 shows as selected.
                val selected = item.value == routeParams.priceType

                // The handler is rebuilt only when the route values, the entry or onBack change,
                // so each row's click action keeps up with the current arguments.
                val onClick: () -> Unit = remember(routeParams, item, onBack) {
                    {
                        // The dialog uses the same label fallback as the row text, so a blank
                        // label is named by that fallback in the prompt.
                        val itemLabel = item.label.ifBlank { "默认" }
                        if (routeParams.modifyAll) {
                            // The cancel button applies the choice to all items; confirming applies it only here.
                            Uni.showModal(
                                title = "提示",
                                content = "确定修改成“${itemLabel}”吗？",
                                showCancel = true,
                                cancelText = if (routeParams.isShop) "修改全部在售" else "修改全部库存",
                                confirmText = "确定",
                                success = { result ->
                                    if (result.confirm) {
                                        // Confirming applies the chosen type to this item only, so
                                        // modifyAll is sent as false even though the page was
                                        // opened with modifyAll set.
                                        EventUtil.fireSticky(
                                            key = routeParams.event,
                                            data = mapOf(
                                                "modifyAll" to false,
                                                "priceType" to item.value,
                                            ),
                                        )
                                        onBack()
                                        // Returning here keeps the confirmed case from falling
                                        // through to the apply-to-all event below; any result
                                        // whose confirm is false takes that branch.
                                        return@showModal
                                    }

                                    EventUtil.fireSticky(
                                        key = routeParams.event,
                                        data = mapOf(
                                            "modifyAll" to true,
                                            "priceType" to item.value,
                                        ),
                                    )
                                    onBack()
                                },
                            )
                        } else {
                            // Without modifyAll there is no dialog: the choice is fired for this
                            // item alone and the page closes at once.
                            EventUtil.fireSticky(
                                key = routeParams.event,
                                data = mapOf(
                                    "modifyAll" to false,
                                    "priceType" to item.value,
                                ),
                            )
                            onBack()
                        }
                    }
                }

                // The Box lets the divider overlay the bottom edge of the 50dp row instead of
                // adding height below it.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp)
                        .background(colorResource(if (selected) R.color.color_DCDCDC else R.color.color_FFFFFF))
                        .clickable(onClick = onClick),
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(50.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = item.label.ifBlank { "默认" },
                            modifier = Modifier
                                .padding(start = 20.dp)
                                .width(100.dp),
                            color = if (selected) selectedColor else colorResource(R.color.color_454545),
                            fontSize = displayService.getFontSize(15f).sp,
                            fontWeight = FontWeight.Bold,
                        )

                        // Entries with a value of 0 or less produce an empty URL, so no image slot
                        // is laid out for them.
                        val iconUrl = item.iconUrl()
                        if (iconUrl.isNotBlank()) {
                            AsyncImage(
                                model = iconUrl,
                                contentDescription = null,
                                modifier = Modifier
                                    .width(48.dp)
                                    .height(30.dp),
                                contentScale = ContentScale.Fit,
                            )
                        }

                        // The weighted spacer takes the leftover width and pushes the check mark
                        // to the end of the row.
                        Spacer(modifier = Modifier.weight(1f))

                        if (selected) {
                            Image(
                                painter = painterResource(id = cn.valrorio.book.R.drawable.check),
                                contentDescription = null,
                                modifier = Modifier
                                    .padding(end = 40.dp)
                                    .width(20.dp)
                                    .height(20.dp),
                            )
                        }
                    }

                    HorizontalDivider(
                        modifier = Modifier.align(Alignment.BottomCenter),
                        thickness = 0.5.dp,
                        color = colorResource(R.color.color_DCDCDC),
                    )
                }
            }

            item {
                Spacer(modifier = Modifier.height(0.dp))
            }
        }
    }
}

/**
 * Builds the icon address from the entry's value, so value 3 gives a path ending in "/3.png"; a
 * value of 0 or less gives "" and the row hides its icon.
 */
private fun BillDataItem.iconUrl(): String {
    return if (value > 0) {
        "https://static.example/app/price/${value}.png"
    } else {
        ""
    }
}

/**
 * The event name falls back to "callbackId" when "event" is blank; for example {"data":
 * "{\"callbackId\":\"k\",\"priceType\":\"2\"}"} gives event "k" and priceType 2.
 */
private fun Map<String, Any?>.toPriceTypeRouteParams(): PriceTypeRouteParams {
    val flatParams = toPriceTypeFlatRouteMap(this)

    val eventName = flatParams.asStringValue("event")
        .ifBlank { flatParams.asStringValue("callbackId") }

    return PriceTypeRouteParams(
        event = eventName,
        priceType = flatParams.asIntValue("priceType"),
        modifyAll = flatParams.asBooleanValue("modifyAll"),
        isShop = flatParams.asBooleanValue("isShop"),
    )
}

// Entries nested under "data" are merged in and override top-level ones.
private fun toPriceTypeFlatRouteMap(params: Map<String, Any?>): Map<String, Any?> {
    // LinkedHashMap keeps the caller's key order; the "data" key itself is never copied, only its
    // contents.
    val flatParams = LinkedHashMap<String, Any?>()

    params.forEach { (key, value) ->
        if (key != "data") {
            flatParams[key] = value
        }
    }

    // A nested value that is not a Map, a JSONObject or parseable JSON text is ignored; nested
    // maps are flattened recursively, so "data" inside "data" is merged as well.
    val nestedData = params["data"].asMapValue()
    if (nestedData != null) {
        flatParams.putAll(toPriceTypeFlatRouteMap(nestedData))
    }

    return flatParams
}

/**
 * Normalises the forms a nested "data" value can take into a String-keyed map, or null when it is
 * none of them.
 */
private fun Any?.asMapValue(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> {
            val result = LinkedHashMap<String, Any?>()
            // Keys are stringified, so a map keyed by the number 1 yields the key "1".
            forEach { (key, value) ->
                result[key.toString()] = value
            }
            result
        }

        is JSONObject -> {
            val result = LinkedHashMap<String, Any?>()
            // opt copies each value as stored, so nested objects stay JSONObject instances and
            // only a key named "data" is flattened later.
            keys().asSequence().forEach { key ->
                result[key] = opt(key)
            }
            result
        }

        is String -> {
            // Malformed JSON text is swallowed here and treated like a missing "data" entry.
            runCatching { JSONObject(this) }
                .getOrNull()
                ?.asMapValue()
        }

        else -> null
    }
}

/**
 * Numbers and booleans are turned into text, so 12 becomes "12"; null and any other type, such as
 * a nested map, give "".
 */
private fun Map<String, Any?>.asStringValue(key: String): String {
    return when (val value = this[key]) {
        null -> ""
        is String -> value
        is Number,
        is Boolean,
        -> value.toString()

        else -> ""
    }
}

/**
 * Numbers are truncated by toInt, so 2.9 gives 2; a string such as "2.5" fails toIntOrNull and
 * gives the default; true maps to 1.
 */
private fun Map<String, Any?>.asIntValue(key: String, defaultValue: Int = 0): Int {
    return when (val value = this[key]) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}

/**
 * Numbers count as true only when toInt yields 1, so 1.5 is true and 2 is false; strings are
 * trimmed and lowercased, so " TRUE " is true, while any other text such as "yes" gives false
 * rather than the default.
 */
private fun Map<String, Any?>.asBooleanValue(key: String, defaultValue: Boolean = false): Boolean {
    return when (val value = this[key]) {
        is Boolean -> value
        is Number -> value.toInt() == 1
        is String -> {
            val normalized = value.trim().lowercase()
            normalized == "true" || normalized == "1"
        }

        else -> defaultValue
    }
}
