/*
 * Renders the procedure-materials row of the car bill form and opens a procedure page to edit the
 * materials. The row shows how many materials are selected and which required ones are missing.
 * ProcedureMat reads its defaults from the BillService bill; on tap it either hands off to a
 * caller-supplied onClick or, when the service grants overview and modify rights, registers a
 * one-shot EventUtil listener under a timestamped callback id and navigates with that id plus bill
 * and book snapshots. When the page fires the event, the payload (a map, JSONObject or JSON
 * string) is normalised by the private helpers into plain maps and lists and written back into the
 * bill. ProcedureMatContent holds no state and derives the count and missing-items text from its
 * arguments on each composition.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.BillService
import cn.valrorio.common.components.Icon
import cn.valrorio.common.models.BillDetail
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import org.json.JSONArray
import org.json.JSONObject

/**
 * Route passed as the first argument to onNavigate when the procedure page is opened.
 */
private const val PROCEDURE_ROUTE = "pages/book/car/procedure/procedure"

// Event id and handle of the listener registered by the most recent open of the procedure page
private var pendingProcedureListener: Pair<String, String>? = null

/**
 * Defaults read from billService only when the caller omits them; a changed bill shows up only
 * after a recomposition.
 */
@Composable
fun ProcedureMat(
    billService: BillService = BillService.getInstance(),
    modifier: Modifier = Modifier,
    billType: String = billService.bill.billType,
    carType: String = billService.bill.carType,
    procedureMat: List<Any> = billService.bill.procedureMat, // 手续材料
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
    onProcedureMatChange: (List<Any>) -> Unit = { billService.bill.procedureMat = it },
    onModified: () -> Unit = {},
    onClick: (() -> Unit)? = null
) {
    // These delegates let the event listener and the remembered click lambda, which outlive one
    // composition, call the latest callbacks instead of those captured when they were created.
    val currentOnNavigate by rememberUpdatedState(onNavigate)
    val currentOnProcedureMatChange by rememberUpdatedState(onProcedureMatChange)
    val currentOnModified by rememberUpdatedState(onModified)
    val currentOnClick by rememberUpdatedState(onClick)

    // Applies the result sent back by the procedure page
    fun applyProcedurePayload(payload: Any?) {
        // A null or unparseable payload becomes an empty map, so the list falls back to empty and
        // onProcedureMatChange receives an empty list.
        val root = payload.asProcedureMatMap() ?: emptyMap()
        val bill = root["bill"].asProcedureMatMap()
        // Precedence is top-level procedureMat, then bill.procedureMat, then top-level list; the
        // first non-null value wins even if it is empty.
        val sourceList = root["procedureMat"] ?: bill?.get("procedureMat") ?: root["list"]
        currentOnProcedureMatChange(sourceList.toProcedureMatPlainList())

        // The nested bill value is only a default used when the top-level key is absent or JSON
        // null; e.g. a top-level "" yields "" and the existing insurance is kept.
        val compulsory = root["compulsoryInsurance"].asProcedureMatString(
            bill?.get("compulsoryInsurance").asProcedureMatString()
        )
        // Blank values never overwrite the bill, so the payload cannot clear an insurance field.
        if (compulsory.isNotBlank()) {
            billService.bill.compulsoryInsurance = compulsory
        }
        val commercial = root["commercialInsurance"].asProcedureMatString(
            bill?.get("commercialInsurance").asProcedureMatString()
        )
        if (commercial.isNotBlank()) {
            billService.bill.commercialInsurance = commercial
        }
        // Runs after every payload, whether or not any value changed.
        currentOnModified()
    }

    fun openProcedurePage() {
        // A caller-supplied onClick replaces the built-in flow entirely, including the permission
        // check and navigation.
        currentOnClick?.invoke()
        if (currentOnClick != null) return

        // All three permission checks must pass; otherwise only the read-only tip is shown.
        if (billService.overviewAuth() && billService.canModifyInfo() && billService.canModifyBasicInfo()) {
            // The timestamp makes the id distinct per open; it is sent as both callbackId and
            // event.
            val callbackId = "car_create_procedure_cb_${System.currentTimeMillis()}"
            // Declared before registration so the handler can read the handle that EventUtil.on
            // returns.
            var listenerHandle = ""
            // Removes the listener left by an earlier open, so at most one listener from this row
            // is registered at a time.
            pendingProcedureListener?.let { (previousId, previousHandle) -> EventUtil.off(previousId, previousHandle) }
            // The handler unregisters itself after the first payload, so each open applies at most
            // one result.
            listenerHandle = EventUtil.on(callbackId) { payload ->
                applyProcedurePayload(payload)
                EventUtil.off(callbackId, listenerHandle)
            }
            // Recorded so the next open can remove this listener if no payload arrives.
            pendingProcedureListener = callbackId to listenerHandle

            currentOnNavigate(
                PROCEDURE_ROUTE,
                mapOf(
                    "billId" to billService.bill.billId,
                    "routeBillId" to billService.routeParams["routeBillId"],
                    "bookId" to billService.routeParams["bookId"].asProcedureMatLong(bookService.bookId),
                    "type" to "修改",
                    "callbackId" to callbackId,
                    "event" to callbackId,
                    "closed" to billService.bill.closed,
                    "overviewAuth" to billService.overviewAuth(),
                    "bill" to billService.bill.toProcedureMatBillMap(),
                    "book" to resolveProcedureMatBookRouteMap(billService),
                    "target" to billService.targetParams()
                )
            )
        } else {
            billService.showReadonlyTip()
        }
    }

    ProcedureMatContent(
        modifier = modifier,
        billType = billType,
        carType = carType,
        procedureMat = procedureMat,
        onClick = remember(billService) { { openProcedurePage() } }
    )
}

@Composable
private fun ProcedureMatContent(
    modifier: Modifier,
    billType: String,
    carType: String,
    procedureMat: List<Any>,
    onClick: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    // Pressed state drives the row background in place of a ripple, since indication is null.
    val isPressed = interactionSource.collectIsPressedWithQuickTapAsState()
    val count = procedureMat.size
    // Recomputed on each composition from the current bill type, car type and selection.
    val missingText = getProcedureMissingText(billType, carType, procedureMat)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(color = colorResource(id = R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = Dp(displayService.getFontSize(41f)))
                .background(color = colorResource(id = if (isPressed.value) R.color.color_pressed else R.color.color_FFFFFF))
                .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
                .padding(start = Dp(15f), end = Dp(13f)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "手续材料",
                color = colorResource(id = R.color.color_000000),
                fontSize = displayService.getFontSize(14f).sp,
                fontWeight = FontWeight.Normal
            )
            Row(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = Dp(displayService.getFontSize(40f)))
                    .padding(start = Dp(10f)),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // No items shows the grey placeholder; otherwise the count is shown in bold.
                Text(
                    text = if (count == 0) "请选择" else "已选${count}项",
                    color = colorResource(id = if (count == 0) R.color.color_A9A9A9 else R.color.color_000000),
                    fontSize = displayService.getFontSize(16f).sp,
                    fontWeight = if (count == 0) FontWeight.Normal else FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // The red missing text appears only once at least one item is selected; an empty
                // selection shows just the placeholder.
                if (count > 0 && missingText.show) {
                    Text(
                        text = missingText.value,
                        modifier = Modifier
                            .weight(1f, fill = false)
                            .padding(start = Dp(10f)),
                        color = colorResource(id = R.color.color_C40000),
                        fontSize = displayService.getFontSize(14f).sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }
            Icon(
                symbol = "\uEAC3",
                iconSize = 14f,
                iconColor = colorResource(id = R.color.color_8B8B8B),
                modifier = Modifier.padding(start = Dp(5f))
            )
        }
        // Thin divider inset 15 on both sides under the row.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = Dp(15f), end = Dp(15f)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(Dp(0.5f))
                    .background(color = colorResource(id = R.color.color_F0F0F0))
            )
        }
    }
}

/**
 * The private-car mortgage branch must come before the general mortgage branch, or it would never
 * match; unknown bill types require nothing and so never show missing text.
 */
private fun getProcedureRequiredList(billType: String, carType: String): List<String> {
    return when {
        billType == "二手车" -> listOf("行驶证", "登记证", "原车主复印件")
        billType == "新车" -> listOf("车辆合格证")
        billType == "抵押车" && carType == "私家车" -> listOf("行驶证", "登记证", "原车主复印件", "原车主的抵押合同", "交易合同", "转账记录")
        billType == "抵押车" -> listOf("行驶证", "登记证", "原车主复印件", "交易合同", "转账记录")
        else -> emptyList()
    }
}

/**
 * Example: billType "二手车" with one item named "行驶证" gives show = true and value "缺:登记证,原车主复印件";
 * names must match exactly after trimming.
 */
private fun getProcedureMissingText(billType: String, carType: String, procedureMat: List<Any>): ProcedureMissingText {
    val selected = procedureMat.mapNotNull { item ->
        procedureItemName(item).takeIf { it.isNotBlank() }
    }
    val missing = getProcedureRequiredList(billType, carType)
        .filter { selected.contains(it).not() }
        .map { if (it == "已过到公司户") "收购至公司名下" else it }
    return ProcedureMissingText(
        show = missing.isNotEmpty(),
        value = "缺:${missing.joinToString(",")}"
    )
}

/**
 * Items of other types, or without a name, yield "" and are skipped by the caller.
 */
private fun procedureItemName(value: Any?): String {
    return when (value) {
        is Map<*, *> -> value["name"]?.toString()?.trim().orEmpty()
        is JSONObject -> value.optString("name").trim()
        is String -> parseProcedureItemNameFromString(value)
        else -> ""
    }
}

/**
 * A plain string is its own name; text starting with "{" that fails to parse is returned whole,
 * trimmed.
 */
private fun parseProcedureItemNameFromString(value: String): String {
    val text = value.trim()
    if (!text.startsWith("{")) return text
    return runCatching { JSONObject(text).optString("name").trim() }.getOrDefault(text)
}

@Suppress("UNCHECKED_CAST")
private fun Any?.asProcedureMatMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> this as Map<String, Any?>
        is JSONObject -> keys().asSequence().associateWith { opt(it) }
        is String -> runCatching { JSONObject(trim()).asProcedureMatMap() }.getOrNull()
        else -> null
    }
}

/**
 * JSONObject.NULL is treated like null; non-strings use toString, e.g. 12 becomes "12", and the
 * result is trimmed.
 */
private fun Any?.asProcedureMatString(defaultValue: String = ""): String {
    val text = if (this != null && this != JSONObject.NULL) {
        (this as? String) ?: toString()
    } else {
        defaultValue
    }
    return text.trim()
}

/**
 * Numbers are truncated by toLong; strings must be whole integers, so " 42 " gives 42 while "4.2"
 * gives the default.
 */
private fun Any?.asProcedureMatLong(defaultValue: Long = 0L): Long {
    if (this is Number) return toLong()
    if (this is String) {
        trim().toLongOrNull()?.let { return it }
    }
    return defaultValue
}

/**
 * Normalises a list from any payload shape; null elements are dropped. A string starting with "["
 * is parsed as a JSON array, empty on failure; any other non-blank string becomes one item with an
 * empty money.
 */
private fun Any?.toProcedureMatPlainList(): List<Any> {
    if (this == null || this == JSONObject.NULL) return emptyList()
    return when (this) {
        is List<*> -> mapNotNull { it.toProcedureMatPlainValue() }
        is Array<*> -> mapNotNull { it.toProcedureMatPlainValue() }
        is JSONArray -> List(length()) { opt(it).toProcedureMatPlainValue() }.filterNotNull()
        is String -> {
            val text = trim()
            when {
                text.isBlank() -> emptyList()
                text.startsWith("[") -> runCatching {
                    val array = JSONArray(text)
                    List(array.length()) { array.opt(it).toProcedureMatPlainValue() }.filterNotNull()
                }.getOrDefault(emptyList())
                else -> listOf(mapOf("name" to text, "money" to ""))
            }
        }
        else -> listOfNotNull(toProcedureMatPlainValue())
    }
}

/**
 * JSON objects become maps, blank strings are dropped, a "{" string that fails to parse is kept as
 * raw text, and other values such as numbers pass through unchanged.
 */
private fun Any?.toProcedureMatPlainValue(): Any? {
    if (this == null || this == JSONObject.NULL) return null
    return when (this) {
        is JSONObject -> asProcedureMatMap()
        is Map<*, *> -> asProcedureMatMap()
        is String -> {
            val text = trim()
            if (text.startsWith("{")) {
                runCatching { JSONObject(text).asProcedureMatMap() }.getOrNull() ?: text
            } else {
                text.takeIf { it.isNotBlank() }?.let { mapOf("name" to it, "money" to "") }
            }
        }
        else -> this
    }
}

/**
 * A book map in the route params wins, with bookId defaulting to 0 there; otherwise bookId falls
 * back to bookService.bookId and the role to the current book's.
 */
private fun resolveProcedureMatBookRouteMap(billService: BillService): Map<String, Any> {
    val book = billService.routeParams["book"].asProcedureMatMap()
    if (book != null) {
        return mapOf(
            "bookId" to book["bookId"].asProcedureMatLong(),
            "bookRole" to book["bookRole"].asProcedureMatString()
        )
    }
    return mapOf(
        "bookId" to billService.routeParams["bookId"].asProcedureMatLong(bookService.bookId),
        "bookRole" to (bookService.getBook()?.bookRole ?: "")
    )
}

/**
 * Snapshot sent to the procedure page; the procedureMat list is passed as the same object held by
 * the bill.
 */
private fun BillDetail.toProcedureMatBillMap(): Map<String, Any> {
    return mapOf(
        "billId" to billId,
        "billType" to billType,
        "carType" to carType,
        "procedureMat" to procedureMat,
        "compulsoryInsurance" to compulsoryInsurance,
        "commercialInsurance" to commercialInsurance
    )
}
