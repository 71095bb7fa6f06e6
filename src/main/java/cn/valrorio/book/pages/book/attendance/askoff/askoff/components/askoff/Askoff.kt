/*
 * Builds the leave-request (ask-off) screen in Compose, and provides the helpers that read loosely
 * typed server responses and format dates. Askoff keeps the form, the approver list, the group id,
 * the picker type and a submitting flag in remembered state. A one-time effect fills in the
 * applicant, resolves the group and loads its approvers. Each section gets read-only values plus
 * callbacks that write back into the same form state, while one LabelPickerController drives the
 * picker overlay. The map helpers turn JSONObject, JSONArray, JSON strings and maps into plain
 * Kotlin maps and lists, and coerce fields to Int, Long, String or Boolean, falling back to
 * defaults when a field is missing or has an odd type.
 */
package cn.valrorio.book.pages.book.attendance.askoff.askoff.components.askoff

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import cn.valrorio.common.components.ImageThumb
import android.net.Uri
import cn.valrorio.common.utils.Uni
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

private const val MAX_IMAGE_COUNT = 5
private const val MAX_IMAGE_SIZE_BYTES = 20 * 1024 * 1024L
private const val API_GET_SETTING = "attendance/get/setting"
private const val API_MANAGER_LIST = "attendance/group/manager/list"
private const val API_APPLY_ASKOFF = "attendance/apply/askoff"

@Composable
fun Askoff(
    modifier: Modifier = Modifier,
    onSubmitted: () -> Unit = {}
) {
    val logger = remember { Logger("AskoffApply") }
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    // Wrapping onSubmitted keeps the remembered submit lambda calling the newest callback the
    // parent passes, even though the lambda itself is never rebuilt for a new callback.
    val onSubmittedState = rememberUpdatedState(onSubmitted)
    val controller = remember { LabelPickerController() }
    // The form is held as one immutable value that is replaced with copy(), so every section that
    // reads form.value recomposes when any field changes.
    val form = remember { mutableStateOf(defaultAskoffForm()) }
    val persons = remember { mutableStateOf<List<AskoffManager>>(emptyList()) }
    // Starts at 0L and is replaced by the result of ensureGroupId before the approvers are
    // fetched.
    val groupId = remember { mutableStateOf(0L) }
    // Shared by the start and end date callbacks, which both receive it together with the one
    // picker controller.
    val pickerType = remember { mutableStateOf(AskoffDatePickerType.Start) }
    val isSubmitting = remember { mutableStateOf(false) }

    // Fill in the applicant, load the book's settings, then the group and its approvers
    LaunchedEffect(Unit) {
        // copy() keeps the default form fields and only sets the applicant id from the logged-in
        // user.
        form.value = form.value.copy(
            askId = userService.user.userId
        )
        val currentBookId = bookService.bookId
        // A book id of 0 or below skips the contacts fetch, but the group and approver loading
        // below still runs.
        if (currentBookId > 0L) {
            // The fetch runs on the IO dispatcher, and the effect suspends until it returns, so
            // the group is resolved only after the contacts have loaded.
            withContext(Dispatchers.IO) {
                fetchBookContacts(currentBookId)
            }
        }
        // The approvers depend on the group id, so this assignment must come before getManagers.
        groupId.value = ensureGroupId(groupId.value)
        persons.value = getManagers(groupId.value)
    }

    // The Box lets LabelPicker, the last child, draw over the whole form column.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.color_F0F0F0))
        ) {
            // weight(1f) gives the scrolling area all the height left over, which keeps the submit
            // bar pinned at the bottom instead of scrolling away.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .background(colorResource(R.color.color_F0F0F0)),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The remembered lambdas are rebuilt only when their keys change; they capture the
                // form MutableState object itself, so each click still sees the current form.
                AskoffDateSection(
                    state = form.value,
                    onStartClick = remember(focusManager, controller) {
                        { onStartDatePicked(controller, focusManager, pickerType, form) }
                    },
                    onEndClick = remember(focusManager, controller) {
                        { onEndDatePicked(controller, focusManager, pickerType, form) }
                    }
                )

                AskoffReasonSection(
                    reason = form.value.reason,
                    onReasonChange = remember {
                        { reason -> onReasonChanged(form, reason) }
                    }
                )

                AskoffImagesSection(
                    images = form.value.imgList,
                    onChoose = remember(focusManager, scope, logger) {
                        { chooseImage(focusManager, form, scope, logger) }
                    },
                    onDelete = remember { { index -> onImageDelete(form, index) } },
                    onPreview = remember(focusManager) { { index -> onImagePreview(focusManager, form, index) } }
                )

                AskoffApproverSection(
                    managers = persons.value
                )

                // Leaves 100dp of empty space at the end of the scroll content, below the last
                // section.
                Spacer(modifier = Modifier.height(100.dp))
            }

            // Sits outside the scrolling column, so it stays visible while the sections scroll.
            AskoffSubmitBar(
                submitting = isSubmitting.value,
                onClick = remember(focusManager, scope, logger, onSubmittedState) {
                    { onSubmitClicked(focusManager, scope, isSubmitting, form, logger, onSubmittedState) }
                }
            )
        }

        LabelPicker(controller = controller)
    }
}

// Date-range section of the ask-off form: a header with the leave day count and
// two tappable date boxes for the start and end date.
@Composable
private fun AskoffDateSection(
    state: AskoffFormState,
    onStartClick: () -> Unit,
    onEndClick: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The trailing text shows the day count computed from the current form state, in red
        // because the header draws any trailing text that way.
        AskoffSectionHeader(
            "请假日期范围",
            "请假：${state.leaveDaysText()}天",
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(45.dp)
                .background(colorResource(R.color.color_FFFFFF))
                .padding(horizontal = 15.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DatePeriodBox(
                value = state.startDate,
                onClick = onStartClick,
                modifier = Modifier.weight(1f),
            )
            Text(
                text = "-",
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(14f).sp,
                modifier = Modifier.padding(horizontal = 5.dp),
            )
            DatePeriodBox(
                value = state.endDate,
                onClick = onEndClick,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

// Tappable date field; its background switches to the pressed colour while held.
@Composable
private fun DatePeriodBox(
    value: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The same interaction source is passed to clickable, so pressed tracks the presses on this
    // box alone.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // The shape is used for clipping; the border builds its own RoundedCornerShape with the same
    // 4dp radius.
    val shape = RoundedCornerShape(4.dp)
    Row(
        modifier = modifier
            .height(36.dp)
            .clip(shape)
            .background(colorResource(if (pressed) R.color.color_pressed else R.color.color_FFFFFF))
            .border(
                width = 0.5.dp,
                color = colorResource(R.color.color_DCDCDC),
                shape = RoundedCornerShape(4.dp),
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = 6.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = value,
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(15f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Image(
            painter = painterResource(R.drawable.book_down),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 5.dp)
                .size(11.dp)
        )
    }
}

/**
 * 分区标题栏
 */
@Composable
internal fun AskoffSectionHeader(title: String, trailingText: String = "") {
    // The 5dp white dividers are drawn after the Row, so they lie over the top and bottom edges of
    // the 45dp grey bar.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        // 标题与右侧文字两端分布, 垂直居中
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 15.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = title,
                fontSize = displayService.getFontSize(14f).sp,
                fontWeight = FontWeight.Bold,
                color = colorResource(R.color.color_000000)
            )
            // With the default empty trailingText, only the title is shown.
            if (trailingText.isNotBlank()) {
                Text(
                    text = trailingText,
                    fontSize = displayService.getFontSize(13f).sp,
                    fontWeight = FontWeight.Bold,
                    color = colorResource(R.color.color_C40000)
                )
            }
        }
        // 上下白色分隔线
        HorizontalDivider(
            modifier = Modifier.align(Alignment.TopCenter),
            thickness = 5.dp,
            color = colorResource(R.color.color_FFFFFF)
        )
        HorizontalDivider(
            modifier = Modifier.align(Alignment.BottomCenter),
            thickness = 5.dp,
            color = colorResource(R.color.color_FFFFFF)
        )
    }
}

/**
 * 审批人头像
 */
@Composable
internal fun ApproverPortrait(portrait: String) {
    // The 28dp frame image fills the box, and the 25dp avatar is centred in it; a 12.5dp corner
    // radius on a 25dp image makes it a circle.
    Box(
        modifier = Modifier
            .padding(end = 8.dp)
            .size(28.dp),
        contentAlignment = Alignment.Center
    ) {
        // 头像框背景
        Image(
            painter = painterResource(R.drawable.portrait_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize()
        )
        // 实际头像(容器 28dp, 头像 25dp)
        ImageThumb(
            src = portrait,
            imageWidth = 25.dp,
            imageHeight = 25.dp,
            imageBorderRadius = 12.5.dp,
            objectFit = ContentScale.Crop
        )
    }
}

/**
 * Reads "code" and falls back to "status" only when "code" is missing or not numeric; for
 * {"status":"200"} this returns 200, and with neither key it returns 0. The fallback is always
 * evaluated first, as an argument.
 */
internal fun Map<String, Any?>.responseCode(): Int {
    return this["code"].asInt(default = this["status"].asInt())
}

/**
 * Accepts "data" as a map, a JSONObject or a JSON string; anything else, including a blank or
 * malformed string, gives null.
 */
internal fun Map<String, Any?>.responseData(): Map<String, Any?>? {
    return this["data"].asMap()
}

/**
 * Returns the first non-blank value among "msg", "message" and "errMsg" in that order, or default
 * when all are blank or missing.
 */
internal fun Map<String, Any?>.messageText(default: String): String {
    return firstString("msg", "message", "errMsg").ifBlank { default }
}

internal fun Map<String, Any?>.mapValue(key: String): Map<String, Any?>? {
    return this[key].asMap()
}

/**
 * Map keys are turned into strings with toString, so a null key becomes "null"; if two keys
 * stringify alike, associate keeps the last one. A string is parsed as a JSON object, and a parse
 * failure yields null rather than an exception.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { (key, value) ->
            key.toString() to value.normalizeJsonValue()
        }
        is JSONObject -> toMap()
        is String -> trim()
            .takeIf { it.isNotEmpty() }
            ?.let { runCatching { JSONObject(it).toMap() }.getOrNull() }
        else -> null
    }
}

/**
 * Elements that cannot become a map are dropped. For a JSONArray, an element that is not a
 * JSONObject is still tried through asMap, so string-encoded objects survive. A JSON string that
 * fails to parse gives an empty list, and a single object becomes a one-element list.
 */
internal fun Any?.asRecordList(): List<Map<String, Any?>> {
    return when (this) {
        is List<*> -> mapNotNull { it.asMap() }
        is JSONArray -> (0 until length()).mapNotNull { index ->
            optJSONObject(index)?.toMap() ?: opt(index).asMap()
        }
        is String -> runCatching { JSONArray(this).asRecordList() }.getOrDefault(emptyList())
        is Map<*, *> -> listOfNotNull(asMap())
        is JSONObject -> listOf(toMap())
        else -> emptyList()
    }
}

/**
 * Nested objects and arrays are converted recursively through normalizeJsonValue, so the result
 * holds only Kotlin maps, lists and plain values.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    return keys().asSequence().associateWith { key ->
        opt(key).normalizeJsonValue()
    }
}

private fun JSONArray.toListValue(): List<Any?> {
    return (0 until length()).map { index -> opt(index).normalizeJsonValue() }
}

private fun Any?.normalizeJsonValue(): Any? {
    return when (this) {
        // JSONObject.NULL is a sentinel object rather than Kotlin null, so it has to be mapped to
        // null explicitly, or null checks on the converted maps would miss it.
        null, JSONObject.NULL -> null
        is JSONObject -> toMap()
        is JSONArray -> toListValue()
        else -> this
    }
}

/**
 * Blank values are skipped, so {"msg":"","message":"ok"} yields "ok"; numbers and booleans count
 * as text, and the result is "" when nothing matches.
 */
private fun Map<String, Any?>.firstString(vararg keys: String): String {
    return keys.firstNotNullOfOrNull { key ->
        this[key].asString().takeIf { it.isNotBlank() }
    }.orEmpty()
}

/**
 * For {"userId":"abc","id":7} the first key fails to parse and 7 is returned; when no key yields a
 * number the result is 0.
 */
internal fun Map<String, Any?>.firstLong(vararg keys: String): Long {
    // Long.MIN_VALUE marks a missing or unparsable value, so the next key is tried.
    return keys.firstNotNullOfOrNull { key ->
        this[key].asLong(default = Long.MIN_VALUE).takeIf { it != Long.MIN_VALUE }
    } ?: 0L
}

/**
 * Each field tries several possible key names in order, so responses that name the same data
 * differently map to one model; manager is false unless the value reads as true.
 */
internal fun Map<String, Any?>.toAskoffManager(): AskoffManager {
    return AskoffManager(
        userId = firstLong("userId", "id"),
        manager = this["manager"].asBoolean(),
        role = firstString("role", "roleName", "bookRole"),
        portrait = firstString("portrait").ifBlank { firstString("portraitUrl", "avatar") },
        name = firstString("name", "nickname", "userName")
    )
}

/**
 * Gregorian leap rule, with && binding tighter than ||: 2024 gives 29, 1900 gives 28 and 2000
 * gives 29. Any month number not listed, including values outside 1 to 12, gives 31.
 */
internal fun daysInMonth(year: Int, month: Int): Int {
    return when (month) {
        2 -> if (year % 4 == 0 && year % 100 != 0 || year % 400 == 0) 29 else 28
        4, 6, 9, 11 -> 30
        else -> 31
    }
}

/**
 * Values below 10 get a leading zero: 7 becomes "07", and 12 stays "12".
 */
internal fun Int.pad2(): String {
    return if (this < 10) "0$this" else toString()
}

/**
 * "3" becomes "03", while text that is not a plain integer, such as " 3" or "ab", is returned
 * unchanged.
 */
internal fun String.pad2Text(): String {
    return toIntOrNull()?.pad2() ?: this
}

/**
 * Returns the size in bytes, or 0 whenever the size cannot be found, so callers cannot tell an
 * empty file from an unknown one.
 */
internal fun String.resolveImageSizeBytes(): Long {
    val path = trim()
    if (path.isBlank()) return 0L
    return try {
        // Content URIs are sized through the current activity's ContentResolver; a missing
        // activity, a null cursor, a missing "_size" column or an empty result all give 0.
        if (path.startsWith("content://")) {
            val activity = Uni.currentActivity
            val contentResolver = activity?.contentResolver
            val contentUri = Uri.parse(path)
            val cursor = contentResolver?.query(
                contentUri,
                arrayOf("_size"),
                null,
                null,
                null
            )
            cursor?.use {
                val index = it.getColumnIndex("_size")
                if (index >= 0 && it.moveToFirst()) it.getLong(index) else 0L
            } ?: 0L
        } else {
            val filePath = when {
                path.startsWith("file://") -> Uri.parse(path).path.orEmpty()
                else -> path
            }
            // A path that does not exist or points to a directory gives 0.
            File(filePath).takeIf { it.exists() && it.isFile }?.length() ?: 0L
        }
    } catch (e: Exception) {
        0L
    }
}

/**
 * Maps, lists and other objects return default instead of their toString text.
 */
private fun Any?.asString(default: String = ""): String {
    return when (this) {
        null -> default
        is String -> this
        is Number, is Boolean -> toString()
        else -> default
    }
}

/**
 * Numbers are truncated, so 3.9 gives 3, but the string "3.9" fails toLongOrNull and gives
 * default; true and false become 1 and 0.
 */
private fun Any?.asLong(default: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: default
        is Boolean -> if (this) 1L else 0L
        else -> default
    }
}

/**
 * Works like asLong, but Number.toInt keeps only the low 32 bits, so a Long outside the Int range
 * comes back with a different value.
 */
private fun Any?.asInt(default: Int = 0): Int {
    return when (this) {
        is Number -> toInt()
        is String -> toIntOrNull() ?: default
        is Boolean -> if (this) 1 else 0
        else -> default
    }
}

/**
 * Strings are trimmed and lowercased, then matched against the listed English, digit and Chinese
 * words, and any other text gives default. For numbers only the integer part counts, so 0.5 is
 * false.
 */
private fun Any?.asBoolean(default: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> when (trim().lowercase()) {
            "0", "false", "关闭", "否" -> false
            "1", "true", "开启", "是" -> true
            else -> default
        }
        else -> default
    }
}
