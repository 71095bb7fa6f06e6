/*
 * Shows a screen where the user turns weekdays on or off for an attendance group's work time and
 * saves the choice to a server. Four thin entry composables forward to
 * BookAttendanceWorkTimeWeekPage. Each time its params change, that page pulls a group id and a
 * setting map out of params, which may be nested or sent as JSON text. It leaves the screen if
 * there is no positive id, and otherwise fills the setting and the seven-row week list. Tapping a
 * row replaces the list with a copy that has that row's flag flipped. Saving posts the selected
 * keys inside the setting, and only after a 200 response does it store the new setting, fire
 * refresh events and go back. The untyped helpers at the bottom turn maps, JSONObject or JSONArray
 * values and strings into plain Kotlin values, so the parsing accepts several shapes.
 */
package cn.valrorio.book.pages.book.attendance.work_time

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.models.Book
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Endpoint that saveWeek posts to, with a body holding userId, bookId, groupId and the setting
 * map.
 */
private const val API_SETTING_UPDATE = "attendance/group/setting/upt"
/**
 * Day keys in display order. buildWeekItems makes one row per key, named "周" plus the key, and
 * saveWeek keeps this order when it collects the selected keys, so this list fixes both the row
 * order and the saved order.
 */
private val WEEK_KEYS = listOf("一", "二", "三", "四", "五", "六", "日")

/**
 * Entry point that passes every argument unchanged to BookAttendanceWorkTimeWeekPage; the three
 * composables below do the same under other names.
 */
@Composable
fun Week(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookAttendanceWorkTimeWeekPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

@Composable
fun WeekPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookAttendanceWorkTimeWeekPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

@Composable
fun AttendanceWorkTimeWeekPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookAttendanceWorkTimeWeekPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

@Composable
fun CashbookAttendanceWorkTimeWeekPageBuilder(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookAttendanceWorkTimeWeekPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

/**
 * Holds the page state in four MutableState holders that the helpers below read and write
 * directly: the book used as a bookId fallback, the group id, the raw setting and the displayed
 * rows.
 */
@Composable
fun BookAttendanceWorkTimeWeekPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("AttendanceWeek") }
    val coroutineScope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    val latestOnBack = rememberUpdatedState(onBack)

    // Placeholder until the effect below runs; it is only used as the last bookId fallback in
    // saveWeek.
    val currentBook = remember { mutableStateOf(bookManagerService.getBook().copy()) }
    val groupId = remember { mutableStateOf(0L) }
    val setting = remember { mutableStateOf(WeekSettingData()) }
    // Built from an empty key list until applyParams sets the rows from the loaded setting.
    val weeks = remember { mutableStateOf(buildWeekItems(emptyList())) }

    // Keyed on params, so a new params map brings back false until the effect below has applied
    // it; the flag goes to rememberHasUnsavedChanges together with the rows.
    val initialized = remember(params) { mutableStateOf(false) }

    // applyParams can show a toast, call onBack and return early, but initialized is still set to
    // true after it returns.
    LaunchedEffect(params) {
        currentBook.value = bookService.getBook()?.copy() ?: bookManagerService.getBook().copy()
        applyParams(
            params = params,
            onBack = latestOnBack,
            groupId = groupId,
            setting = setting,
            weeks = weeks
        )
        initialized.value = true
    }

    // Recomputed from the current rows, the initialized flag and params.
    val hasUnsavedChanges = rememberHasUnsavedChanges(
        weeks.value,
        initialized.value,
        params
    )

    // Remembered so the lambda survives recomposition; saveWeek reads groupId, weeks and setting
    // through their holders when it runs, so it sees the latest values rather than those at
    // creation.
    val handleSave: () -> Unit = remember(coroutineScope, latestOnBack, logger) {
        {
            coroutineScope.launch {
                saveWeek(
                    logger = logger,
                    currentBook = currentBook,
                    groupId = groupId,
                    weeks = weeks,
                    setting = setting,
                    onBack = latestOnBack
                )
            }
        }
    }

    // Save triggered from the nav bar when leaving with unsaved changes
    val handleNavBarSave: () -> Unit = remember(coroutineScope, latestOnBack, logger) {
        {
            coroutineScope.launch {
                saveWeek(
                    logger = logger,
                    currentBook = currentBook,
                    groupId = groupId,
                    weeks = weeks,
                    setting = setting,
                    onBack = latestOnBack
                )
            }
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // The back handler is read from latestOnBack at composition time; rememberUpdatedState
            // keeps it current on each recomposition.
            NavBar(
                title = "工作日",
                onBackClick = latestOnBack.value,
                confirmUnsavedChanges = hasUnsavedChanges,
                onSaveUnsavedChanges = handleNavBarSave
            )

            // weight(1f) gives the scroll area all the height left below the nav bar, and the
            // bottom bar is drawn over its lower edge.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(colorResource(R.color.color_F0F0F0))
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(scrollState),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Each row's index is captured for toggleWeek, which ignores indices outside
                    // the current list.
                    weeks.value.forEachIndexed { index, item ->
                        WeekItemRow(
                            item = item,
                            onClick = {
                                toggleWeek(
                                    state = weeks,
                                    index = index
                                )
                            }
                        )
                    }

                    // Blank space at the end so the last rows can scroll above the overlaid save
                    // bar.
                    Spacer(modifier = Modifier.height(120.dp))
                }

                WeekBottomBar(
                    modifier = Modifier.align(Alignment.BottomCenter),
                    onSave = handleSave
                )
            }
        }
    }
}

/**
 * The fields may sit under a "param" entry or at the top level, and asMap accepts a Map, a
 * JSONObject or JSON text, so every one of these shapes resolves the same way.
 */
private fun applyParams(
    params: Map<String, Any?>,
    onBack: State<() -> Unit>,
    groupId: MutableState<Long>,
    setting: MutableState<WeekSettingData>,
    weeks: MutableState<List<WeekItem>>
) {
    val resolved = asMap(params["param"]) ?: params
    val settingMap = asMap(resolved["setting"]) ?: emptyMap()
    val groupMap = asMap(settingMap["group"]) ?: emptyMap()
    val wrapperGroupMap = asMap(resolved["group"]) ?: emptyMap()

    // The group id may be given directly, on the wrapping group or inside the setting
    val resolvedGroupId = listOf(
        asLong(resolved["groupId"]),
        asLong(wrapperGroupMap["groupId"]),
        asLong(settingMap["groupId"]),
        asLong(groupMap["groupId"])
    ).firstOrNull { it > 0L } ?: 0L

    // The first positive candidate wins; missing or unparsable values become 0 through asLong. For
    // example, with {"param": {"group": {"groupId": "12"}}}, resolved is the inner map,
    // resolved["groupId"] is 0 and the wrapper group gives 12.
    if (resolvedGroupId <= 0L) {
        Uni.showToast("参数错误")
        onBack.value.invoke()
        return
    }

    // An empty settingMap falls back to the default setting map for this group.
    groupId.value = resolvedGroupId
    applySetting(
        setting = setting,
        weeks = weeks,
        value = toWeekSettingData(settingMap, resolvedGroupId)
    )
}

/**
 * Sets the setting and rebuilds the rows from it in one step, so the rows always match the stored
 * setting's week list.
 */
private fun applySetting(
    setting: MutableState<WeekSettingData>,
    weeks: MutableState<List<WeekItem>>,
    value: WeekSettingData
) {
    setting.value = value
    weeks.value = buildWeekItems(value.weekList())
}

/**
 * Builds a new list instead of mutating the old one, so the MutableState receives a different
 * value and the rows recompose.
 */
private fun toggleWeek(
    state: MutableState<List<WeekItem>>,
    index: Int
) {
    val current = state.value.toMutableList()
    if (index !in current.indices) {
        return
    }
    val target = current[index]
    current[index] = target.copy(selected = !target.selected)
    state.value = current
}

private suspend fun saveWeek(
    logger: Logger,
    currentBook: MutableState<Book>,
    groupId: MutableState<Long>,
    weeks: MutableState<List<WeekItem>>,
    setting: MutableState<WeekSettingData>,
    onBack: State<() -> Unit>
) {
    // Uses the runtime user id when it is positive, and otherwise the stored user's id.
    val userId = userService.runtimeUserId.takeIf { it > 0L }
        ?: userService.getUser().userId
    val book = bookService.getBook()
    // bookId comes from the current book, then bookService.getBookId(), then the copy made on
    // entry; the first positive value is used.
    val bookId = book?.bookId?.takeIf { it > 0L }
        ?: bookService.getBookId().takeIf { it > 0L }
        ?: currentBook.value.bookId
    val targetGroupId = groupId.value
    // This check runs before the loading indicator is shown, so an early return leaves nothing to
    // hide.
    if (userId <= 0L || bookId <= 0L || targetGroupId <= 0L) {
        Uni.showToast("参数错误，请稍后再试")
        return
    }

    // The rows stay in WEEK_KEYS order because toggling keeps their positions; selecting 周一 and 周三
    // gives ["一", "三"].
    val nextWeeks = weeks.value.filter { it.selected }.map { it.key }
    val nextSetting = setting.value.copy(groupId = targetGroupId).withWeek(nextWeeks)

    Uni.showLoading("保存中...")
    try {
        // The request runs on the IO dispatcher, and the response comes back as a map for
        // responseCode and responseMsg.
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                API_SETTING_UPDATE,
                mapOf(
                    "userId" to userId,
                    "bookId" to bookId,
                    "groupId" to targetGroupId,
                    "setting" to nextSetting.toMap()
                )
            )
        }
        // Loading is hidden before the status check, and both catch branches hide it too, so every
        // exit path clears it.
        Uni.hideLoading()

        // Anything other than 200 shows the server's message or "保存失败", and the local setting
        // stays unchanged.
        if (responseCode(response) != 200) {
            Uni.showToast(responseMsg(response, "保存失败"))
            return
        }

        // The local setting is updated only after the server accepts it.
        setting.value = nextSetting
        EventUtil.fireSticky("worktime.week", mapOf("week" to nextWeeks))
        EventUtil.fire("attendance-refresh-setting", mapOf("source" to "attendance_week"))
        Uni.showToast("保存成功")
        // Waits one second after the success toast before calling onBack.
        delay(1000)
        onBack.value.invoke()
    } catch (e: CancellationException) {
        Uni.hideLoading()
        throw e
    } catch (e: Exception) {
        Uni.hideLoading()
        // Only the exception message is logged, or an empty string when it is null.
        logger.error("[AttendanceWeek] $API_SETTING_UPDATE error", e.message ?: "")
        Uni.showToast("网络异常，请稍后再试")
    }
}

/**
 * A white 52dp row with a hairline along its bottom edge, where the text colour and the toggle
 * image both follow item.selected.
 */
@Composable
private fun WeekItemRow(
    item: WeekItem,
    onClick: () -> Unit
) {
    val lineColor = colorResource(R.color.color_DCDCDC)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .drawBehind {
                // The stroke is centred on its line, so lifting it by half its width keeps it
                // inside the row; at density 2 a 104px row gets a 1px line at y 103.5.
                val lineWidth = 0.5f.dp.toPx()
                val lineY = size.height - lineWidth / 2f
                drawLine(
                    color = lineColor,
                    start = Offset(0f, lineY),
                    end = Offset(size.width, lineY),
                    strokeWidth = lineWidth
                )
            }
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the name all the width the toggle image leaves, cut to one line with an
        // ellipsis.
        Text(
            text = item.name,
            modifier = Modifier
                .weight(1f)
                .padding(start = 15.dp, end = 12.dp),
            color = if (item.selected) {
                colorResource(R.color.color_C40000)
            } else {
                colorResource(R.color.color_454545)
            },
            fontSize = displayService.getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )

        Image(
            painter = painterResource(
                if (item.selected) {
                    R.drawable.toggle_check
                } else {
                    R.drawable.toggle_bg
                }
            ),
            contentDescription = null,
            modifier = Modifier
                .padding(end = 35.dp)
                .size(22.5f.dp),
            contentScale = ContentScale.Fit
        )
    }
}

/**
 * A full-width white bar holding a rounded button 86.7% as wide; navigationBarsPadding keeps it
 * above the system navigation bar.
 */
@Composable
private fun WeekBottomBar(
    modifier: Modifier = Modifier,
    onSave: () -> Unit
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .border(0.5f.dp, colorResource(R.color.color_DCDCDC))
            .navigationBarsPadding()
            .padding(top = 6.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth(0.867f)
                .height(42.dp)
                .clip(RoundedCornerShape(42.dp))
                .background(colorResource(R.color.color_C40000))
                .clickable(onClick = onSave),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "保存",
                color = Color.White,
                fontSize = displayService.getFontSize(18f).sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Always returns seven items in WEEK_KEYS order, and keys not in WEEK_KEYS never make a row. If
 * the normalized list is ["一", "五"], only 周一 and 周五 are selected.
 */
private fun buildWeekItems(selectedWeeks: List<String>): List<WeekItem> {
    val selected = normalizeWeekList(selectedWeeks)
    return WEEK_KEYS.map { key ->
        WeekItem(
            key = key,
            name = "周$key",
            selected = selected.contains(key)
        )
    }
}

/**
 * A non-map or empty value is replaced by the default map. groupId is taken from raw's top level,
 * then from raw.group, and otherwise the fallback is used.
 */
private fun toWeekSettingData(value: Any?, fallbackGroupId: Long): WeekSettingData {
    val raw = asMap(value)?.takeIf { it.isNotEmpty() }
        ?: createDefaultWeekSettingMap(fallbackGroupId)
    val resolvedGroupId = listOf(
        asLong(raw["groupId"]),
        asLong(asMap(raw["group"])?.get("groupId"))
    ).firstOrNull { it > 0L } ?: fallbackGroupId
    return WeekSettingData(
        groupId = resolvedGroupId,
        raw = raw
    ).normalize()
}

/**
 * Works on copies of raw, group and workTime and returns a copy with the rebuilt raw; the
 * receiver's raw map is never written.
 */
internal fun WeekSettingData.normalize(): WeekSettingData {
    val raw = this.raw.toMutableMap()
    val group = (asMap(raw["group"]) ?: emptyMap()).toMutableMap()
    val workTime = (asMap(group["workTime"]) ?: emptyMap()).toMutableMap()
    workTime["week"] = normalizeWeekList(workTime["week"])
    // asString gives "" for null, maps and lists, so missing or odd values count as blank and get
    // the default time.
    if (asString(workTime["start"]).isBlank()) {
        workTime["start"] = "09:00"
    }
    if (asString(workTime["end"]).isBlank()) {
        workTime["end"] = "18:00"
    }
    group["workTime"] = workTime
    // A non-positive groupId leaves any ids already present in raw as they are.
    if (groupId > 0L) {
        group["groupId"] = groupId
        raw["groupId"] = groupId
    }
    raw["group"] = group
    return copy(raw = raw)
}

/**
 * The default selects the first five keys of WEEK_KEYS, from 09:00 to 18:00, with groupId stored
 * at both levels.
 */
internal fun createDefaultWeekSettingMap(groupId: Long): Map<String, Any?> {
    return mapOf(
        "groupId" to groupId,
        "group" to mapOf(
            "groupId" to groupId,
            "workTime" to mapOf(
                "week" to listOf("一", "二", "三", "四", "五"),
                "start" to "09:00",
                "end" to "18:00"
            )
        )
    )
}

/**
 * status is read only when code is missing or unparsable. {"status":200} gives 200, but
 * {"code":0,"status":200} gives 0 at the top level, so the same keys are then tried in data.
 */
private fun responseCode(response: Map<String, Any?>): Int {
    val direct = asInt(response["code"], asInt(response["status"], 0))
    if (direct > 0) {
        return direct
    }
    val data = asMap(response["data"])
    return data?.let { asInt(it["code"], asInt(it["status"], 0)) } ?: 0
}

/**
 * Returns the first non-blank msg, message or errMsg at the top level, then the same keys in data,
 * and otherwise the fallback.
 */
private fun responseMsg(response: Map<String, Any?>, fallback: String): String {
    val direct = firstString(response, "msg", "message", "errMsg")
    if (direct.isNotBlank()) {
        return direct
    }
    val data = asMap(response["data"])
    return data?.let { firstString(it, "msg", "message", "errMsg") }.orEmpty().ifBlank { fallback }
}

/**
 * Numbers and booleans count as text; maps, lists and nulls count as blank.
 */
private fun firstString(map: Map<String, Any?>, vararg keys: String): String {
    keys.forEach { key ->
        val value = asString(map[key])
        if (value.isNotBlank()) {
            return value
        }
    }
    return ""
}

/**
 * Map keys are stringified and values converted recursively. Blank or invalid JSON text and any
 * other type give null.
 */
internal fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value.entries.associate { entry -> entry.key.toString() to normalizeJsonValue(entry.value) }
        is JSONObject -> value.toMap()
        is String -> runCatching {
            val trimmed = value.trim()
            if (trimmed.isEmpty()) null else JSONObject(trimmed).toMap()
        }.getOrNull()
        else -> null
    }
}

/**
 * linkedMapOf keeps the JSONObject's key iteration order.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        result[key] = normalizeJsonValue(opt(key))
    }
    return result
}

private fun JSONArray.toListValue(): List<Any?> {
    return buildList {
        for (index in 0 until length()) {
            add(normalizeJsonValue(opt(index)))
        }
    }
}

/**
 * JSONObject.NULL becomes a Kotlin null, and nested objects, arrays and maps are converted all the
 * way down.
 */
private fun normalizeJsonValue(value: Any?): Any? {
    return when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> value.toMap()
        is JSONArray -> value.toListValue()
        is Map<*, *> -> value.entries.associate { entry -> entry.key.toString() to normalizeJsonValue(entry.value) }
        else -> value
    }
}

internal fun asString(value: Any?, defaultValue: String = ""): String {
    return when (value) {
        null -> defaultValue
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }
}

/**
 * Fractional numbers are truncated, so 12.9 becomes 12. A string like "12.0" fails toLongOrNull
 * and gives the default, and true gives 1.
 */
private fun asLong(value: Any?, defaultValue: Long = 0): Long {
    return when (value) {
        null -> defaultValue
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Same rules as asLong. A Long outside Int range keeps only its low 32 bits through toInt.
 */
private fun asInt(value: Any?, defaultValue: Int = 0): Int {
    return when (value) {
        null -> defaultValue
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}

private fun asStringList(value: Any?): List<String> {
    return when (value) {
        null -> emptyList()
        is List<*> -> value.mapNotNull { it?.toString()?.trim() }.filter { it.isNotEmpty() }
        is JSONArray -> value.toListValue().mapNotNull { it?.toString()?.trim() }.filter { it.isNotEmpty() }
        is String -> {
            val trimmed = value.trim()
            if (trimmed.isEmpty()) {
                emptyList()
            } else {
                runCatching {
                    JSONArray(trimmed).toListValue().mapNotNull { it?.toString() }
                }.getOrElse {
                    trimmed.split(",", "、")
                        .map { it.trim() }
                        .filter { it.isNotEmpty() }
                }
            }
        }
        else -> emptyList()
    }
}
