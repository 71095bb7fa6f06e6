/*
 * Shows a tappable row for the bill's parking store or site and, when the user may edit, opens the
 * carport picker route and waits for its result over EventUtil. Carport takes its defaults from
 * BillService, mirrors the carport name and id in local state, and hands a click handler to
 * CarportContent, which only draws the label, the value or a placeholder, and an icon. On a tap it
 * registers a uniquely named event listener, remembers it so a later tap can drop it, and
 * navigates with options that name that event. The picker's payload is turned into a name and id,
 * stored locally and reported through onCarportChange and onModified.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.services.BillService
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil

import org.json.JSONObject

@Composable
fun Carport(
    service: BillService = BillService.getInstance(),
    modifier: Modifier = Modifier,
    carport: String = service.bill.carport,
    carportId: Long = service.bill.carportId,
    closed: Boolean = service.bill.closed,
    target: Map<String, Any?>? = service.targetParams(),
    book: Map<String, Any?> = resolveCarportBookRouteMap(service),
    canModifyBasicInfo: Boolean = service.canModifyBasicInfo(),
    canModifyInfo: Boolean = service.canModifyInfo(),
    overviewAuth: Boolean = service.overviewAuth(),
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
    onCarportChange: (String, Long) -> Unit = { value, id ->
        service.bill.carport = value
        service.bill.carportId = id
    },
    onModified: () -> Unit = {},
    onPermissionDenied: () -> Unit = { service.showReadonlyTip() },
) {
    // rememberUpdatedState lets the listener registered at tap time call the newest callbacks,
    // even if recomposition passes new lambdas before the picker replies.
    val latestOnNavigate = rememberUpdatedState(onNavigate)
    val latestOnCarportChange = rememberUpdatedState(onCarportChange)
    val latestOnModified = rememberUpdatedState(onModified)
    // Listener still waiting for a picker result, so a later tap can unregister it first.
    val pendingCarportCallback = remember { mutableStateOf<Pair<String, String>?>(null) }

    // Keyed on the parameter, so a new carport from the caller resets the local copy; between
    // resets a picker result shows at once, even before the caller's state catches up.
    val currentCarport = remember(carport) { mutableStateOf(carport) }
    val currentCarportId = remember(carportId) { mutableStateOf(carportId) }
    // Editing needs all three flags; for example, true, true and false for overviewAuth gives
    // disabled = true, so a tap only runs onPermissionDenied.
    val disabled = !(canModifyBasicInfo && canModifyInfo && overviewAuth)

    LaunchedEffect(carport) {
        currentCarport.value = carport
    }
    LaunchedEffect(carportId) {
        currentCarportId.value = carportId
    }

    CarportContent(
        modifier = modifier,
        carport = currentCarport.value,
        onClick = {
            if (disabled) {
                onPermissionDenied()
                // Leaves before any listener is registered or any navigation happens, so a denied
                // tap changes nothing.
                return@CarportContent
            }

            pendingCarportCallback.value?.let { (name, id) -> EventUtil.off(name, id) }
            pendingCarportCallback.value = null
            val eventName = "car_create_carport_cb_${System.currentTimeMillis()}"
            var callbackName = ""
            fun asCarportMap(value: Any?): Map<String, Any?>? {
                // Map keys are turned into strings with "$key", so a null key becomes "null". A
                // String is parsed as JSON and converted again, and a string that fails to parse
                // yields null through runCatching.
                return when (value) {
                    is Map<*, *> -> LinkedHashMap<String, Any?>().also { output ->
                        value.forEach { (key, item) -> output["$key"] = item }
                    }
                    is JSONObject -> {
                        val output = LinkedHashMap<String, Any?>()
                        val keys = value.keys()
                        while (keys.hasNext()) {
                            val key = keys.next()
                            output[key] = value.opt(key)
                        }
                        output
                    }
                    is String -> runCatching { JSONObject(value).let(::asCarportMap) }.getOrNull()
                    else -> null
                }
            }

            fun asCarportString(value: Any?, defaultValue: String = ""): String {
                // JSONObject.NULL counts as missing, so a JSON null field falls back to the
                // default just like an absent key.
                if (value == null || value == JSONObject.NULL) return defaultValue
                return when (value) {
                    is String -> value
                    is Number, is Boolean -> value.toString()
                    else -> defaultValue
                }
            }

            fun asCarportLong(value: Any?, defaultValue: Long = 0): Long {
                // For example, "42" gives 42, "4.2" gives the default because toLongOrNull fails,
                // and the number 4.9 gives 4 through toLong.
                if (value == null || value == JSONObject.NULL) return defaultValue
                return when (value) {
                    is Number -> value.toLong()
                    is String -> value.toLongOrNull() ?: defaultValue
                    is Boolean -> if (value) 1L else 0L
                    else -> defaultValue
                }
            }
            // Wait for the picker page's result once, then unregister the listener.
            callbackName = EventUtil.on(eventName) { payload ->
                val map = asCarportMap(payload) ?: emptyMap()
                // "item" wins over "name" and "itemId" over "id"; a payload {"name":"A","id":7}
                // gives "A" and 7, and an empty or unparseable payload gives "" and 0.
                val item = asCarportString(map["item"], asCarportString(map["name"]))
                val itemId = asCarportLong(map["itemId"], asCarportLong(map["id"]))
                // Local state is set first so the row shows the picked value even if
                // onCarportChange does not feed it back.
                currentCarport.value = item
                currentCarportId.value = itemId

                latestOnCarportChange.value(item, itemId)
                latestOnModified.value()
                // Uses the id that EventUtil.on returned, which the closure reads through the var
                // callbackName.
                EventUtil.off(eventName, callbackName)
                // Clearing the pair stops the next tap from unregistering a listener that is
                // already gone.
                pendingCarportCallback.value = null
            }
            pendingCarportCallback.value = eventName to callbackName

            val options = mutableMapOf<String, Any?>(
                "book" to book,
                "item" to currentCarport.value,
                "itemId" to currentCarportId.value,
                "event" to eventName,
                "callbackId" to eventName,
                "closed" to closed,
            )
            target?.let { options["target"] = it }

            latestOnNavigate.value(CARPORT_ROUTE, options)
        },
    )
}

/**
 * Draws only: it holds no carport state and reports taps through onClick.
 */
@Composable
private fun CarportContent(
    modifier: Modifier,
    carport: String,
    onClick: () -> Unit,
) {
    // The same interaction source feeds the clickable and the press state, so the background can
    // show a press colour even though the clickable has no indication.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed = interactionSource.collectIsPressedWithQuickTapAsState()
    // A blank or whitespace-only carport shows the placeholder in grey at normal weight; hasValue
    // uses the same blank test, so the colour and weight always match the text shown.
    val value = carport.ifBlank { "车辆停放门店/场地" }
    val hasValue = carport.isNotBlank()

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = displayService.getFontSize(41f).dp)
                .background(
                    colorResource(
                        id = if (isPressed.value) R.color.color_pressed else R.color.color_FFFFFF,
                    ),
                )
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onClick,
                )
                .padding(
                    start = 15.dp,
                    end = 13.dp,
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "停放门店/场地",
                color = colorResource(id = R.color.color_000000),
                fontSize = displayService.getFontSize(14f).sp,
                fontWeight = FontWeight.Normal,
            )
            // weight(1f) gives the value all the remaining width, aligned to the end, and a single
            // line with ellipsis keeps a long name from pushing the icon out of the row.
            Text(
                text = value,
                modifier = Modifier.weight(1f),
                color = colorResource(
                    id = if (hasValue) R.color.color_000000 else R.color.color_A9A9A9,
                ),
                fontSize = displayService.getFontSize(16f).sp,
                fontWeight = if (hasValue) FontWeight.Bold else FontWeight.Normal,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Icon(
                symbol = "\ueac3",
                iconSize = 14f,
                iconColor = colorResource(id = R.color.color_8B8B8B),
                modifier = Modifier.padding(start = 5.dp),
            )
        }
    }
}

/**
 * Route name passed to onNavigate together with the picker options.
 */
private const val CARPORT_ROUTE = "pages/book/car/carport/carport"

/**
 * Builds the "book" entry of the picker options with exactly bookId, bookRole, managerRole and
 * customItem, typed as Long, String, Boolean and Boolean.
 */
private fun resolveCarportBookRouteMap(
    service: BillService,
): Map<String, Any?> {
    // Same conversion as the helper inside Carport's click handler: maps, JSONObject and JSON text
    // all become a string-keyed map.
    fun asCarportMap(value: Any?): Map<String, Any?>? {
        return when (value) {
            is Map<*, *> -> LinkedHashMap<String, Any?>().also { output ->
                value.forEach { (key, item) -> output["$key"] = item }
            }
            is JSONObject -> {
                val output = LinkedHashMap<String, Any?>()
                val keys = value.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    output[key] = value.opt(key)
                }
                output
            }
            is String -> runCatching { JSONObject(value).let(::asCarportMap) }.getOrNull()
            else -> null
        }
    }

    // Numbers and booleans are turned into text; any other type gives the default.
    fun asCarportString(value: Any?, defaultValue: String = ""): String {
        if (value == null || value == JSONObject.NULL) return defaultValue
        return when (value) {
            is String -> value
            is Number, is Boolean -> value.toString()
            else -> defaultValue
        }
    }

    // A Boolean becomes 1 or 0, and a non-numeric string gives the default.
    fun asCarportLong(value: Any?, defaultValue: Long = 0): Long {
        if (value == null || value == JSONObject.NULL) return defaultValue
        return when (value) {
            is Number -> value.toLong()
            is String -> value.toLongOrNull() ?: defaultValue
            is Boolean -> if (value) 1L else 0L
            else -> defaultValue
        }
    }

    // Strings count as true only for "true", "1" or "是" after trimming, and numbers count as true
    // when not zero; 0.5 becomes 0 through toInt and so gives false.
    fun asCarportBoolean(value: Any?, defaultValue: Boolean = false): Boolean {
        if (value == null || value == JSONObject.NULL) return defaultValue
        return when (value) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> value.trim().let { it == "true" || it == "1" || it == "是" }
            else -> defaultValue
        }
    }

    // A usable route "book" wins and returns early. customItem falls back to "addItem" when
    // "customItem" is missing or JSON null, so {"bookId":"12","addItem":1} gives 12, "", false and
    // true.
    asCarportMap(service.routeParams["book"])?.let { value ->
        return mapOf(
            "bookId" to asCarportLong(value["bookId"]),
            "bookRole" to asCarportString(value["bookRole"]),
            "managerRole" to asCarportBoolean(value["managerRole"]),
            "customItem" to asCarportBoolean(
                value["customItem"].takeUnless { it == JSONObject.NULL } ?: value["addItem"],
            ),
        )
    }

    // A route bookId that is missing or not numeric falls back to bookService.bookId.
    val currentBookId = asCarportLong(service.routeParams["bookId"], bookService.bookId)
    // If no book entity is found, the role fields default to "", false and false, while bookId
    // keeps the id that was resolved.
    val entity = bookService.getBook(currentBookId)
    return mapOf(
        "bookId" to currentBookId,
        "bookRole" to (entity?.bookRole ?: ""),
        "managerRole" to (entity?.managerRole ?: false),
        "customItem" to (entity?.addItem ?: false),
    )
}
