/*
 * Renders a customer's delete-approval tab. It shows a pending card when the customer map has a
 * non-zero delApprove id, then one card for each history record whose status is not pending.
 * DelApprove starts two effects. One loads the deleting user's name and portrait through a
 * user-info POST, preferring a matching contact's name. The other checks overview authorization on
 * the IO dispatcher. Remarks edits are not stored here: they go up through onRemarksChange, and
 * the editor always shows the customer's delRemarks, so the caller must write the text back into
 * customer for the field to change. The bottom helpers turn loosely typed map values (numbers,
 * strings, booleans, JSON types) into strings, longs and record lists, falling back to empty or
 * zero.
 */
package cn.valrorio.book.pages.book.customer.create.components.del_approve

import cn.valrorio.common.services.bookService
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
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
import cn.valrorio.common.services.displayService
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.ceil

/***
 * 客户管理 - 删除审批
 * customer: 客户数据
 * list: 审批列表数据
 * contacts: 联系人列表数据
 * currentUserId: 当前用户ID
 */
@Composable
fun DelApprove(
    customer: Map<String, Any?> = emptyMap(),
    list: List<Map<String, Any?>> = emptyList(),
    contacts: List<Map<String, Any?>> = emptyList(),
    currentUserId: Long = 0L,
    modifier: Modifier = Modifier,
    onRemarksChange: (String) -> Unit = {},
) {
    // Remembered so one Logger instance survives recomposition and is handed to loadDelPerson on
    // each reload.
    val logger = remember { Logger("CustomerDelApprove") }
    // Keyed on customer and contacts, so the person is reset to an empty DelPerson whenever either
    // input changes, until the effect below fills it in again.
    var delPerson by remember(customer, contacts) { mutableStateOf(DelPerson()) }
    // Starts true so the remarks editor is enabled while the check runs; getOrDefault(true) also
    // keeps it enabled if the call throws.
    var overviewAuth by remember { mutableStateOf(true) }
    // A missing, null or non-numeric delApprove parses to 0, which means there is no pending
    // request and no pending card.
    val hasPending = customer.delApproveId() != 0L
    // The pending request is drawn from the customer map itself, so records whose trimmed status
    // is 待审批 are left out of the history; recomputed only when list changes.
    val historyList = remember(list) {
        list.filter { it.textValue("approveStatus").trim() != "待审批" }
    }

    // A key change cancels the running coroutine before starting a new one, so a reload for an
    // older customer cannot assign its result afterwards.
    LaunchedEffect(customer, contacts) {
        delPerson = loadDelPerson(customer, contacts, logger)
    }
    // Keyed on Unit, so the authorization check runs once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        overviewAuth = runCatching {
            withContext(Dispatchers.IO) { bookService.overviewAuth() }
        }.getOrDefault(true)
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        if (hasPending) {
            PendingCard(customer, delPerson, currentUserId, overviewAuth, onRemarksChange)
        }
        historyList.forEach { HistoryCard(it) }
        Spacer(Modifier.height(100.dp))
    }
}

@Composable
private fun PendingCard(
    customer: Map<String, Any?>,
    person: DelPerson,
    currentUserId: Long,
    overviewAuth: Boolean,
    onRemarksChange: (String) -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 10.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .padding(top = 10.dp, bottom = 5.dp)
    ) {
        LabelValueRow("新建时间：", customer.textValue("createTime").trim())
        LabelValueRow("删除时间：", customer.textValue("delTime").trim())
        LabelValueRow("删除原因：", customer.textValue("delReason").trim())
        // The row appears only when the lookup returned a non-zero userId.
        if (person.userId != 0L) PersonRow("删除人：", person.name, person.portrait)
        // The remarks editor appears only when delApprove is non-zero and equals currentUserId;
        // with the default currentUserId of 0 it never shows.
        if (customer.canEditRemarks(currentUserId)) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 15.dp, end = 15.dp, top = 15.dp, bottom = 20.dp)
            ) {
                Spacer(
                    Modifier
                        .fillMaxWidth()
                        .height(0.5.dp)
                        .background(colorResource(R.color.color_DCDCDC))
                )
                Row(Modifier.fillMaxWidth().padding(top = 20.dp), verticalAlignment = Alignment.Top) {
                    Text("审批备注：", Modifier.width(70.dp).padding(top = 8.dp), fontSize = displayService.getFontSize(14f).sp, color = colorResource(R.color.color_606060))
                    // The value is read from the customer's delRemarks each time, and the editor
                    // is read-only while overviewAuth is false.
                    RemarksEditor(
                        value = customer.remarksText(),
                        enabled = overviewAuth,
                        modifier = Modifier.weight(1f).padding(start = 5.dp, top = 6.dp),
                        onValueChange = onRemarksChange,
                    )
                }
            }
        } else Spacer(Modifier.height(15.dp))
    }
}

@Composable
private fun HistoryCard(item: Map<String, Any?>) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 10.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .padding(top = 10.dp, bottom = 20.dp)
    ) {
        LabelValueRow("删除时间：", item.textValue("delTime").trim())
        LabelValueRow("删除原因：", item.textValue("delReason").trim())
        // Unlike the pending card, this row always renders; a blank name is shown as 未知 by
        // PersonInfo.
        PersonRow("删除人：", item.textValue("delName").trim(), item.textValue("delPortrait").trim())
        Spacer(Modifier.fillMaxWidth().padding(start = 15.dp, end = 15.dp, top = 20.dp, bottom = 20.dp).height(1.dp).background(colorResource(R.color.color_F0F0F0)))
        LabelValueRow("审批时间：", item.textValue("approveTime").trim())
        Row(Modifier.fillMaxWidth().padding(start = 15.dp, end = 15.dp, top = 8.dp), verticalAlignment = Alignment.Top) {
            Text("审批状态：", Modifier.width(70.dp), fontSize = displayService.getFontSize(14f).sp, color = colorResource(R.color.color_606060))
            val status = item.textValue("approveStatus").trim()
            // Only the exact trimmed text 通过 is drawn green; every other status, blank included,
            // is red.
            Text(status, Modifier.weight(1f), fontSize = displayService.getFontSize(14f).sp, lineHeight = displayService.getFontSize(20f).sp, color = colorResource(if (status == "通过") R.color.color_279F45 else R.color.color_C40000))
        }
        // showText replaces blank remarks with 无.
        LabelValueRow("审批备注：", item.textValue("approveRemarks").showText())
        PersonRow("审批人：", item.textValue("approveName").trim(), item.textValue("approvePortrait").trim())
    }
}

@Composable
private fun PersonRow(label: String, name: String, portrait: String) {
    Row(
        Modifier.fillMaxWidth().padding(start = 15.dp, end = 15.dp, top = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, Modifier.width(70.dp), fontSize = displayService.getFontSize(14f).sp, color = colorResource(R.color.color_606060))
        PersonInfo(name, portrait)
    }
}

@Composable
private fun PersonInfo(name: String, portrait: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The 28dp background drawable sits under a 25dp clipped portrait, leaving a thin ring
        // around it.
        Box(Modifier.padding(end = 8.dp).size(28.dp), contentAlignment = Alignment.Center) {
            ImageThumb(R.drawable.portrait_bg, imageWidth = 28.dp, imageHeight = 28.dp, objectFit = ContentScale.Crop)
            // A blank portrait string falls back to the portrait_bg drawable, so the thumb never
            // gets an empty source.
            ImageThumb(portrait.trim().ifEmpty { R.drawable.portrait_bg }, Modifier.clip(RoundedCornerShape(12.5.dp)), imageWidth = 25.dp, imageHeight = 25.dp, imageBorderRadius = 12.5.dp, objectFit = ContentScale.Crop)
        }
        Text(name.trim().ifEmpty { "未知" }, fontSize = displayService.getFontSize(15f).sp, color = colorResource(R.color.color_000000))
    }
}

@Composable
private fun LabelValueRow(label: String, value: String) {
    Row(
        Modifier.fillMaxWidth().padding(start = 15.dp, end = 15.dp, top = 8.dp),
        verticalAlignment = Alignment.Top
    ) {
        Text(label, Modifier.width(70.dp), fontSize = displayService.getFontSize(14f).sp, color = colorResource(R.color.color_606060))
        // The value takes the remaining width by weight, so long text wraps under the fixed 70dp
        // label.
        Text(value, Modifier.weight(1f), fontSize = displayService.getFontSize(14f).sp, lineHeight = displayService.getFontSize(20f).sp, color = colorResource(R.color.color_000000))
    }
}

@Composable
private fun RemarksEditor(
    value: String,
    enabled: Boolean,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_F0F0F0), RoundedCornerShape(4.dp))
            .padding(start = 8.dp, end = 8.dp, top = 5.dp, bottom = 5.dp)
    ) {
        BasicTextField(
            value = value,
            onValueChange = { onValueChange(it.take(500)) },
            enabled = enabled,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
            textStyle = TextStyle(fontSize = displayService.getFontSize(14f).sp, color = colorResource(R.color.color_000000)),
            modifier = Modifier.fillMaxWidth().heightIn(min = remarksHeight(value).dp),
            decorationBox = { inner ->
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    // The placeholder shows only for an exactly empty value; whitespace hides it,
                    // though remarksHeight still treats that as empty and returns 150.
                    if (value.isEmpty()) Text("备注...", fontSize = displayService.getFontSize(14f).sp, color = colorResource(R.color.color_A9A9A9))
                    inner()
                }
            }
        )
    }
}

private suspend fun loadDelPerson(
    customer: Map<String, Any?>,
    contacts: List<Map<String, Any?>>,
    logger: Logger,
): DelPerson {
    // No pending approval means no network request.
    if (customer.delApproveId() == 0L) return DelPerson()
    val delId = customer.longValue("delId")
    // A non-positive or unparsable delId also skips the request.
    if (delId <= 0L) return DelPerson()
    return try {
        val response = withContext(Dispatchers.IO) {
            // A single id is sent, so only the first returned record is used.
            httpManager.post<Map<String, Any?>>("user/get/usersInfo", mapOf("userIds" to listOf(delId)))
        }
        // responseCode reads code, falling back to status; any other value, including a missing
        // one (0), gives an empty person.
        if (response.responseCode() != 200) return DelPerson()
        // data may be a List, a JSONArray or a JSON string; if it is empty or unparsable, the
        // result is an empty person.
        val user = response["data"].asRecordList().firstOrNull() ?: return DelPerson()
        val userId = user.longValue("userId")
        val resolvedName = user.textValue("name").trim()
        DelPerson(
            userId = userId,
            name = resolveContactName(userId, resolvedName, contacts),
            portrait = user.textValue("portrait").trim()
        )
    } catch (error: Throwable) {
        logger.warn("[CustomerDelApprove] loadDelPerson failed", error.message.orEmpty())
        DelPerson()
    }
}

/**
 * A contact's trimmed name wins over the server name. Example: userId 42 with a contact
 * {userId:"42", name:" x "} gives "x"; a blank contact name or no match returns fallback.
 */
private fun resolveContactName(userId: Long, fallback: String, contacts: List<Map<String, Any?>>): String {
    if (userId <= 0L) return fallback
    return contacts.firstOrNull { it.longValue("userId") == userId }
        ?.textValue("name")
        ?.trim()
        .orEmpty()
        .ifEmpty { fallback }
}

private fun Map<String, Any?>.delApproveId(): Long = longValue("delApprove")

private fun Map<String, Any?>.canEditRemarks(currentUserId: Long): Boolean {
    val delApprove = delApproveId()
    // The zero check stops a default currentUserId of 0 from matching a customer that has no
    // approver.
    return delApprove != 0L && delApprove == currentUserId
}

private fun Map<String, Any?>.remarksText(): String = textValue("delRemarks")

// Estimates the editor height in dp: 26 units per wrapped line, CJK chars count 1, others 0.5.
private fun remarksHeight(text: String): Int {
    // Example: 3 lines of 60 Chinese characters each wrap to ceil(60/26)=3 lines apiece, 9 in all,
    // giving 9*26+8*5+50=324; a short "abc" gives 1 line and 76, which is raised to 150.
    val trimmed = text.trim()
    if (trimmed.isEmpty()) return 150
    val lines = trimmed.split("\n").sumOf { line ->
        val length = line.sumOf { char -> if (char.isChineseChar()) 1.0 else 0.5 }
        // An empty line between newlines still counts as one line.
        if (length <= 0.0) 1 else ceil(length / 26.0).toInt()
    }
    return (lines * 26 + (lines - 1) * 5 + 50).coerceAtLeast(150)
}

private fun String.showText(): String {
    val trimmed = trim()
    return trimmed.ifEmpty { "无" }
}

/**
 * null, maps, lists and JSONObject.NULL all become an empty string.
 */
private fun Any?.asString(): String = when (this) {
    is String -> this
    is Number -> toString()
    is Boolean -> toString()
    else -> ""
}

/**
 * Strings are trimmed and must be whole integers ("12.5" gives the default); other numbers are
 * truncated (3.9 becomes 3); booleans become 1 or 0.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long = when (this) {
    is Number -> toLong()
    is String -> trim().toLongOrNull() ?: defaultValue
    is Boolean -> if (this) 1L else 0L
    else -> defaultValue
}

/**
 * toInt truncates, so a code outside the Int range wraps instead of failing.
 */
private fun Map<String, Any?>.responseCode(): Int = (this["code"] ?: this["status"]).asLong().toInt()

private fun Map<String, Any?>.textValue(key: String): String = this[key].asString()

private fun Map<String, Any?>.longValue(key: String): Long = this[key].asLong()

/**
 * Elements that are neither a Map nor a JSONObject are dropped, and a string that fails to parse
 * as a JSON array yields an empty list.
 */
private fun Any?.asRecordList(): List<Map<String, Any?>> = when (this) {
    is List<*> -> mapNotNull { it.asRecord() }
    is JSONArray -> (0 until length()).mapNotNull { index -> opt(index).asRecord() }
    is String -> runCatching { JSONArray(this).toRecordList() }.getOrDefault(emptyList())
    else -> emptyList()
}

private fun JSONArray.toRecordList(): List<Map<String, Any?>> =
    (0 until length()).mapNotNull { index -> opt(index).asRecord() }

/**
 * Map keys go through toString, so a null key becomes "null", and when two keys share a string
 * form the later entry wins; JSONObject values are kept as opt returns them.
 */
private fun Any?.asRecord(): Map<String, Any?>? = when (this) {
    is Map<*, *> -> entries.associate { (key, value) -> key.toString() to value }
    is JSONObject -> keys().asSequence().associateWith { key -> opt(key) }
    else -> null
}

/**
 * Only characters in U+4E00..U+9FA5 count as Chinese; full-width punctuation and all other
 * characters count as half width.
 */
private fun Char.isChineseChar(): Boolean = this in '\u4e00'..'\u9fa5'
