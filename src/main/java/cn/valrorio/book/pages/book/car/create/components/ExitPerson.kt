/*
 * Shows the exit person and exit date row of a car-create form, and lets the user edit both
 * through a selector page and a date picker. ExitPerson keeps local copies of the person and date,
 * seeded from its parameters and reset when those change. Edits go out through callbacks whose
 * defaults write into the shared BillService bill and mark it modified. Choosing a person
 * navigates to a selector route with a one-shot EventUtil event and waits for its payload, which
 * lenient converters parse. For display, a person with no name falls back to the runtime user, and
 * a blank date falls back to today.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.services.BillService
import cn.valrorio.common.components.DatePickerSingle
import cn.valrorio.common.components.DatePickerSingleResult
import cn.valrorio.common.components.DividerLine
import cn.valrorio.common.models.PersonInfo
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil

import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter

import org.json.JSONObject

/**
 * Route handed to onNavigate; how it is resolved is left to the caller.
 */
private const val EXIT_PERSON_SELECTOR_ROUTE = "pages/book/common/selector/selector"

/**
 * Gives the yyyy-MM-dd form, matching the picker's dateFormat; used only for the fallback date.
 */
private val exitPersonDateFormatter: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE

/**
 * Appended to the picked day, so the stored exitDate has the form "yyyy-MM-dd HH:mm:ss".
 */
private val exitPersonTimeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss")

/**
 * Defaults are read from the service on every call, so a caller that omits an argument always sees
 * the bill's current value. Editing is allowed only when all three permission flags are true.
 */
@Composable
fun ExitPerson(
    service: BillService = BillService.getInstance(),
    modifier: Modifier = Modifier,
    exitDate: String = service.bill.exitDate,
    exitPersonInfo: PersonInfo? = service.bill.exitPersonInfo,
    bookId: Long = service.routeParams["bookId"].asExitPersonLong(bookService.bookId),
    canModifyBasicInfo: Boolean = service.canModifyBasicInfo(),
    canModifyInfo: Boolean = service.canModifyInfo(),
    overviewAuth: Boolean = service.overviewAuth(),
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
    onExitPersonChange: (PersonInfo) -> Unit = { info ->
        if (service.bill.exitId != info.userId || service.bill.exitPersonInfo != info) {
            // exitId and exitPersonInfo are written together so that exitId always equals the
            // chosen person's userId.
            service.bill.exitId = info.userId
            service.bill.exitPersonInfo = info
            service.markModified()
        }
    },
    onExitDateChange: (String) -> Unit = { value ->
        if (service.bill.exitDate != value) {
            service.bill.exitDate = value
            service.markModified()
        }
    },
    onPermissionDenied: () -> Unit = { service.showReadonlyTip() },
) {
    // The selector subscription can outlive several recompositions, so it calls these up-to-date
    // references rather than the lambdas captured when it was registered.
    val latestOnNavigate by rememberUpdatedState(onNavigate)
    val latestOnExitPersonChange by rememberUpdatedState(onExitPersonChange)
    val latestOnExitDateChange by rememberUpdatedState(onExitDateChange)
    val latestOnPermissionDenied by rememberUpdatedState(onPermissionDenied)
    var currentExitPersonInfo by remember(exitPersonInfo) { mutableStateOf(exitPersonInfo) }
    var currentExitDate by remember(exitDate) { mutableStateOf(exitDate) }
    var showDatePicker by remember { mutableStateOf(false) }
    // Selector subscriptions still waiting for a payload, keyed by callback id.
    val pendingExitPersonSubscriptions = remember { mutableMapOf<String, String>() }
    // One false flag is enough to disable editing; for example, canModifyInfo false sends both
    // taps to onPermissionDenied instead of opening anything.
    val disabled = !(canModifyBasicInfo && canModifyInfo && overviewAuth)
    val displayInfo = resolveExitPersonDisplayInfo(currentExitPersonInfo)
    val dateText = resolveExitDateText(currentExitDate)

    LaunchedEffect(exitPersonInfo) {
        currentExitPersonInfo = exitPersonInfo
    }
    LaunchedEffect(exitDate) {
        currentExitDate = exitDate
    }
    // When the row leaves composition, any selector callbacks that were never answered are
    // unsubscribed, so a late payload cannot write into disposed state.
    DisposableEffect(Unit) {
        onDispose {
            pendingExitPersonSubscriptions.forEach { (id, sub) -> EventUtil.off(id, sub) }
            pendingExitPersonSubscriptions.clear()
        }
    }

    fun applyExitPerson(info: PersonInfo) {
        currentExitPersonInfo = info
        latestOnExitPersonChange(info)
    }

    // Returns true when editing is allowed; otherwise it reports the denial and returns false, so
    // both openers return without acting.
    fun canEdit(): Boolean {
        if (!disabled) {
            return true
        }
        latestOnPermissionDenied()
        return false
    }

    fun openExitPersonSelector() {
        if (!canEdit()) {
            return
        }
        // Drops any earlier unanswered request so that only the newest selector result is applied.
        pendingExitPersonSubscriptions.forEach { (id, sub) -> EventUtil.off(id, sub) }
        pendingExitPersonSubscriptions.clear()
        // The selector page reports the chosen person back through a one-shot event.
        val callbackId = "car_create_exitPerson_cb_${System.currentTimeMillis()}"
        // Declared before it is assigned so the handler can pass its own token to EventUtil.off.
        var subscription = ""
        subscription = EventUtil.on(callbackId) { payload ->
            val json = payload.asExitPersonMap()
            // A missing, non-numeric or non-positive userId yields userId 0 and noMember true; for
            // example, userId "0" gives noMember true. Portrait falls back to portraitUrl, then to
            // an empty string.
            applyExitPerson(
                PersonInfo(
                    remarks = "",
                    noMember = json["userId"].asExitPersonLong() <= 0L,
                    name = json["name"].asExitPersonString(),
                    portrait = json["portrait"].asExitPersonString(json["portraitUrl"].asExitPersonString()),
                    userId = json["userId"].asExitPersonLong(),
                ),
            )
            EventUtil.off(callbackId, subscription)
            pendingExitPersonSubscriptions.remove(callbackId)
        }
        pendingExitPersonSubscriptions[callbackId] = subscription
        // The same id is sent as both "event" and "callbackId", along with the current selection
        // as item; when nothing is selected, item carries empty strings and userId 0.
        latestOnNavigate(
            EXIT_PERSON_SELECTOR_ROUTE,
            mapOf(
                "title" to "选择退库人",
                "event" to callbackId,
                "callbackId" to callbackId,
                "bookId" to bookId,
                "item" to mapOf(
                    "name" to currentExitPersonInfo?.name.orEmpty(),
                    "userId" to (currentExitPersonInfo?.userId ?: 0L),
                    "portrait" to currentExitPersonInfo?.portrait.orEmpty(),
                ),
                "isCustom" to true,
            ),
        )
    }

    // A blank result is ignored and the picker stays open. Otherwise the current clock time is
    // appended to the chosen day, and both the local state and the callback receive the combined
    // string.
    fun applyExitDate(result: DatePickerSingleResult) {
        val selectedDate = result.date.trim()
        if (selectedDate.isBlank()) {
            return
        }
        val dateTime = "$selectedDate ${LocalTime.now().format(exitPersonTimeFormatter)}"
        currentExitDate = dateTime
        latestOnExitDateChange(dateTime)
        showDatePicker = false
    }

    fun openExitDatePicker() {
        if (!canEdit()) {
            return
        }
        showDatePicker = true
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ExitPersonRow(
            info = displayInfo,
            dateText = dateText,
            onPersonClick = ::openExitPersonSelector,
            onDateClick = ::openExitDatePicker,
        )
        DividerLine(
            paddingLeft = 15.dp,
            paddingRight = 15.dp,
        )
    }

    // Years run from 1999 through next year; the picker starts from the date part only, since
    // dateText has already had the time removed.
    if (showDatePicker) {
        DatePickerSingle(
            startYear = 1999,
            endYear = LocalDate.now().year + 1,
            value = dateText,
            dateFormat = "yyyy-MM-dd",
            onConfirm = ::applyExitDate,
            onCancel = { showDatePicker = false },
        )
    }
}

/**
 * Places a fixed label beside PersonDateContent, which takes the remaining width through
 * weight(1f); the minimum height is scaled by displayService's font-size factor.
 */
@Composable
private fun ExitPersonRow(
    info: ExitPersonDisplayInfo,
    dateText: String,
    onPersonClick: () -> Unit,
    onDateClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = displayService.getFontSize(41f).dp)
            .padding(start = 15.dp, end = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "退库人/日期",
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(14f).sp,
            fontWeight = FontWeight.Normal,
        )
        PersonDateContent(
            modifier = Modifier
                .weight(1f)
                .height(40.dp),
            personEndPadding = 5.dp,
            name = info.name,
            portrait = info.portrait,
            dateText = dateText,
            onPersonClick = onPersonClick,
            onDateClick = onDateClick,
        )
    }
}

/**
 * A person with a non-blank name is shown as stored, with name and portrait trimmed. A null
 * person, or one whose name is blank, is replaced by the runtime user, or by userService.user when
 * there is none.
 */
private fun resolveExitPersonDisplayInfo(exitPersonInfo: PersonInfo?): ExitPersonDisplayInfo {
    val name = exitPersonInfo?.name.orEmpty().trim()
    val portrait = exitPersonInfo?.portrait.orEmpty().trim()
    if (name.isNotEmpty()) {
        return ExitPersonDisplayInfo(
            name = name,
            portrait = portrait,
            userId = exitPersonInfo?.userId ?: 0L,
        )
    }
    val runtimeUserInfo = userService.getRuntimeUserInfo() ?: userService.user
    return ExitPersonDisplayInfo(
        name = runtimeUserInfo.nickname.trim(),
        portrait = runtimeUserInfo.portraitUrl.trim(),
        userId = runtimeUserInfo.userId,
    )
}

/**
 * Keeps only the text before the first space, so "yyyy-MM-dd HH:mm:ss" becomes "yyyy-MM-dd"; a
 * blank value becomes today's ISO date.
 */
private fun resolveExitDateText(value: String): String {
    val safeValue = value.trim().ifBlank { LocalDate.now().format(exitPersonDateFormatter) }
    return safeValue.split(" ").firstOrNull().orEmpty()
}

/**
 * Map keys are turned into strings, and JSONObject values are read with opt; any other payload
 * yields an empty map, so every field then takes its default.
 */
private fun Any?.asExitPersonMap(): Map<String, Any?> {
    return when (this) {
        is Map<*, *> -> entries.associate { (key, value) -> key.toString() to value }
        is JSONObject -> keys().asSequence().associateWith { key -> opt(key) }
        else -> emptyMap()
    }
}

/**
 * Numbers and booleans are turned into text; null, JSONObject.NULL and any other type give
 * defaultValue.
 */
private fun Any?.asExitPersonString(defaultValue: String = ""): String {
    return when (this) {
        null -> defaultValue
        is String -> this
        is Number, is Boolean -> toString()
        JSONObject.NULL -> defaultValue
        else -> defaultValue
    }
}

/**
 * Numbers are truncated with toLong, so 12.7 becomes 12. A string must be a whole number: "12.5"
 * or "" gives defaultValue.
 */
private fun Any?.asExitPersonLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: defaultValue
        else -> defaultValue
    }
}
