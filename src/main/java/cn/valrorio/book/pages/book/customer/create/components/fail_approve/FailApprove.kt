/*
 * Renders a customer's loss-approval view: a pending card for the current loss record, shown when
 * the record has a nonzero approver id, followed by one card per processed approval entry in list.
 * Two effects fill in state. One posts the loss operator's id to the user-info endpoint and
 * prefers that user's name from contacts. The other asks bookService whether overview rights are
 * granted. Remarks editing is hoisted: the field reads failRemarks from customer and sends each
 * edit to onRemarksChange, so the text only changes once the caller writes it back into customer.
 * The private Map and Any? helpers coerce loosely typed JSON values into strings, longs and record
 * lists.
 */
package cn.valrorio.book.pages.book.customer.create.components.fail_approve

import cn.valrorio.common.services.bookService
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

@Composable
fun FailApprove(
    customer: Map<String, Any?> = emptyMap(),
    list: List<Map<String, Any?>> = emptyList(),
    contacts: List<Map<String, Any?>> = emptyList(),
    currentUserId: Long = 0L,
    modifier: Modifier = Modifier,
    onRemarksChange: (remarks: String) -> Unit = {},
) {
    // Remembered so every recomposition logs through the same Logger instance.
    val logger = remember { Logger("CustomerFailApprove") }
    // The approver id is read from the "failApprove" key; 0 means no approval is pending, and it
    // gates both the pending card and the remarks editor.
    val failApproveId = customer.failApproveId()
    val failId = customer.longValue("failId")
    // Keyed on both ids, so a change to either resets the operator to a fresh FailPerson until the
    // effect below finishes reloading it.
    var failPerson by remember(failApproveId, failId) { mutableStateOf(FailPerson()) }
    // Starts as true, so the editor can appear before the auth call returns and stays allowed if
    // that call throws.
    var overviewAuth by remember { mutableStateOf(true) }

    // Records still waiting for approval are not shown in the history
    val processedHistory = remember(list) {
        // The status is trimmed before comparing, so a padded " 待审批 " is dropped too, while a
        // missing status reads as "" and is kept.
        list.filter { it.textValue("approveStatus").trim() != "待审批" }
    }

    // Restarts whenever either id or the contacts list changes, cancelling any request still in
    // flight.
    LaunchedEffect(failApproveId, failId, contacts) {
        failPerson = loadFailPerson(customer = customer, contacts = contacts, logger = logger)
    }
    // Keyed on Unit, so the auth flag is fetched once each time this composable enters
    // composition; any failure falls back to true.
    LaunchedEffect(Unit) {
        overviewAuth = runCatching {
            withContext(Dispatchers.IO) { bookService.overviewAuth() }
        }.getOrDefault(true)
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .background(colorResource(R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        if (failApproveId != 0L) {
            PendingCard(
                customer = customer,
                failPerson = failPerson,
                currentUserId = currentUserId,
                overviewAuth = overviewAuth,
                onRemarksChange = onRemarksChange
            )
        }

        processedHistory.forEach { item ->
            HistoryCard(item = item)
        }

        Spacer(modifier = Modifier.height(100.dp))
    }
}

@Composable
private fun PendingCard(
    customer: Map<String, Any?>,
    failPerson: FailPerson,
    currentUserId: Long,
    overviewAuth: Boolean,
    onRemarksChange: (remarks: String) -> Unit
) {
    // The first padding sits outside the white background, so a 10dp strip of the grey page shows
    // above each card; the second pads inside it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .padding(top = 10.dp, bottom = 5.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        LabelValueRow(label = "新建时间：", value = customer.textValue("createTime").trim())
        LabelValueRow(label = "流失时间：", value = customer.textValue("failTime").trim())
        // Reason and summary go through showText, so blank values print "无", while the two time
        // rows above print blank text as is.
        LabelValueRow(label = "流失原因：", value = showText(customer.textValue("failReason")))
        // The pending card reads only lostSummary, whereas history cards prefer failSummary and
        // fall back to lostSummary.
        LabelValueRow(label = "总结启示：", value = showText(customer.textValue("lostSummary")))

        // The operator row is hidden until loadFailPerson returns a nonzero userId, which it only
        // does after a successful lookup.
        if (failPerson.userId != 0L) {
            PersonRow(label = "操作人：", name = failPerson.name, portrait = failPerson.portrait)
        }

        // The editor is shown only to the approver. For example, failApprove 42 with currentUserId
        // 42 and overviewAuth true shows it, while ids of 0 on both sides do not, because of the
        // nonzero check.
        if (customer.canEditRemarks(currentUserId, overviewAuth)) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 15.dp, top = 15.dp, end = 15.dp, bottom = 20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Spacer(modifier = Modifier
                    .fillMaxWidth()
                    .height(0.5.dp)
                    .background(colorResource(R.color.color_DCDCDC))
                )

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 20.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        text = "审批备注：",
                        modifier = Modifier
                            .width(80.dp)
                            .padding(top = 8.dp),
                        color = colorResource(R.color.color_606060),
                        fontSize = getDisplayService().getFontSize(14f).sp,
                        lineHeight = getDisplayService().getFontSize(16f).sp,
                        softWrap = false,
                        maxLines = 1
                    )
                    // The field shows customer's failRemarks rather than local state, so typed
                    // text appears only after the caller stores it back through onRemarksChange.
                    RemarksEditor(
                        value = customer.remarksText(),
                        onValueChange = onRemarksChange,
                        modifier = Modifier
                            .weight(1f)
                            .padding(start = 5.dp, top = 6.dp)
                    )
                }
            }
        } else {
            // Without the editor the card just gets 15dp of bottom spacing.
            Spacer(modifier = Modifier.height(15.dp))
        }
    }
}

@Composable
private fun HistoryCard(item: Map<String, Any?>) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .padding(top = 10.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        LabelValueRow(label = "流失时间：", value = item.textValue("failTime").trim())
        LabelValueRow(label = "流失原因：", value = showText(item.textValue("failReason")))
        LabelValueRow(label = "总结启示：", value = item.failSummaryText())
        // Unlike the pending card, history always shows the operator row; a blank name shows "未知"
        // via PersonInfo.
        PersonRow(
            label = "操作人：",
            name = item.textValue("failName").trim(),
            portrait = item.textValue("failPortrait").trim()
        )

        // The padding comes before height and background, so the grey line is 1dp tall, inset 15dp
        // on each side, with 20dp of space above and below.
        Spacer(modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, top = 20.dp, end = 15.dp, bottom = 20.dp)
            .height(1.dp)
            .background(colorResource(R.color.color_F0F0F0))
        )

        LabelValueRow(label = "审批时间：", value = item.textValue("approveTime").trim())

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, top = 8.dp, end = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = "审批状态：",
                modifier = Modifier.width(80.dp),
                color = colorResource(R.color.color_606060),
                fontSize = getDisplayService().getFontSize(14f).sp,
                lineHeight = getDisplayService().getFontSize(16f).sp,
                softWrap = false,
                maxLines = 1
            )
            // Only an exact trimmed "通过" is drawn green; every other status, including an empty
            // one, is red.
            Text(
                text = item.textValue("approveStatus").trim(),
                modifier = Modifier.weight(1f),
                color = colorResource(
                    if (item.textValue("approveStatus").trim() == "通过") {
                        R.color.color_279F45
                    } else {
                        R.color.color_C40000
                    }
                ),
                fontSize = getDisplayService().getFontSize(14f).sp,
                lineHeight = getDisplayService().getFontSize(16f).sp
            )
        }

        LabelValueRow(label = "审批备注：", value = showText(item.textValue("approveRemarks")))
        PersonRow(
            label = "审批人：",
            name = item.textValue("approveName").trim(),
            portrait = item.textValue("approvePortrait").trim()
        )
    }
}

@Composable
private fun PersonRow(label: String, name: String, portrait: String) {
    // The 80dp single-line label matches LabelValueRow, so person rows line up with the text rows.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, top = 8.dp, end = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            modifier = Modifier.width(80.dp),
            color = colorResource(R.color.color_606060),
            fontSize = getDisplayService().getFontSize(14f).sp,
            lineHeight = getDisplayService().getFontSize(16f).sp,
            softWrap = false,
            maxLines = 1
        )
        PersonInfo(name = name, portrait = portrait)
    }
}

@Composable
private fun PersonInfo(name: String, portrait: String) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .padding(end = 8.dp)
                .size(28.dp),
            contentAlignment = Alignment.Center
        ) {
            ImageThumb(
                src = portrait.trim().ifEmpty { R.drawable.portrait_bg },
                modifier = Modifier.clip(RoundedCornerShape(12.5.dp)),
                imageWidth = 25.dp,
                imageHeight = 25.dp,
                imageBorderRadius = 12.5.dp,
                objectFit = ContentScale.Crop
            )
        }
        Text(
            text = name.trim().ifEmpty { "未知" },
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(15f).sp,
            lineHeight = getDisplayService().getFontSize(17f).sp
        )
    }
}

/**
 * The label keeps a fixed 80dp width without wrapping, while the value takes the remaining width
 * and may wrap over several lines.
 */
@Composable
private fun LabelValueRow(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, top = 8.dp, end = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = label,
            modifier = Modifier.width(80.dp),
            color = colorResource(R.color.color_606060),
            fontSize = getDisplayService().getFontSize(14f).sp,
            lineHeight = getDisplayService().getFontSize(16f).sp,
            softWrap = false,
            maxLines = 1
        )
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(14f).sp,
            lineHeight = getDisplayService().getFontSize(16f).sp
        )
    }
}

@Composable
private fun RemarksEditor(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_F0F0F0), RoundedCornerShape(4.dp))
            .padding(start = 8.dp, top = 5.dp, end = 8.dp, bottom = 5.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // The cut happens before the callback, so pasting 600 characters hands the caller the
        // first 500 instead of rejecting the edit.
        BasicTextField(
            value = value,
            // Remarks are capped at 500 characters
            onValueChange = { onValueChange(it.take(500)) },
            modifier = Modifier
                .fillMaxWidth()
                .height(100.dp),
            textStyle = TextStyle(
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(14f).sp,
                lineHeight = getDisplayService().getFontSize(16f).sp
            ),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The hint is drawn only while the value is empty, in the same Box and beneath
                    // the real text field, so it disappears on the first typed character.
                    if (value.isEmpty()) {
                        Text(
                            text = "备注...",
                            color = colorResource(R.color.color_A9A9A9),
                            fontSize = getDisplayService().getFontSize(14f).sp,
                            lineHeight = getDisplayService().getFontSize(16f).sp
                        )
                    }
                    innerTextField()
                }
            }
        )
    }
}

private suspend fun loadFailPerson(
    customer: Map<String, Any?>,
    contacts: List<Map<String, Any?>>,
    logger: Logger
): FailPerson {
    // Checked again here so the function returns an empty person on its own, without relying on
    // its caller, when nothing is pending.
    if (customer.failApproveId() == 0L) return FailPerson()

    val failId = customer.longValue("failId")
    // A missing, non-numeric or negative failId skips the request entirely.
    if (failId <= 0L) return FailPerson()

    return runCatching {
        val response = withContext(Dispatchers.IO) {
            // The endpoint takes a list of ids; only the single failId is sent, and the call runs
            // on the IO dispatcher.
            httpManager.post<Map<String, Any?>>(
                url = "user/get/usersInfo",
                data = mapOf("userIds" to listOf(failId))
            )
        }
        // runCatching is inline, so this return leaves loadFailPerson directly; any code other
        // than 200, including a missing one read as 0, gives an empty person.
        if (response.responseCode() != 200) return FailPerson()

        // The data field may be a list, a JSONArray or a JSON string; only its first record is
        // used.
        val data = response["data"].asRecordList().firstOrNull() ?: return FailPerson()
        val userId = data.longValue("userId")
        FailPerson(
            userId = userId,
            name = resolveContactName(
                userId = userId,
                fallback = data.textValue("name").trim(),
                contacts = contacts
            ),
            portrait = data.textValue("portrait").trim()
        )
    }.getOrElse {
        // Every exception, network or parsing, is logged with its message and turned into an empty
        // person, so the screen just hides the operator row.
        logger.warn("[CustomerFailApprove] loadFailPerson failed", it.message.orEmpty())
        FailPerson()
    }
}

/** Prefers the contact's name for [userId], falling back to [fallback] when none is known. */
private fun resolveContactName(
    userId: Long,
    fallback: String,
    contacts: List<Map<String, Any?>>
): String {
    // Ids of 0 or below never match a contact, so the name from the server is used.
    if (userId <= 0L) return fallback
    // The contact id is coerced by asLong, so a contact with userId "7" matches 7; the first
    // matching contact wins.
    val name = contacts.firstOrNull { it.longValue("userId") == userId }?.textValue("name")
    // A matching contact with a blank name still falls back, e.g. name " " with fallback "x" gives
    // "x".
    return (name ?: "").trim().ifEmpty { fallback }
}

private fun Map<String, Any?>.failApproveId(): Long {
    return longValue("failApprove")
}

/**
 * All three conditions must hold: auth granted, an approver assigned, and that approver being the
 * current user.
 */
private fun Map<String, Any?>.canEditRemarks(currentUserId: Long, overviewAuth: Boolean): Boolean {
    val failApproveId = failApproveId()
    return overviewAuth && failApproveId != 0L && failApproveId == currentUserId
}

private fun Map<String, Any?>.remarksText(): String {
    return textValue("failRemarks")
}

/**
 * failSummary wins when non-blank; otherwise lostSummary is used. For example "  " and "x" give
 * "x", and when both are blank the result is "无".
 */
private fun Map<String, Any?>.failSummaryText(): String {
    val summary = textValue("failSummary").trim()
    return showText(summary.ifEmpty { textValue("lostSummary") })
}

/**
 * Trims the value and replaces blank text with "无", so label rows never show an empty value.
 */
private fun showText(value: String): String {
    return value.trim().ifEmpty { "无" }
}

// Uses "code" when present, otherwise "status"
private fun Map<String, Any?>.responseCode(): Int {
    // A null "code" also falls through to "status"; for example {"status":"200"} gives 200, and
    // when neither key is present the result is 0.
    return (this["code"] ?: this["status"]).asLong().toInt()
}

private fun Map<String, Any?>.textValue(key: String): String {
    return this[key].asString()
}

private fun Map<String, Any?>.longValue(key: String): Long {
    return this[key].asLong()
}

/**
 * Numbers and booleans are printed with toString, so 3.0 becomes "3.0"; null, maps, lists and
 * JSONObject.NULL all give "".
 */
private fun Any?.asString(): String {
    return when (this) {
        is String -> this
        is Number -> toString()
        is Boolean -> toString()
        else -> ""
    }
}

/**
 * Numbers are truncated, so 12.9 becomes 12; a string such as "12.5" fails toLongOrNull and gives
 * the default; true maps to 1.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Accepts a list, a JSONArray or JSON text; malformed text gives an empty list, and elements that
 * are not records are dropped.
 */
private fun Any?.asRecordList(): List<Map<String, Any?>> {
    return when (this) {
        is List<*> -> mapNotNull { it.asRecord() }
        is JSONArray -> toRecordList()
        is String -> runCatching {
            JSONArray(this).toRecordList()
        }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

private fun JSONArray.toRecordList(): List<Map<String, Any?>> {
    val list = ArrayList<Map<String, Any?>>()
    // opt never throws for an index inside the range, and entries that are not objects are skipped
    // rather than failing the whole list.
    for (index in 0 until length()) {
        val record = opt(index).asRecord()
        if (record != null) {
            list.add(record)
        }
    }
    return list
}

private fun Any?.asRecord(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { (key, value) -> key.toString() to value }
        is JSONObject -> {
            // LinkedHashMap keeps the JSONObject's key iteration order; JSON nulls are copied as
            // JSONObject.NULL, which textValue and longValue read as "" and 0.
            val map = LinkedHashMap<String, Any?>()
            val keys = keys()
            while (keys.hasNext()) {
                val key = keys.next()
                map[key] = opt(key)
            }
            map
        }
        else -> null
    }
}
