/*
 * Shows a list of amount types that the user picks one entry from, then reports the pick back to
 * the caller. The route map is flattened into a callback id, a book id and a price type, and the
 * price type chooses the row that starts highlighted. Three fixed entries are shown first.
 * Contacts fetched for the book are appended once they arrive. Choosing a row records it, fires
 * the callback event if one was given and then calls onBack, and later taps are ignored.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.sold.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.bookService
import cn.valrorio.common.utils.EventUtil

import coil.compose.AsyncImage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

@Composable
fun BookStatisticsStatisticsComponentsSoldComponentsSelectorPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // onNavigate is accepted to match the shared page signature but is not passed on.
    CashbookStatisticsSoldSelectorPage(params = params, onBack = onBack)
}

@Composable
fun CashbookStatisticsSoldSelectorPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {}
) {
    // Keyed on params, so the route map is parsed again only when a different map arrives.
    val routeParams = remember(params) { toSoldSelectorRouteParams(params) }
    val initialItem = remember(routeParams.priceType) { toInitialSoldPriceTypeItem(routeParams.priceType) }
    val scope = rememberCoroutineScope()
    val selectionSubmitted = remember { mutableStateOf(false) }
    val priceTypes = remember { mutableStateOf(createDefaultPriceTypes()) }
    // Both selection states are keyed on routeParams, so a new route resets them to the initial
    // item.
    val selectedUserId = remember(routeParams) { mutableStateOf(initialItem.userId) }
    val selectedName = remember(routeParams) { mutableStateOf(initialItem.name) }

    // A missing or non-positive bookId in the route falls back to the book held by bookService.
    val normalizedBookId = remember(routeParams.bookId) {
        if (routeParams.bookId > 0L) routeParams.bookId else bookService.bookId
    }

    // Runs again whenever the resolved book id changes, and is skipped while neither source gives
    // a positive id.
    LaunchedEffect(normalizedBookId) {
        if (normalizedBookId > 0L) {
            val remoteList = withContext(Dispatchers.IO) {
                bookService.getBookContacts(normalizedBookId)
            }
            val merged = mergePriceTypes(priceTypes.value, remoteList)
            priceTypes.value = merged
            // Refreshes the selected name from the merged list. For example, priceType 7 yields
            // userId 7, and a fetched contact with id 7 supplies its name. The first match wins,
            // so ids 1 to 3 keep their default names.
            merged.firstOrNull { it.userId == selectedUserId.value }?.let {
                selectedName.value = it.name
            }
        }
    }

    // Both userId and name must match, so an initial item whose name never resolved leaves every
    // row unhighlighted.
    fun isSelected(item: SoldPriceTypeItem): Boolean {
        return item.userId == selectedUserId.value && item.name == selectedName.value
    }

    fun onSelect(item: SoldPriceTypeItem) {
        // The flag is set on the first tap and never cleared on this screen, so repeated taps
        // cannot fire the callback or call onBack twice.
        if (selectionSubmitted.value) return
        selectionSubmitted.value = true
        selectedUserId.value = item.userId
        selectedName.value = item.name
        scope.launch {
            // The 100 ms wait lets the new highlight be drawn before the page closes.
            delay(100)
            // With a blank callback id nothing is fired, but the page still closes.
            if (routeParams.callbackId.isNotBlank()) {
                EventUtil.fire(
                    routeParams.callbackId,
                    mapOf(
                        "name" to item.name,
                        "userId" to item.userId,
                        "portrait" to item.portrait
                    )
                )
            }
            onBack()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        NavBar(
            title = "选择金额类型",
            onBackClick = onBack
        )

        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorResource(id = R.color.color_F0F0F0))
        ) {
            items(
                items = priceTypes.value,
                key = { item -> "${item.userId}_${item.name}" }
            ) { item ->
                SoldPriceTypeRow(item = item, selected = isSelected(item)) {
                    onSelect(item)
                }
            }

            // A fixed 20 dp blank space after the last row.
            item {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(20.dp)
                )
            }
        }
    }
}

/**
 * Ids 1, 2 and 3 line up with priceType 0, 1 and 2 in toInitialSoldPriceTypeItem.
 */
private fun createDefaultPriceTypes(): List<SoldPriceTypeItem> {
    return listOf(
        SoldPriceTypeItem(userId = 1L, name = "车辆成本"),
        SoldPriceTypeItem(userId = 2L, name = "车辆利润"),
        SoldPriceTypeItem(userId = 3L, name = "销售价")
    )
}

private fun toInitialSoldPriceTypeItem(priceType: Int): SoldPriceTypeItem {
    // A missing or unparsable priceType parses as 0, so by default the first entry starts
    // selected. Any other value is used directly as the userId.
    return when (priceType) {
        0 -> SoldPriceTypeItem(userId = 1L, name = "车辆成本")
        1 -> SoldPriceTypeItem(userId = 2L, name = "车辆利润")
        2 -> SoldPriceTypeItem(userId = 3L, name = "销售价")
        else -> SoldPriceTypeItem(userId = priceType.toLong())
    }
}

@Composable
private fun SoldPriceTypeRow(
    item: SoldPriceTypeItem,
    selected: Boolean,
    onClick: () -> Unit
) {
    val red = colorResource(id = R.color.color_C40000)
    val nameColor = colorResource(id = R.color.color_454545)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                colorResource(id = if (selected) R.color.color_DCDCDC else R.color.color_FFFFFF)
            )
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The 31 dp box is kept even without a portrait, so names in every row line up at
                // the same x position.
                Box(
                    modifier = Modifier
                        .padding(start = 20.dp)
                        .size(31.dp),
                    contentAlignment = Alignment.Center
                ) {
                    if (item.portrait.isNotBlank()) {
                        // The background image is drawn first and the 28 dp circular portrait sits
                        // centred on top of it.
                        Image(
                            painter = painterResource(id = R.drawable.portrait_bg),
                            contentDescription = null,
                            modifier = Modifier.size(31.dp)
                        )
                        AsyncImage(
                            model = item.portrait,
                            contentDescription = null,
                            modifier = Modifier
                                .size(28.dp)
                                .clip(CircleShape),
                            contentScale = ContentScale.Crop
                        )
                    }
                }

                Column(
                    modifier = Modifier.padding(start = 10.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = item.name,
                        color = if (selected) red else nameColor,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )

                    if (item.userId == 0L) {
                        Text(
                            text = "(非账本内成员)",
                            modifier = Modifier.padding(top = 2.dp),
                            color = colorResource(id = R.color.color_C4C4C4),
                            fontSize = 10.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                }
            }

            if (selected) {
                // The check mark appears only on the selected row and is tinted with the same red
                // as the selected name.
                Image(
                    painter = painterResource(id = R.drawable.check),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(end = 60.dp)
                        .width(20.dp)
                        .height(20.dp),
                    colorFilter = ColorFilter.tint(red)
                )
            }
        }

        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(id = R.color.color_DCDCDC)
        )
    }
}

/**
 * Keeps the base order and appends remote entries in the order they arrive. Entries are skipped
 * when the id is not positive, the trimmed name is blank, or the id already exists, including ids
 * added earlier in the same pass. For example, with base ids 1 to 3 and remote entries (userId
 * "7", name " A "), (2, "B") and (0, "C"), only id 7 named "A" is added.
 */
private fun mergePriceTypes(
    base: List<SoldPriceTypeItem>,
    remoteList: List<Map<String, Any?>>
): List<SoldPriceTypeItem> {
    val merged = base.toMutableList()
    remoteList.forEach { raw ->
        val uid = asLongValue(raw["userId"])
        val name = asStringValue(raw["name"]).trim()
        if (uid <= 0L || name.isBlank()) return@forEach
        if (merged.any { it.userId == uid }) return@forEach
        merged += SoldPriceTypeItem(
            userId = uid,
            name = name,
            portrait = asStringValue(raw["portrait"])
        )
    }
    return merged
}

private fun toSoldSelectorRouteParams(params: Map<String, Any?>): SoldSelectorRouteParams {
    val merged = linkedMapOf<String, Any?>()
    // Top-level entries are copied first, so on a key clash the value from the nested "data" map
    // wins.
    merged.putAll(params)
    asMapValue(params["data"])?.let { merged.putAll(it) }
    // "event" takes precedence and "callbackId" is used only when "event" is blank. The chosen
    // value is trimmed afterwards.
    val callbackId = asStringValue(merged["event"]).ifBlank { asStringValue(merged["callbackId"]) }.trim()
    return SoldSelectorRouteParams(
        callbackId = callbackId,
        bookId = asLongValue(merged["bookId"]),
        priceType = asIntValue(merged["priceType"])
    )
}

/**
 * Returns a copy with string keys, or null for any other type. Nested values are copied as they
 * are and not converted.
 */
private fun asMapValue(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> {
            val result = linkedMapOf<String, Any?>()
            // Keys are stringified, so a null key becomes the text "null".
            value.forEach { (key, item) -> result[key.toString()] = item }
            result
        }
        is JSONObject -> {
            val result = linkedMapOf<String, Any?>()
            value.keys().forEach { key -> result[key] = value.opt(key) }
            result
        }
        is String -> runCatching { JSONObject(value) }.getOrNull()?.let(::asMapValue)
        else -> null
    }
}

/**
 * Anything that is not a String, Number or Boolean, including JSON null markers, yields an empty
 * string. A Double 12.0 becomes "12.0".
 */
private fun asStringValue(value: Any?): String {
    return when (value) {
        null -> ""
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> ""
    }
}

/**
 * Numbers are truncated, so 3.9 gives 3. The string "3.9" does not parse and returns the default.
 */
private fun asLongValue(value: Any?, defaultValue: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Follows the same rules as asLongValue, with true mapping to 1 and false mapping to 0.
 */
private fun asIntValue(value: Any?, defaultValue: Int = 0): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}
