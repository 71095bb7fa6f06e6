/*
 * Renders the assist-check rows of one voucher row and keeps their selections in sync with picker
 * pages reached through navigation. Rows are first built from the voucher's own ac entries. They
 * are then replaced by a merge with the server's type list, and selections the server no longer
 * marks as in use are cleared. Clicking a row navigates to a car picker or to an assist-check
 * picker, passing an event key scoped by rowIndex; the picked value comes back through EventUtil,
 * live or as a sticky event, and is written into the list state. Each accepted change sends the
 * full row list, as JourAcItem entries, to both onChange and onDollarChange, and the remaining
 * helpers coerce loosely typed maps, lists and org.json values into plain Kotlin values.
 */
package cn.valrorio.finance.pages.bookset.add.add.ac

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

private const val CAR_SYSTEM_ROUTE = "pages/common/carsystem/carsystem"
private const val ASSISTCHECK_ROUTE = "pages/bookset/add/assistcheck/assistcheck"
private const val CAR_ASSIST_TYPE_ID = 8L

@Composable
fun AC(params: Map<String, Any?> = emptyMap(), onBack: () -> Unit = {}, onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }) {
    // This overload reads jour, rowIndex and booksetBsId from a loosely typed map, where a missing
    // rowIndex becomes -1. It supplies empty change handlers, so picks only update this
    // composable's own list.
    val jour = remember(params) { toVoucherJourData(params) }
    val rowIndex = asLong(params["rowIndex"], -1L).toInt()
    val booksetBsId = asLong(params["booksetBsId"])
    ACContent(
        jour = jour,
        rowIndex = rowIndex,
        booksetBsId = booksetBsId,
        onChange = {},
        onDollarChange = {},
        onNavigate = onNavigate,
    )
}

@Composable
fun AC(
    jour: AcVoucherJourData,
    rowIndex: Int = -1,
    booksetBsId: Long = 0L,
    onChange: (AcChangePayload) -> Unit = {},
    onDollarChange: (AcChangePayload) -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    ACContent(
        jour = jour,
        rowIndex = rowIndex,
        booksetBsId = booksetBsId,
        onChange = onChange,
        onDollarChange = onDollarChange,
        onNavigate = onNavigate,
    )
}

@Composable
private fun ACContent(
    jour: AcVoucherJourData,
    rowIndex: Int,
    booksetBsId: Long,
    onChange: (AcChangePayload) -> Unit,
    onDollarChange: (AcChangePayload) -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    val logger = remember { Logger("AddAC") }
    val scope = rememberCoroutineScope()
    // Resolved book set id sent to the assist-check picker; it stays 0 until the loading effect
    // below runs.
    val bsId = remember { mutableStateOf(0L) }
    val list = remember { mutableStateOf<List<AcAssistTypeItem>>(emptyList()) }
    val selectedIndex = remember { mutableIntStateOf(0) }
    // Holds results read from sticky events that could not be applied yet; a handler that writes
    // one clears it.
    val pendingAcResult = remember { mutableStateOf<Any?>(null) }
    val pendingCarResult = remember { mutableStateOf<Any?>(null) }
    val acCallbackKey = remember(rowIndex) { voucherEventKey("voucher.ac", rowIndex) }
    val carCallbackKey = remember(rowIndex) { voucherEventKey("voucher.car", rowIndex) }

    // rememberUpdatedState lets the listener registered below, keyed only on the event keys, call
    // the latest lambda after onChange or onDollarChange change. Only a successful write clears
    // pendingAcResult.
    val acCallback by rememberUpdatedState(remember(scope, onChange, onDollarChange) {
        { value: Any? ->
            scope.launch {
                val changed = handleVoucherAcCallback(list, selectedIndex, onChange, onDollarChange, value)
                if (changed) pendingAcResult.value = null
            }
            // Makes the lambda return Unit instead of the launched Job.
            Unit
        }
    })
    val carCallback by rememberUpdatedState(remember(scope, onChange, onDollarChange) {
        { value: Any? ->
            scope.launch {
                val changed = handleVoucherCarCallback(list, onChange, onDollarChange, value)
                if (changed) pendingCarResult.value = null
            }
            Unit
        }
    })

    // Listeners are re-registered when rowIndex changes the keys; onDispose removes them using the
    // ids that EventUtil.on returned.
    DisposableEffect(acCallbackKey, carCallbackKey) {
        val acEventId = EventUtil.on(acCallbackKey) { acCallback(it) }
        val carEventId = EventUtil.on(carCallbackKey) { carCallback(it) }
        onDispose {
            disposeVoucherEvents(acCallbackKey, acEventId, carCallbackKey, carEventId)
        }
    }

    // Pick up results that were posted before the listeners were registered.
    LaunchedEffect(acCallbackKey, carCallbackKey) {
        // A consumed sticky value is held in pending state rather than applied here, because the
        // list may still be empty at this point.
        EventUtil.consumeSticky(acCallbackKey)?.let { pendingAcResult.value = it }
        EventUtil.consumeSticky(carCallbackKey)?.let { pendingCarResult.value = it }
    }

    // Retry pending results once the type list is available.
    LaunchedEffect(list.value, pendingAcResult.value, pendingCarResult.value) {
        // With an empty list, the ac handler falls back to index 0, which fails its bounds check,
        // and the car handler finds no car row, so both results stay pending until the list
        // changes.
        pendingAcResult.value?.let {
            if (handleVoucherAcCallback(list, selectedIndex, onChange, onDollarChange, it)) pendingAcResult.value = null
        }
        pendingCarResult.value?.let {
            if (handleVoucherCarCallback(list, onChange, onDollarChange, it)) pendingCarResult.value = null
        }
    }

    // Reruns when jour or booksetBsId change, rebuilding the list from jour.ac first so rows
    // appear before the network answers.
    LaunchedEffect(jour, booksetBsId) {
        // A non-positive booksetBsId falls back to the current book set from
        // booksetManagerService.
        val resolvedBsId = if (booksetBsId > 0) booksetBsId else booksetManagerService.getCurrentBsId()
        bsId.value = resolvedBsId
        list.value = toFallbackAssistTypes(jour.ac)
        val uid = userService.getRuntimeUserId()
        // Without a positive user id and book set id, no request is made and the fallback list
        // stays.
        if (uid <= 0 || resolvedBsId <= 0) return@LaunchedEffect
        try {
            // Requests run on Dispatchers.IO, and withContext returns the result to the effect's
            // own context before state is written.
            val remote = withContext(Dispatchers.IO) { fetchAssistTypes(uid, resolvedBsId) }
            var fallbackChanged = false
            // Reassigning nextList inside the loop below does not change the iteration, which
            // walks the merged list as it was here.
            var nextList = mergeAssistTypes(remote, jour.ac)
            // Clear selections that are no longer enabled on the server.
            nextList.forEach { item ->
                if (isCarAssistType(item) || item.acId.isEmpty()) return@forEach
                // One request per non-car row that has a selection, made one after another.
                val enabledIds = withContext(Dispatchers.IO) { fetchEnabledAssistIds(uid, resolvedBsId, item.id) }
                if (!enabledIds.contains(item.acId)) {
                    nextList = nextList.map {
                        if (it.id == item.id) it.copy(acId = "", acNum = "", acName = "") else it
                    }
                    fallbackChanged = true
                }
            }
            list.value = nextList
            // Callers are told about the clearing only when at least one selection was actually
            // cleared.
            if (fallbackChanged) emitChange(onChange, onDollarChange, nextList)
        } catch (err: Exception) {
            logger.error("[AddAC] get assistcheck types failed", err.message.orEmpty())
        }
    }

    Column(modifier = Modifier.fillMaxWidth()) {
        // selectedIndex is set on click so that an assist-check result without a usable typeIndex
        // or typeId still lands on the clicked row.
        list.value.forEachIndexed { index, item ->
            AcRow(
                item = item,
                ignored = containsTypeId(jour.ignore, item.id),
                onClick = {
                    selectedIndex.intValue = index
                    if (isCarAssistType(item)) {
                        // Passes the car row's current space-separated ids to the picker as
                        // carBrandId, carSeriesId and carId.
                        val selected = readCarSelectionIds(list.value)
                        onNavigate(CAR_SYSTEM_ROUTE, mapOf(
                            "level" to 3,
                            "any" to true,
                            "event" to carCallbackKey,
                            "carBrandId" to selected.pinpaiId,
                            "carSeriesId" to selected.chexiId,
                            "carId" to selected.chexingId,
                        ))
                    } else {
                        // typeIndex and the event key are sent so that findTargetTypeIndex can
                        // match the picker's result back to this row.
                        onNavigate(ASSISTCHECK_ROUTE, mapOf(
                            "id" to item.id.toString(),
                            "bsId" to bsId.value,
                            "event" to acCallbackKey,
                            "typeIndex" to index,
                        ))
                    }
                },
            )
        }
    }
}

/**
 * rowIndex 3 gives "voucher.ac.3"; any negative rowIndex gives the bare base key, which all such
 * rows share.
 */
private fun voucherEventKey(baseKey: String, rowIndex: Int): String {
    return if (rowIndex >= 0) "$baseKey.$rowIndex" else baseKey
}

@Composable
private fun AcRow(item: AcAssistTypeItem, ignored: Boolean, onClick: () -> Unit) {
    val black = colorResource(R.color.color_000000)
    val gray = colorResource(R.color.color_8B8B8B)
    val separator = colorResource(R.color.color_F0F0F0)
    val pressed = colorResource(R.color.color_pressed)
    val white = colorResource(R.color.color_FFFFFF)
    val dangerColor = colorResource(R.color.color_C40000)
    val mutableInteractionSource = remember { MutableInteractionSource() }
    val isPressed by mutableInteractionSource.collectIsPressedAsState()

    // Indication is disabled, so press feedback comes from the interaction source: the background
    // swaps to the pressed color instead of showing a ripple.
    Column(modifier = Modifier.fillMaxWidth().background(if (isPressed) pressed else separator).clickable(interactionSource = mutableInteractionSource, indication = null, onClick = onClick)) {
        Row(modifier = Modifier.fillMaxWidth().heightIn(min = 40.dp).padding(top = 5.dp, bottom = 5.dp), verticalAlignment = Alignment.CenterVertically) {
            // The type name takes the danger color when its id appears in jour.ignore.
            Text(
                text = item.typeName,
                modifier = Modifier.weight(0.36f).padding(start = 50.dp),
                color = if (ignored) dangerColor else black,
                fontSize = displayService.getFontSize(15f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(modifier = Modifier.weight(0.64f).padding(end = 12.5.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                // Shown gray until the row has an acId.
                Text(
                    text = formatValue(item),
                    modifier = Modifier.weight(1f).padding(end = 7.5.dp),
                    color = if (item.acId.isNotEmpty()) black else gray,
                    fontSize = displayService.getFontSize(15f).sp,
                    textAlign = TextAlign.End,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Icon(symbol = "\uEAC3", iconSize = 14f, iconColor = black)
            }
        }
        HorizontalDivider(modifier = Modifier.fillMaxWidth().height(1.dp), color = white, thickness = 1.dp)
    }
}

/**
 * A non-200 code yields an empty list rather than an exception; mergeAssistTypes then turns the
 * configured ids into rows with fallback names.
 */
internal suspend fun fetchAssistTypes(uid: Long, bsId: Long): List<AcAssistTypeItem> {
    val response = httpManager.post<Map<String, Any?>>("finance/assistcheck/types/get", mapOf("uid" to uid, "bsId" to bsId))
    val code = responseCode(response)
    if (code != 200) return emptyList()
    val data = asMap(response["data"])
    return asRecordList(data?.get("types")).map {
        // typeName comes from the "type" field, or from "typeName" when "type" is blank.
        AcAssistTypeItem(
            id = asLong(it["id"]),
            typeName = asString(it["type"]).ifBlank { asString(it["typeName"]) },
        )
    }
}

/**
 * Unlike fetchAssistTypes, a non-200 code throws here, and the caller's catch then keeps the
 * fallback list.
 */
internal suspend fun fetchEnabledAssistIds(uid: Long, bsId: Long, id: Long): Set<String> {
    val response = httpManager.post<Map<String, Any?>>("finance/assistcheck/get", mapOf("uid" to uid, "bsId" to bsId, "id" to id))
    val code = responseCode(response)
    if (code != 200) throw IllegalStateException("finance/assistcheck/get returned code $code")
    val data = asMap(response["data"])
    // Only entries with isUsing true and a non-empty id count as enabled.
    return asRecordList(data?.get("list"))
        .filter { asBoolean(it["isUsing"]) }
        .map { asString(it["id"]) }
        .filter { it.isNotEmpty() }
        .toSet()
}

/**
 * Uses "code" when present, otherwise "status". A non-numeric code also falls back to status, and
 * with neither field the result is 0; for example, {"status": 200} gives 200.
 */
private fun responseCode(response: Map<String, Any?>): Int {
    return asInt(if (response["code"] == null) null else response["code"], asInt(response["status"]))
}

/**
 * The car row's acId holds up to three ids joined by single spaces, as written by
 * handleVoucherCarCallback. For example, "12 34" gives pinpaiId "12", chexiId "34" and an empty
 * chexingId, and no car row gives three empty strings.
 */
private fun readCarSelectionIds(list: List<AcAssistTypeItem>): CarSelectionIds {
    val car = list.firstOrNull { isCarAssistType(it) }
    val ids = car?.acId.orEmpty().split(" ").filter { it.isNotEmpty() }
    return CarSelectionIds(
        pinpaiId = ids.getOrElse(0) { "" },
        chexiId = ids.getOrElse(1) { "" },
        chexingId = ids.getOrElse(2) { "" },
    )
}

/**
 * Matches on the trimmed type name; fallbackAssistTypeName gives id 8 this same name, so a
 * fallback row for id 8 also counts as the car row.
 */
private fun isCarAssistType(item: AcAssistTypeItem): Boolean {
    return item.typeName.trim() == "车型"
}

// Drops the trailing price part of a model name when it contains one.
private fun toCarAssistModelName(value: String): String {
    // Example: "A B C" containing the checked character becomes "A B". A single token is returned
    // whole, and text without the character is only trimmed.
    val text = value.trim()
    if (!text.contains("万")) return text
    val parts = text.split(Regex("\\s+"))
    return if (parts.size <= 1) text else parts.dropLast(1).joinToString(" ")
}

/**
 * Joins acNum and acName with a space, skipping empty parts; the placeholder shows when there is
 * no acId or both parts are empty.
 */
private fun formatValue(item: AcAssistTypeItem): String {
    if (item.acId.isEmpty()) return "请选择"
    val value = listOf(item.acNum, item.acName).filter { it.isNotEmpty() }.joinToString(" ")
    return value.ifBlank { "请选择" }
}

/**
 * distinctBy runs before the id filter, so the first entry per id wins. Order follows jour.ac, and
 * ids of 0 or below are dropped.
 */
private fun toFallbackAssistTypes(items: List<JourAcItem>): List<AcAssistTypeItem> {
    return items.distinctBy { it.id }.filter { it.id > 0L }.map {
        AcAssistTypeItem(
            id = it.id,
            typeName = fallbackAssistTypeName(it.id),
            acId = it.acId,
            acNum = it.acNum,
            acName = it.acName,
        )
    }
}

// Keeps the remote types configured on the voucher row, then appends configured ids the server did not return.
private fun mergeAssistTypes(remote: List<AcAssistTypeItem>, items: List<JourAcItem>): List<AcAssistTypeItem> {
    // With no configured ids the result is empty even if the server returned types. Example:
    // remote ids [1, 2, 3] and configured [3, 1, 9] give [1, 3, 9], keeping remote order, dropping
    // the unconfigured 2 and appending 9 with a fallback name.
    val configured = items.filter { it.id > 0L }.distinctBy { it.id }.associateBy { it.id }
    if (configured.isEmpty()) return emptyList()
    val mergedRemote = remote.mapNotNull { item ->
        val configuredItem = configured[item.id] ?: return@mapNotNull null
        // Selection fields come from the configured entry; only id and typeName come from the
        // server.
        item.copy(
            typeName = item.typeName.ifBlank { fallbackAssistTypeName(item.id) },
            acId = configuredItem.acId,
            acNum = configuredItem.acNum,
            acName = configuredItem.acName,
        )
    }
    val consumed = mergedRemote.map { it.id }.toSet()
    val missing = items.filter { it.id > 0L && !consumed.contains(it.id) }.distinctBy { it.id }.map {
        AcAssistTypeItem(
            id = it.id,
            typeName = fallbackAssistTypeName(it.id),
            acId = it.acId,
            acNum = it.acNum,
            acName = it.acName,
        )
    }
    return mergedRemote + missing
}

/**
 * Ids 1 to 8 get fixed labels; any other id gets one generic label.
 */
private fun fallbackAssistTypeName(id: Long): String {
    return when (id) {
        1L -> "客户"
        2L -> "供应商"
        3L -> "职员"
        4L -> "部门"
        5L -> "项目"
        6L -> "存货"
        7L -> "现金流"
        8L -> "车型"
        else -> "辅助核算"
    }
}

/**
 * ignore entries are strings parsed with asLong, so "8" and "8.0" both match type 8. Non-numeric
 * entries parse to 0 and match no positive id.
 */
private fun containsTypeId(ids: List<String>, typeId: Long): Boolean {
    return ids.any { asLong(it) == typeId }
}

private fun toVoucherJourData(params: Map<String, Any?>): AcVoucherJourData {
    // jour may be a nested map, JSONObject or JSON string under "jour"; otherwise the params map
    // itself is read as the jour.
    val jour = asMap(params["jour"]) ?: params
    return AcVoucherJourData(
        ac = asRecordList(jour["ac"]).map {
            JourAcItem(
                id = asLong(it["id"]),
                acId = asString(it["acId"]),
                acNum = asString(it["acNum"]),
                acName = asString(it["acName"]),
            )
        },
        ignore = asListValue(jour["ignore"]).map { asString(it) }.filter { it.isNotEmpty() },
    )
}

/**
 * Writes id, num and name from the result into the target row, records that row as selected and
 * emits the whole list. It returns false and leaves state untouched when the value is not a map or
 * the target index is out of range.
 */
internal fun handleVoucherAcCallback(
    list: MutableState<List<AcAssistTypeItem>>,
    selectedIndex: MutableIntState,
    onChange: (AcChangePayload) -> Unit,
    onDollarChange: (AcChangePayload) -> Unit,
    value: Any?,
): Boolean {
    val map = asMap(value) ?: return false
    val targetIndex = findTargetTypeIndex(list, selectedIndex, map)
    if (targetIndex < 0 || targetIndex >= list.value.size) return false
    selectedIndex.intValue = targetIndex
    val nextList = list.value.mapIndexed { index, item ->
        if (index == targetIndex) {
            item.copy(
                acId = asString(map["id"]),
                acNum = asString(map["num"]),
                acName = asString(map["name"]),
            )
        } else {
            item
        }
    }
    list.value = nextList
    emitChange(onChange, onDollarChange, nextList)
    return true
}

/**
 * Resolution order is a valid typeIndex whose row matches typeId (or with no typeId given), then
 * the first row with typeId, then the last clicked row. Example: typeIndex 2 and typeId 5 with row
 * ids [5, 7, 3] give 0.
 */
private fun findTargetTypeIndex(
    list: MutableState<List<AcAssistTypeItem>>,
    selectedIndex: MutableIntState,
    map: Map<String, Any?>,
): Int {
    val typeId = asLong(map["typeId"], -1L)
    val typeIndex = asLong(map["typeIndex"], -1L).toInt()
    val current = list.value
    if (typeIndex in current.indices && (typeId <= 0L || current[typeIndex].id == typeId)) {
        return typeIndex
    }
    return current.indexOfFirst { it.id == typeId }.takeIf { it >= 0 } ?: selectedIndex.intValue
}

internal fun handleVoucherCarCallback(
    list: MutableState<List<AcAssistTypeItem>>,
    onChange: (AcChangePayload) -> Unit,
    onDollarChange: (AcChangePayload) -> Unit,
    value: Any?,
): Boolean {
    val map = asMap(value) ?: return false
    // Each level is read only when the level above has an id, so a chexiId without a pinpaiId is
    // ignored. Example: pinpaiId "12", chexiId "34" and chexingId "" give acId "12 34" and acNum
    // "34".
    val ids = mutableListOf<String>()
    val names = mutableListOf<String>()
    val pinpaiId = asString(map["pinpaiId"])
    if (pinpaiId.isNotEmpty()) {
        ids.add(pinpaiId)
        names.add(asString(map["pinpai"]))
        val chexiId = asString(map["chexiId"])
        if (chexiId.isNotEmpty()) {
            ids.add(chexiId)
            names.add(asString(map["chexi"]))
            val chexingId = asString(map["chexingId"])
            if (chexingId.isNotEmpty()) {
                ids.add(chexingId)
                names.add(toCarAssistModelName(asString(map["chexing"])))
            }
        }
    }
    // Every car row is rewritten, and a map with no pinpaiId clears the selection to empty
    // strings. It returns false when the list has no car row, so the caller keeps the result
    // pending.
    var matched = false
    val nextList = list.value.map { item ->
        if (!isCarAssistType(item)) item else {
            matched = true
            item.copy(acId = ids.joinToString(" "), acNum = ids.lastOrNull().orEmpty(), acName = names.joinToString(" "))
        }
    }
    if (!matched) return false
    list.value = nextList
    emitChange(onChange, onDollarChange, nextList)
    return true
}

private fun emitChange(
    onChange: (AcChangePayload) -> Unit,
    onDollarChange: (AcChangePayload) -> Unit,
    list: List<AcAssistTypeItem>,
) {
    // The payload lists every row, cleared ones included, and the same instance goes to onChange
    // and then to onDollarChange.
    val payload = AcChangePayload(list.map { JourAcItem(it.id, it.acId, it.acNum, it.acName) })
    onChange(payload)
    onDollarChange(payload)
}

/**
 * Recursively converts org.json values into Kotlin maps and lists; JSONObject.NULL becomes null,
 * and key order follows json.keys().
 */
private fun toMap(json: JSONObject): Map<String, Any?> {
    val map = linkedMapOf<String, Any?>()
    val keys = json.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        map[key] = toJsonValue(json.opt(key))
    }
    return map
}

private fun toListValue(json: JSONArray): List<Any?> {
    return buildList(json.length()) {
        for (i in 0 until json.length()) add(toJsonValue(json.opt(i)))
    }
}

private fun toJsonValue(value: Any?): Any? {
    return when {
        value === JSONObject.NULL || value == null -> null
        value is JSONObject -> toMap(value)
        value is JSONArray -> toListValue(value)
        else -> value
    }
}

/**
 * Map keys are stringified, and a String is parsed as a JSON object, with unparsable text giving
 * null.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value.entries.associate { it.key.toString() to it.value }
        is JSONObject -> toMap(value)
        is String -> runCatching { toMap(JSONObject(value)) }.getOrNull()
        else -> null
    }
}

/**
 * A String is parsed as a JSON array; unparsable text or any other type gives an empty list.
 */
private fun asListValue(value: Any?): List<Any?> {
    return when (value) {
        is List<*> -> value
        is Array<*> -> value.toList()
        is JSONArray -> toListValue(value)
        is String -> runCatching { toListValue(JSONArray(value)) }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

private fun asRecordList(value: Any?): List<Map<String, Any?>> {
    return asListValue(value).mapNotNull { asMap(it) }
}

/**
 * Numbers and booleans use toString, so a Double id of 12.0 becomes "12.0"; any other type gives
 * an empty string.
 */
private fun asString(value: Any?): String {
    if (value == null || value === JSONObject.NULL) return ""
    return when (value) {
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> ""
    }
}

/**
 * Numeric strings with a fraction are truncated, so "12.7" gives 12. Unparsable text gives
 * defaultValue, and booleans give 1 or 0.
 */
private fun asLong(value: Any?, defaultValue: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: value.toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

private fun asInt(value: Any?, defaultValue: Int = 0): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: value.toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}

/**
 * Only the exact strings "true" and "1" are true, and numbers are truncated first, so 0.5 is
 * false.
 */
private fun asBoolean(value: Any?, defaultValue: Boolean = false): Boolean {
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> value == "true" || value == "1"
        else -> defaultValue
    }
}

/**
 * Removes both listeners using the ids returned when they were registered.
 */
private fun disposeVoucherEvents(acKey: String, acEventId: String, carKey: String, carEventId: String) {
    EventUtil.off(acKey, acEventId)
    EventUtil.off(carKey, carEventId)
}
