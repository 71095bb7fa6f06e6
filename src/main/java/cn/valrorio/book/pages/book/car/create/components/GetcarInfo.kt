/*
 * Renders one tappable form row that shows the bill's pickup channel and owner nickname, plus a
 * thin divider under it. A tap either runs the caller's handler or opens a picker page through
 * onNavigate, passing the bill's current values and a fresh event id. When the page emits on that
 * id, a one-shot EventUtil listener turns the loosely typed payload into plain values with the as*
 * helpers. It writes the channel, channel id and owner info back into the bill, then marks the
 * bill modified. The file-level pendingGetcarInfoListener holds at most one waiting listener, so
 * each new opening first removes the previous one.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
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
import cn.valrorio.common.models.CarOwnerInfo
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil

private const val ROUTE_CAR_GETCAR_INFO = "pages/book/car/getcar/getcar"

// Event name and subscription id of the listener still waiting for a picker result, if any
private var pendingGetcarInfoListener: Pair<String, String>? = null

@Composable
fun GetcarInfo(
    service: BillService = BillService.getInstance(),
    modifier: Modifier = Modifier,
    info: CarOwnerInfo = service.bill.carOwnerInfo,
    getCarChannel: String = service.bill.getCarChannel,
    onNavigate: (route: String, params: Map<String, Any?>) -> Unit = { _, _ -> },
    onModified: () -> Unit = {},
    onClick: (() -> Unit)? = null,
) {
    // The press state from this source tints the whole row, because the clickable below uses it
    // and disables the default indication.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedWithQuickTapAsState()
    // The click lambda reads these holders, so a tap always calls the callbacks from the latest
    // recomposition rather than the ones captured when the row was first composed.
    val currentOnClick by rememberUpdatedState(onClick)
    val currentOnNavigate by rememberUpdatedState(onNavigate)
    val currentOnModified by rememberUpdatedState(onModified)

    val contentText = getGetcarInfoContentText(getCarChannel, info.nickname)

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = displayService.getFontSize(41f).dp)
                .background(
                    if (isPressed) {
                        colorResource(R.color.color_pressed)
                    } else {
                        colorResource(R.color.color_FFFFFF)
                    }
                )
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                ) {
                    // A custom click handler replaces the default navigation to the picker page
                    currentOnClick?.invoke() ?: openGetcarInfoPage(
                        billService = service,
                        onNavigate = currentOnNavigate,
                        onModified = currentOnModified
                    )
                }
                .padding(start = 15.dp, end = 13.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier.heightIn(min = displayService.getFontSize(40f).dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "收车客户",
                    color = colorResource(R.color.color_000000),
                    fontSize = displayService.getFontSize(14f).sp,
                    fontWeight = FontWeight.Normal,
                )

                // The picture marker appears only when the owner info has at least one image
                // entry.
                if (info.imgList.isNotEmpty()) {
                    Image(
                        painter = painterResource(id = R.drawable.pic),
                        contentDescription = null,
                        modifier = Modifier
                            .padding(start = 7.5.dp)
                            .size(width = 20.dp, height = 17.5.dp),
                        contentScale = ContentScale.Fit
                    )
                }
            }

            // A blank contentText shows the placeholder in grey at normal weight. Real content is
            // black and bold, right-aligned and cut to one ellipsized line.
            Text(
                text = contentText.ifBlank { "请选择" },
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 10.dp),
                color = if (contentText.isBlank()) {
                    colorResource(R.color.color_A9A9A9)
                } else {
                    colorResource(R.color.color_000000)
                },
                fontSize = displayService.getFontSize(16f).sp,
                fontWeight = if (contentText.isBlank()) FontWeight.Normal else FontWeight.Bold,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )

            Icon(
                symbol = "\ueac3",
                iconSize = 14f,
                iconColor = colorResource(R.color.color_8B8B8B),
                modifier = Modifier.padding(start = 5.dp)
            )
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, end = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // A 0.5dp divider is inset 15dp on each side by the padding of its parent row.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(0.5.dp)
                    .background(colorResource(R.color.color_F0F0F0))
            )
        }
    }
}

private fun getGetcarInfoContentText(getCarChannel: String, nickname: String): String {
    // Trimming drops the joining space when one part is empty. For example, channel "" and
    // nickname "Tom" give "Tom", and both empty give "", which shows the placeholder.
    return "$getCarChannel $nickname".trim()
}

private fun openGetcarInfoPage(
    billService: BillService,
    onNavigate: (route: String, params: Map<String, Any?>) -> Unit,
    onModified: () -> Unit,
) {
    val bill = billService.bill
    val overviewAuth = billService.overviewAuth()
    // The millisecond timestamp makes the event name differ between openings made at different
    // milliseconds, so a result is routed only to the listener of the opening that produced it.
    val callbackId = "car_create_getcar_info_cb_${System.currentTimeMillis()}"
    var eventRef = ""

    // A listener left by an earlier opening that returned without a result is removed first
    pendingGetcarInfoListener?.let { (event, id) -> EventUtil.off(event, id) }
    pendingGetcarInfoListener = null

    // One-shot listener: unsubscribes itself and applies the page result to the bill
    eventRef = EventUtil.on(callbackId) { payload ->
        eventRef.takeIf { it.isNotBlank() }?.let { eventId ->
            EventUtil.off(callbackId, eventId)
        }
        // The pending slot is cleared only if it still refers to this listener, so a slot that a
        // newer opening has taken over is left alone.
        if (pendingGetcarInfoListener?.first == callbackId) {
            pendingGetcarInfoListener = null
        }

        val item = payload.asGetcarInfoEventMap()

        // The first key holding a String, Number or Boolean wins, in the order shown. If none of
        // them does, the channel becomes "". For example, {"name":"Self","value":"x"} gives
        // "Self".
        bill.getCarChannel = item["getCarChannel"]
            .asGetcarInfoString(
                item["getcarChannel"].asGetcarInfoString(
                    item["name"].asGetcarInfoString(
                        item["itemName"].asGetcarInfoString(
                            item["item"].asGetcarInfoString(
                                item["value"].asGetcarInfoString()
                            )
                        )
                    )
                )
            )

        // This uses the same fallback order as the channel, ending in 0. Numeric strings are
        // parsed, so {"id":"12"} gives 12.
        bill.getCarChannelId = item["getCarChannelId"]
            .asGetcarInfoLong(
                item["getcarChannelId"].asGetcarInfoLong(
                    item["id"].asGetcarInfoLong(
                        item["itemId"].asGetcarInfoLong(
                            item["value"].asGetcarInfoLong()
                        )
                    )
                )
            )

        // Owner fields come from a nested "carOwnerInfo" map, then an "ownerInfo" map, then the
        // item itself if it carries any of the four listed keys. Otherwise the bill's owner info
        // is left unchanged.
        val ownerInfoPayload =
            item["carOwnerInfo"].asGetcarInfoMap()
                ?: item["ownerInfo"].asGetcarInfoMap()
                ?: item.takeIf {
                    it.containsKey("nickname") ||
                        it.containsKey("phone") ||
                        it.containsKey("wechat") ||
                        it.containsKey("imgList")
                }

        if (ownerInfoPayload != null) {
            bill.carOwnerInfo = ownerInfoPayload.toCarOwnerInfo(bill.carOwnerInfo)
        }

        // The bill is marked modified only after all its fields are written, so the caller's
        // onModified sees the new values.
        billService.markModified()
        onModified()
    }
    // The listener is recorded so the next opening can remove it if this page closes without
    // emitting.
    pendingGetcarInfoListener = callbackId to eventRef

    onNavigate(
        ROUTE_CAR_GETCAR_INFO,
        mapOf(
            "title" to if (bill.billId <= 0L) "录入车辆" else "修改车辆",
            "book" to resolveGetcarInfoBookMap(billService),
            "bookId" to resolveGetcarInfoBookId(billService),
            "billId" to bill.billId,
            "routeBillId" to resolveGetcarInfoRouteBillId(billService),
            "getCarChannel" to bill.getCarChannel,
            "getCarChannelId" to bill.getCarChannelId,
            "carOwnerInfo" to bill.carOwnerInfo.toRouteMap(),
            "ifModify" to (
                (!billService.isStaff() && billService.canModifyInfo()) ||
                    billService.canModifyGetcarInfo() ||
                    bill.billId <= 0L
                ),
            "overviewAuth" to overviewAuth,
            "event" to callbackId,
            "callbackId" to callbackId,
            "target" to billService.targetParams(),
            "closed" to bill.closed,
        )
    )
}

private fun resolveGetcarInfoBookId(billService: BillService): Long {
    // A bookId in the route params takes precedence. A missing or non-numeric value falls back to
    // the book service's current bookId.
    return billService.routeParams["bookId"]
        .asGetcarInfoLong(bookService.bookId)
}

private fun resolveGetcarInfoRouteBillId(billService: BillService): Long {
    val currentBillId = billService.bill.billId
    // A saved bill's own id wins. Otherwise the id passed in the route is used, or 0 if it is
    // absent.
    if (currentBillId > 0L) {
        return currentBillId
    }
    return billService.routeParams["routeBillId"].asGetcarInfoLong(0L)
}

private fun resolveGetcarInfoBookMap(billService: BillService): Map<String, Any?> {
    // Each field prefers the value in the route's "book" map and falls back to the book looked up
    // by the resolved id. getCustomer has no book fallback and defaults to false.
    val payload = billService.routeParams["book"].asGetcarInfoMap()
    val bookId = resolveGetcarInfoBookId(billService)
    val book = bookService.getBook(bookId)

    return buildMap {
        put("bookId", bookId)
        put("bookName", payload?.get("bookName").asGetcarInfoString(book?.bookName.orEmpty()))
        put("bookRole", payload?.get("bookRole").asGetcarInfoString(book?.bookRole.orEmpty()))
        put("roleName", payload?.get("roleName").asGetcarInfoString(book?.roleName.orEmpty()))
        put("managerRole", payload?.get("managerRole").asGetcarInfoBoolean(book?.managerRole == true))
        put("customItem", payload?.get("customItem").asGetcarInfoBoolean(book?.addItem == true))
        put("getCustomer", payload?.get("getCustomer").asGetcarInfoBoolean(false))
    }
}

private fun Map<String, Any?>.toCarOwnerInfo(current: CarOwnerInfo): CarOwnerInfo {
    // Each field keeps its current value when its key is missing or has an unusable type. sex also
    // keeps its current value when the new one is blank, so {"sex":""} does not clear it.
    return current.copy(
        nickname = this["nickname"].asGetcarInfoString(current.nickname),
        phone = this["phone"].asGetcarInfoString(current.phone),
        wx = this["wx"].asGetcarInfoString(current.wx),
        sex = this["sex"].asGetcarInfoString(current.sex).ifBlank { current.sex },
        wechat = this["wechat"].asGetcarInfoString(current.wechat),
        hadWx = this["hadWx"].asGetcarInfoBoolean(current.hadWx),
        remarks = this["remarks"].asGetcarInfoString(current.remarks),
        imgList = this["imgList"].asGetcarInfoStringList(current.imgList),
    )
}

// Maps are copied with stringified keys; other objects are flattened from their instance fields
private fun Any?.toRouteMap(): Map<String, Any?> {
    // A null receiver yields an empty map, so a null owner info is sent to the page as {}.
    val source = this ?: return emptyMap()
    return when (source) {
        is Map<*, *> -> buildMap {
            source.forEach { (key, value) ->
                put(key.toString(), value.toRouteValue())
            }
        }

        else -> buildMap {
            // Only instance fields are read. A field whose access or read throws is silently
            // omitted through runCatching, and the others are still copied.
            source.javaClass.declaredFields.forEach { field ->
                if (java.lang.reflect.Modifier.isStatic(field.modifiers)) {
                    return@forEach
                }
                runCatching {
                    field.isAccessible = true
                    put(field.name, field.get(source).toRouteValue())
                }
            }
        }
    }
}

/**
 * Primitives pass through unchanged, collections and arrays become lists, maps get string keys,
 * and any other object is flattened again by toRouteMap.
 */
private fun Any?.toRouteValue(): Any? {
    return when (this) {
        null -> null
        is String, is Number, is Boolean -> this
        is Map<*, *> -> buildMap {
            this@toRouteValue.forEach { (key, value) ->
                put(key.toString(), value.toRouteValue())
            }
        }

        is Iterable<*> -> map { it.toRouteValue() }
        is Array<*> -> map { it.toRouteValue() }
        else -> toRouteMap()
    }
}

/**
 * Any value that is not a Map yields null, which lets callers chain alternatives with the elvis
 * operator.
 */
private fun Any?.asGetcarInfoMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> buildMap {
            forEach { (key, value) ->
                put(key, value)
            }
        }

        else -> null
    }
}

// Unwraps the event payload: nested wrapper keys first, then "value", then the first list entry
private fun Any?.asGetcarInfoEventMap(): Map<String, Any?> {
    val root = asGetcarInfoMap().orEmpty()
    // An empty wrapper is skipped. For example, {"data":{}, "result":{"id":3}} returns {"id":3}.
    listOf("item", "data", "payload", "result").forEach { key ->
        val value = root[key].asGetcarInfoMap()
        if (value != null && value.isNotEmpty()) {
            return value
        }
    }

    root["value"].asGetcarInfoMap()
        ?.takeIf { it.isNotEmpty() }
        ?.let { return it }

    // "items" is consulted only when "list" is absent or null. The first entry is used only if it
    // is itself a map.
    val list = when (val value = root["list"] ?: root["items"]) {
        is List<*> -> value
        is Array<*> -> value.toList()
        else -> emptyList()
    }
    list.firstOrNull()?.asGetcarInfoMap()
        ?.let { return it }

    return root
}

/**
 * Numbers and Booleans are turned into text, while null and every other type fall back to
 * defaultValue.
 */
private fun Any?.asGetcarInfoString(defaultValue: String = ""): String {
    return when (this) {
        is String -> this
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

private fun Any?.asGetcarInfoLong(defaultValue: Long = 0L): Long {
    // A Number is truncated, so 3.9 gives 3. A string is trimmed before parsing, so " 42 " gives
    // 42 and "abc" gives defaultValue. true gives 1.
    return when (this) {
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

private fun Any?.asGetcarInfoBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> {
            // Only "true" and "1" are true, ignoring case and surrounding spaces. Every other
            // string gives false rather than defaultValue.
            when (trim().lowercase()) {
                "true", "1" -> true
                else -> false
            }
        }
        else -> defaultValue
    }
}

private fun Any?.asGetcarInfoStringList(defaultValue: List<String> = emptyList()): List<String> {
    // defaultValue is returned only for non-list input. An empty list yields an empty list.
    val list = when (this) {
        is List<*> -> this
        is Array<*> -> toList()
        else -> return defaultValue
    }

    // Numbers and Booleans become text, while nulls, blanks and other types are dropped. For
    // example, ["a", "", 5, null] gives ["a", "5"].
    return list.mapNotNull { item ->
        item.asGetcarInfoString().takeIf { it.isNotBlank() }
    }
}
