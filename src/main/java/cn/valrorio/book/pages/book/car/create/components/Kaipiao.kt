/*
 * Shows a tappable row with a bill's current kaipiao value and, on tap, opens a picker page
 * through a navigation callback; the chosen value comes back on a one-time EventUtil event. Inputs
 * default to values and permission checks from BillService, and callers may override any of them.
 * Kaipiao holds local state seeded from its parameters, builds the route params (including a book
 * map from resolveKaipiaoBookRouteMap) and hands drawing to KaipiaoContent. The asKaipiao helpers
 * turn loosely typed values into maps, strings, longs and booleans, falling back to defaults.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.services.BillService
import cn.valrorio.common.components.Icon
import cn.valrorio.common.models.Book
import cn.valrorio.common.services.getBookService
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.EventUtil

import org.json.JSONObject

private const val KAIPIAO_ROUTE = "pages/book/car/kaipiao/kaipiao"

/**
 * Omitted arguments are evaluated again on every call, so each recomposition reads the service's
 * current bill and permissions; the default onKaipiaoChange writes straight into service.bill.
 */
@Composable
fun Kaipiao(
    service: BillService = BillService.getInstance(),
    modifier: Modifier = Modifier,
    kaipiao: String = service.bill.kaipiao,
    kaipiaoId: Long = service.bill.kaipiaoId,
    closed: Boolean = service.bill.closed,
    canModifyBasicInfo: Boolean = service.canModifyBasicInfo(),
    canModifyInfo: Boolean = service.canModifyInfo(),
    overviewAuth: Boolean = service.overviewAuth(),
    target: Map<String, Any?>? = service.targetParams(),
    book: Map<String, Any?>? = resolveKaipiaoBookRouteMap(service),
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
    onKaipiaoChange: (String, Long) -> Unit = { name, id ->
        service.bill.kaipiao = name
        service.bill.kaipiaoId = id
    },
    onModified: () -> Unit = {},
    onPermissionDenied: () -> Unit = { service.showReadonlyTip() }
) {
    // This local copy lets the row show a picked value at once, before the parent passes a new
    // kaipiao; a changed parameter resets it through the remember key and the effect below.
    var currentKaipiao by remember(kaipiao) { mutableStateOf(kaipiao) }
    var currentKaipiaoId by remember(kaipiaoId) { mutableStateOf(kaipiaoId) }

    LaunchedEffect(kaipiao) {
        currentKaipiao = kaipiao
    }
    LaunchedEffect(kaipiaoId) {
        currentKaipiaoId = kaipiaoId
    }

    // The event listener added in openPage can fire after later recompositions, so it reads these
    // holders to reach the newest callbacks instead of those captured when it was registered.
    val latestOnPermissionDenied by rememberUpdatedState(onPermissionDenied)
    val latestOnKaipiaoChange by rememberUpdatedState(onKaipiaoChange)
    val latestOnModified by rememberUpdatedState(onModified)
    val latestOnNavigate by rememberUpdatedState(onNavigate)
    // Event name and listener id of a picker open that has not reported a value yet.
    val pendingListener = remember { mutableStateOf<Pair<String, String>?>(null) }
    // All three checks must pass; for example, if canModifyInfo is false, a tap only calls
    // onPermissionDenied and opens nothing.
    val disabled = !(canModifyBasicInfo && canModifyInfo && overviewAuth)

    // The name is trimmed before it is stored or reported, so " A " becomes "A"; local state
    // changes first, then the outward change callback runs, then onModified.
    fun applyKaipiao(item: String, itemId: Long) {
        val normalized = item.trim()
        currentKaipiao = normalized
        currentKaipiaoId = itemId
        latestOnKaipiaoChange(normalized, itemId)
        latestOnModified()
    }

    fun openPage() {
        if (disabled) {
            latestOnPermissionDenied()
            return
        }

        // One-shot callback: the picker page reports the selection on this event, then the listener is removed;
        // a listener left by an open that reported nothing is removed here before a new one is added.
        pendingListener.value?.let { (name, id) -> EventUtil.off(name, id) }
        pendingListener.value = null
        // The timestamp suffix gives each open its own event name, so each open's listener is
        // separate from any earlier one.
        val eventName = "car_create_kaipiao_cb_${System.currentTimeMillis()}"
        var callbackId = ""
        // callbackId is declared first so the listener can refer to it and remove itself after its
        // first value.
        callbackId = EventUtil.on(eventName) { value ->
            val map = asKaipiaoMap(value).orEmpty()
            // The reported value may be a map, a JSONObject or a JSON string. The name falls back
            // from "item" to "name" and the id from "itemId" to "id", so {"name":"X","id":"12"}
            // gives "X" and 12. A value with neither gives "" and 0.
            applyKaipiao(
                item = asKaipiaoString(map["item"], asKaipiaoString(map["name"])),
                itemId = asKaipiaoLong(map["itemId"], asKaipiaoLong(map["id"]))
            )
            EventUtil.off(eventName, callbackId)
            pendingListener.value = null
        }
        pendingListener.value = eventName to callbackId
        // The current selection is sent along with the event name, and "target" is added only when
        // it is non-null.
        val params = mutableMapOf<String, Any?>(
            "book" to book,
            "item" to currentKaipiao,
            "itemId" to currentKaipiaoId,
            "event" to eventName,
            "callbackId" to eventName,
            "closed" to closed
        )
        target?.let { params["target"] = it }
        latestOnNavigate(KAIPIAO_ROUTE, params)
    }

    KaipiaoContent(
        modifier = modifier,
        value = currentKaipiao,
        onClick = { openPage() }
    )
}

@Composable
private fun KaipiaoContent(
    modifier: Modifier,
    value: String,
    onClick: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    // With indication set to null, this pressed state, which swaps the row background to the
    // pressed colour, is the only press feedback.
    val isPressed by interactionSource.collectIsPressedWithQuickTapAsState()
    // A blank value shows the placeholder text in grey at normal weight; a non-blank value is
    // black and bold.
    val filled = value.isNotBlank()
    val display = value.ifBlank { "请选择" }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF))
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = getDisplayService().getFontSize(41f).dp)
                .background(colorResource(id = if (isPressed) R.color.color_pressed else R.color.color_FFFFFF))
                .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
                .padding(start = 15.dp, end = 13.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier.heightIn(min=getDisplayService().getFontSize(40f).dp),
                verticalAlignment = Alignment.CenterVertically,
            ){
                Image(
                    painter = painterResource(id = R.drawable.fp_icon),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(end = 8.dp)
                        .size(20.dp),
                    contentScale = ContentScale.Fit
                )
                Text(
                    text = "开票过户",
                    color = colorResource(id = R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    fontWeight = FontWeight.Normal,
                )
            }

            // weight(1f) gives the value all remaining width, right-aligned and cut to one line
            // with an ellipsis, so the label and arrow keep their place.
            Text(
                text = display,
                modifier = Modifier.weight(1f),
                color = colorResource(id = if (filled) R.color.color_000000 else R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(16f).sp,
                fontWeight = if (filled) FontWeight.Bold else FontWeight.Normal,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Icon(
                symbol = "\ueac3",
                iconSize = 14f,
                iconColor = colorResource(id = R.color.color_8B8B8B),
                modifier = Modifier.padding(start = 5.dp)
            )
        }

        // A 0.5 dp divider inset 15 dp on each side sits under the row.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, end = 15.dp),
            verticalAlignment = Alignment.Top
        ) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(0.5.dp)
                    .background(colorResource(id = R.color.color_F0F0F0))
            )
        }
    }
}

/**
 * A "book" route param that converts to a map wins, and its four fields are coerced, with
 * customItem falling back to addItem. Otherwise bookId comes from routeParams["bookId"] or the
 * book service's current id, and the Book lookup fills the rest; a missing book gives "", false
 * and false. For example, {"bookId":"7"} yields bookId 7.
 */
private fun resolveKaipiaoBookRouteMap(billService: BillService): Map<String, Any?> {
    asKaipiaoMap(billService.routeParams["book"])?.let { book ->
        return mapOf(
            "bookId" to asKaipiaoLong(book["bookId"]),
            "bookRole" to asKaipiaoString(book["bookRole"]),
            "managerRole" to asKaipiaoBoolean(book["managerRole"]),
            "customItem" to asKaipiaoBoolean(book["customItem"] ?: book["addItem"])
        )
    }

    val bookId = asKaipiaoLong(billService.routeParams["bookId"], getBookService().bookId)
    val book: Book? = getBookService().getBook(bookId)
    return mapOf(
        "bookId" to bookId,
        "bookRole" to (book?.bookRole ?: ""),
        "managerRole" to (book?.managerRole ?: false),
        "customItem" to (book?.addItem ?: false)
    )
}

/**
 * Map keys are turned into strings with toString, so two keys that print the same collapse to the
 * later entry. A JSONObject is copied one level deep, with nested values left as opt returns them.
 * A string is parsed as JSON, and a parse failure gives null.
 */
private fun asKaipiaoMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        null, JSONObject.NULL -> null
        is Map<*, *> -> value.entries.associateBy({ it.key.toString() }, { it.value })
        is JSONObject -> buildMap {
            val keys = value.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                put(key, value.opt(key))
            }
        }
        is String -> runCatching { asKaipiaoMap(JSONObject(value)) }.getOrNull()
        else -> null
    }
}

/**
 * Numbers and booleans become their text, so 12 gives "12"; maps, lists and other types give the
 * default.
 */
private fun asKaipiaoString(value: Any?, defaultValue: String = ""): String {
    if (value == null || value == JSONObject.NULL) return defaultValue
    return when (value) {
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }
}

/**
 * Numbers are truncated, so 3.9 gives 3. Strings are trimmed, so " 42 " gives 42, while "4.2"
 * gives the default. true gives 1 and false gives 0.
 */
private fun asKaipiaoLong(value: Any?, defaultValue: Long = 0L): Long {
    if (value == null || value == JSONObject.NULL) return defaultValue
    return when (value) {
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Numbers go through toInt first, so 0.5 becomes 0 and gives false. Strings are matched after
 * trimming and lowercasing, and an empty string gives false; unknown text such as "maybe" gives
 * the default.
 */
private fun asKaipiaoBoolean(value: Any?, defaultValue: Boolean = false): Boolean {
    if (value == null || value == JSONObject.NULL) return defaultValue
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> when (value.trim().lowercase()) {
            "true", "1", "yes" -> true
            "false", "0", "no", "" -> false
            else -> defaultValue
        }

        else -> defaultValue
    }
}
